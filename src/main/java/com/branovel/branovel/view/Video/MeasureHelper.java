/*
 * Computes the size a video surface should take inside its parent's measure specs so that the
 * video keeps its display aspect ratio. Callers first set the video size, the sample aspect ratio
 * and the mode. They then call doMeasure from onMeasure and read the results through the two
 * getters. The getters only reflect the state as it was at the last doMeasure call.
 */
package com.branovel.branovel.view.Video;

import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

public final class MeasureHelper {
    private int sarNum;
    private int sarDen;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Mode 1 fits the whole video inside the specs, mode 3 fills them and overflows one side, and
     * mode 2 returns the specs as given. Any other value caps the size at the video's own pixels.
     */
    private int aspectMode = 1;
    private WeakReference<View> viewRef;
    private int videoWidth;
    private int videoHeight;
    private int rotation;

    public MeasureHelper(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void setSampleAspectRatio(int num, int den) {
        this.sarNum = num;
        this.sarDen = den;
    }

    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        int maxWidth;
        Log.i("MeasureHelper",
                "widthMeasureSpec = " + View.MeasureSpec.toString(widthMeasureSpec) + ", heightMeasureSpec = " + View.MeasureSpec.toString(heightMeasureSpec)
        );
        // At 90 or 270 degrees the two specs are swapped in place by three XORs, so the video's
        // width is measured against the parent's height.
        if (this.rotation == 90 || this.rotation == 270) {
            widthMeasureSpec ^= heightMeasureSpec;
            heightMeasureSpec ^= widthMeasureSpec;
            widthMeasureSpec ^= heightMeasureSpec;
        }

        Log.i("MeasureHelper",
                "mCurrentAspectRatio = " + this.aspectMode
        );
        // These defaults are kept when no video size is known yet. getDefaultSize returns the
        // video size for an UNSPECIFIED spec and the spec size otherwise.
        width = View.getDefaultSize(this.videoWidth, widthMeasureSpec);
        height = View.getDefaultSize(this.videoHeight, heightMeasureSpec);
        Log.i("MeasureHelper", "width = " + width + ", height = " + height);
        if (this.aspectMode != 2) {
            if (this.videoWidth > 0 && this.videoHeight > 0) {
                maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
                // Example: a 1080x1920 spec gives 0.5625, and a 1920x1080 video gives 1.778, so
                // shouldBeWider is true.
                float specAspectRatio = (float) maxWidth / heightSpecSize;
                float displayRatio = (float) this.videoWidth / this.videoHeight;
                if (this.sarNum > 0 && this.sarDen > 0) {
                    // The sample aspect ratio stretches the pixel ratio: a 720x576 video with
                    // 16:15 gives 1.25 * 16 / 15 = 1.333.
                    displayRatio = displayRatio * this.sarNum / this.sarDen;
                }

                boolean shouldBeWider = displayRatio > specAspectRatio;
                width = maxWidth;
                height = heightSpecSize;
                switch (this.aspectMode) {
                    case 1:
                        if (shouldBeWider) {
                            // With the example numbers, height = 1080 / 1.778 = 607, and the video
                            // fits the width with bars above and below.
                            height = (int) (maxWidth / displayRatio);
                        } else {
                            width = (int) (heightSpecSize * displayRatio);
                        }
                        break;
                    case 3:
                        if (shouldBeWider) {
                            // Mode 3 grows the other side instead: width = 1920 * 1.778 = 3413,
                            // which is more than the spec, so the video fills the height and its
                            // sides overflow.
                            width = (int) (heightSpecSize * displayRatio);
                        } else {
                            height = (int) (maxWidth / displayRatio);
                        }
                        break;
                    default:
                        if (shouldBeWider) {
                            // The width never exceeds the video's own width, so a small video is
                            // not scaled up.
                            width = Math.min(this.videoWidth, maxWidth);
                            height = (int) (width / displayRatio);
                        } else {
                            height = Math.min(this.videoHeight, heightSpecSize);
                            width = (int) (height * displayRatio);
                        }
                        break;
                }
            }
        } else {
            // mode 2 passes the measure specs through unchanged
            width = widthMeasureSpec;
            height = heightMeasureSpec;
        }

        // Kept for the getters, which the caller reads right after this call.
        this.measuredWidth = width;
        this.measuredHeight = height;
    }

    public int getMeasuredWidth() {
        return this.measuredWidth;
    }

    public int getMeasuredHeight() {
        return this.measuredHeight;
    }

    public void setAspectMode(int mode) {
        this.aspectMode = mode;
    }
}
