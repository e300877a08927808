/*
 * Renders a chat line as nickname, colon and content in two colors, using another name color when
 * the sender's uuid matches the current user.
 */
package com.branovel.branovel.model.im;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.branovel.branovel.util.UserSession.UserManager;

public class ChatMessage extends ImMessageHandle {
    public ChatMessage(ImMessage imMessage) {
        super(imMessage);
    }

    /**
     * 直播间聊天消息：昵称 + 内容
     */
    @Override
    public SpannableString getText() {
        String start = mImMessage.nickname + "：";
        String text = start + mImMessage.content;

        ForegroundColorSpan colorName = new ForegroundColorSpan(Color.parseColor("#007AFF"));//他人昵称
        ForegroundColorSpan colorBlack = new ForegroundColorSpan(Color.parseColor("#333333"));//消息内容
        // Each lookup is null-checked, so without a logged-in user the default name color stays.
        if (UserManager.getUserInfo() != null && UserManager.getUserInfo().uuid != null && UserManager.getUserInfo().uuid.equals(mImMessage.uuid)) {
            colorName = new ForegroundColorSpan(Color.parseColor("#FB6B37"));//自己id
        }

        SpannableString spannableString = new SpannableString(text);
        // Nickname "Tom" gives "Tom：", so the name span is 0 to 4 and content runs from 4 to the
        // end.
        spannableString.setSpan(colorName, 0, mImMessage.nickname.length() + 1, 0);
        spannableString.setSpan(colorBlack, mImMessage.nickname.length() + 1, text.length(), 0);

        return spannableString;
    }
}
