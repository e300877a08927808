/*
 * Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout 1.x), which is not
 * served by any registry here: only the members this app uses, written from its callers.
 */
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

/** A plain text header: "下拉刷新", "释放立即刷新", "正在刷新...", "刷新完成" / "刷新失败". */
public class ClassicsHeader extends LinearLayout implements RefreshHeader {

    private static final String REFRESH_HEADER_PULLING = "下拉刷新";
    private static final String REFRESH_HEADER_RELEASE = "释放立即刷新";
    private static final String REFRESH_HEADER_REFRESHING = "正在刷新...";
    private static final String REFRESH_HEADER_FINISH = "刷新完成";
    private static final String REFRESH_HEADER_FAILED = "刷新失败";

    /**
     * Only this one title line is shown, whereas the library's ClassicsHeader also shows an arrow,
     * a progress image and a last-update time line.
     */
    private final TextView titleText;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setMinimumHeight(Math.round(60 * getResources().getDisplayMetrics().density));
        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleText.setText(REFRESH_HEADER_PULLING);
        addView(titleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length > 0) {
            setBackgroundColor(colors[0]);
        }
        if (colors.length > 1) {
            titleText.setTextColor(colors[1]);
        }
    }

    @Override
    public void onPulling(float percent) {
        titleText.setText(percent >= 1f ? REFRESH_HEADER_RELEASE : REFRESH_HEADER_PULLING);
    }

    @Override
    public void onRefreshing() {
        titleText.setText(REFRESH_HEADER_REFRESHING);
    }

    @Override
    public void onFinish(boolean success) {
        titleText.setText(success ? REFRESH_HEADER_FINISH : REFRESH_HEADER_FAILED);
    }
}
