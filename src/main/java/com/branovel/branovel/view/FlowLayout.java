/*
 * Lays out children left to right and starts a new row when the next child plus its margins would
 * pass the inner width. While editMode is set, it also lets the user drag children to reorder
 * them. onMeasure sizes the group by the same wrapping rule. onLayout rebuilds the row lists,
 * records each child's target position in childStates, and places or animates each child there.
 * indexAt maps a point to a child index using those recorded rows. The touch methods use it: a
 * move after the long-press timeout starts a drag, later moves re-insert the dragged view under
 * the finger, and the drop may swap in a view from the listener.
 */
package com.branovel.branovel.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlowLayout extends ViewGroup {
    /**
     * When true, the touch methods look for long-press drags; when false, they go straight to the
     * base class.
     */
    public boolean editMode = false;
    /**
     * A drag starts, and a target is taken, only where indexAt returns a value above this.
     * Children at indexes up to banIndex therefore stay put, and -1 leaves every child movable.
     */
    int banIndex = -1;
    public void setBanIndex(int banIndex) {
        // Values below -1 are clamped, so -1 remains the lowest setting and means that nothing is
        // fixed.
        if(banIndex<-1){
            this.banIndex = -1;
        }else {
            this.banIndex = banIndex;
        }
    }

    /**
     * onMoveAt gets each point of a drag, and its return value is not read by this class.
     * getSwapView may replace the dragged child when the drag begins. getDropView supplies the
     * view inserted at the drop index.
     */
    public interface TouchMoveListener{
        boolean onMoveAt(float x,float y);
        View getDropView(View draggedView);
        View getSwapView(View draggedView);
    }
    public FlowLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }
    public FlowLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }
    public FlowLayout(Context context){
        this(context, null);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int feedWidth = 0;
        int maxWidth = 0;
        int feedHeight = 0;
        int lineHeight = 0;
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            measureChild(childView,widthMeasureSpec,heightMeasureSpec);
            MarginLayoutParams layoutParams = (MarginLayoutParams) childView.getLayoutParams();
            int childWidth = childView.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
            int childHeight = childView.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
            // Widths include margins. When the current row plus this child passes the width minus
            // horizontal padding, the row is closed and the child starts the next one. Example:
            // inner width 300, row at 250, child 80 gives 330 > 300. The 250 feeds maxWidth, the
            // row height is added, and the new row starts at 80.
            int lineWidth = feedWidth + childWidth;
            if(lineWidth > (sizeWidth-getPaddingLeft()-getPaddingRight())){
                maxWidth = Math.max(maxWidth, feedWidth);
                feedHeight += lineHeight;
                lineHeight = childHeight;
                feedWidth = childWidth;
            }else {
                lineHeight = Math.max(lineHeight, childHeight);
                feedWidth = lineWidth;
            }
            // The last child closes its own row here, because no later child exists to trigger the
            // wrap. With no children, both totals stay 0.
            if (i == childCount - 1) {
                maxWidth = Math.max(feedWidth,maxWidth);
                feedHeight += lineHeight;
            }
        }
        Log.e("TAG",  "sizeWidth = " + sizeWidth);
        Log.e("TAG",  "sizeHeight = " + sizeHeight);
        // Only an EXACTLY spec keeps the given size. AT_MOST and UNSPECIFIED take the content size
        // plus padding, and the result is not clamped to the AT_MOST limit.
        if (modeWidth != MeasureSpec.EXACTLY){
            sizeWidth = maxWidth + getPaddingLeft() + getPaddingRight();
        }
        if (modeHeight != MeasureSpec.EXACTLY){
            sizeHeight = feedHeight + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(sizeWidth, sizeHeight);
    }
    /**
     * Both lists are rebuilt on each layout pass, with one entry per row, top to bottom.
     */
    private List<List<View>> rows = new ArrayList<>();
    private List<Integer> rowHeights = new ArrayList<>();
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Clearing rowChildren here means indexAt only ever sees the rows of the latest layout.
        rows.clear();
        rowHeights.clear();
        rowChildren.clear();
        int width = getWidth();
        List<View> lineViews = new ArrayList<>();
        int childCount = getChildCount();
        int lineWidth = 0;
        int lineHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            MarginLayoutParams layoutParams = (MarginLayoutParams) childView.getLayoutParams();
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();
            // Uses the same wrap rule as onMeasure, but against the actual width. A child wider
            // than the row lands alone on a new row. If the first child is too wide, an empty row
            // of height 0 is added before it.
            if (childWidth + lineWidth + layoutParams.leftMargin + layoutParams.rightMargin > width-getPaddingLeft()-getPaddingRight()) {
                rowHeights.add(lineHeight);
                rows.add(lineViews);
                lineWidth = 0;
                lineHeight = layoutParams.topMargin + childHeight + layoutParams.bottomMargin;
                lineViews = new ArrayList<>();
            }
            lineWidth += childWidth + layoutParams.leftMargin + layoutParams.rightMargin;
            lineHeight = Math.max(lineHeight, childHeight + layoutParams.topMargin + layoutParams.bottomMargin);
            lineViews.add(childView);
        }
        // Closes the final row. With no children, this adds one empty row of height 0.
        rowHeights.add(lineHeight);
        rows.add(lineViews);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int lineNum = rows.size();
        for (int i = 0; i < lineNum; i++) {
            lineViews = rows.get(i);
            lineHeight = rowHeights.get(i);
            for (int j = 0; j < lineViews.size(); j++) {
                View child = lineViews.get(j);
                // Rows are keyed by their top y; LinkedHashMap keeps them top to bottom, which
                // indexAt relies on. A gone child is listed too, so indexAt counts as getChildAt.
                if(rowChildren.get(top)==null){
                    rowChildren.put(top,new ArrayList<View>());
                }
                rowChildren.get(top).add(child);
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int lc = left + lp.leftMargin;
                int tc = top + lp.topMargin;
                // An unsettled child has already been placed once, so it animates from its current
                // x/y to the new slot. A new child is laid out at 0,0 and moved at once with
                // setX/setY. It is then marked unsettled, so later layouts animate it.
                if(childStates.get(child)!=null&&!childStates.get(child).settled){
                    animateTo(child, lc, tc,true);
                }else {
                    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                    animateTo(child, lc, tc,false);
                    if(childStates.get(child)==null)
                        childStates.put(child, new ChildState());
                    childStates.get(child).settled = false;
                }
                // Records the target top-left that animateTo compares against on the next pass and
                // that indexAt hit-tests.
                if(childStates.get(child)==null)
                    childStates.put(child, new ChildState());
                childStates.get(child).left = lc;
                childStates.get(child).top = tc;
                left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            left = getPaddingLeft();
            top += lineHeight;
        }
    }

    /**
     * If the view already has an animation and the recorded target equals the new one, the method
     * returns and that animation keeps running. Otherwise the old animation is cancelled first.
     * The recorded target is updated only after this call in onLayout. Animated moves run x and y
     * together for 200 ms from the current position.
     */
    public void animateTo(View view, float left, float top,boolean animate){
        ChildState childState = childStates.get(view);
        ObjectAnimator animX,animY;
        if(childState != null&& childState.animator!=null&& childState.animator instanceof AnimatorSet){
            AnimatorSet animationSet = childState.animator;
            if(childState.left==(int)left&&childState.top==(int)top){
                return;
            }else {
                animationSet.cancel();
            }
        }
        if(animate) {
            animX = ObjectAnimator.ofFloat(view, "x", view.getX(), left);
            animY = ObjectAnimator.ofFloat(view, "y", view.getY(), top);
            AnimatorSet animationSet = new AnimatorSet();
            animationSet.play(animX).with(animY);
            animationSet.setDuration(200);
            animationSet.start();
            childState.animator = animationSet;
        }else {
            view.setX(left);
            view.setY(top);
        }
    }


    /**
     * Time of the last ACTION_DOWN seen while editing or dragging. A move counts as a long press
     * once the long-press timeout has passed since then.
     */
    TouchMoveListener moveListener;
    long touchDownTime;
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Maps each row's top y to that row's children, in layout order.
     */
    private Map<Integer,List<View>> rowChildren = new LinkedHashMap<>();
    /**
     * Holds each child's target position, its running animation, and whether its first placement
     * is done.
     */
    private Map<View,ChildState> childStates = new HashMap<>();
    class ChildState{
        public int left,top;
        public AnimatorSet animator;
        public boolean settled=true;
    }

    /**
     * Dropping the state makes a view that is removed and added again, as a drag does, count as
     * new. The next layout places it at once, without animation.
     */
    @Override
    public void removeView(View view) {
        childStates.remove(view);
        super.removeView(view);
    }

    /**
     * Walks rows top to bottom, summing child counts, to find the last row whose top is above y.
     * It then hit-tests only that row against recorded bounds, edges included. Example: rows at 0
     * (3 children) and 50 (2 children), with y=60. index reaches 5, which equals childCount, so
     * the loop falls through to row 50. index steps back to 3, and a hit on that row's second
     * child returns 4.
     */
    public int indexAt(int x,int y){
        int index = 0;
        int lastRow=getPaddingTop();
        for(Integer row:rowChildren.keySet()){
            if(row<y){
                lastRow = row;
                index+=rowChildren.get(row).size();
                if(index<getChildCount()){
                    continue;
                }
            }
            index-=rowChildren.get(lastRow).size();
            for (View view:rowChildren.get(lastRow)){
                index++;
                if(childStates.get(view)==null||view.getVisibility()==View.GONE) continue;
                int left = childStates.get(view).left;
                int top = childStates.get(view).top;
                if(x>=left&&x<=(left+view.getMeasuredWidth())&&y>=top&&y<=(top+view.getMeasuredHeight())){
                    return index-1;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * True from the move that starts a drag until the ACTION_UP or ACTION_CANCEL that ends it.
     */
    boolean dragging;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // A down only records the time and is left to the children. A move after the long-press
        // timeout, or any move during a drag, is taken from the children so that onTouchEvent
        // handles it.
        if(editMode||dragging) {
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                touchDownTime = System.currentTimeMillis();
                Log.e("dispatchTouchEvent","MotionEvent.ACTION_DOWN------------------------");

            } else if(event.getAction()==MotionEvent.ACTION_MOVE){
                if(System.currentTimeMillis()-touchDownTime>= ViewConfiguration.getLongPressTimeout()&&!dragging){
                    Log.e("dispatchTouchEvent","MotionEvent.ACTION_MOVE------------------------");
                    return true;
                }else if(dragging){
                    Log.e("dispatchTouchEvent","MotionEvent.ACTION_MOVE-----------isStartMove-------------");
                    return true;
                }
            }
            return super.onInterceptTouchEvent(event);
        }else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(editMode||dragging){
            // The down is consumed only when it lands on a child, which keeps later move events
            // coming to this view.
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                touchDownTime = System.currentTimeMillis();
                if(indexAt((int) event.getX(),(int) event.getY())>=0){
                    return true;
                }
            }else if(event.getAction()==MotionEvent.ACTION_MOVE){
                return handleMove(event);

            }else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                // Release ends the drag. If the listener returns a drop view, it replaces the
                // dragged view at the last targetIndex. The event is consumed only when a listener
                // is set.
                if(dragging){
                    dragging = false;
                    if(moveListener!=null) {
                        View view = moveListener.getDropView(draggedView);
                        if (view != null) {
                            removeView(draggedView);
                            addView(view,targetIndex);
                        }
                        return true;
                    }
                }
            }
            return super.onTouchEvent(event);
        }else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * The first move past the long-press timeout over a child above banIndex starts the drag. The
     * parent is told not to intercept, and the child is removed and added back at the same index,
     * possibly as the listener's swap view. Later moves report the point and re-insert the dragged
     * view where the finger is. Returns false when no drag is active and none can start.
     */
    public boolean handleMove(MotionEvent event) {
        if(System.currentTimeMillis()-touchDownTime>=ViewConfiguration.getLongPressTimeout()&&!dragging&&indexAt((int) event.getX(),(int) event.getY())>banIndex){
            getParent().requestDisallowInterceptTouchEvent(true);
            dragging = true;
            int index = indexAt((int) event.getX(),(int) event.getY());
            draggedView = getChildAt(index);
            removeView(draggedView);
            if (moveListener!=null){
                View swapView = moveListener.getSwapView(draggedView);
                draggedView = swapView==null?draggedView:swapView;
            }
            addView(draggedView, index);
            targetIndex = index;
            return true;
        }else if(dragging){
            if(moveListener!=null){
                moveListener.onMoveAt(event.getX(),event.getY());
            }
            if(draggedView==null)
                return false;
            if(indexAt((int) event.getX(),(int) event.getY())>banIndex){
                targetIndex = indexAt((int) event.getX(),(int) event.getY());
                // Hit-tests the dragged view's own x/y to find its current index. The view moves
                // only when the target differs from that index and is not -1.
                int draggedIndex = indexAt((int) draggedView.getX(),(int) draggedView.getY());
                if(targetIndex!=draggedIndex&&targetIndex!=-1) {
                    removeView(draggedView);
                    addView(draggedView, targetIndex);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The view being dragged, and the index where it was last re-inserted. The drop puts
     * getDropView's view at targetIndex.
     */
    public View draggedView;
    public int targetIndex;

    public void setOnTouchMove(TouchMoveListener listener){
        this.moveListener = listener;
    }
}
