package com.branovel.branovel.model;

import java.io.Serializable;

public class UserInfo implements Serializable {

    public String im_id;//IM服务器标识
    public String uuid; //用户唯一id(php服务器uuid)
    public String phone;
    public String nickname;
    public String sex; //m为男，f为女
    public String birthday;//出生日期
    public String head_pic;
    public LevelInfo level_data;
    public String say; //个人签名
    public int total_time; //积累时间
    public int order; //排名
    public int exp; //经验

    /**
     * One count that covers both gift tickets and vouchers.
     */
    public int ticket;//礼物票数和券票数

    public String status;
    public int follow; //关注数
    public int register_time; // 注册时长(秒)
    public int continuity_day; //连续签到天数
    public int qiandao; // 签到1 未签到0
    public long last_time;
    /**
     * The value 0 means the anchor is not live.
     */
    public int room; //获取关注房间号 //有开播直播间号，未开播 0
    public boolean anchor; //是否为主播 true/ false
    public int see_time;
}
