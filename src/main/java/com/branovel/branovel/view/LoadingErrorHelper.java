/*
 * Switches a shared panel between a loading spinner and an error view with text, an icon and a
 * retry button. Each showError variant fills in defaults and ends in showErrorWithButtonStyle(),
 * which sets the final visibility and the button's look. hide() hides the whole panel. The root
 * view must contain every view looked up in the constructor, because only errorLayout is checked
 * for null.
 */
package com.branovel.branovel.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.util.loading.LoadingDrawable;
import com.branovel.branovel.util.loading.LoadingDrawableBuilder;

public class LoadingErrorHelper {
    /**
     * Read on each show call, so a change takes effect at the next one.
     */
    boolean retryVisible = true;
    View rootView;
    Context context;
    ImageView loadingImage;
    ImageView errorImage;
    TextView errorText;
    TextView subText;
    TextView retryButton;
    RelativeLayout errorLayout;

    public LoadingErrorHelper(Context context, View rootView) {
        this.rootView = rootView;
        this.context = context;
        loadingImage = rootView.findViewById(R.id.ivLoading);
        errorImage = rootView.findViewById(R.id.ivErrorImage);
        errorText = rootView.findViewById(R.id.tvErrorText1);
        subText = rootView.findViewById(R.id.tvText2);
        retryButton = rootView.findViewById(R.id.btnTrackProgress);
        errorLayout = rootView.findViewById(R.id.rlError);
    }

    public void setErrorTopPadding(int topPadding) {
        if (errorLayout != null) {
            errorLayout.setPadding(0, topPadding, 0, 0);
        }
    }

    public void showLoading() {
        rootView.setVisibility(View.VISIBLE);
        loadingImage.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        subText.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);
        // A new spinner drawable in the accent color is built and started on every call.
        LoadingDrawableBuilder builder = new LoadingDrawableBuilder(context);
        builder.setColor(context.getResources().getColor(R.color.colorAccent));
        LoadingDrawable d = new LoadingDrawable(builder);
        loadingImage.setImageDrawable(d);
        d.start();
    }

    public void showError(String error) {
        // Uses the default reload label, which showErrorWithIcon also uses.
        showErrorWithButton(error, "重新加载");
    }

    public void showErrorWithButton(String error, String button) {
        // Icon 0 keeps whatever image the error view already shows.
        showErrorWithButtonAndIcon(error, button, 0);
    }

    public void showErrorWithIcon(String error, int iconId) {
        showErrorWithButtonAndIcon(error, "重新加载", iconId);
    }

    public void showErrorWithButtonAndIcon(String error, String button, int iconId) {
        rootView.setVisibility(View.VISIBLE);
        // The style pass below sets the final retry visibility: shown only with a button label and
        // with retryVisible on.
        retryButton.setVisibility(retryVisible ? View.VISIBLE : View.GONE);
        errorText.setVisibility(View.VISIBLE);
        subText.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.VISIBLE);
        loadingImage.setVisibility(View.GONE);
        // A null message keeps the previous text.
        if (error != null) {
            errorText.setText(error);
        }
        if (button != null) {
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setText(button);
        } else {
            retryButton.setVisibility(View.GONE);
        }
        if (iconId != 0) {
            errorImage.setImageResource(iconId);
        }
        // Passing 0 as the background gives the plain style: a transparent button with
        // title-colored text.
        showErrorWithButtonStyle(error, button, iconId, 0);
    }

    public void showErrorWithButtonStyle(String error, String button, int iconId, int buttonBg) {
        rootView.setVisibility(View.VISIBLE);
        // The retry button shows only with a label and with retryVisible on.
        retryButton.setVisibility(retryVisible && button != null ? View.VISIBLE : View.GONE);
        errorText.setVisibility(View.VISIBLE);
        subText.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.VISIBLE);
        loadingImage.setVisibility(View.GONE);
        if (error != null) {
            errorText.setText(error);
        }
        // A null button keeps the previous label on the hidden button.
        if (button != null) {
            retryButton.setText(button);
        }
        // With a background resource the text turns white; without one, any earlier background is
        // replaced by transparent.
        if (buttonBg != 0) {
            retryButton.setBackgroundResource(buttonBg);
            retryButton.setTextColor(Color.WHITE);
        } else {
            retryButton.setBackgroundColor(Color.TRANSPARENT);
            retryButton.setTextColor(context.getResources().getColor(R.color.title_color));
        }
        if (iconId != 0) {
            errorImage.setImageResource(iconId);
        }
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    /**
     * The listener stays on the button across show calls.
     */
    public void setErrorClick(View.OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }

    public void setRetryVisible(boolean retryVisible) {
        this.retryVisible = retryVisible;
    }
}
