/*
 * Live room details response: two LiveInfo records, the current match and a list of booked
 * matches.
 */
package com.branovel.branovel.model;

import java.io.Serializable;
import java.util.List;

public class LiveDetailsData implements Serializable {

    /**
     * 可能没有主播信息
     */
    public LiveInfo room_info;
    public LiveInfo info;
    public MatchInfo match_info;//如果没有比分则为null
    public List<MatchInfo> math_order;//主播当前预约的比赛
}
