/*
 * Room message whose type decides how it is rendered; getRoomText creates a handler from type on
 * first use, caches it and delegates to it. The handler points back at this message, so field
 * edits show in later calls, but a changed type keeps the cached handler. clone is a shallow
 * Object copy, so a clone shares that handler, which still reads the original.
 */
package com.branovel.branovel.model.im;

import android.text.SpannableString;

import java.io.Serializable;

public class ImMessage implements Serializable,Cloneable {
    public String type; //类型
    public String num; //红包个数
    public String ticket;
    /**
     * 主播红包 id
     */
    public String gift_id;
    /**
     * 主播红包
     */
    public String gift_url;
    public String team_name;
    public String team_logo;
    public String message; // 消息
    public String nickname; // 名称
    public String level_img; // 等级图标地址
    public String content; // 消息
    public String head_pic;
    public String id;
    public String title;
    public String img;
    public String uuid;

    public ImMessageHandle mImMessageHandle;

    public int fc;
    /**
     * 房间号
     */
    public String room;
    /**
     * 是否为主播
     */
    public boolean anchor;
    /**
     * 总数
     */
    public String Count;
    /**
     * 推送类型
     */
    public String push_type;
    public String notice;
    public long time;

    /**
     * 按需创建消息处理器并返回显示文本
     */
    public SpannableString getRoomText() {
        if (mImMessageHandle == null) {
            mImMessageHandle = ImMessageHandle.createMessageHandle(this);
        }

        // Unknown types leave it null, so this returns null and creation is retried on each call.
        if (mImMessageHandle != null) {
            return mImMessageHandle.getText();
        }
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        return super.clone();
    }
}
