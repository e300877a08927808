package com.branovel.branovel.model;

import java.io.Serializable;

/**
 * 等级信息
 */
public class LevelInfo implements Serializable {

    //level	int	当前等级
    //level_name	String	等级称号
    //img_1	String	等级图片
    //img_2	String	称号图片
    //img_3	String	经验框图片
    //max	int
    //level_exp	int	当前等级经验值

    public int level;
    public String level_name;
    public String img_1;
    public String img_2;
    public String img_3;
    /**
     * Used together with level_exp to size the experience bar.
     */
    public int max;
    public int level_exp;
}
