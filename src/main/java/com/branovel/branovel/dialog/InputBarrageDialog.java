/*
 * Presents a text input as a dialog fragment that opens with the soft keyboard up and hands the
 * cleaned text to an OnCommentListener. A global layout listener on the decor view compares the
 * visible window frame with the root height to tell whether the keyboard is showing. Until the
 * keyboard has appeared, the listener keeps requesting it; once the keyboard has appeared and then
 * gone, it closes the dialog. The send button, a background tap and the keyboard closing all end
 * in dismissWithAnimation. That method restores immersive UI on the host activity, hides the
 * keyboard, fades the views out over 300 ms and dismisses when the fade ends.
 */
package com.branovel.branovel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.branovel.R;

public class InputBarrageDialog extends DialogFragment {
    View bgView;
    View inputLayout;
    EditText commentEdit;
    TextView sendView;
    /**
     * Optional receiver; when it is null, sending still closes the dialog but the text goes
     * nowhere.
     */
    OnCommentListener listener;
    String hintText = "写评论...";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }

    /**
     * Set once the keyboard has been seen; after that, a layout pass with no keyboard means the
     * user hid it, and the dialog closes.
     */
    boolean keyboardShown = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // STATE_VISIBLE asks for the keyboard on open. ADJUST_RESIZE shrinks the window so its
        // visible frame changes, which the layout listener depends on.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                getDialog().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect); //衡量键盘显示隐藏
                // Height hidden below the visible frame. With a 2000 px root and the frame ending
                // at 1200, the difference is 800, above a 120 px navigation bar, so the keyboard
                // counts as shown. With the frame ending at 1880, the difference is 120, which is
                // not greater, so it counts as hidden.
                int heightDiff = getDialog().getWindow().getDecorView().getRootView().getHeight() - rect.bottom;
                // The navigation bar height is the threshold so the bar alone is never taken for a
                // keyboard.
                if (heightDiff > getNavigationBarHeight()) { //键盘被显示
                    keyboardShown = true;
                } else {
                    if (keyboardShown) {
                        dismissWithAnimation();
                    } else {
                        // Until the keyboard first appears, each layout pass focuses the input
                        // again and forces the keyboard open.
                        commentEdit.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(commentEdit, InputMethodManager.SHOW_FORCED);
                    }
                }
            }
        });
        return dialog;
    }

    /**
     * Looks up the platform's navigation_bar_height dimension by name, returning its size in
     * pixels, or 0 when the resource id is 0 because the name was not found.
     */
    public float getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimension(resourceId);
        } else {
            return 0;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // On Lollipop and later, the status bar is drawn transparent with content laid out behind
        // it; this is set before the view is inflated.
        Window window = getDialog().getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View v = inflater.inflate(R.layout.dialog_input_barrage, null);
        initViews(v);
        return v;
    }

    public void initViews(View v) {
        bgView = v.findViewById(R.id.viewBg);
        sendView = v.findViewById(R.id.tvSend);
        commentEdit = v.findViewById(R.id.etComment);
        inputLayout = v.findViewById(R.id.rlInputLayout);

        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击发送评论
                if (commentEdit.getText().toString().trim().length() <= 0) {
                    Toast.makeText(v.getContext(), "请输入发送内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (listener != null) {
                    Editable text = commentEdit.getText();
                    if (text.length() > 0) {
                        String content = commentEdit.getText().toString();
                        try {
                            // Trims both ends, then collapses each run of carriage returns and
                            // each run of newlines to a single one, so three newlines between two
                            // words become one. If an exception occurs, content keeps its last
                            // successful step.
                            content = content.trim();
                            content = content.replaceAll("\r+", "\r");
                            content = content.replaceAll("\n+", "\n");
                        } catch (Exception e) {

                        }
                        listener.onCommentSubmitted(content);
                    }
                }
                dismissWithAnimation();
            }
        });
        bgView.setOnClickListener(new View.OnClickListener() {
            // Tapping outside closes the dialog; hideKeyboard runs again after
            // dismissWithAnimation has already called it.
            @Override
            public void onClick(View view) {
                dismissWithAnimation();
                hideKeyboard();
            }
        });
        // The background fades in over 300 ms when the views are created; the listener does
        // nothing.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        commentEdit.setHint(hintText);
        alphaAnimation.setDuration(300);
        bgView.startAnimation(alphaAnimation);

    }

    /**
     * Requests focus on the input, then hides the keyboard attached to the input's window.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        commentEdit.requestFocus();
        imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
    }

    /**
     * Receives the trimmed, newline-collapsed comment when send is tapped with non-blank text.
     */
    public interface OnCommentListener {
        void onCommentSubmitted(String comment);
    }

    public void dismissWithAnimation() {
        // Puts the host activity back into fullscreen with the navigation hidden; the sticky flag
        // lets swipes show the bars only briefly.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        hideKeyboard();
        // One animation instance fades both the background and the input layout, so they finish
        // together.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
        alphaAnimation.setDuration(300);
        bgView.startAnimation(alphaAnimation);
        inputLayout.startAnimation(alphaAnimation);

        // The fragment is removed only once the fade has ended.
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
    }
}
