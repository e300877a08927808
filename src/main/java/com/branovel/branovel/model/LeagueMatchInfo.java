package com.branovel.branovel.model;

import java.io.Serializable;
import java.util.List;

/**
 * A league with its teams as children. A pid of "0" marks a top-level league.
 */
public class LeagueMatchInfo implements Serializable {
    //    id	String	赛事id(搜索时需要)
    //    name	String	赛事名称
    //    pid	String	父级id(0为顶级，即赛事)
    //    sort	String	排序
    //    logo_url	String	图片

    public String id;
    public String name;
    public String pid;
    public String sort;
    public String logo_url;

    /**
     * Child entries whose pid points back to this id.
     */
    public List<TeamInfo> _child;
}
