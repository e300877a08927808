/*
 * Matches grouped under one day, with its week and datetime strings.
 */
package com.branovel.branovel.model;

import java.io.Serializable;
import java.util.List;

public class MatchDate implements Serializable {
    public String week;
    public String datetime;
    public List<MatchInfo> data;
}
