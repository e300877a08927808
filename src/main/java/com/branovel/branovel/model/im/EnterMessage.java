/*
 * Builds the entry greeting around the nickname and colors it: the whole line gets one color, then
 * the nickname range gets a second one.
 */
package com.branovel.branovel.model.im;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class EnterMessage extends ImMessageHandle {
    public EnterMessage(ImMessage imMessage) {
        super(imMessage);
    }


    @Override
    public SpannableString getText() {
        String start = "欢迎 ";
        String end = " 进入直播间";

        String text = start + mImMessage.nickname + end;

        ForegroundColorSpan colorGray = new ForegroundColorSpan(Color.parseColor("#828282"));
        ForegroundColorSpan colorBlack = new ForegroundColorSpan(Color.parseColor("#4E4E4E"));

        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(colorGray, 0, text.length(), 0);
        // The start text has length 3, so nickname "Tom" gets the second color over characters 3
        // to 6, inside the full-line span.
        spannableString.setSpan(colorBlack, start.length(), start.length() + mImMessage.nickname.length(), 0);

        return spannableString;
    }
}
