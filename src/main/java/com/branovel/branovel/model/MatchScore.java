/*
 * Match score holder whose fields all default to "0", so unset scores read as zero.
 */
package com.branovel.branovel.model;

import java.io.Serializable;

public class MatchScore implements Serializable {

    public String id = "0";  //如 3562149 ，0为没有
    public String visit_score = "0";
    public String home_score = "0";
}
