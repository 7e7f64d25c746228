/*
 * Asks the user in a dialog-styled activity whether to receive notifications and records the
 * answer in NotificationManager. The window reports outside touches as ACTION_OUTSIDE events,
 * which are swallowed, and back is ignored, so only the two buttons close it.
 */
package com.welvanex.SportsTrekker.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.manager.NotificationManager;

/**
 * This dialog is used to ask the user whether they want to receive notifications.
 */
public class NotificationsDialog extends AppCompatActivity
implements View.OnClickListener {
    public static Intent newIntent(Context context) {
        return new Intent(context, NotificationsDialog.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_notification);

        // Lets touches outside the window reach what lies behind it instead of being held by this
        // activity.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        );

        // Makes the activity receive an ACTION_OUTSIDE event for touches outside the window, which
        // onTouchEvent then consumes.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        findViewById(R.id.dialogNotif_confirmButton).setOnClickListener(this);
        findViewById(R.id.dialogNotif_declineButton).setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the dialog are consumed so they don't close it
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Leaving back empty forces the user to pick confirm or decline.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialogNotif_declineButton:
                // Declining records false and closes without registering.
                NotificationManager.getInstance().onUserAnsweredDialog(false);
                finish();
                break;

            case R.id.dialogNotif_confirmButton:
                // register() is called only when the device did not prefer notifications before
                // this answer.
                if (!NotificationManager.getInstance().doesDevicePrefersToReceiveNotifs()) {
                    NotificationManager.getInstance().register();
                }
                // The answer is recorded after any registration, and in both cases the activity
                // then finishes.
                NotificationManager.getInstance().onUserAnsweredDialog(true);

                finish();
                break;
        }
    }

    @SuppressWarnings("unused")
    private static final String TAG = "NotificationsDialog";
}
