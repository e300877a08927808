package com.branovel.branovel.model;

import java.io.Serializable;

/**
 * One task row. The meaning of status and type comes from the server.
 */
public class TaskInfo implements Serializable {
    public String class_name; // 所属分类名称
    public String name; // 任务名称
    public int type; // 任务类型
    public int ticken; // 奖励数值
    public String img; // 任务图片
    public int id; // 任务id
    public String sort; // 任务排序
    public int status; // 任务状态
}
