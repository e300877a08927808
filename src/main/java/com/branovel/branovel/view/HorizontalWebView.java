/*
 * A WebView that keeps touch moves for itself, and blocks parent interception, until page script
 * has had a chance to report. Script calls touchJS.moveProgress, which sets progress. If progress
 * is still -1 after the first seven moves, the parent may intercept and the moves are no longer
 * consumed.
 */
package com.branovel.branovel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class HorizontalWebView extends WebView {
    public HorizontalWebView(Context context) {
        super(context);
    }

    public HorizontalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new JsBridge(),"touchJS");
    }

    int moveCount = 0;
    /**
     * Written from the JavaScript bridge thread and read on the UI thread, hence volatile. A value
     * of -1 means nothing has been reported since the last down.
     */
    volatile int progress = -1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            moveCount = 0;
            progress = -1;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: with no report, moves one to seven increment moveCount to 7 and are kept.
            // The eighth move sees 7 > 6 and releases the gesture.
            if (progress == -1&&moveCount>6) {
                getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            } else {
                moveCount++;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }
        return true;
    }

    public class JsBridge{
        @JavascriptInterface
        public void moveProgress(int moveProgress) {
            Log.e("moveProgress","nowWebMoveProgress="+progress+";isMove="+moveCount);
            progress = moveProgress;
        }
    }
}
