/*
 * A seek bar whose touch input can be switched off and whose progress can be animated to a target
 * value.
 */
package com.branovel.branovel.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;

public class TaskSeeBar extends AppCompatSeekBar {
    /**
     * When false, onTouchEvent returns false, so drags and taps do not move the thumb.
     */
    boolean touchEnabled = true;

    public TaskSeeBar(Context context) {
        super(context);
    }

    public TaskSeeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaskSeeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    /**
     * Lets the animator drive the bar through setProgress and getProgress, so each animation frame
     * sets the real progress.
     */
    final Property<TaskSeeBar, Integer> visualProgressProperty =
            new Property<TaskSeeBar, Integer>(Integer.class, "visual_progress") {
                @Override
                public void set(TaskSeeBar object, Integer value) {
                    object.setProgress(value.intValue());
                }

                @Override
                public Integer get(TaskSeeBar object) {
                    return object.getProgress();
                }
            };

    public void setAnimProgress(int progress) {
        // Animates from the current progress to the target over 800 ms, so going from 20 to 80
        // passes through every value in between.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, visualProgressProperty, getProgress(), progress);
        objectAnimator.setDuration(800);
        objectAnimator.start();
    }
}
