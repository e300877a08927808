/*
 * Lets the first child be swiped to the right to dismiss it. A rightward move that beats the
 * vertical movement and a threshold is intercepted, provided no child under the start point can
 * scroll horizontally back. onTouchEvent then sets the child's x to the distance. On release,
 * animateClose either slides the child to the screen width and calls the close listener, or slides
 * it back to 0. startX follows the finger leftward, so the distance counts from the leftmost point
 * reached.
 */
package com.branovel.branovel.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.branovel.branovel.util.DisplayUtil;

public class MoveFragmeLayout extends FrameLayout {

    public MoveFragmeLayout(Context context) {
        super(context);
    }

    public MoveFragmeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoveFragmeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Down point of the gesture. startX is lowered whenever the finger goes left of it.
     */
    private  float startX;

    private  float startY;

    private  float endX;

    private  float endY;

    private  float distanceX;

    private  float distanceY;

    private  boolean isMoving;

    /**
     * When false, moves are neither intercepted nor handled here.
     */
    private  boolean openMove = true;

    /**
     * Reset to child 0 on each down. This is the view that is moved and animated.
     */
    private  View childView;

    private  OnMoveCloseListener onMoveClose;

    public interface OnMoveCloseListener {

        void onClose();

    }

    public final float getStartX() {
        return this.startX;
    }

    public final void setStartX(float startX) {
        this.startX = startX;
    }

    public final float getStartY() {
        return this.startY;
    }

    public final void setStartY(float startY) {
        this.startY = startY;
    }

    public final float getEndX() {
        return this.endX;
    }

    public final void setEndX(float endX) {
        this.endX = endX;
    }

    public final float getEndY() {
        return this.endY;
    }

    public final void setEndY(float endY) {
        this.endY = endY;
    }

    public final float getDistanceX() {
        return this.distanceX;
    }

    public final void setDistanceX(float distanceX) {
        this.distanceX = distanceX;
    }

    public final float getDistanceY() {
        return this.distanceY;
    }

    public final void setDistanceY(float distanceY) {
        this.distanceY = distanceY;
    }

    public final void setMove(boolean isMoving) {
        this.isMoving = isMoving;
    }

    public final void setOpenMove(boolean openMove) {
        this.openMove = openMove;
    }

    public final View getChildView() {
        return this.childView;
    }

    public final void setChildView(View childView) {
        this.childView = childView;
    }

    public final OnMoveCloseListener getOnMoveClose() {
        return this.onMoveClose;
    }

    public final void setOnMoveClose(OnMoveCloseListener onMoveClose) {
        this.onMoveClose = onMoveClose;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev != null) {
            Log.e("ev", "");
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception needs more than 30 px to the right of start and less vertical than
        // horizontal movement. Example: start (100,200) and move (140,210) give distanceX 40 and
        // distanceY 10, so the move is intercepted unless a child under (100,200) can scroll back.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && this.openMove) {
            float x = ev.getX();
            float y = ev.getY();
            if (x < this.startX) {
                this.startX = x;
            }

            this.distanceX = x - this.startX;
            this.distanceY = Math.abs(y - this.startY);
            if (this.childView != null && x - this.startX > 0.0F && this.distanceY < this.distanceX && this.distanceX > 30.0F && !this.canChildScroll(this.childView, this.startX, this.startY)) {
                this.isMoving = true;
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.childView = this.getChildAt(0);
            this.startX = ev.getX();
            this.startY = ev.getY();
            this.isMoving = false;
        } else if (ev.getAction() == MotionEvent.ACTION_UP && this.isMoving) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE && this.openMove) {
            this.endX = ev.getX();
            this.endY = ev.getY();
            if (this.endX < this.startX) {
                this.startX = this.endX;
            }

            this.distanceX = this.endX - this.startX;
            this.distanceY = Math.abs(this.endY - this.startY);
            // Here the threshold is 10 px. Once isMoving is set, the direction tests are skipped
            // and only the scroll check remains, so the child tracks the finger from the leftmost
            // point reached.
            if (this.childView != null && (this.endX - this.startX > 0.0F && this.distanceY < this.distanceX && this.distanceX > 10.0F || this.isMoving) && !this.canChildScroll(this.childView, this.startX, this.startY)) {
                this.isMoving = true;
                this.childView.setX(this.distanceX);
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (this.isMoving) {
                this.isMoving = false;
                // Closes when the drag covers at least a fifth of the screen. Width 1080 /
                // distance 216 = 5 closes; distance 200 gives 5.4 and springs back.
                this.animateClose(DisplayUtil.getScreenWidth(this.getContext()) / this.distanceX <= 5.0F);
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Consuming the down keeps later moves coming here when no child took the touch.
            return true;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Searches depth first through the children that contain the point. Returns true when one of
     * them, or one of its descendants, can scroll toward negative x. The point is shifted into
     * each nested group's coordinates before recursing.
     */
    public final boolean canChildScroll(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup)view;
            int childCount = parent.getChildCount();

            int i = 0;
            // Runs i from 0 to childCount inclusive; getChildAt(childCount) returns null and is skipped.
            if (0 <= childCount) {
                while(true) {
                    View child = parent.getChildAt(i);
                    if (child != null && this.isPointInView(child, x, y)) {
                        boolean result = child.canScrollHorizontally(-1);
                        if (!result && child instanceof ViewGroup) {
                            ViewGroup group = (ViewGroup) child;
                            result = this.canChildScroll(group, x - group.getX(), y - group.getY());
                        }

                        if (result) {
                            return result;
                        }
                    }

                    if (i == childCount) {
                        break;
                    }

                    ++i;
                }
            }
        }

        return false;
    }

    /**
     * Bounds come from getX/getY, so translation is included, and points on the edges count as
     * inside.
     */
    public final boolean isPointInView(View view, float x, float y) {
        return x >= view.getX() && y >= view.getY() && x <= view.getX() + view.getWidth() && y <= view.getY() + view.getHeight();
    }

    /**
     * Both animations start from distanceX, the child's current x. The closing animator replaces
     * the spring-back one and keeps the default duration. onClose runs only after the closing
     * slide ends.
     */
    public final void animateClose(boolean isClose) {
        int width = DisplayUtil.getScreenWidth(this.getContext());
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.childView, "x", this.distanceX, 0.0F);
        animator.setDuration(300L);
        if (isClose) {
            animator = ObjectAnimator.ofFloat(this.childView, "x", this.distanceX, width);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (MoveFragmeLayout.this.getOnMoveClose() != null) {
                        MoveFragmeLayout.this.getOnMoveClose().onClose();
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }

        animator.start();
    }
}
