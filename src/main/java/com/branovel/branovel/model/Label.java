/*
 * Tab label that can carry its own Fragment and an arbitrary tag; the constructors fill only name,
 * or name and type, leaving the rest null.
 */
package com.branovel.branovel.model;

import android.support.v4.app.Fragment;

import java.io.Serializable;

public class Label implements Serializable {
    public String name;
    public String type;//首页标签的英文名字
    public String lxconfig_id;// 直播类中比分专用的id
    public Fragment fragment;

    public Object tag;

    public Label() {
    }

    public Label(String name) {
        this.name = name;
    }

    public Label(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
