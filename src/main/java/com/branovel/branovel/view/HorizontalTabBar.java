/*
 * Builds a row of tabs inside a horizontal scroll view, with an indicator bar under the selected
 * tab, and keeps the row in step with a ViewPager. setTabs() inflates one TextView per item and
 * wires clicks to the pager. The pager's scroll callbacks then move and resize the indicator and
 * scroll the row, while page selection swaps text color and scale between the old and new tab.
 * Colors and text size are read when a tab is created or selected, and setEqualWidth() must be
 * called before setTabs(). The container must hold the views that bindViews() looks up.
 */
package com.branovel.branovel.view;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class HorizontalTabBar<T> {
    LinearLayout moreLayout;
    LinearLayout typeLayout;
    View indicator;
    /**
     * Zero makes the indicator match each tab's width; otherwise the indicator is this many pixels
     * wide and centered under the tab.
     */
    int indicatorWidth;
    int indicatorHeight;
    View container;
    /**
     * The tab currently drawn as selected; onPageSelected restores it to the normal style before
     * moving the selection on.
     */
    View selectedTab;
    HorizontalScrollView tabScrollView;
    ViewPager viewPager;
    /**
     * A tab's index in this list equals its pager page index, and both click handling and the
     * indicator math rely on that.
     */
    public List<View> tabViews;
    TextFormatter textFormatter;
    int normalColor = Color.WHITE;
    int selectedColor = Color.WHITE;
    int textSize = 16;
    boolean equalWidth = false;
    /**
     * When on, the selected tab is scaled to 1.2 in both directions.
     */
    boolean scaleSelected = true;

    public interface TextFormatter<T> {
        CharSequence format(T object);
    }

    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (viewPager != null) {
                // The tab's index in tabViews is the page it opens, with a smooth scroll.
                viewPager.setCurrentItem(tabViews.indexOf(v), true);
            }
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (tabViews == null || tabViews.size() == 0) {
                return;
            }
            View nextTab;
            // position is the page at the left of the swipe. Dragging forward from the current
            // page aims at the next tab; the last page has no next tab, so the target is the
            // current tab and nothing moves.
            if (position == viewPager.getCurrentItem() && tabViews.size() - 1 > position) {
                nextTab = tabViews.get(position + 1);
            } else {
                nextTab = tabViews.get(position);
            }
            float startWidth = tabViews.get(viewPager.getCurrentItem()).getWidth();
            float endWidth;
            float startX = tabViews.get(viewPager.getCurrentItem()).getX();
            float endX;
            // When dragging back to an earlier page, positionOffset runs from 1 down to 0, so 1 -
            // offset is the share already travelled toward that tab.
            if (viewPager.getCurrentItem() > position) {
                endWidth = nextTab.getWidth() - startWidth;
                endX = nextTab.getX() - startX;
                float tempOffset = 1.0f - positionOffset;
                endWidth = startWidth + endWidth * tempOffset;
                endX = startX + endX * tempOffset;
            } else {
                endWidth = nextTab.getWidth() - startWidth;
                endX = nextTab.getX() - startX;
                // Linear interpolation from the current tab's box to the target's. With current x
                // 100 and width 80, target x 200 and width 120, and offset 0.5, the result is
                // width 100 and x 150.
                endWidth = startWidth + endWidth * positionOffset;
                endX = startX + endX * positionOffset;
            }
            startWidth = indicator.getWidth();
            startX = indicator.getScaleX();
            // Keeps the moving indicator in view, with 25 dp of room to its left.
            tabScrollView.scrollTo((int) endX - DisplayUtil.dp2px(container.getContext(), 25), 0);
            updateIndicator(endWidth, endX);
        }

        @Override
        public void onPageSelected(int position) {
            View currentView = tabViews.get(position);
            if (currentView instanceof TextView) {
                ((TextView) currentView).setTextColor(selectedColor);
            }
            if (scaleSelected) {
                currentView.setScaleX(1.2f);
                currentView.setScaleY(1.2f);
            }
            // Returns the previously selected tab to the normal color and scale; this step is
            // skipped when no tab was selected.
            if (selectedTab != null) {
                if (selectedTab instanceof TextView) {
                    ((TextView) selectedTab).setTextColor(normalColor);
                }
                selectedTab.setScaleX(1.0f);
                selectedTab.setScaleY(1.0f);
            }
            selectedTab = currentView;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public HorizontalTabBar(View view, ViewPager relatedPager) {
        this.container = view;
        viewPager = relatedPager;
        bindViews();
        if (relatedPager != null) {
            relatedPager.addOnPageChangeListener(pageChangeListener);
        }
    }

    public void setOnSetTextListener(TextFormatter textFormatter) {
        this.textFormatter = textFormatter;
    }

    public void setNormalColor(int color) {
        normalColor = color;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setIndicatorVisible(boolean visible) {
        indicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setIndicatorWidth(int indicatorWidth) {
        this.indicatorWidth = indicatorWidth;
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        // The base width is fixed at 50 dp, because updateIndicator reaches the wanted width by
        // scaling; only the height given here matters.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtil.dp2px(container.getContext(), 50), height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        indicator.setLayoutParams(params);
    }

    public void setScaleSelected(boolean scaleSelected) {
        this.scaleSelected = scaleSelected;
    }

    public void setIndicatorColor(int color) {
        indicator.setBackgroundColor(color);
    }

    public void bindViews() {
        moreLayout = container.findViewById(R.id.llMore);
        typeLayout = container.findViewById(R.id.llType);
        indicator = container.findViewById(R.id.viewType);
        tabScrollView = container.findViewById(R.id.hscType);
    }

    public void setEqualWidth(boolean equal, int fullWidth) {
        equalWidth = equal;
        if (equalWidth) {
            int fWidth = fullWidth;
            // Zero means use the screen width, which requires the container's context to be an
            // Activity.
            if (fullWidth == 0) {
                fWidth = DisplayUtil.getScreenWidth((Activity) container.getContext());
            }
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    fWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // A fixed row width lets the weighted tabs from createTab share the row evenly.
            typeLayout.setLayoutParams(params);
        }
    }

    public void setTabs(List<T> tabs) {
        if (tabs == null) {
            return;
        }
        typeLayout.removeAllViews();
        if (tabViews != null) {
            // Empties the existing list in place, so callers holding the public list see the new
            // tabs.
            tabViews.removeAll(tabViews);
        }
        for (int i = 0; i < tabs.size(); i++) {
            View view = createTab(i, tabs.size(), tabs.get(i));
            view.setOnClickListener(tabClickListener);
            typeLayout.addView(view);
            if (tabViews == null) {
                tabViews = new ArrayList<>();
            }
            tabViews.add(view);
        }
        if (tabViews == null || tabViews.isEmpty()) {
            return;
        }
        // The first tab is styled as selected without waiting for a page callback.
        if (tabViews.get(0) instanceof TextView) {
            ((TextView) tabViews.get(0)).setTextColor(selectedColor);
        }
        if (scaleSelected) {
            tabViews.get(0).setScaleX(1.2f);
            tabViews.get(0).setScaleY(1.2f);
        }
        selectedTab = tabViews.get(0);
        // Deferred until after layout, when the tabs have real widths and positions, so that the
        // zero-offset scroll call can place the indicator.
        container.post(new Runnable() {
            @Override
            public void run() {
                if (tabViews.size() > 0 && viewPager != null) {
                    pageChangeListener.onPageScrolled(0, 0, 0);
                }
            }
        });
    }

    public View createTab(int position, int total, T t) {
        final TextView view = (TextView) LayoutInflater.from(container.getContext()).inflate(R.layout.item_view_horizontal_type, null);
        view.setTextColor(normalColor);
        view.setTextSize(textSize);
        final int margin = DisplayUtil.dp2px(container.getContext(), 10);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // In equal-width mode, zero width with weight 1 splits the row evenly. Otherwise each tab
        // wraps its text, with 10 dp margins on both sides.
        if (equalWidth) {
            params.width = 0;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.weight = 1;
        } else if (position == 0) {
            params.setMargins(margin, 0, margin, 0);
        } else if (position == total - 1) {
            params.setMargins(margin, 0, margin, 0);
        } else {
            params.setMargins(margin, 0, margin, 0);
        }
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(params);
        // Strings are shown as they are. Other types go through the formatter, and with no
        // formatter set the tab keeps the layout's default text.
        if (t instanceof String) {
            view.setText((String) t);
        } else if (textFormatter != null) {
            view.setText(textFormatter.format(t));
        }
        return view;
    }

    /**
     * The indicator scales around its center, so its x is shifted so that the scaled left edge
     * lands on the target.
     */
    public void updateIndicator(float width, float startX) {
        if (indicatorWidth == 0) {
            // Fits the indicator to the tab. An indicator 50 px wide under a 100 px tab gives
            // scale 2, and setX(startX + 25) puts the drawn left edge at startX.
            float indicatorScaleX = width / indicator.getWidth();
            // An indicator that has not been laid out has width 0; scale 0 keeps it hidden instead
            // of applying an infinite scale.
            if (indicator.getWidth() == 0) {
                indicatorScaleX = 0;
            }
            indicator.setScaleX(indicatorScaleX);
            indicator.setX(startX - (1.0f - indicatorScaleX) * indicator.getWidth() / 2.0f);
        } else {
            // With a fixed width, the indicator is scaled to indicatorWidth and moved by half the
            // leftover tab width to center it; a 100 px tab with a 40 px indicator adds 30.
            float indicatorScaleX = (float) indicatorWidth / indicator.getWidth();
            indicator.setScaleX(indicatorScaleX);
            indicator.setX(startX
                    - (1.0f - indicatorScaleX) * indicator.getWidth() / 2.0f
                    + ((width - indicatorWidth) / 2.0f));
        }
    }

}
