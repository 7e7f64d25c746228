/*
 * Lets the user edit an event passed in through the intent: its title, its start date and time
 * (only while it is upcoming) and a banner image. It then uploads the changes and returns the
 * refreshed event as the activity result. The banner path runs through a chooser dialog, a storage
 * permission check, a camera or gallery activity, a 16:9 crop activity and a scale-down to at most
 * 2 MB. Each of those activities is started with mCurrentRequest as its request code and routed
 * back through onActivityResult. Saving sends the event info first, then the thumbnail if a new
 * banner was picked, counting outstanding responses in mPendingRequestResponses; the event is
 * fetched again and handed back only when every response has succeeded. Temporary files from
 * cropping and scaling are tracked in mTempFiles, carried across configuration changes through the
 * saved state and deleted when the activity is finally destroyed.
 */
package com.welvanex.SportsTrekker.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.dialog.ChangeImageDialog;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.util.TimeUtil;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EditEventActivity extends AppCompatActivity
        implements View.OnClickListener, ChangeImageDialog.OnDismissListener {
    /**
     * Intent extra key used both for the incoming event and for the updated event that
     * onEventUpdated places in the result Intent.
     */
    public static final String EXTRA_EVENT = "extra_event";
    private static final String TAG = "EditEventActivity";

    /**
     * Saved-state keys read back in onCreate; KEY_TEMP_FILES holds the temp file paths as strings
     * so the recreated activity can keep them and later delete them.
     */
    private static final String KEY_EVENT = "edit_event_event";
    private static final String KEY_NAME = "edit_event_name";
    private static final String KEY_TIME = "edit_event_time";
    private static final String KEY_BANNER_URI = "edit_event_banner_uri";
    private static final String KEY_REQUEST = "edit_event_request";
    private static final String KEY_TEMP_FILES = "edit_event_temp_files";

    /**
     * Request code matched in onRequestPermissionsResult for the READ_EXTERNAL_STORAGE prompt.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 101;
    /**
     * Request codes for the banner flow: 1 starts the camera or gallery, and 4 starts the crop
     * activity. onActivityResult tells the two stages apart only by these values.
     */
    private static final int REQUEST_BANNER_IMAGE = 1;
    private static final int REQUEST_TIME_SELECTOR = 4;
    /**
     * Shares the value 4 with REQUEST_TIME_SELECTOR; the date and time pickers are DialogFragments
     * and start no activity, so in this class only the crop result arrives with code 4.
     */
    private static final int REQUEST_CROP_BANNER_IMAGE = REQUEST_TIME_SELECTOR;

    @DrawableRes
    private static final int BACKGROUND_PLACEHOLDER = R.drawable.placeholder_banner;
    /**
     * Upper bound handed to ImageUtil.scaleImageToFitToDiskSize: 2 * 1024 * 1024 = 2,097,152
     * bytes.
     */
    private static final long MAX_IMAGE_SIZE = 2 * 1024 * 1024; // 2 MB

    /**
     * Camera or gallery choice reported by ChangeImageDialog; it is kept so takeAction can run it
     * again after the permission prompt is answered.
     */
    private int mCurrentAction;
    /**
     * Stage of the banner flow, sent as the request code of every started activity: set to 1 by
     * the banner button and switched to 4 in onImageSelected before cropping.
     */
    private int mCurrentRequest;

    /**
     * Count of upload responses still awaited; each upload delegate's constructor increments it
     * and its onResponse decrements it.
     */
    private int mPendingRequestResponses;

    /**
     * True from a valid save() until a failure resets it; it blocks repeated saves and the back
     * button in the meantime.
     */
    private boolean mIsSaving;

    /**
     * Drives the discard confirmation in onBackPressed; it is set by title edits after the first,
     * by date and time picks and by any non-cancelled activity result.
     */
    private boolean mHasModifications;
    private boolean mIsDisplayingDialog;
    /**
     * Running AND of every upload response in the current save; save() starts it at true, so a
     * single failure makes the whole save fail.
     */
    private boolean mWasSuccessful;

    /**
     * Non-null only after a crop has been scaled and written to a temp file; while it is set,
     * onInfoUpdated also uploads the thumbnail.
     */
    private Uri mBannerImageUri;

    private Event mEvent;

    /**
     * Files this activity created and deletes in onDestroy: crop outputs from createTempFile and
     * scaled copies from saveToTempFile.
     */
    private List<File> mTempFiles;

    private EditText mTitle;
    private ImageView mBannerImage;
    private TextView mDateTextView;
    private TextView mTimeTextView;
    private View mTimeLayout;
    private ProgressBar mProgressBar;

    /**
     * Builds the launch Intent; onCreate finishes at once if no event can be read from this extra.
     */
    public static Intent newIntent(Context context, @NonNull Event event) {
        Intent intent = new Intent(context, EditEventActivity.class);

        intent.putExtra(EXTRA_EVENT, event);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.d(TAG, "(onCreate) called");

        setContentView(R.layout.activity_edit_event);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mTempFiles = new ArrayList<>();
        mHasModifications = false;

        mTitle = (EditText) findViewById(R.id.editEvent_name);
        mBannerImage = (ImageView) findViewById(R.id.editEvent_banner);
        mDateTextView = (TextView)findViewById(R.id.editEvent_date);
        mTimeTextView = (TextView) findViewById(R.id.editEvent_time);
        mProgressBar = (ProgressBar) findViewById(R.id.editEvent_progressBar);
        mTimeLayout = findViewById(R.id.editEvent_timeLayout);

        findViewById(R.id.editEvent_changeBannerButton).setOnClickListener(this);
        mDateTextView.setOnClickListener(this);
        mTimeTextView.setOnClickListener(this);

        mTitle.addTextChangedListener(new TitleTextWatcher());

        // The intent's event is the starting point; a saved state replaces it with the copy that
        // carries unsaved edits such as a changed start time or image URI.
        mEvent = getIntent().getParcelableExtra(EXTRA_EVENT);

        if (savedInstanceState != null) {
            mEvent = savedInstanceState.getParcelable(KEY_EVENT);

            mTitle.setText(savedInstanceState.getString(KEY_NAME, null));
            mTimeTextView.setText(savedInstanceState.getString(KEY_TIME, null));
            mBannerImageUri = savedInstanceState.getParcelable(KEY_BANNER_URI);
            mCurrentRequest = savedInstanceState.getInt(KEY_REQUEST);
            // Re-adopts the previous instance's temp files, which its onDestroy left in place
            // because a configuration change was under way.
            for (String path : savedInstanceState.getStringArrayList(KEY_TEMP_FILES)) {
                mTempFiles.add(new File(path));
            }

            // Shows a banner that was picked before recreation.
            if (mBannerImageUri != null) {
                mBannerImage.setImageURI(mBannerImageUri);
            }
        }

        // Without an event nothing can be edited, so the activity closes; otherwise the views are
        // filled from the event.
        if (mEvent == null) {
            finish();
        } else {
            loadEvent();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.d(TAG, "(onCreateOptionsMenu) called");
        getMenuInflater().inflate(R.menu.menu_edit_event, menu);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset the Dialog's state
        mIsDisplayingDialog = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the event itself so edits already applied to it (start time, image URI) survive
        // recreation, along with the text fields and the banner flow stage.
        outState.putParcelable(KEY_EVENT, mEvent);
        outState.putString(KEY_NAME, getFieldContent(mTitle));
        outState.putString(KEY_TIME, getFieldContent(mTimeTextView));
        outState.putParcelable(KEY_BANNER_URI, mBannerImageUri);
        outState.putInt(KEY_REQUEST, mCurrentRequest);
        ArrayList<String> tempFiles = new ArrayList<>();
        for (File tmp : mTempFiles) {
            tempFiles.add(tmp.getPath());
        }
        outState.putStringArrayList(KEY_TEMP_FILES, tempFiles);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            // Save runs title validation and the upload chain; see save().
            case R.id.edit_channel_save:
                save();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled results are dropped before mHasModifications is set, so backing out of the
        // camera, gallery or crop screen leaves the screen unmodified.
        if (resultCode == Activity.RESULT_CANCELED) {
            AppLog.e(TAG, "(onActivityResult) Canceled.");

            return;
        }

        // A mismatch is only logged; the switch below still acts on the code the result arrived
        // with.
        if (requestCode != mCurrentRequest) {
            AppLog.e(TAG, "(onActivityResult) Current request code is different! Concurrency issues?");
        }

        mHasModifications = true;

        switch (requestCode) {
            // A gallery pick carries its URI in the Intent data, while a camera capture writes to
            // EXTRA_OUTPUT and may return no data; in that case the fixed picture file from
            // getCameraPictureUri is used.
            case REQUEST_BANNER_IMAGE: {
                Uri uri;

                if (intent != null && intent.getData() != null) {
                    uri = intent.getData();
                } else {
                    uri = getCameraPictureUri();
                }

                if (uri == null) {
                    AppLog.e(TAG, "(onActivityResult) Result without uri received!");

                    return;
                }

                onImageSelected(uri);
            }
            break;

            // Crop result; the cropped image was written to the temp file that cropImage gave as
            // the crop output URI.
            case REQUEST_CROP_BANNER_IMAGE: {
                if (intent != null) {
                    Uri uri = CropImage.getActivityResult(intent).getUri();

                    onImageCropped(uri);
                }
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving during an upload is refused outright, with no message.
        if (mIsSaving) {
            return;
        }

        // With no edits the activity closes directly; otherwise the user must confirm that the
        // changes are discarded.
        if (!mHasModifications) {
            super.onBackPressed();
        } else {

            new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.dialog_message_edit_channel_confirm_cancel)
                    .setPositiveButton(R.string.word_exit, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calls the superclass method so this override's confirmation check is
                            // bypassed; the cancel button leaves the screen open.
                            EditEventActivity.super.onBackPressed();
                        }
                    }).setNegativeButton(R.string.word_cancel, null).setCancelable(true).show();
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");

        // This deletes both the crop output files and the scaled banner copies created in this
        // session. On a configuration change the new instance takes them over instead.
        for (File tmp : mTempFiles) {
            // A failed delete is only logged, and the loop goes on with the remaining files.
            if (!isChangingConfigurations() && !tmp.delete()) {
                AppLog.e(TAG, "(onDestroy) Failed to delete temporary file!");
            }
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

        // All three handlers read or change mEvent, so clicks are ignored while it is null.
        if (mEvent!=null) {

            switch (view.getId()) {
                case R.id.editEvent_changeBannerButton:
                    mCurrentRequest = REQUEST_BANNER_IMAGE;
                    changeImage();
                    break;
                case R.id.editEvent_date:
                    // Date and time can change only for upcoming events, matching loadEvent, which
                    // hides the time layout otherwise.
                    if (mEvent.getStatus() == Event.STATUS_UPCOMING) {
                        changeDate();
                    }
                    break;
                case R.id.editEvent_time:
                    if (mEvent.getStatus() == Event.STATUS_UPCOMING) {
                        changeTime();
                    }
                    break;
            }
        }
    }

    @Override
    public void onDismiss(ChangeImageDialog dialog, int requestCode, int action) {
        mIsDisplayingDialog = false;
        mCurrentAction = action;

        takeAction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;

        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // The result array can be empty when the prompt is interrupted, so its length is
                // checked before the first entry is read.
                permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (permissionGranted) {
                    // Retries the action stored in mCurrentAction now that reading storage is
                    // allowed.
                    takeAction();
                } else {
                    // Right after a denial, a false rationale flag means the user asked not to be
                    // prompted again, so only the settings screen can grant the permission;
                    // otherwise the denial is accepted without a message.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        displayPermissionRequestDialog();
                    }
                }

                break;
        }
    }

    /**
     * Advances the stage from 1 to 4 so the crop activity reports back under the crop request
     * code; any other stage is left as it is.
     */
    protected void onImageSelected(@NonNull Uri uri) {
        switch (mCurrentRequest) {
            case REQUEST_BANNER_IMAGE:
                mCurrentRequest = REQUEST_CROP_BANNER_IMAGE;
                break;
        }

        cropImage(uri);
    }

    /**
     * A crop result without a URI is treated as lost storage access, and the user is offered the
     * app settings dialog.
     */
    protected void onImageCropped(@NonNull Uri uri) {
        if (uri == null) {
            AppLog.e(TAG, "(onImageSelected) Failed receive Cropped image.Probably the Storage Permission was revoked by user.");

            displayPermissionRequestDialog();

            return;
        }

        ImageUtil.openImage(this, uri);

        switch (mCurrentRequest) {
            case REQUEST_BANNER_IMAGE:
                break;

            case REQUEST_CROP_BANNER_IMAGE: {
                // Image could be much greater, so use a smaller copy of it
                setBusy(true);
                // The scaled copy is bounded by MAX_IMAGE_SIZE; a null copy aborts the banner
                // change and leaves the previous image and URI in place.
                Bitmap copy = ImageUtil.scaleImageToFitToDiskSize(this, uri, MAX_IMAGE_SIZE);

                if (copy == null) {
                    AppLog.e(TAG, "(onImageSelected) Failed to make copy of background image!");

                    Toast.makeText(this, "Internal error occurred!", Toast.LENGTH_SHORT).show();

                    setBusy(false);

                    return;
                }

                // The scaled bitmap is written to a tracked temp file, and its file URI becomes
                // both the preview and the event's image URI that the thumbnail upload sends.
                File file = saveToTempFile(copy);

                mBannerImageUri = Uri.fromFile(file);
                loadBackgroundImage(mBannerImageUri);

                mEvent.setImageUri(mBannerImageUri);

                setBusy(false);
            }
            break;
        }
    }

    /**
     * Called after each upload response with the count still pending. Example with a new banner:
     * the info response leaves 1, so nothing happens; the thumbnail response leaves 0, and the
     * event is fetched again if both succeeded, otherwise saving is unlocked and an error is
     * shown.
     */
    protected void onRequestComplete(int remaining, boolean successful) {
        mWasSuccessful = successful & mWasSuccessful;

        if (remaining <= 0) {
            if (!mWasSuccessful) {
                mIsSaving = false;
                setBusy(false);

                Toast.makeText(this, getString(R.string.error_edit_event), Toast.LENGTH_LONG).show();
            } else {
                K360Api.with(this).getEventById(mEvent.getId(), new GetUpdatedEventDelegate());
            }
        }
    }

    /**
     * Runs before the info delegate decrements the counter, so creating UpdateImageDelegate first
     * raises it from 1 to 2. The count then drops only to 1, and the save cannot finish before the
     * thumbnail response arrives.
     */
    protected void onInfoUpdated(boolean successful) {
        if (!successful) {
            // On failure only the progress bar is hidden here; onRequestComplete then sees 0
            // remaining and resets mIsSaving.
            setBusy(false);
        } else {
            if (mBannerImageUri != null) {
                K360Api.with(this).setEventThumbnail(mEvent, new UpdateImageDelegate());
            }
        }
    }

    /**
     * Final step of a successful save: the server's copy of the event goes back to the caller
     * under EXTRA_EVENT with RESULT_OK.
     */
    protected void onEventUpdated(Event event) {
        setBusy(false);

        Toast.makeText(this, getString(R.string.phrase_save_event_success), Toast.LENGTH_LONG).show();

        Intent data = new Intent();
        data.putExtra(EXTRA_EVENT, event);

        setResult(RESULT_OK, data);

        finish();
    }

    /**
     * Only toggles the progress bar; the input views stay enabled, and repeated saves are blocked
     * by mIsSaving instead.
     */
    protected void setBusy(boolean busy) {
        if (busy) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the trimmed text; save() rejects a title that is empty after trimming, so a title
     * made only of spaces counts as missing.
     */
    private String getFieldContent(TextView v) {
        return v.getText().toString().trim();
    }

    /**
     * Fills the views from mEvent. For non-upcoming events the time layout becomes INVISIBLE,
     * which keeps its space, and the date and time text views are not filled.
     */
    private void loadEvent() {

        mTitle.setText(mEvent.getTitle());
        loadBackgroundImage(mEvent.getImageUri());

        if (mEvent.getStatus() == Event.STATUS_UPCOMING) {
            mTimeLayout.setVisibility(View.VISIBLE);
            mDateTextView.setText(TimeUtil.getEventDateOnly(this, mEvent.getStartTime()));
            mTimeTextView.setText(TimeUtil.getEventTimeOnly(this, mEvent.getStartTime()));
        } else {
            mTimeLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The warning is only logged, and a second dialog is still shown. The dialog receives the
     * stage code and reports the chosen action through onDismiss.
     */
    private void changeImage() {
        if (mIsDisplayingDialog) {
            AppLog.w(TAG, "(changeImage) Trying to display dialog, but it is already visible!");
        }

        mIsDisplayingDialog = true;

        ChangeImageDialog dialog = new ChangeImageDialog(this);
        dialog.setDeleteEnabled(false);
        dialog.setRequestCode(mCurrentRequest);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    /**
     * A start time of -1 marks an unknown time, and then no picker opens.
     */
    private void changeDate() {

        long time = mEvent.getStartTime();
        if (time!=-1) {

            DatePickerFragment newFragment = new DatePickerFragment();
            newFragment.setStartTime(time);
            newFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    EditEventActivity.this.onDateSet(year, monthOfYear, dayOfMonth);
                }
            });
            newFragment.show(getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Replaces only year, month and day, keeping the time of day from the current start time. A
     * result in the past, with one second of slack, resets the start to now plus 5 * 60 * 1000 =
     * 300,000 ms and reopens the time picker so the user picks a valid hour.
     */
    private void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        mHasModifications = true;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mEvent.getStartTime());
        c.set(year, monthOfYear, dayOfMonth);
        boolean isFuture = System.currentTimeMillis() - 1000L < c.getTimeInMillis();

        if (isFuture) {
            mEvent.setStartTime(c.getTimeInMillis());
            mDateTextView.setText(TimeUtil.getEventDateOnly(this, mEvent.getStartTime()));
        } else {
            // RESET date
            mEvent.setStartTime(System.currentTimeMillis() + 5 * 60 * 1000);
            mDateTextView.setText(TimeUtil.getEventDateOnly(this, mEvent.getStartTime()));
            mTimeTextView.setText(TimeUtil.getEventTimeOnly(this, mEvent.getStartTime()));

            Toast.makeText(this, getString(R.string.error_event_pick_future_time), Toast.LENGTH_LONG).show();

            changeTime();
        }
    }

    /**
     * Same -1 guard as changeDate.
     */
    private void changeTime() {

        long time = mEvent.getStartTime();
        if (time!=-1) {

            TimePickerFragment newFragment = new TimePickerFragment();
            newFragment.setStartTime(time);
            newFragment.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    EditEventActivity.this.onTimeSet(hourOfDay, minute);
                }
            });
            newFragment.show(getSupportFragmentManager(), "timePicker");
        }
    }

    /**
     * Keeps the date and replaces hour and minute; seconds and milliseconds carry over from the
     * previous start time. Example: with today's date, picking 09:00 after 09:00 has passed fails
     * the future check, leaves the start time unchanged and reopens the picker.
     */
    private void onTimeSet(int hourOfDay, int minute) {

        mHasModifications = true;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mEvent.getStartTime());
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
        boolean isFuture = System.currentTimeMillis() - 1000L < c.getTimeInMillis();

        if (isFuture) {
            mEvent.setStartTime(c.getTimeInMillis());
            mTimeTextView.setText(TimeUtil.getEventTimeOnly(this, mEvent.getStartTime()));
        } else {
            Toast.makeText(this, getString(R.string.error_event_pick_future_time), Toast.LENGTH_LONG).show();

            changeTime();
        }
    }

    /**
     * Shared by onDismiss and the permission callback; both the camera and the gallery paths need
     * READ_EXTERNAL_STORAGE before starting.
     */
    private void takeAction() {
        switch (mCurrentAction) {
            case ChangeImageDialog.ACTION_CAMERA:
                if (hasPermissions()) {
                    takePicture();
                } else {
                    askPermissions();
                }

                break;

            case ChangeImageDialog.ACTION_SELECT:
                if (hasPermissions()) {
                    selectImage();
                } else {
                    askPermissions();
                }

                break;
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so the check reports them as granted.
     */
    private boolean hasPermissions() {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int state = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            granted = (state == PackageManager.PERMISSION_GRANTED);
        }

        return granted;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void askPermissions() {
        // The runtime prompt exists only from API 23; older devices just log here, although
        // hasPermissions already returns true for them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppLog.w(TAG, "(askPermissions) Only APIs 23 and up can ask permissions at runtime.");
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it; OK opens this app's system settings
     * page, where the permission can be switched on, and Cancel only closes the dialog.
     */
    private void displayPermissionRequestDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_permission_request_title))
                .setMessage(getString(R.string.dialog_permission_request_is_permanently_denied))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", EditEventActivity.this.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.word_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        dialog.show();
    }

    /**
     * The camera writes the full picture to the fixed file from getCameraPictureUri;
     * onActivityResult reads that same file when the result carries no data URI.
     */
    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = getCameraPictureUri();

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        startActivityForResult(intent, mCurrentRequest);
    }

    /**
     * An ActivityNotFoundException, thrown when no app handles the pick intent, becomes a toast
     * instead of a crash.
     */
    private void selectImage() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, mCurrentRequest);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.error_channel_pick_picture), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the crop output as a tracked temp file before launching, and stops without a message
     * if that fails. The banner stage takes its minimum size from resources with a fixed 16:9
     * ratio; any other stage is logged and falls back to a 1x1 minimum and a 1:1 ratio.
     */
    private void cropImage(Uri uri) {
        File file = createTempFile("image_", null);

        if (file == null) {
            AppLog.e(TAG, "(cropImage) Failed to create output file!");

            return;
        }

        int width = 1;
        int height = 1;

        int aspect_x = 1;
        int aspect_y = 1;

        switch (mCurrentRequest) {
            case REQUEST_CROP_BANNER_IMAGE:
                width = getResources().getInteger(R.integer.event_banner_image_min_width);
                height = getResources().getInteger(R.integer.event_banner_image_min_height);

                aspect_x = 16;
                aspect_y = 9;
                break;

            default:
                AppLog.e(TAG, "(cropImage) The request code was wrong!");
                break;
        }

        Intent intent = CropImage.activity(uri).setAspectRatio(aspect_x, aspect_y)
                .setFixAspectRatio(true)
                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                .setActivityTitle(getString(R.string.app_title_edit_event_thumb))
                .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                .setOutputCompressQuality(100)
                .setMinCropResultSize(width, height)
                .setOutputUri(Uri.fromFile(file))
                .getIntent(this);

        startActivityForResult(intent, mCurrentRequest);
    }

    /**
     * Always the same file name in the public Pictures directory, so each capture overwrites the
     * previous one, and takePicture and onActivityResult derive the identical URI.
     */
    private Uri getCameraPictureUri() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "WelvanexEventPicture.jpg");

        return Uri.fromFile(file);
    }

    private void loadBackgroundImage(@Nullable Uri uri) {
        ImageUtil.setImage(mBannerImage, uri, BACKGROUND_PLACEHOLDER, null);
    }

    /**
     * Registers the saved file for deletion in onDestroy; a null result is logged and returned to
     * the caller.
     */
    private File saveToTempFile(Bitmap image) {
        File file = ImageUtil.saveImageToTemp(image);

        if (file == null) {
            AppLog.e(TAG, "(saveToTempFile) Failed to save image!");
        } else {
            mTempFiles.add(file);
        }

        return file;
    }

    /**
     * Creates the file in the default temp directory; a null suffix gives the ".tmp" extension,
     * and an IOException yields null with nothing tracked.
     */
    private File createTempFile(@NonNull String prefix, @NonNull String suffix) {
        File file;

        try {
            file = File.createTempFile(prefix, suffix);
        } catch (IOException e) {
            return null;
        }

        mTempFiles.add(file);

        return file;
    }

    /**
     * Entry point of the upload chain. The counter and success flag are reset before the first
     * delegate is built, because that delegate's constructor increments the counter.
     */
    private void save() {
        if (mIsSaving) {
            return;
        }

        // Display an error message if needed and return
        String title = getFieldContent(mTitle);

        if (TextUtils.isEmpty(title)) {
            mTitle.setError(getString(R.string.error_field_required));

            return;
        }

        // The trimmed title is written into mEvent before the request, so updateEventInfo sends
        // it.
        mEvent.setTitle(title);


        mPendingRequestResponses = 0;
        mIsSaving = true;
        mWasSuccessful = true;

        setBusy(true);

        K360Api.with(this).updateEventInfo(mEvent, new UpdateInfoDelegate());
    }

    /**
     * Hosts a TimePickerDialog seeded from mStartTime and forwards the chosen time to a listener
     * set by the activity; with no listener the choice is dropped.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        private TimePickerDialog.OnTimeSetListener mListener;
        private long mStartTime = -1;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the start time as the default values for the picker
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mStartTime);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (mListener != null) {
                mListener.onTimeSet(view, hourOfDay, minute);
            }
        }

        public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
            mListener = listener;
        }

        public void setStartTime(long startTime) {
            mStartTime = startTime;
        }
    }

    /**
     * Date counterpart of TimePickerFragment; it also stops the picker from offering days before
     * today.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        private DatePickerDialog.OnDateSetListener mListener;
        private long mStartTime = -1;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the start date as the default date in the picker
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mStartTime);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog=new DatePickerDialog(getActivity(), this, year, month, day);
            // The minimum date is now minus one second, the same slack onDateSet uses, so today
            // stays selectable.
            dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000L);

            return dialog;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (mListener != null) {
                mListener.onDateSet(view, year, month, day);
            }
        }

        public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
            mListener = listener;
        }

        public void setStartTime(long startTime) {
            mStartTime = startTime;
        }
    }

    /**
     * Marks the screen modified on every title change except the first, which comes from the field
     * being filled in onCreate.
     */
    private class TitleTextWatcher implements TextWatcher {
        private boolean mIsFirstTime = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (mIsFirstTime) {
                mIsFirstTime = false;
            } else {
                mHasModifications = true;

                AppLog.d(TAG, "afterTextChanged");
            }
        }
    }

    /**
     * Response to updateEventInfo. onInfoUpdated runs before the counter is decremented so that a
     * thumbnail upload can be queued first.
     */
    private class UpdateInfoDelegate implements K360Api.ResponseListener<Event> {

        UpdateInfoDelegate() {
            ++mPendingRequestResponses;
        }

        @Override
        public void onResponse(K360Api.RequestException e, Event result) {
            if (e != null) {
                Toast.makeText(EditEventActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            onInfoUpdated(e == null);
            onRequestComplete(--mPendingRequestResponses, !(e != null));
        }
    }

    /**
     * Response to setEventThumbnail; it shows any error and reports to onRequestComplete, which
     * finishes the save when this was the last pending response.
     */
    private class UpdateImageDelegate implements K360Api.ResponseListener<Event> {

        UpdateImageDelegate() {
            ++mPendingRequestResponses;
        }

        @Override
        public void onResponse(K360Api.RequestException e, Event result) {
            if (e != null) {
                Toast.makeText(EditEventActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            onRequestComplete(--mPendingRequestResponses, !(e != null));
        }
    }

    /**
     * Does not touch mPendingRequestResponses: this fetch starts after the counter has reached
     * zero, and its response finishes the save itself.
     */
    private class GetUpdatedEventDelegate implements K360Api.ResponseListener<Event> {

        GetUpdatedEventDelegate() {
        }

        @Override
        public void onResponse(K360Api.RequestException e, Event result) {
            if (e != null) {
                AppLog.e(TAG, "(onEditResponse) ERROR: " + e.getErrorMessage());

                Toast.makeText(EditEventActivity.this, getString(R.string.error_edit_event), Toast.LENGTH_LONG).show();

                // The screen stays, and the user may save again.
                mIsSaving = false;
                setBusy(false);

                return;
            }

            onEventUpdated(result);
        }
    }
}
