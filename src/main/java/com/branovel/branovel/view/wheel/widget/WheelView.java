/*
 * Draws a vertical picker by painting adapter item views straight onto its canvas around the
 * current index, shifted by a pixel offset. Touch drags, flings, taps and snap animations all
 * change that offset only through doScroll. doScroll turns the accumulated offset into whole steps
 * of currentItem, clamps at both ends and notifies listeners through setCurrentItem. Flings and
 * snaps run on a Scroller that a posted runnable polls each animation frame, and a finished fling
 * calls justify, which snaps to the nearest row. Item views are measured and laid out without
 * joining the view tree, and a pool reuses them between frames.
 */
package com.branovel.branovel.view.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.branovel.branovel.view.wheel.adapters.BaseWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择器：拖动、甩动或点按条目来选择，停下时对齐到中间一格；
 * 中间一格画前景，上下两端画渐隐的阴影。
 */
public class WheelView extends View {
    private static final int SCROLL_DURATION = 300;

    private BaseWheelAdapter viewAdapter;
    private int currentItem;
    /**
     * Number of rows the measured height is sized for; it also sets how many rows onDraw paints on
     * each side of the center.
     */
    private int visibleItems = 5;
    /**
     * Cached height of item 0 in pixels; 0 means it is not measured yet, and getItemHeight fills
     * it on demand.
     */
    private int itemHeight;
    /**
     * Pixel shift of the content away from the snapped position, where positive means moved down
     * toward earlier items; doScroll keeps it strictly between -itemHeight and itemHeight.
     */
    private int scrollingOffset;
    private int lastScrollY;
    /**
     * True while the running animation is itself a snap, so its end does not start another
     * justify.
     */
    private boolean justifying;

    private Drawable centerDrawable;
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    /**
     * Passed to the adapter only as the parent argument, so item views can be inflated with
     * matching layout params; it is never added to a view tree here.
     */
    private final LinearLayout itemsParent;
    private final List<View> itemViews = new ArrayList<>();
    /**
     * Pool of reusable item views, taken from the end as convertView.
     */
    private final List<View> recycled = new ArrayList<>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        itemsParent = new LinearLayout(context);
        itemsParent.setOrientation(LinearLayout.VERTICAL);
        scroller = new Scroller(context, new DecelerateInterpolator());
        gestureDetector = new GestureDetector(context, gestureListener);
        // With long press off, a finger held still before dragging still produces onScroll
        // callbacks.
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    public void setWheelForeground(int resource) {
        centerDrawable = getResources().getDrawable(resource);
        invalidate();
    }

    public void setShadowColor(int start, int middle, int end) {
        int[] colors = new int[]{start, middle, end};
        // Both gradients use the same colors: the top one runs from start to end going down and
        // the bottom one mirrors it going up, so each fades from its outer edge toward the center
        // band.
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public BaseWheelAdapter getViewAdapter() {
        return viewAdapter;
    }

    /**
     * 换数据源不改当前序号；新数据源的视图从头取
     */
    public void setViewAdapter(BaseWheelAdapter adapter) {
        viewAdapter = adapter;
        // Views from the old adapter are dropped so none is offered as convertView to the new one,
        // and the height reset makes the next measure use the new adapter's item 0.
        itemViews.clear();
        recycled.clear();
        itemHeight = 0;
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 超出范围的序号不理会；序号变了就通知监听
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
            return;
        }
        // The offset is zeroed even when the index is unchanged; doScroll writes its own remainder
        // back after this call.
        scrollingOffset = 0;
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
        invalidate();
    }

    private int getItemHeight() {
        // Measures item 0 once at the current measured width, then puts that view in the pool so
        // the next obtainView reuses it instead of building a new one.
        if (itemHeight == 0 && viewAdapter != null && viewAdapter.getItemsCount() > 0) {
            View view = obtainView(0);
            measureItem(view, getMeasuredWidth());
            itemHeight = view.getMeasuredHeight();
            recycled.add(view);
        }
        // Falls back to 1 when there are no items or the item measured to zero, so callers that
        // divide by the height never divide by zero.
        return itemHeight > 0 ? itemHeight : 1;
    }

    private View obtainView(int index) {
        View convert = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
        return viewAdapter.getItemView(index, convert, itemsParent);
    }

