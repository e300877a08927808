/*
 * Drives an endlessly looping carousel on a ViewPager by exposing a large virtual page count and
 * mapping each virtual position onto a real page with modulo getRealCount(). Subclasses supply
 * getRealCount() and createPageView(). The base sizes the container, builds one indicator dot per
 * real page, and returns to the middle of the range on reload(). An AutoScrollTask posted on the
 * ViewPager, together with uiHandler, advances one page every 4000 ms, and waits longer after a
 * swipe recorded in lastSwitchTime. PageChangeListener keeps the dots in step and jumps back to
 * the middle when the pager idles near either end.
 */
package com.branovel.branovel.view.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.branovel.branovel.R;
import com.branovel.branovel.util.DisplayUtil;

public abstract class BannerPager {
    /**
     * Virtual page count; reload() and refreshCount() reset it to 30 times getRealCount(), so
     * swiping can go far either way before the edge jump.
     */
    public int itemCount = 100;
    boolean autoPlay = true;
    boolean showIndicator = true;

    ViewPager viewPager;
    LinearLayout indicatorLayout;
    View container;
    protected Context context;
    BannerAdapter adapter;
    AutoScrollTask scrollTask;
    /**
     * Time of the last page change, manual or automatic; AutoScrollTask measures its 4000 ms wait
     * from here.
     */
    long lastSwitchTime;

    /**
     * Advances one page with smooth scrolling; it ignores the message code and does nothing while
     * there are no real pages.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getRealCount() != 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
    };

    /**
     * Subclass fields are still unassigned while this constructor runs, so an override of
     * getRealCount() that reads them sees no data here; for the subclasses in this package that
     * means zero pages, no dots and no auto-scroll until reload() runs.
     */
    public BannerPager(View container) {
        this.viewPager = container.findViewById(R.id.viewPager);
        this.indicatorLayout = container.findViewById(R.id.llPgaeNum);
        this.container = container.findViewById(R.id.rlPager);
        context = container.getContext();

        ViewGroup.LayoutParams containerParams = this.container.getLayoutParams();
        containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Integer division happens first: a 1080 px wide screen gives 1080 / 16 = 67, times 9 =
        // 603 px.
        int height = DisplayUtil.getScreenWidth(context) / 16 * 9;
        containerParams.height = height;
        this.container.setLayoutParams(containerParams);

        adapter = new BannerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new PageChangeListener(indicatorLayout, viewPager));
        if (getRealCount() != 0) {
            // Lands on a multiple of the real count so real page 0 shows: with 100 items and 3
            // pages, 50 - 50 % 3 = 48, and 48 % 3 = 0.
            viewPager.setCurrentItem(itemCount / 2 - (itemCount / 2) % getRealCount());
        }
        viewPager.setOffscreenPageLimit(3);

