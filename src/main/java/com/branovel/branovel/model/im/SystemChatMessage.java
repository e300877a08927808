/*
 * Renders a system line in one color over the whole text, prefixing nickname and colon only when
 * nickname is present.
 */
package com.branovel.branovel.model.im;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class SystemChatMessage extends ImMessageHandle {
    public SystemChatMessage(ImMessage imMessage) {
        super(imMessage);
    }


    @Override
    public SpannableString getText() {

        String text;
        // With nickname "Sys" and content "hi" the text is "Sys：hi"; without a nickname it is just
        // "hi".
        if (mImMessage.nickname != null) {
            text = mImMessage.nickname + "：";
        } else {
            text = "";
        }
        text += mImMessage.content;

        ForegroundColorSpan colorGray = new ForegroundColorSpan(Color.parseColor("#828282"));

        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(colorGray, 0, text.length(), 0);

        return spannableString;
    }
}
