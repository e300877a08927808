package com.branovel.branovel.model;

/**
 * 本地记下的比赛预约（greenDAO 表 APPOINTMENT_MATCH_DATA，见 AppointmentMatchDataDao）
 */
public class AppointmentMatchData {
    /**
     * The id is a boxed Long, so it can be null before the row is stored.
     */
    public Long id;
    public boolean isApppintment; // 是否预约中
    public String matchid; // MatchInfo.id
    public String title; // 日历提醒的标题
}
