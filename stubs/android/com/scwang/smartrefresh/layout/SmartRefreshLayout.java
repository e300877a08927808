/*
 * Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout 1.x), which is not
 * served by any registry here: only the members this app uses, written from its callers.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.CoordinatorLayoutListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.util.DesignUtil;

/**
 * Holds one content child and a header above it. Pulling the content down while it cannot scroll
 * further up, past the header height, and releasing enters the refreshing state: the header stays
 * shown and the OnRefreshListener is called once. A finishRefresh form ends it; the header then
 * shows its result briefly and slides away. There is no load-more gesture.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final float DRAG_RATE = 0.5f;
    private static final int FINISH_HOLD_MS = 300;
    private static final float HEADER_MAX_DRAG_RATE = 2f;

    private static DefaultRefreshHeaderCreator sHeaderCreator;

    private final int touchSlop;
    private final RefreshKernel kernel = () -> this;

    private RefreshHeader header;
    private OnRefreshListener refreshListener;
    private int[] primaryColors;
    private boolean enableRefresh = true;

    private boolean refreshing;
    private boolean dragging;
    private float downX;
    private float downY;
    private int offset;
    private Runnable pendingFinish;
    private final Runnable collapse = () -> {
        if (!refreshing && !dragging) {
            moveTo(0);
        }
    };

    public static void setDefaultRefreshHeaderCreator(@NonNull DefaultRefreshHeaderCreator creator) {
        sHeaderCreator = creator;
    }

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        RefreshHeader created = sHeaderCreator != null ? sHeaderCreator.createRefreshHeader(context, this) : null;
        header = created != null ? created : new ClassicsHeader(context);
        View view = header.getView();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        addView(view, 0, params != null ? params : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (primaryColors != null) {
            header.setPrimaryColors(primaryColors);
        }
        moveTo(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View content = getContent();
        if (content != null) {
            DesignUtil.checkCoordinatorLayout(content, kernel, new CoordinatorLayoutListener() {});
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View view = header.getView();
        view.layout(view.getLeft(), getPaddingTop() - view.getMeasuredHeight(), view.getRight(), getPaddingTop());
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && shouldStartDrag(ev)) {
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing below took the touch: keep it, so a pull on a plain content still works.
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return enableRefresh && !refreshing && getContent() != null;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && shouldStartDrag(ev)) {
                    startDrag();
                }
                if (dragging) {
                    int height = headerHeight();
                    int max = (int) (height * HEADER_MAX_DRAG_RATE);
                    moveTo(Math.max(0, Math.min(max, (int) ((ev.getY() - downY) * DRAG_RATE))));
                    header.onPulling(offset / (float) height);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && offset >= headerHeight()) {
                        startRefresh();
                    } else {
                        moveTo(0);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean shouldStartDrag(MotionEvent ev) {
        View content = getContent();
        float dy = ev.getY() - downY;
        float dx = ev.getX() - downX;
        return enableRefresh && !refreshing && content != null && dy > touchSlop && dy > Math.abs(dx)
                && !canScrollUp(content, ev.getX() - content.getLeft() - content.getTranslationX(),
                        ev.getY() - content.getTop() - content.getTranslationY());
    }

    private void startDrag() {
        dragging = true;
        removeCallbacks(collapse);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /** Whether the view, or the child under (x, y) at any depth, can still scroll up. */
    private static boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != VISIBLE) {
                    continue;
                }
                float cx = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
                float cy = y + group.getScrollY() - child.getTop() - child.getTranslationY();
                if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()) {
                    return canScrollUp(child, cx, cy);
                }
            }
        }
        return false;
    }

    // ---- state ----

    private void startRefresh() {
        // Only a released pull reaches this state in this stub, while the library can also enter
        // it from code through autoRefresh().
        refreshing = true;
        removeCallbacks(pendingFinish);
        pendingFinish = null;
        moveTo(headerHeight());
        header.onRefreshing();
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void endRefresh(boolean success) {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        header.onFinish(success);
        removeCallbacks(collapse);
        postDelayed(collapse, FINISH_HOLD_MS);
    }

    private void moveTo(int px) {
        offset = px;
        View view = header.getView();
        view.setTranslationY(px);
        view.setVisibility(px > 0 ? VISIBLE : INVISIBLE);
        View content = getContent();
        if (content != null) {
            content.setTranslationY(px);
        }
    }

    private int headerHeight() {
        int height = header.getView().getHeight();
        return height > 0 ? height : Math.round(60 * getResources().getDisplayMetrics().density);
    }

    /** The first child that is not the header. */
    private View getContent() {
        View headerView = header != null ? header.getView() : null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView) {
                return child;
            }
        }
        return null;
    }

    // ---- RefreshLayout ----

    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public RefreshLayout finishRefresh() {
        return finishRefresh(0, true);
    }

    public RefreshLayout finishRefresh(boolean success) {
        return finishRefresh(0, success);
    }

    /** Ends the refresh after delayed ms (at once if not positive); the latest call wins. */
    public RefreshLayout finishRefresh(int delayed, final boolean success) {
        removeCallbacks(pendingFinish);
        pendingFinish = () -> {
            pendingFinish = null;
            endRefresh(success);
        };
        if (delayed > 0) {
            postDelayed(pendingFinish, delayed);
        } else {
            pendingFinish.run();
        }
        return this;
    }

    @Override
    public RefreshLayout setPrimaryColorsId(@ColorRes int... colorIds) {
        int[] colors = new int[colorIds.length];
        for (int i = 0; i < colorIds.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), colorIds[i]);
        }
        primaryColors = colors;
        if (header != null) {
            header.setPrimaryColors(colors);
        }
        return this;
    }

    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableNestedScroll(boolean enabled) {
        setNestedScrollingEnabled(enabled);
        return this;
    }
}
