/*
 * Base for the app's dialogs. onCreate applies DialogTheme, and onCreateDialog builds a dialog
 * with no title whose Back key goes through dismiss(). onCreateView only prepares the window: on
 * Lollipop and later, content lays out under a transparent status bar, and on every version the
 * window background is cleared.
 */
package com.branovel.branovel.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.branovel.branovel.R;

public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which happens after onCreate. A subclass
        // that calls setStyle after super.onCreate therefore replaces this theme.
        this.setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This must come before the dialog's content is set, which DialogFragment does only after
        // the view has been created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed and routed through dismiss() so subclasses that override
                // dismiss() to animate out also run on Back; once per press, on its key up.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        dismiss();
                    }
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() is non-null here because DialogFragment creates the dialog before it asks
        // for the view.
        Window win = getDialog().getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            View decorView = win.getDecorView();
            // Lets the layout extend under the status bar, which the transparent status bar colour
            // below then shows through.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            win.setStatusBarColor(Color.TRANSPARENT);
        }

        // Removes the theme's window background on every API level, so only the subclass's layout
        // draws anything.
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Fragment's default returns null, so a subclass has to supply its own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
