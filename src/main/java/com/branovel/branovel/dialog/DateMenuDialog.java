/*
 * Bottom sheet of three wheels that pick a year, month and day within a range. setDateRange must
 * run first: it stores the bounds and builds the adapters that createView attaches.
 * setSelectedDate either moves built wheels or stores the date for createView to apply. Turning
 * the year wheel rebuilds the month and day ranges, and turning the month wheel rebuilds the day
 * range. Confirm reports the date, with months 1 to 12, to the OnDateSetListener. Every exit
 * slides the sheet down before the fragment is removed.
 */
package com.branovel.branovel.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.view.wheel.adapters.BaseWheelAdapter;
import com.branovel.branovel.view.wheel.widget.OnWheelChangedListener;
import com.branovel.branovel.view.wheel.widget.WheelView;

import java.util.Calendar;

public class DateMenuDialog extends BaseDialogFragment {
    RelativeLayout menuLayout;
    View maskView;
    Button confirmButton;
    WheelView yearWheel;
    WheelView monthWheel;
    WheelView dayWheel;
    TextView titleText;
    String title;
    /**
     * Attached only to the sheet's slide-out, so the fragment is removed when that 300 ms slide
     * ends.
     */
    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            dismissAllowingStateLoss();
        }
    };

    View.OnClickListener maskClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideMenu();
        }
    };

    public void setDateListener(OnDateSetListener dateListener) {
        this.dateListener = dateListener;
    }

    /**
     * Slides the sheet down by a full screen height while the mask fades out, both over 300 ms.
     * Only the sheet's animation has the listener that removes the fragment.
     */
    public void hideMenu() {
        TranslateAnimation menuAnim = new TranslateAnimation(0, 0, 0, DisplayUtil.getScreenHeight(getActivity()));
        menuAnim.setDuration(300);
        menuAnim.setAnimationListener(hideAnimationListener);

        AlphaAnimation maskAnim = new AlphaAnimation(1f, 0f);
        maskAnim.setDuration(300);
        maskView.startAnimation(maskAnim);
        menuLayout.startAnimation(menuAnim);
    }

    @Override
    public void dismiss() {
        hideMenu();
    }

    /**
     * The bounds keep Calendar's 0-based months, while the selected fields and the getMin/getMax
     * helpers use months 1 to 12.
     */
    Calendar startDate;
    Calendar endDate;
    int selectedYear;
    int selectedMonth;
    int selectedDay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return createView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View createView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_wheel_date_menu, null);
        maskView = view.findViewById(R.id.flbackground);
        menuLayout = view.findViewById(R.id.Menu);
        confirmButton = view.findViewById(R.id.btnCityOK);

        yearWheel = view.findViewById(R.id.WheelView1);
        monthWheel = view.findViewById(R.id.WheelView2);
        dayWheel = view.findViewById(R.id.WheelView3);
        titleText = view.findViewById(R.id.tvTitle);


        styleWheel(yearWheel);
        styleWheel(monthWheel);
        styleWheel(dayWheel);

        // Only the year and month wheels get listeners, because their changes narrow the wheels
        // after them; the day wheel affects nothing.
        yearWheel.addChangingListener(wheelListener);
        monthWheel.addChangingListener(wheelListener);

        confirmButton.setOnClickListener(confirmListener);

        maskView.setOnClickListener(maskClickListener);

        if (title != null && !"".equals(title)) {
            titleText.setText(title);
        }

        // These adapters come from setDateRange, which must have run before the view is built;
        // setSelectedDate below also reads its startDate.
        yearWheel.setViewAdapter(yearAdapter);
        monthWheel.setViewAdapter(monthAdapter);
        dayWheel.setViewAdapter(dayAdapter);

        // Entry animation: the sheet rises from one screen height below while the mask fades in,
        // both over 300 ms, mirroring hideMenu.
        TranslateAnimation animation = new TranslateAnimation(0, 0, DisplayUtil.getScreenHeight(getActivity()), 0);
        animation.setDuration(300);

        AlphaAnimation maskAnimation = new AlphaAnimation(0f, 1f);
        maskAnimation.setDuration(300);

        menuLayout.startAnimation(animation);
        maskView.startAnimation(maskAnimation);

        setSelectedDate(selectedYear, selectedMonth, selectedDay);
        return view;
    }

    public void styleWheel(WheelView wheelView) {
        // Five visible rows per wheel. Each wheel takes a third of the screen width, e.g. 360 px
        // on a 1080 px screen, so the three fill a row.
        wheelView.setVisibleItems(5);
        wheelView.setWheelBackground(R.drawable.wheel_bg_holo);
        wheelView.setWheelForeground(R.drawable.wheel_val_holo);
        wheelView.setShadowColor(0xffffffff, 0x88ffffff, 0x00ffffff);
        wheelView.getLayoutParams().width = DisplayUtil.getScreenWidth(getActivity()) / 3;
    }

    /**
     * Converts a date to wheel positions by subtracting each wheel's first value. With a range
     * starting 2015-03-10, the date 2015-04-05 gives year item 0, month item 4 - 3 = 1 and day
     * item 5 - 1 = 4.
     */
    public void setSelectedDate(int year, int month, int day) {
        if (yearWheel != null && yearWheel.getViewAdapter() != null) {
            // The wheels are set year, then month, then day, because a year or month change
            // reported to wheelListener rebuilds and resets the wheels after it.
            yearWheel.setCurrentItem(year - startDate.get(Calendar.YEAR));
            monthWheel.setCurrentItem(month - getMinMonth(year));
            dayWheel.setCurrentItem(day - getMinDay(year, month));
        } else {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
        }
    }

    /**
     * Builds years from the start year to the end year, plus months and days for the start year's
     * first month. For 2015-03-10 to 2020-06-20 that gives years 2015 to 2020, months 3 to 12 and
     * days 10 to 31.
     */
    public void setDateRange(Calendar start, Calendar end) {
        int year = start.get(Calendar.YEAR);
        startDate = start;
        endDate = end;
        yearAdapter = new NumericWheelAdapter(getActivity(), year, end.get(Calendar.YEAR));
        monthAdapter = new NumericWheelAdapter(getActivity(), getMinMonth(year), getMaxMonth(year));
        dayAdapter = new NumericWheelAdapter(getActivity(), getMinDay(year, getMinMonth(year)), getMaxDay(year, getMinMonth(year)));
    }

    /**
     * Only the start year is cut off at the start month. Calendar.MONTH is 0-based, so March
     * returns 3.
     */
    public int getMinMonth(int year) {
        if (year == startDate.get(Calendar.YEAR)) {
            return startDate.get(Calendar.MONTH) + 1;
        } else {
            return 1;
        }
    }

    public int getMaxMonth(int year) {
        if (year == endDate.get(Calendar.YEAR)) {
            return endDate.get(Calendar.MONTH) + 1;
        } else {
            return 12;
        }
    }

    /**
     * Only the start month of the start year begins after day 1; month is 1-based here, hence the
     * - 1.
     */
    public int getMinDay(int year, int month) {
        if (year == startDate.get(Calendar.YEAR) && month - 1 == startDate.get(Calendar.MONTH)) {
            return startDate.get(Calendar.DAY_OF_MONTH);
        } else {
            return 1;
        }
    }

    /**
     * Outside the end month, the month length comes from Calendar: clear() leaves January of the
     * given year, and adding month - 1 months reaches the target. For example, 2016 and month 2
     * give 29.
     */
    public int getMaxDay(int year, int month) {
        if (year == endDate.get(Calendar.YEAR) && month - 1 == endDate.get(Calendar.MONTH)) {
            return endDate.get(Calendar.DAY_OF_MONTH);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            calendar.add(Calendar.MONTH, month - 1);//因为month是从0开始，需要减一
            return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * newValue is an item index, so the year is the start year plus newValue. Each change rebuilds
     * the later wheels and moves them back to their first item.
     */
    OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            switch (wheel.getId()) {
                case R.id.WheelView1:
                    int year = startDate.get(Calendar.YEAR) + newValue;
                    monthAdapter = new NumericWheelAdapter(getActivity(), getMinMonth(year), getMaxMonth(year));
                    // Keeps the year wheel's index in the month wheel's tag so a month change can
                    // recover the year. With no tag yet, the year wheel has not moved and the
                    // start year is used.
                    monthWheel.setTag(newValue);
                    monthWheel.setViewAdapter(monthAdapter);
                    monthWheel.setCurrentItem(0);

                    dayAdapter = new NumericWheelAdapter(getActivity(), getMinDay(year, getMinMonth(year)), getMaxDay(year, getMinMonth(year)));
                    dayWheel.setViewAdapter(dayAdapter);
                    dayWheel.setCurrentItem(0);
                    break;
                case R.id.WheelView2:
                    int year2 = (monthWheel.getTag() == null ? 0 : (Integer) monthWheel.getTag()) + startDate.get(Calendar.YEAR);
                    // The month is read from the adapter because the index is offset by that
                    // year's minimum month.
                    int month = (Integer) ((NumericWheelAdapter) monthWheel.getViewAdapter()).getItem(newValue);
                    dayAdapter = new NumericWheelAdapter(getActivity(), getMinDay(year2, month), getMaxDay(year2, month));
                    dayWheel.setViewAdapter(dayAdapter);
                    dayWheel.setCurrentItem(0);
                    break;
                default:
                    break;
            }
        }
    };
    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dateListener != null) {
                // getItem turns each index back into its value: a real year, a month from 1 to 12
                // and a day.
                int year = (Integer) yearAdapter.getItem(yearWheel.getCurrentItem());
                int month = (Integer) monthAdapter.getItem(monthWheel.getCurrentItem());
                int day = (Integer) dayAdapter.getItem(dayWheel.getCurrentItem());
                dateListener.onDateSet(year, month, day);
            }
            // The sheet closes whether or not a listener is set.
            hideMenu();
        }
    };

    NumericWheelAdapter yearAdapter;
    NumericWheelAdapter monthAdapter;
    NumericWheelAdapter dayAdapter;
    OnDateSetListener dateListener;

    /**
     * Shows the integers from minValue to maxValue inclusive, so 3 to 12 gives 10 items. The
     * Context argument is not kept; rows are inflated from the fragment's activity.
     */
    class NumericWheelAdapter extends BaseWheelAdapter {
        protected NumericWheelAdapter(Context context, int minValue, int maxValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        int minValue;
        int maxValue;

        @Override
        public int getItemsCount() {
            return (maxValue - minValue) + 1;
        }

        public Object getItem(int index) {
            return minValue + index;
        }

        @Override
        public View getItemView(int index, View view, ViewGroup parent) {
            // Reuses a recycled row when one is given. The item_wheel_text root is cast to
            // TextView, so it must be one.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_wheel_text, null);
            }

            TextView textView = (TextView) view;
            textView.setText("" + (minValue + index));
            return view;
        }
    }

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }
}
