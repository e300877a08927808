/*
 * Provides a SurfaceView for video output that hands its sizing to a MeasureHelper, so the surface
 * keeps the video's aspect ratio within its parent. The public setters forward positive sizes and
 * ratios to the helper and request a new layout. onMeasure then runs the helper and applies its
 * result. A surface callback asks for another layout whenever the surface changes, and
 * clearToBlack paints the current surface black.
 */
package com.branovel.branovel.view.Video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class NESurfaceRenderView extends SurfaceView {
    private MeasureHelper measureHelper;


    public NESurfaceRenderView(Context context) {
        super(context);
        this.initView(context);
    }

    public NESurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public NESurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NESurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr, int styleRes) {
        super(context, attrs, defStyleAttr, styleRes);
        this.initView(context);
    }

    private void initView(Context context) {
        this.measureHelper = new MeasureHelper(this);
        // The surfaceCallback field initializer runs after super() and before this body, so a
        // non-null callback is registered here.
        this.getHolder().addCallback(this.surfaceCallback);
        this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        // Zero or negative sizes are ignored, and the previous size stays in effect.
        if (videoWidth > 0 && videoHeight > 0) {
            this.measureHelper.setVideoSize(videoWidth, videoHeight);
            // The surface buffer is fixed at the video resolution, and the system scales it to
            // whatever size onMeasure picks for the view.
            this.getHolder().setFixedSize(videoWidth, videoHeight);
            this.requestLayout();
        }

    }

    public void setSampleAspectRatio(int sarNum, int sarDen) {
        // Only a positive ratio is stored, so the helper never divides by a zero denominator from
        // this path.
        if (sarNum > 0 && sarDen > 0) {
            this.measureHelper.setSampleAspectRatio(sarNum, sarDen);
            this.requestLayout();
        }

    }

    public void setAspectRatio(int aspectMode) {
        // The mode is not checked here; unknown values fall into the helper's default branch.
        this.measureHelper.setAspectMode(aspectMode);
        this.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // doMeasure must run before the getters, because they return only its stored results.
        this.measureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension(this.measureHelper.getMeasuredWidth(), this.measureHelper.getMeasuredHeight());
    }

    public void clearToBlack() {
        Canvas canvas = null;
        try {
            // lockCanvas returns null when no surface is ready. The resulting exception from
            // drawColor is swallowed, and finally unlocks only a canvas that was actually
            // obtained.
            canvas = this.getHolder().lockCanvas();
            canvas.drawColor(Color.BLACK);
        } catch (Exception ignored) {
        } finally {
            if (canvas != null) {
                this.getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    public View getView() {
        return this;
    }

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.e("surfaceChanged", "width=" + width + ";height=" + height);
            // Measuring again after a surface change keeps the view's size in line with the
            // helper's current state.
            requestLayout();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    };
}
