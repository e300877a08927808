package com.branovel.branovel.model;

import java.util.List;

/**
 * This class is not Serializable, so it cannot be put into an Intent directly.
 */
public class MatchInfo {

    public String home_logo; //null_logo.png
    public String visiting_logo; //null_logo.png
    public String id; //赛事id
    public String score_id; //比分赛事Id
    public String match_type; //  1为足球年赛，2为足球日赛，3为篮球日赛
    public String title; //房间标题
    public String visiting_name; //客队名
    public String home_name; //主队名
    public String status; //（状态类型：直播中，清屏中，停播中，封停：1，2，3，4）
    public String order; //（预约比赛时用的名称：1为预约中，0为未预约
    public String day; //检查比赛日期，如1月1日   时间戳为null时会返回
    public String time; //时间 （如果是昨天就是 昨天，如果是今天就是 Today，如果是明天就是 明天） 时间戳为null时会返回
    /**
     * A Unix timestamp in seconds, for example 1511952600.
     */
    public String match_time; //对战时间(1511952600)
    public String status_ch; //  状态 中文版
    public String data_page; //  点击有时会有比分股
    public String hot; //  是否热门（0为不热门，1为热门）
    /**
     * Client-side placeholder rows. These never come from the server.
     */
    public boolean isNullData; //是否为空数据插入必应栏
    public boolean isAppointment; //是否为预约
    public List<LiveUser> list;
}
