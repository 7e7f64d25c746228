/*
 * Lets the user edit the API and message server hosts and ports, a guest token and a Firebase
 * setting, either by hand or by picking a preset, then applies them with a full app restart.
 * onCreate fills the form from ServerConfigManager and FirebaseManager, or from the saved instance
 * state after recreation, and onSaveInstanceState writes the current form values back under the
 * same keys. A preset choice goes through loadConfig, which refills every field and the Firebase
 * spinner. The change button validates all fields, loads a new ServerConfig, logs the account out
 * and stores the Firebase setting; five seconds later it schedules StartupActivity and kills the
 * process.
 */
package com.welvanex.SportsTrekker.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.StartupActivity;
import com.welvanex.SportsTrekker.data.ServerConfig;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.FirebaseManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.InterfaceUtil;

public class ChangeServerActivity extends AppCompatActivity
        implements View.OnClickListener, TextView.OnEditorActionListener,
        AdapterView.OnItemSelectedListener {

    private static final String TAG = "ChangeServerActivity";
    /**
     * This username and password go into every ServerConfig built by the change button, because
     * the form has no fields for them.
     */
    private static final String DEFAULT_USERNAME = "trekker";
    private static final String DEFAULT_PASSWORD = "YOUR_DEFAULT_PASSWORD";
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate; if a key is
     * missing on restore, that field falls back to the stored config value.
     */
    private static final String KEY_API_HOST = "api_host";
    private static final String KEY_API_PORT = "api_port";
    private static final String KEY_MESSAGE_HOST = "message_host";
    private static final String KEY_MESSAGE_PORT = "message_port";
    private static final String KEY_CLIP_HOST = "clip_host";
    private static final String KEY_GUEST_TOKEN = "guest_token";

    private static final String KEY_FIREBASE_CONFIG = "firebase_config";

    private EditText mApiHost;
    private EditText mApiPort;
    private EditText mMessageHost;
    private EditText mMessagePort;
    /**
     * The clip server host does not appear in the form; it is carried over from the current config
     * or a preset and is saved across recreation like the visible fields.
     */
    private String mClipHost;
    private EditText mGuestToken;

    private Spinner mFirebaseSpinner;

    /**
     * Holds the Firebase setting in the same int values as FirebaseManager.getConfig and
     * setConfig, not as a spinner position; selectFirebaseConfig and onFirebaseConfigSelected
     * convert between the two.
     */
    private int mFirebaseConfig;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");

        setContentView(R.layout.activity_change_server);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mApiHost = (EditText) findViewById(R.id.changeServer_apiHost);
        mApiPort = (EditText) findViewById(R.id.changeServer_apiPort);
        mMessageHost = (EditText) findViewById(R.id.changeServer_messageHost);
        mMessagePort = (EditText) findViewById(R.id.changeServer_messagePort);
        mGuestToken = (EditText) findViewById(R.id.changeServer_guestToken);
        mFirebaseSpinner = (Spinner) findViewById(R.id.changeServer_firebaseConfig);

        mApiHost.setOnEditorActionListener(this);
        mApiPort.setOnEditorActionListener(this);
        mMessageHost.setOnEditorActionListener(this);
        mMessagePort.setOnEditorActionListener(this);
        mGuestToken.setOnEditorActionListener(this);
        mFirebaseSpinner.setOnItemSelectedListener(this);
        findViewById(R.id.changeServer_changeButton).setOnClickListener(this);

        Spinner presets = (Spinner) findViewById(R.id.changeServer_presetSelector);
        // The preset spinner reports through onItemSelected, like the Firebase spinner. Position 0
        // changes nothing, so a selection callback at that position leaves the loaded values in
        // place.
        presets.setOnItemSelectedListener(this);

        ServerConfigManager serverManager = ServerConfigManager.getInstance();
        ServerConfig serverConfig = serverManager.getConfig();
        FirebaseManager firebaseManager = FirebaseManager.getInstance();
        int firebaseConfig = firebaseManager.getConfig();

        // After recreation each field takes its saved value and falls back to the stored config
        // when the key is absent.
        if (savedInstanceState != null) {
            mApiHost.setText(savedInstanceState.getString(KEY_API_HOST,
                    serverConfig.getApiServerHost()));
            mApiPort.setText(Integer.toString(savedInstanceState.getInt(KEY_API_PORT,
                    serverConfig.getApiServerPort())));
            mMessageHost.setText(savedInstanceState.getString(KEY_MESSAGE_HOST,
                    serverConfig.getMessageServerHost()));
            mMessagePort.setText(Integer.toString(savedInstanceState.getInt(KEY_MESSAGE_PORT,
                    serverConfig.getMessageServerPort())));
            mClipHost = savedInstanceState.getString(KEY_CLIP_HOST,
                    serverConfig.getClipServerHost());
            mGuestToken.setText(savedInstanceState.getString(KEY_GUEST_TOKEN,
                    serverConfig.getGuestToken()));

            mFirebaseConfig = savedInstanceState.getInt(KEY_FIREBASE_CONFIG, firebaseConfig);
            selectFirebaseConfig(mFirebaseConfig);
        } else {
            mApiHost.setText(serverConfig.getApiServerHost());
            mApiPort.setText(Integer.toString(serverConfig.getApiServerPort()));
            mMessageHost.setText(serverConfig.getMessageServerHost());
            mMessagePort.setText(Integer.toString(serverConfig.getMessageServerPort()));
            mClipHost = serverConfig.getClipServerHost();
            mGuestToken.setText(serverConfig.getGuestToken());

            mFirebaseConfig = firebaseConfig;
            selectFirebaseConfig(mFirebaseConfig);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_API_HOST, getApiHost());
        // Ports are saved as parsed ints, so an unparsable or out-of-range entry is saved as -1
        // and comes back as the text "-1".
        outState.putInt(KEY_API_PORT, getApiPort());
        outState.putString(KEY_MESSAGE_HOST, getMessageHost());
        outState.putInt(KEY_MESSAGE_PORT, getMessagePort());
        outState.putString(KEY_CLIP_HOST, getClipHost());
        outState.putString(KEY_GUEST_TOKEN, getGuestToken());

        outState.putInt(KEY_FIREBASE_CONFIG, mFirebaseConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        InterfaceUtil.hideSoftKeyboard(getWindow());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        // The non-short-circuiting &= validates every field, so each one shows its own error
        // before the single toast appears.
        boolean isValid = validateField(mApiHost);
        isValid &= validateField(mApiPort);
        isValid &= validateField(mMessageHost);
        isValid &= validateField(mMessagePort);
        isValid &= validateField(mGuestToken);

        if (!isValid) {
            Toast.makeText(this, R.string.error_server_config_invalid, Toast.LENGTH_SHORT).show();
        } else {
            ServerConfig newConfig = new ServerConfig(getApiHost(), getApiPort(), getMessageHost(),
                    getMessagePort(), getClipHost(), getGuestToken(),
                    DEFAULT_USERNAME, DEFAULT_PASSWORD);
            ServerConfigManager.getInstance().loadConfig(newConfig);

            // The account is logged out before the restart, so the app starts without a session
            // under the new config.
            AccountManager.getInstance().logout();

            FirebaseManager firebaseManager = FirebaseManager.getInstance();
            firebaseManager.setConfig(mFirebaseConfig);

            // Show dialog to block user.
            new AlertDialog.Builder(this)
                    .setTitle("Please Wait")
                    .setMessage("Configuration change is being applied. Please restart the app once it finishes.")
                    .setCancelable(false)
                    .show();

            Toast.makeText(getApplicationContext(), R.string.notif_server_config_changed,
                    Toast.LENGTH_SHORT).show();

            // restart app later
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    // After 5000 ms an alarm is set to launch StartupActivity 100 ms later. Then
                    // every activity in this task is finished and the process is killed, so the
                    // next start runs in a fresh process. FLAG_CANCEL_CURRENT replaces any earlier
                    // pending intent with request code 0.
                    Context context = ChangeServerActivity.this;
                    Intent startActivity = new Intent(ChangeServerActivity.this, StartupActivity.class);
                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, startActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    ChangeServerActivity.this.finishAffinity();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 5000);
        }
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Validates the field whose action key was pressed; returning false keeps the editor's
        // default action.
        validateField(v);

        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener and are told apart by view id.
        switch (parent.getId()) {
            case R.id.changeServer_presetSelector:
                onPresetSelected(position);
                break;
            case R.id.changeServer_firebaseConfig:
                onFirebaseConfigSelected(position);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}



    protected void onPresetSelected(int position) {
        ServerConfigManager manager = ServerConfigManager.getInstance();
        ServerConfig presetConfig;
        int firebaseConfig;

        switch (position) {
            // Spinner positions are one ahead of preset indexes, and each preset also fixes a
            // Firebase setting; for example, position 2 loads preset 1 with setting 3. Unknown
            // positions fall back to preset 0 with setting 1.
            case 0:
                // nothing happened
                return;
            case 1:
                presetConfig = manager.getPresetConfig(0);
                firebaseConfig = 1;
                break;
            case 2:
                presetConfig = manager.getPresetConfig(1);
                firebaseConfig = 3;
                break;
            case 3:
                presetConfig = manager.getPresetConfig(2);
                firebaseConfig = 2;
                break;
            case 4:
                presetConfig = manager.getPresetConfig(3);
                firebaseConfig = 2;
                break;
            case 5:
                presetConfig = manager.getPresetConfig(4);
                firebaseConfig = 2;
                break;
            default:
                presetConfig = manager.getPresetConfig(0);
                firebaseConfig = 1;
                break;
        }

        loadConfig(presetConfig, firebaseConfig);
    }

    protected void onFirebaseConfigSelected(int position) {
        // Maps spinner positions 0, 1 and 2 to settings 1, 2 and 3; any other position leaves the
        // current setting unchanged.
        switch (position) {
            case 0:
                mFirebaseConfig = 1;
                break;
            case 1:
                mFirebaseConfig = 2;
                break;
            case 2:
                mFirebaseConfig = 3;
                break;
        }
    }

    private boolean validateField(TextView v) {
        boolean valid = false;

        // The content is trimmed first, so a field containing only spaces counts as empty and gets
        // the required-field error.
        String content = v.getText().toString().trim();

        if (TextUtils.isEmpty(content)) {
            v.setError(getString(R.string.error_field_required));
            valid = false;
        } else {
            v.setError(null);

            switch (v.getId()) {
                case R.id.changeServer_apiHost:
                    valid = true;
                    break;
                case R.id.changeServer_apiPort:
                    // Ports must parse as integers no larger than 65535; hosts and the guest token
                    // only need to be non-empty.
                    valid = (getPortFromInput(v) != -1);
                    break;
                case R.id.changeServer_messageHost:
                    valid = true;
                    break;
                case R.id.changeServer_messagePort:
                    valid = (getPortFromInput(v) != -1);
                    break;
                case R.id.changeServer_guestToken:
                    valid = true;
                    break;
                default:
                    break;
            }
        }

        return valid;
    }

    /**
     * Overwrites every field, the hidden clip host and the Firebase spinner with a preset's
     * values; nothing is applied until the change button is pressed.
     */
    @SuppressLint("SetTextI18n")
    private void loadConfig(@NonNull ServerConfig serverConfig, int firebaseConfig) {
        mApiHost.setText(serverConfig.getApiServerHost());
        mApiPort.setText(Integer.toString(serverConfig.getApiServerPort()));
        mMessageHost.setText(serverConfig.getMessageServerHost());
        mMessagePort.setText(Integer.toString(serverConfig.getMessageServerPort()));
        mClipHost = serverConfig.getClipServerHost();
        mGuestToken.setText(serverConfig.getGuestToken());

        mFirebaseConfig = firebaseConfig;
        selectFirebaseConfig(mFirebaseConfig);
    }

    private String getApiHost() {
        return getHostFromInput(mApiHost);
    }

    private int getApiPort() {
        return getPortFromInput(mApiPort);
    }

    private String getMessageHost() {
        return getHostFromInput(mMessageHost);
    }

    private int getMessagePort() {
        return getPortFromInput(mMessagePort);
    }

    private String getGuestToken() {
        return mGuestToken.getText().toString().trim();
    }

    private String getClipHost() {
        // The clip host gets the same protocol stripping as the visible hosts.
        return removeRedundantProtocol(mClipHost);
    }

    private String getHostFromInput(TextView view) {
        String content = view.getText().toString().trim();

        return removeRedundantProtocol(content);
    }

    private String removeRedundantProtocol(String url) {
        if (url.startsWith("http://")) {
            url = url.substring("http://".length());
        } else if (url.startsWith("https://")) {
            url = url.substring("https://".length());
        }

        return url;
    }

    private int getPortFromInput(TextView view) {
        // Returns -1 when the text is not an integer or the number is above 65535, and callers
        // treat -1 as invalid. The text is parsed untrimmed, so surrounding spaces make the parse
        // fail.
        int port = -1;
        try {
            port = Integer.parseInt(view.getText().toString());
            if (port > 65535) port = -1;
        } catch (NumberFormatException e) {}

        return port;
    }

    private void selectFirebaseConfig(int config) {
        // Converts a setting of 1, 2 or 3 into spinner position 0, 1 or 2; any other value returns
        // without touching the spinner. Passing false to setSelection skips the selection
        // animation.
        int position = 0;
        switch (config) {
            case 1:
                position = 0;
                break;
            case 2:
                position = 1;
                break;
            case 3:
                position = 2;
                break;
            default:
                return;
        }
        mFirebaseSpinner.setSelection(position, false);
    }
}
