/*
 * Popup that shows a title, a QR image and a code string, with a button that copies the code to
 * the clipboard. onCreateView binds the views, listeners and current data, then scales the content
 * up from zero while fading in the background; setData may be called before or after that, since
 * it only rebinds once the views exist. Copying, the close icon, a background tap and dismiss()
 * all run the same fade-and-shrink exit, which removes the fragment when the fade ends.
 */
package com.branovel.branovel.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;

public class WXCodeDialog extends BaseDialogFragment {

    TextView titleView;
    TextView codeView;
    TextView copyButton;
    SimpleDraweeView qrImageView;
    ImageView closeView;
    View backgroundView;
    View contentLayout;

    String title;
    String qrUrl;
    String code;
    String copyLabel;

    /**
     * Guards dismissWithAnimation so the exit animation starts only once.
     */
    boolean dismissing;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.dialog_wx_code, null);

        initViews(rootView);
        bindClicks();
        bindData();
        showAnimation();

        return rootView;
    }

    public void initViews(View rootView) {
        titleView = rootView.findViewById(R.id.tvTitle);
        codeView = rootView.findViewById(R.id.tvCode);
        copyButton = rootView.findViewById(R.id.btnCopy);
        qrImageView = rootView.findViewById(R.id.ivCode);
        closeView = rootView.findViewById(R.id.ivClose);
        backgroundView = rootView.findViewById(R.id.viewBg);
        contentLayout = rootView.findViewById(R.id.rlLayout);
    }

    private void bindData() {
        titleView.setText(title == null ? "" : title);
        codeView.setText(code == null ? "" : code);
        // The button label is a fixed copy prefix plus copyLabel, with a null label leaving only
        // the prefix.
        copyButton.setText("复制" + (copyLabel == null ? "" : copyLabel));
        qrImageView.setImageURI(qrUrl);
    }

    public void setData(String title, String qrUrl, String code, String copyLabel) {
        this.title = title;
        this.qrUrl = qrUrl;
        this.code = code;
        this.copyLabel = copyLabel;

        // titleView is non-null only after initViews, so this rebinding is skipped when data is
        // set before the dialog is created; onCreateView binds it then.
        if (titleView != null) {
            bindData();
        }
    }

    public void bindClicks() {
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies code as plain text; the clip label is fixed.
                cmb.setPrimaryClip(ClipData.newPlainText("code", code));
                Toast.makeText(getActivity(), "复制成功", Toast.LENGTH_SHORT).show();
                dismissWithAnimation();
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });
    }

    @Override
    public void dismiss() {
        dismissWithAnimation();
    }

    public void showAnimation() {
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(250);
        backgroundView.startAnimation(alphaAnimation);

        // The background click listener is set here rather than in bindClicks, so it exists only
        // once the entrance animation has been started.
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(contentLayout, "scaleX",
                0, 1);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(contentLayout, "scaleY",
                0, 1);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorX).with(animatorY);
        animatorSet.setDuration(250);
        animatorSet.start();
    }

    public void dismissWithAnimation() {
        if (dismissing) {
            return;
        }
        dismissing = true;

        final AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(250);
        backgroundView.startAnimation(alphaAnimation);

        // Removal is tied to the background fade, which has the same 250ms length as the content
        // shrink, so both finish together before dismissAllowingStateLoss runs.
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissAllowingStateLoss();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Scales the content from full size to zero, the reverse of showAnimation.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(contentLayout, "scaleX",
                1, 0);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(contentLayout, "scaleY",
                1, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorX).with(animatorY);
        animatorSet.setDuration(250);
        animatorSet.start();
    }
}
