/*
 * Shows a Snackbar whose single action button runs an optional listener and then dismisses the
 * bar. The resource-id overloads resolve both strings through the view's resources and pass them
 * on, and every overload ends in the five-argument string version, which builds and shows the
 * Snackbar.
 */
package com.welvanex.SportsTrekker.util;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;

public class NotificationUtil {
    private NotificationUtil() {
        // hide constructor
    }

    public static void showDismissibleSnackbar(@NonNull View v, @StringRes int messageResId,
            @StringRes int actionTextResId, int duration) {
        Resources res = v.getResources();
        String message = res.getString(messageResId);
        String actionText = res.getString(actionTextResId);
        showDismissibleSnackbar(v, message, actionText, duration);
    }

    public static void showDismissibleSnackbar(@NonNull View v, @StringRes int messageResId,
            @StringRes int actionTextResId, int duration, View.OnClickListener callback) {
        Resources res = v.getResources();
        String message = res.getString(messageResId);
        String actionText = res.getString(actionTextResId);
        showDismissibleSnackbar(v, message, actionText, duration, callback);
    }

    public static void showDismissibleSnackbar(@NonNull View v, @NonNull String message,
            @NonNull String actionText, int duration) {
        showDismissibleSnackbar(v, message, actionText, duration, null);
    }

    /**
     * The duration goes straight to Snackbar.make. A null callback is allowed: the action then
     * only dismisses the bar.
     */
    public static void showDismissibleSnackbar(@NonNull View v, @NonNull String message,
            @NonNull String actionText, int duration, final View.OnClickListener callback) {
        final Snackbar snackbar = Snackbar.make(v, message, duration);
        // The action label is upper-cased with the default locale, so the resource or caller text
        // can be given in any case.
        snackbar.setAction(actionText.toUpperCase(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( callback != null ) {
                    callback.onClick(v);
                }
                // Dismissal runs only after the listener returns, so an exception thrown by the
                // listener leaves the bar showing.
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }
}
