/*
 * Ticket history row: budget change, ticket total, two time strings and a title.
 */
package com.branovel.branovel.model;

import java.io.Serializable;

/**
 * 足球券明细
 */
public class TicketDetails implements Serializable {
    public String time;
    public int budget; // 券的额度(加/减券)
    public String c_time; //时间
    public int ticket_num; //总共有的券数量
    public String title;
}
