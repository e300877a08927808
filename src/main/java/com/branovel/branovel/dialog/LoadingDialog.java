/*
 * Shows a modal loading indicator: a nested Builder inflates the layout, sets the message text and
 * starts a tinted spinning drawable, and the static helpers either create and show a new dialog or
 * reuse an existing one to change only its message. The Builder is stored on the dialog so later
 * updates can reach its text view.
 */
package com.branovel.branovel.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.util.loading.LoadingDrawable;
import com.branovel.branovel.util.loading.LoadingDrawableBuilder;

public class LoadingDialog extends BackPressDialog {

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * A null dialog, or one not made by this method, gets a fresh Builder and is shown; otherwise
     * only the text is replaced, both through the Builder's stored view and by looking up the
     * message view in the dialog. Callers should keep the returned instance and pass it back on
     * the next call.
     */
    public static LoadingDialog showOrUpdate(Context context, String text, LoadingDialog dialog) {
        if (dialog == null || dialog.builder == null) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
            builder.setMessage(text);
            dialog = builder.build();
            dialog.builder = builder;
            dialog.show();
        } else {
            dialog.builder.updateMessage(text);
            TextView textView = dialog.findViewById(R.id.tvMessage);
            textView.setText(text);
        }

        return dialog;
    }

    public static LoadingDialog show(Context context, String text) {
        return showOrUpdate(context, text, null);
    }

    public Builder builder;

    public static class Builder {
        Context context;
        String message;
        TextView messageView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }


        public LoadingDialog build() {
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
            LoadingDialog dialog = new LoadingDialog(context, R.style.DialogBg);
            messageView = layout.findViewById(R.id.tvMessage);
            // A null message shows as empty text; messageView is kept so updateMessage can change
            // it after build.
            messageView.setText(message == null ? "" : message);
            ImageView loadingView = layout.findViewById(R.id.ivLoading);

            LoadingDrawableBuilder loadingDrawableBuilder = new LoadingDrawableBuilder(context);
            loadingDrawableBuilder.setColor(context.getResources().getColor(R.color.colorAccent));
            loadingView.setImageDrawable(new LoadingDrawable(loadingDrawableBuilder));
            ((LoadingDrawable) loadingView.getDrawable()).start();

            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return dialog;
        }

        public void updateMessage(String text) {
            if (messageView != null) {
                messageView.setText(text);
            }
        }
    }
}
