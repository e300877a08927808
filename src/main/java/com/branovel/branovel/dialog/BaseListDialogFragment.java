/*
 * Abstract list dialog whose item count, enabled state, titles and clicks come from a
 * ListDialogCallback set through setListener.
 */
package com.branovel.branovel.dialog;

public abstract class BaseListDialogFragment extends BaseDialogFragment {
    @Override
    public void dismiss() {
        onPrepareDismiss();
        if (listener != null) {
            listener.onDismiss();
        }
    }

    public interface ListDialogCallback {
        int getItemCount();

        boolean isItemEnabled(int position);

        CharSequence getItemTitle(int position);

        void onClick(int position);

        void onDismiss();
    }

    public void setListener(ListDialogCallback listener) {
        this.listener = listener;
    }

    ListDialogCallback listener;

    public abstract void onPrepareDismiss();
}
