package com.branovel.branovel.model;

import java.io.Serializable;

/**
 * A live room as the lists and the room show it; also the watch-history row (key room_num).
 */
public class LiveInfo implements Serializable {
    /**
     * This is the history table's primary key. It must be non-null before saving, because the
     * column is NOT NULL.
     */
    public String room_num;
    public String title;
    public String nickname;
    public String img; // 封面
    public String head_pic;
    public String count; // 观看人数
    public int follow; // 关注数
    public String ticket; // 米粒
    public String live_type;
    public String match;
    public String status; // "0" 直播中
    public String sex; // "2" 女
    public String url; // 分享链接
    public String uuid; // 主播uuid
    public String notice;
    public String flv_hd;
    public String flv_sd;
    public long saveTime; // 观看时间(客户端)
}
