/*
 * Builds a confirmation dialog that cannot be cancelled, from an inflated layout with up to three
 * text areas and two buttons. Callers store texts and listeners on the Builder, then call
 * create(). create() inflates the view, fills only the parts whose values were set, and routes
 * each button click to its DialogInterface listener with the new dialog as argument. The divider
 * between the buttons shows only when both buttons have text.
 */
package com.branovel.branovel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovel.branovel.R;

public class ConfirmDialog extends Dialog {


    /**
     * create() passes R.style.Dialog as the theme.
     */
    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each field stays null until its setter runs, and a null field leaves that part hidden or at
     * its layout default in create().
     */
    public static class Builder {
        Context context;
        CharSequence title;
        CharSequence message;
        CharSequence extraText;
        CharSequence positiveText;
        CharSequence negativeText;
        /**
         * Optional. A button with text but no listener is shown, yet create() attaches no click
         * handler to it.
         */
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setExtraText(CharSequence text) {
            this.extraText = text;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the current field values, so setters called later do
         * not affect dialogs already created.
         */
        public ConfirmDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ConfirmDialog dialog = new ConfirmDialog(context, R.style.Dialog);
            // Inflated without a parent, so the size comes from the LayoutParams given to
            // addContentView below.
            View layout = inflater.inflate(R.layout.dialog_view_layout, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView tvDialogText1 = layout.findViewById(R.id.tvDialogText1);
            TextView tvDialogText2 = layout.findViewById(R.id.tvDialogText2);
            TextView tvDialogText3 = layout.findViewById(R.id.tvDialogText3);
            TextView btn1 = layout.findViewById(R.id.btn1);
            TextView btn2 = layout.findViewById(R.id.btn2);
            View viewButtonLine = layout.findViewById(R.id.viewDiving);
            // The message goes to the first text view, which is made visible only here.
            if(message != null) {
                tvDialogText1.setVisibility(View.VISIBLE);
                tvDialogText1.setText(message);
            }
            // The title fills the second text view, but its visibility is left as the layout
            // defines it.
            if(title != null) {
                tvDialogText2.setText(title);
            }
            if (extraText != null) {
                tvDialogText3.setText(extraText);
                tvDialogText3.setVisibility(View.VISIBLE);
            }
            // The divider shows only when both buttons exist, for example positive and negative
            // text both set; with only one button it is GONE.
            if (positiveText != null && negativeText != null) {
                viewButtonLine.setVisibility(View.VISIBLE);
            } else {
                viewButtonLine.setVisibility(View.GONE);
            }
            if(positiveText != null) {
                btn1.setVisibility(View.VISIBLE);
                btn1.setText(positiveText);
                if (positiveListener != null) {
                    // The handler calls the listener with the captured dialog and BUTTON_POSITIVE
                    // and does not dismiss, so the listener must close the dialog itself.
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                btn1.setVisibility(View.GONE);
            }

            if(negativeText != null) {
                btn2.setVisibility(View.VISIBLE);
                btn2.setText(negativeText);
                if (negativeListener != null) {
                    // Same pattern as the positive button, reporting BUTTON_NEGATIVE.
                    btn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                btn2.setVisibility(View.GONE);
            }
            // With cancel disabled, the back key cannot close the dialog, so it stays open until
            // code such as a button listener dismisses it.
            dialog.setCancelable(false);
            return dialog;
        }
    }
}
