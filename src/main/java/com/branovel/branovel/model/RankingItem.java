/*
 * One ranking row; defaults keep nickname empty and the numeric strings at "0" when absent.
 */
package com.branovel.branovel.model;

import java.io.Serializable;

public class RankingItem implements Serializable {
    public String nickname = "";
    public String total = "0";
    public String head_pic = "0";
    public String ticket = "0";
}
