/*
 * Team entry with id, name, image and parent fields; pid starts empty, and the constructor takes
 * id, resImage, name in that order.
 */
package com.branovel.branovel.model;

import java.io.Serializable;

public class TeamInfo implements Serializable {
    public String id;
    public String name;
    public String resImage;
    public String pid = "";//父级id(0为顶级，即赛事)
    public String sort;//排序
    public String logo_url;//图片

    public TeamInfo() {
    }

    public TeamInfo(String id, String resImage, String name) {
        this.id = id;
        this.resImage = resImage;
        this.name = name;
    }
}
