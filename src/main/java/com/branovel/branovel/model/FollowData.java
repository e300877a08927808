/*
 * Response holder splitting live rooms into a followed list and a recommended list.
 */
package com.branovel.branovel.model;

import java.io.Serializable;
import java.util.List;

public class FollowData implements Serializable {
    public List<LiveInfo> follow;
    public List<LiveInfo> recommend;

}
