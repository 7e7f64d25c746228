/*
 * Shows a forgot-password dialog that collects an email address, checks it, and asks K360Api to
 * send a reset. The address is checked when the user presses the keyboard action and again when
 * the send button is tapped. Only a valid tap sends the request and closes the dialog. The result
 * comes back later through onResponse, which shows a toast. The dialog is built once on the first
 * show() and kept in mDialog; later calls to show() find it non-null and do nothing.
 */
package com.welvanex.SportsTrekker.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.K360Api;

import java.net.HttpURLConnection;

public class ResetPasswordDialog implements TextView.OnEditorActionListener, View.OnClickListener, K360Api.ResponseListener<Boolean> {
    private static final String TAG = "ResetPasswordDialog";

    private Context mContext;
    private AlertDialog mDialog;
    private EditText mEmail;

    public ResetPasswordDialog(Context context) {
        mContext = context;
    }

    public void show() {
        if (mDialog == null) {
            // The builder is both created and shown in one chain, so the returned dialog is
            // already on screen when its child views are looked up below.
            mDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.phrase_forgot_password)
                .setView(R.layout.view_forgot_password)
                .setCancelable(true)
                .show();

            // The lookups must come after show(), because the dialog's content view from setView
            // is only inflated once the dialog is shown; before that, findViewById would find
            // nothing.
            mEmail = (EditText) mDialog.findViewById(R.id.forgotPassword_email);
            mEmail.setOnEditorActionListener(this);

            mDialog.findViewById(R.id.forgotPassword_send).setOnClickListener(this);
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.forgotPassword_email) {
            validateEmail();
        }
        // Returning false leaves the editor action unconsumed, so the system's default handling
        // for the action key still runs after validation.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the send button registers this listener, so any click here is a send request; an
        // invalid address leaves the dialog open with the error shown on the field.
        if (validateEmail()) {
            String email = mEmail.getText().toString().trim();
            K360Api.with(mContext).resetPassword(email, this);
            // The dialog is closed as soon as the request starts; the outcome is reported later
            // through toasts on mContext, not inside the dialog.
            dismiss();
        }
    }

    @Override
    public void onResponse(K360Api.RequestException e, Boolean result) {
        if (e != null) {
            AppLog.e(TAG, "(onResponse) Failed to reset password!");

            // A 404 response gets its own not-found message; any other failure code gets the
            // generic failure message.
            if (e.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                Toast.makeText(mContext, R.string.reset_password_failed_not_found, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.reset_password_failed_unknown, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, R.string.reset_password_sent, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean validateEmail() {
        if (mEmail == null) return false;

        String content = mEmail.getText().toString().trim();
        boolean valid = false;

        if (TextUtils.isEmpty(content)) {
            mEmail.setError(mContext.getString(R.string.error_field_required));
        } else if (!(Patterns.EMAIL_ADDRESS.matcher(content).matches())) {
            mEmail.setError(mContext.getString(R.string.error_email_invalid));
        } else {
            mEmail.setError(null);
            valid = true;
        }

        return valid;
    }
}
