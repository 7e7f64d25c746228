/*
 * Shows a list dialog offering camera, gallery selection and optionally delete, and reports the
 * user's choice through OnDismissListener. A click handler records the chosen ACTION_ constant in
 * mAction, a cancel handler resets it to ACTION_CANCEL, and the dismiss handler, which runs after
 * either, passes mAction together with the caller's request code to the listener. Callers set the
 * listener, request code and delete option before show(), since the dialog is built only once, on
 * the first show.
 */
package com.welvanex.SportsTrekker.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.adapter.ItemsAdapter;

/**
 * This dialog is used to prompt the user for an action when changing an image from their profile
 * or newly created channels.
 */
public class ChangeImageDialog {
    public static final int ACTION_CANCEL = 0;
    public static final int ACTION_CAMERA = 1;
    public static final int ACTION_SELECT = 2;
    public static final int ACTION_DELETE = 3;

    private Context mContext;
    private OnDismissListener mOnDismissListener;
    private AlertDialog mDialog;

    /**
     * Starts as ACTION_CANCEL, so a dismissal without any click reports cancel.
     */
    private int mAction;
    /**
     * Handed back unchanged to the listener so one listener can tell several dialogs apart; it
     * stays 0 if never set.
     */
    private int mRequestCode;
    private boolean mIsDeleteDisabled;

    public ChangeImageDialog(Context context) {
        mContext = context;
        mAction = ACTION_CANCEL;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    public void setDeleteEnabled(boolean enabled) {
        mIsDeleteDisabled = !enabled;
    }

    public void show() {
        // The dialog is built only on the first call; while mDialog is set, later calls return
        // without building or showing anything.
        if (mDialog == null) {
            // Dropping delete works only because it is the last entry of OPTION_LABELS and
            // OPTION_ICONS: with delete disabled, optionCount is 2 and the loop takes camera and
            // select.
            int optionCount = mIsDeleteDisabled ? (OPTION_COUNT - 1) : OPTION_COUNT;

            String[] options = new String[optionCount];
            Drawable[] icons = new Drawable[optionCount];

            for (int i = 0; i < optionCount; i++) {
                options[i] = getString(OPTION_LABELS[i]);
                icons[i] = getDrawable(OPTION_ICONS[i]);
            }

            OptionsAdapter adapter = new OptionsAdapter(mContext, options, icons);
            mDialog = new AlertDialog.Builder(mContext)
                          .setCancelable(false)
                          .setTitle(R.string.dialog_title_change_image)
                          .setAdapter(adapter, new OnClickDelegate())
                          .setOnCancelListener(new OnCancelDelegate())
                          .setOnDismissListener(new OnDismissDelegate())
                          .setCancelable(true)
                          .show();
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    protected void onDismiss() {
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(this, mRequestCode, mAction);
        }
    }

    protected String getString(@StringRes int resId) {
        return mContext.getString(resId);
    }

    protected Drawable getDrawable(@DrawableRes int resId) {
        return ResourcesCompat.getDrawable(mContext.getResources(), resId, mContext.getTheme());
    }

    /**
     * OPTION_LABELS and OPTION_ICONS must stay in the same order with at least OPTION_COUNT
     * entries each, and that order must match the positions handled in OnClickDelegate.
     */
    private static final int OPTION_COUNT = 3;
    private static final int[] OPTION_LABELS = new int[] {
        R.string.change_image_option_camera,
        R.string.change_image_option_select,
        R.string.change_image_option_delete
    };

    private static final int[] OPTION_ICONS = new int[] {
        android.R.drawable.ic_menu_camera,
        android.R.drawable.ic_menu_gallery,
        android.R.drawable.ic_menu_delete
    };

    /**
     * Used for the list within the dialog.
     */
    private class OptionsAdapter extends ItemsAdapter {

        public OptionsAdapter(Context context, @NonNull String[] items, Drawable[] icons) {
            super(context, items, icons);
        }

        /**
         * Returning false makes the list ask the adapter about each item's enabled state instead
         * of assuming all are enabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    /**
     * Used for when the list of options is clicked.
     */
    private class OnClickDelegate implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped position, so 0, 1 and 2 map to camera, select and delete,
            // matching the option arrays; the list dialog then dismisses itself and the dismiss
            // handler reports this action.
            switch (which) {
                case 0:
                    mAction = ACTION_CAMERA;
                    break;

                case 1:
                    mAction = ACTION_SELECT;
                    break;

                case 2:
                    mAction = ACTION_DELETE;
                    break;
            }
        }
    }

    /**
     * Used for when the dialog is canceled.
     */
    private class OnCancelDelegate implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            mAction = ACTION_CANCEL;
        }
    }

    /**
     * Used for when the dialog is dismissed in any way.
     */
    private class OnDismissDelegate implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ChangeImageDialog.this.onDismiss();
        }
    }

    public interface OnDismissListener {
        public void onDismiss(ChangeImageDialog dialog, int requestCode, int action);
    }
}
