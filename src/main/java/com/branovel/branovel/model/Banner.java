/*
 * Serializable holder for one home-page banner, with public string fields for room, cover, status
 * and stream addresses; it has no logic.
 */
package com.branovel.branovel.model;

import java.io.Serializable;

public class Banner implements Serializable {
    public String pic; //动态：pic=图片是否存在，存在返回图片链接，不存在返回No
    public String img; // 直播中：img=直播中的封面图片,没封面返回No
    public String status; // 直播状态（1直播中，2清屏中，3停播中，4封停）
    public String title; // 直播标题
    public String room_num;
    public String nickname;
    public String flv_hd;
    public String m3u8_hd;
    public String flv_sd;
    public String m3u8_sd;//视频流地址
}