        initIndicators(indicatorLayout);
        if (getRealCount() != 0) {
            startAutoScroll();
        }
        lastSwitchTime = System.currentTimeMillis();
    }

    public void setAutoPlay(boolean autoplay) {
        this.autoPlay = autoplay;
        if (autoplay == false && viewPager != null && scrollTask != null) {
            viewPager.removeCallbacks(scrollTask);
        }
    }

    public void setShowIndicator(boolean show) {
        this.showIndicator = show;
    }

    /**
     * Call after the data behind getRealCount() changes: it rebuilds the dots, resizes the range,
     * returns to page 0 in the middle and restarts the timer; with 4 pages itemCount becomes 120
     * and the pager moves to 60.
     */
    public void reload() {
        initIndicators(indicatorLayout);
        this.itemCount = 30 * getRealCount();
        this.adapter.notifyDataSetChanged();
        if (getRealCount() != 0) {
            viewPager.setCurrentItem(itemCount / 2 - (itemCount / 2) % getRealCount());
        }
        startAutoScroll();
        container.requestLayout();
    }

    /**
     * Unlike reload(), keeps the position and timer; because the adapter reports POSITION_NONE,
     * notifying rebuilds every page view, which redraws changed content.
     */
    public void refreshCount() {
        this.itemCount = 30 * getRealCount();
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    public void stop() {
        viewPager.removeCallbacks(scrollTask);
        uiHandler.removeMessages(0);
    }

    public void startAutoScroll() {
        scheduleScroll(4000L);
    }

    /**
     * Removing the previous task first leaves at most one pending task from this method; with
     * autoPlay off nothing is posted.
     */
    public void scheduleScroll(long delay) {
        if (autoPlay) {
            viewPager.removeCallbacks(scrollTask);
            viewPager.postDelayed(scrollTask = new AutoScrollTask(viewPager), delay);
        }
    }

    public abstract View createPageView(int position);

    public void initIndicators(LinearLayout layout) {
        if (!showIndicator) {
            return;
        }
        layout.removeAllViews();
        for (int i = 0; i < getRealCount(); i++) {
            layout.addView(createIndicator(i));
        }
    }

    public View createIndicator(int position) {
        View container = LayoutInflater.from(context).inflate(R.layout.item_view_pagenum, null);
        // The last dot loses its padding so no gap trails the row.
        if (position >= getRealCount() - 1) {
            container.setPadding(0, 0, 0, 0);
        }
        // Dot 0 starts as current because reload() lands on a virtual index that maps to page 0.
        if (position == 0) {
            ImageView imageView = container.findViewById(R.id.imageView);
            setIndicatorState(imageView, true);
        }
        return container;
    }

    public abstract int getRealCount();

    public void updateIndicator(int page, LinearLayout indicators) {
        if (!showIndicator) {
            return;
        }
        for (int i = 0; i < indicators.getChildCount(); i++) {
            ImageView imageView = indicators.getChildAt(i).findViewById(R.id.imageView);
            if (i == page) {
                setIndicatorState(imageView, true);
            } else {
                setIndicatorState(imageView, false);
            }
        }
    }

    /**
     * Single place that styles a dot, used by createIndicator and updateIndicator; subclasses
     * override it.
     */
    public void setIndicatorState(ImageView imageView, boolean isCurrent) {
        if (isCurrent) {
            imageView.setImageResource(R.drawable.shape_pagenum_false);
        } else {
            imageView.setImageResource(R.drawable.shape_pagenum_true);
        }
    }

    class AutoScrollTask implements Runnable {
        ViewPager viewPager;

        public AutoScrollTask(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public void run() {
            viewPager.getAdapter().notifyDataSetChanged();
            // wait out the rest of the interval if the page was switched manually meanwhile
            int newDelay = (int) (4000L - (System.currentTimeMillis() - lastSwitchTime));
            // Example: a swipe 1500 ms ago gives 2500, so the task reposts itself for the
            // remainder instead of advancing.
            if (newDelay > 0) {
                scheduleScroll(newDelay);
            } else {
                // Otherwise the handler advances one page and a fresh 4000 ms wait begins.
                uiHandler.sendEmptyMessage(1);
                startAutoScroll();
            }
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        LinearLayout indicators;
        ViewPager viewPager;

        public PageChangeListener(LinearLayout indicators, ViewPager viewPager) {
            this.indicators = indicators;
            this.viewPager = viewPager;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Reduces the virtual position to the real page, e.g. 49 with 3 pages is page 1.
            int p = position % getRealCount();
            updateIndicator(p, indicators);
            lastSwitchTime = System.currentTimeMillis();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // when idle near either end of the virtual range, jump back to the middle
            if (state == ViewPager.SCROLL_STATE_IDLE && (itemCount - viewPager.getCurrentItem() < (getRealCount() < 5 ? 5 : getRealCount()) || viewPager.getCurrentItem() < (getRealCount() < 5 ? 5 : getRealCount()))) {
                // The threshold is the larger of 5 and the real count. Near the end the position
                // is reduced modulo the real count; near the start it is already small and kept.
                // The middle is a multiple of the real count, so the same page stays: with 90
                // items and 3 pages, 87 becomes 45 + 0 and 2 becomes 45 + 2.
                int pos = viewPager.getCurrentItem();
                if (itemCount - viewPager.getCurrentItem() < (getRealCount() < 5 ? 5 : getRealCount())) {
                    pos = viewPager.getCurrentItem() % getRealCount();
                }
                int newPosition = (itemCount / 2) - ((itemCount / 2) % getRealCount()) + pos;
                // false skips the animation so the jump is not seen.
                viewPager.setCurrentItem(newPosition, false);
            }
        }
    }

    class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Zero when there are no real pages, so instantiateItem never takes a modulo by zero.
            return getRealCount() == 0 ? 0 : itemCount;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            int realPosition = position % getRealCount();
            View v = createPageView(realPosition);
            ViewGroup vp = (ViewGroup) container;
            vp.addView(v);
            return v;
        }

        /**
         * Both overloads remove the page view, covering the View-based callback as well as the
         * ViewGroup one.
         */
        @Override
        public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
            ((ViewGroup) container).removeView((View) object);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        /**
         * Makes every notifyDataSetChanged discard and re-create all attached pages.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