    private void measureItem(View view, int width) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // A width of zero or less, meaning not measured yet, leaves the width unconstrained;
        // height is always unconstrained so each item takes its natural height.
        int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Laying out at the origin gives the detached view real bounds, which view.draw needs in
        // order to paint.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        itemHeight = 0;
        // Example: item height 40, 5 visible rows and 10 px padding at top and bottom give 220; an
        // AT_MOST limit of 200 then yields 200, while EXACTLY takes the given size outright.
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int center = height / 2;
        int h = getItemHeight();
        if (viewAdapter != null) {
            recycled.addAll(itemViews);
            itemViews.clear();
            int count = viewAdapter.getItemsCount();
            // Rows painted on each side of the center: with 5 visible items this is 4, so up to 9
            // rows, which leaves spare rows beyond the visible half-height to cover the scrolling
            // offset.
            int range = visibleItems / 2 + 2;
            for (int i = currentItem - range; i <= currentItem + range; i++) {
                if (i < 0 || i >= count) {
                    continue;
                }
                View view = obtainView(i);
                itemViews.add(view);
                measureItem(view, width - getPaddingLeft() - getPaddingRight());
                // Example: height 200, item height 40, current item 3 and offset 10 put row 4 at
                // 100 - 20 + 40 + 10 = 130.
                int top = center - h / 2 + (i - currentItem) * h + scrollingOffset;
                canvas.save();
                canvas.translate(getPaddingLeft(), top);
                view.draw(canvas);
                canvas.restore();
            }
        }
        if (centerDrawable != null) {
            centerDrawable.setBounds(0, center - h / 2, width, center + h / 2);
            centerDrawable.draw(canvas);
        }
        if (topShadow != null) {
            topShadow.setBounds(0, 0, width, center - h / 2);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, center + h / 2, width, height);
            bottomShadow.draw(canvas);
        }
    }

    /**
     * 内容下移 delta 像素（负数上移）；每越过一格换一次当前条目，两端不能越界
     */
    private void doScroll(int delta) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int h = getItemHeight();
        int count = viewAdapter.getItemsCount();
        scrollingOffset += delta;
        // Integer division truncates toward zero, so whole rows move currentItem and the remainder
        // stays in the offset. Example: item height 40, current item 5, offset 0 and delta +90
        // give moved 2, pos 3 and offset 90 - 2*40 = 10; a delta of -90 gives pos 7 and offset
        // -10.
        int moved = scrollingOffset / h;
        int pos = currentItem - moved;
        if (pos < 0) {
            pos = 0;
        } else if (pos >= count) {
            pos = count - 1;
        }
        int offset = scrollingOffset - (currentItem - pos) * h;
        // setCurrentItem zeroes the offset, so the remainder is restored right after the call.
        setCurrentItem(pos);
        scrollingOffset = offset;
        // Hard stop at the ends: pulling past item 0 or the last item drops the excess and halts
        // any running fling or snap. Example: at item 0, delta +50 clamps pos to 0, and the
        // leftover offset of 50 is cleared here.
        if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == count - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    private void startScrolling(int distance, boolean justify) {
        removeCallbacks(scrollRunnable);
        scroller.forceFinished(true);
        lastScrollY = 0;
        justifying = justify;
        // Scroller Y runs from 0 to -distance, and scrollRunnable feeds lastScrollY - y to
        // doScroll, so the deltas add up to +distance of content movement.
        scroller.startScroll(0, 0, 0, -distance, SCROLL_DURATION);
        postOnAnimation(scrollRunnable);
    }

    /**
     * 停在最近的一格
     */
    private void justify() {
        int h = getItemHeight();
        // Offsets within half a row go back to 0; larger ones continue to a full row, which
        // doScroll turns into one step of currentItem. Example: with height 40, offset 25 gives
        // distance 15 and the previous item, offset 10 gives -10, and offset -25 gives -15 and the
        // next item.
        int distance = -scrollingOffset;
        if (scrollingOffset > h / 2) {
            distance = h - scrollingOffset;
        } else if (scrollingOffset < -h / 2) {
            distance = -h - scrollingOffset;
        }
        if (distance != 0) {
            startScrolling(distance, true);
        }
    }

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = lastScrollY - y;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            // The end of a fling, including a doScroll hard stop during one, leads to justify; the
            // end of a snap just stops, because justifying is set for it.
            if (more && !scroller.isFinished()) {
                postOnAnimation(this);
            } else if (!justifying) {
                justify();
            }
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            doScroll((int) -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            removeCallbacks(scrollRunnable);
            lastScrollY = 0;
            justifying = false;
            // Y is left unbounded, so the fling stops only by its own deceleration or by
            // doScroll's hard stop at an end; negating the velocity matches the lastScrollY - y
            // sign, so the content keeps the finger's direction.
            scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
            postOnAnimation(scrollRunnable);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Rows between the center and the tap, rounded. Example: height 200, item height 40
            // and a tap at y 175 give (175 - 100) / 40 = 1.875, which rounds to 2.
            int items = Math.round((e.getY() - getHeight() / 2f) / getItemHeight());
            if (items != 0) {
                // Subtracting the current offset makes the snap land exactly on a row; for 2 rows
                // below, the content moves up 80 plus the offset and the tapped item becomes
                // current.
                startScrolling(-items * getItemHeight() - scrollingOffset, true);
            }
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch stops any fling or snap in progress, and the parent is asked not to
            // intercept so a scrolling container cannot take the drag away.
            removeCallbacks(scrollRunnable);
            scroller.forceFinished(true);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        // If a fling started, the Scroller is running and the runnable snaps when it ends;
        // otherwise the wheel snaps as soon as the finger lifts or the gesture is cancelled.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            justify();
        }
        return true;
    }
}
