/*
 * Binds a shared title bar each time the content view is set. onContentChanged, which
 * setContentView triggers before initViews runs, finds the bar, makes the back button finish the
 * activity, and passes clicks on the right text to onRightClick. A layout without the bar is
 * allowed and leaves the title fields null.
 */
package com.branovel.branovel.base;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.branovel.branovel.R;

/**
 * 带标题栏的页面：布局里 include layout_title_bar（返回、标题、右侧文字）。
 * 标题栏控件在 setContentView 时绑定，子类的 initViews 里就能设置标题。
 */
public abstract class BaseTitleActivity extends BaseActivity {

    public View titleLayout;

    public TextView titleText;

    public TextView rightText;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        titleLayout = findViewById(R.id.titleBar);
        // With no titleBar in the layout the fields stay null, so setTitle and setTitleBarWithText
        // must not be called.
        if (titleLayout == null) {
            return;
        }
        titleText = findViewById(R.id.tvTitleText);
        rightText = findViewById(R.id.tvTitleRight);

        findViewById(R.id.ivTitleBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick(v);
            }
        });
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * 标题和右侧文字，rightIconRes 为 0 时不带图标
     */
    public void setTitleBarWithText(String title, int rightIconRes, String text) {
        setTitle(title);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(text);
        // The icon is drawn on the left at its minimum size; with 0, any icon set earlier stays.
        if (rightIconRes != 0) {
            Drawable drawable = getResources().getDrawable(rightIconRes);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            rightText.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * 右侧文字的点击
     */
    public void onRightClick(View view) {
    }
}
