/*
 * Serializable gift entry holding a type code, an int ticken, a name, an id and two image links.
 */
package com.branovel.branovel.model;

import java.io.Serializable;

public class GiftInfo implements Serializable {
    public int type; //-1  代金券  0 篮球  1  足球
    public int ticken;
    public String name;
    public String img;
    public String id;
    public String thumbnail;
}
