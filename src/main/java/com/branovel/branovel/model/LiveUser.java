/*
 * UserInfo extended with the room's live status code and room number.
 */
package com.branovel.branovel.model;

public class LiveUser extends UserInfo {
    public String a_status; // 直播状态（状态类型：直播中，清屏中，停播中，封停：1，2，3，4）
    public String room_num;
}
