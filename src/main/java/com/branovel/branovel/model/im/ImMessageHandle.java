/*
 * Base of per-type message renderers: each subclass keeps the message and builds its
 * SpannableString in getText, and createMessageHandle maps type strings to a subclass.
 */
package com.branovel.branovel.model.im;

import android.text.SpannableString;

import java.io.Serializable;

public abstract class ImMessageHandle implements Serializable {
    public ImMessage mImMessage;

    public ImMessageHandle(ImMessage imMessage) {
        this.mImMessage = imMessage;
    }

    public abstract SpannableString getText();

    /**
     * 根据类型来判断各个消息的
     *
     * @param imMessage
     * @return
     */
    public static ImMessageHandle createMessageHandle(ImMessage imMessage) {

        // 聊天消息
        if ("2".equals(imMessage.type)) {
            return new ChatMessage(imMessage);

        } else if ("1".equals(imMessage.type)) {
            return new EnterMessage(imMessage);

        }
        // 欢迎入场开播提醒提醒
        else if ("-1".equals(imMessage.type)) {
            return new WelcomeMessage(imMessage);
        }

        else if ("-2".equals(imMessage.type)) {
            return new SystemChatMessage(imMessage);
        }

        // Any other type, including null, returns null; ImMessage.getRoomText then returns no
        // text.
        return null;
    }
}
