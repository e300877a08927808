/*
 * Draws an indeterminate spinner. One ValueAnimator loops a progress value from 0 to 1 forever,
 * and each frame stores that value and invalidates. draw turns progress into an arc's start angle
 * and sweep. Paint color, stroke width, size and loop duration are fixed from
 * LoadingDrawableBuilder at construction, and nothing animates until start() is called.
 */
package com.branovel.branovel.util.loading;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * 转圈的加载图：一段圆弧绕中心旋转，弧长随之伸缩
 */
public class LoadingDrawable extends Drawable implements Animatable {
    private final LoadingDrawableBuilder builder;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final ValueAnimator animator;
    /**
     * The current loop position, in [0, 1], written on each animator frame and read by draw.
     */
    private float progress;

    public LoadingDrawable(LoadingDrawableBuilder builder) {
        this.builder = builder;
        paint.setColor(builder.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(builder.strokeWidth);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(builder.duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Subtracting the stroke width keeps the stroke, which is centered on the arc path, inside
        // the bounds. For example, 36 px bounds with a 3 px stroke give a 33 px circle, and bounds
        // no wider than the stroke draw nothing.
        float side = Math.min(bounds.width(), bounds.height()) - builder.strokeWidth;
        if (side <= 0) {
            return;
        }
        arcBounds.set(bounds.centerX() - side / 2, bounds.centerY() - side / 2,
                bounds.centerX() + side / 2, bounds.centerY() + side / 2);
        // The sweep grows from 30 degrees at progress 0 to 270 at progress 0.5, because sin(0.5 *
        // pi) = 1, and shrinks back to 30 at progress 1.
        float sweep = 30 + 240 * (float) Math.abs(Math.sin(progress * Math.PI));
        // drawArc measures angles clockwise from 3 o'clock, so subtracting 90 starts the arc at 12
        // o'clock. The arc then turns one full circle per loop.
        canvas.drawArc(arcBounds, progress * 360 - 90, sweep, false, paint);
    }

    @Override
    public void start() {
        // Checking isStarted avoids restarting the loop from 0 when start is called while it is
        // already running.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public int getIntrinsicWidth() {
        return builder.size;
    }

    @Override
    public int getIntrinsicHeight() {
        return builder.size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
