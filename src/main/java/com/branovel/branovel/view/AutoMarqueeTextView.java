/*
 * Reports itself as focused at all times, so the text view behaves as if it held focus whether or
 * not it really does. Focus losses, both of the view and of its window, are never passed to the
 * base class.
 */
package com.branovel.branovel.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class AutoMarqueeTextView extends AppCompatTextView {
    public AutoMarqueeTextView(Context context) {
        super(context);
        // Each constructor makes the view focusable, so it can also take real focus.
        setFocusable(true);
    }

    public AutoMarqueeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public AutoMarqueeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach the base class. A loss is dropped, so the base class never reacts
        // to losing focus.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }

    @Override
    public boolean isFocused() {
        // Returns true unconditionally, so any check in TextView that asks for focus sees this
        // view as focused.
        return true;
    }
}
