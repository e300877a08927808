/*
 * Shows an app-update prompt with the version number and release notes, then download progress
 * delivered over EventBus. Builder.create() inflates the layout, fills in the version data, wires
 * the update and close buttons, and hands itself to the dialog through setBuilder. The dialog
 * registers on the default bus in onCreate and unregisters in dismiss or cancel. While registered,
 * each String event is parsed as a percentage and passed to the builder, which updates the
 * progress bar and label it captured.
 */
package com.branovel.branovel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseActivity;
import com.branovel.branovel.model.Version;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateAppDialog extends Dialog {

    /**
     * Set by create(). While it is null, progress events are ignored.
     */
    Builder builder;
    public UpdateAppDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setBuilder(Builder builder) {
        this.builder = builder;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs when the dialog is first shown, so events are received only after show()
        // and until dismiss or cancel.
        EventBus.getDefault().register(this);
    }

    @Override
    public void dismiss() {
        // Unregistering before the normal dismiss pairs with the registration in onCreate, so a
        // closed dialog no longer receives events.
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    @Override
    public void cancel() {
        EventBus.getDefault().unregister(this);
        super.cancel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getProgress(String size) {
        if (builder != null) {
            int progress = 0;
            try {
                progress = Integer.parseInt(size);
            } catch (Exception e) {}
            builder.setProgress(progress);
            // The exact string "99" first shows 99 and then dismisses the dialog, which also
            // unregisters it.
            if ("99".equals(size)){
                dismiss();//关闭当前的进度对话框
            }
        }
    }
    public static class Builder {
        Context context;
        Version version;
        private OnClickListener updateListener;
        /**
         * Assigned in create(). Before that both views are null and setProgress changes nothing.
         */
        ProgressBar progressBar;
        TextView progressText;
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setUpdateListener(OnClickListener updateListener) {
            this.updateListener = updateListener;
            return this;
        }


        public Builder setVersion(Version version) {
            this.version = version;
            return this;
        }

        public void setProgress(int progress) {
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
            if (progressText != null) {
                // Shows a fixed label followed by the number and a percent sign, for example 42
                // gives the label, then "42%".
                progressText.setText("已下载" + progress +  "%");
            }
        }
        public UpdateAppDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final UpdateAppDialog dialog = new UpdateAppDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_update_app, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView tvVersion = layout.findViewById(R.id.tvVersion);
            TextView tvVersionInfo = layout.findViewById(R.id.tvVersionInfo);
            TextView btnUpdate = layout.findViewById(R.id.btnUpdate);
            ImageView ivClose = layout.findViewById(R.id.ivClose);
            progressBar = layout.findViewById(R.id.progressBar);
            progressText = layout.findViewById(R.id.tvProgress);
            if(version != null) {
                tvVersion.setText("发现新版本\n" + version.clien_version);
                // Replaces each literal backslash-n pair in the notes with a real line break, so
                // "a\nb" typed as four characters shows as two lines.
                tvVersionInfo.setText(version.explain.replace("\\n", "\n"));
                // The update button is wired only when a version is set. On click it calls the
                // listener with which = 0, hides itself and shows the progress views.
                btnUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateListener.onClick(dialog, 0);
                        v.setVisibility(View.GONE);
                        progressText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
            }
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A force value of "1" closes every activity through the application. Any
                    // other value just dismisses. The context must be a BaseActivity for the cast
                    // to work.
                    if ("1".equals(version.force)) {
                        ((BaseActivity)context).application.finishAllActivities();
                    } else {
                        dialog.dismiss();
                    }

                }
            });
            dialog.setCancelable(false);
            // Links the dialog to this builder so getProgress can reach the progress views.
            dialog.setBuilder(this);
            return dialog;
        }
    }
}
