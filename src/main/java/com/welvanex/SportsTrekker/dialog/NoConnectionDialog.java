/*
 * Shows an alert telling the user the device has no connection and tells an optional listener when
 * it is dismissed. The AlertDialog is built on the first show(), and while mDialog is set later
 * show() calls do nothing; its dismiss callback reaches the listener through OnDismissDelegate.
 */
package com.welvanex.SportsTrekker.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.welvanex.SportsTrekker.R;

/**
 * This dialog is used to indicate that the user's device is currently without a connection.
 */
public class NoConnectionDialog {
    private Context mContext;
    private OnDismissListener mOnDismissListener;

    private AlertDialog mDialog;

    public NoConnectionDialog(Context context) {
        mContext = context;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public void show() {
        if (mDialog == null) {
            // The dialog cannot be canceled with back or an outside tap; the OK button, whose null
            // listener just lets it close, is the way out, and that closing triggers
            // OnDismissDelegate.
            mDialog = new AlertDialog.Builder(mContext)
                          .setTitle(R.string.dialog_title_not_connected)
                          .setMessage(R.string.dialog_message_no_connection)
                          .setCancelable(false)
                          .setOnDismissListener(new OnDismissDelegate())
                          .setPositiveButton(android.R.string.ok, null)
                          .show();
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Does nothing when no listener was set.
     */
    protected void onDismiss() {
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(this);
        }
    }

    private class OnDismissDelegate implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            NoConnectionDialog.this.onDismiss();
        }
    }

    public interface OnDismissListener {
        public void onDismiss(NoConnectionDialog dialog);
    }

    @SuppressWarnings("unused")
    private static final String TAG = "NoConnectionDialog";
}
