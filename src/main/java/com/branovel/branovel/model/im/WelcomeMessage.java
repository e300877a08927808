/*
 * Renders only the content, colored red across its full length; nickname and other fields are
 * ignored.
 */
package com.branovel.branovel.model.im;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class WelcomeMessage extends ImMessageHandle {
    public WelcomeMessage(ImMessage imMessage) {
        super(imMessage);
    }

    @Override
    public SpannableString getText() {
        ForegroundColorSpan colorRed = new ForegroundColorSpan(Color.RED);
        // Unlike the other handlers, content is the whole text, so no prefix offsets apply.
        SpannableString spannableString = new SpannableString(mImMessage.content);
        spannableString.setSpan(colorRed, 0, mImMessage.content.length(), 0);

        return spannableString;
    }
}
