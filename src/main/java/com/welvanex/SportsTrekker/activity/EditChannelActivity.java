/*
 * Lets the user edit a channel's title, description, category, avatar and background, then saves
 * the changes through K360Api and returns the refreshed channel to the caller. Image changes run
 * as a chain of activity results: a ChangeImageDialog action leads to the camera or gallery, then
 * to a crop screen, then to scaled copies written to temporary files whose uris are held until
 * save. Saving sends the text fields first, and the image uploads or deletions are issued only
 * after that response arrives. A shared pending-response counter and success flag then decide when
 * to fetch the updated channel. mCurrentRequest carries the step of the image flow across these
 * round trips and across configuration changes.
 */
package com.welvanex.SportsTrekker.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.dialog.ChangeImageDialog;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.K360Api;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the edit buttons and as the dismiss listener of the image dialog,
 * so both routes feed the same request state held in this activity.
 */
public class EditChannelActivity extends AppCompatActivity
        implements
            View.OnClickListener,
            ChangeImageDialog.OnDismissListener {

    private static final String TAG = "EditChannelActivity";

    /**
     * Intent extra that holds the Channel to edit on launch, and the key under which the updated
     * Channel is returned in the result intent.
     */
    public static final String EXTRA_CHANNEL = "extra_channel";

    /**
     * Sentinel uri meaning "delete this image on save". It is never loaded as content, and
     * onInfoUpdated and changeImage check it with ==, so only this exact instance counts.
     */
    private static final Uri DELETE_URI = Uri.parse("action://delete.content");
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_CHANNEL = "edit_channel_channel";
    private static final String KEY_NAME = "edit_channel_name";
    private static final String KEY_DESCRIPTION = "edit_channel_description";
    private static final String KEY_BACKGROUND_URI = "edit_channel_background_uri";
    private static final String KEY_AVATAR_URI = "edit_channel_avatar_uri";
    private static final String KEY_REQUEST = "edit_channel_request";
    private static final String KEY_TEMP_FILES = "edit_channel_temp_files";
    /**
     * Response body that, together with HTTP 400, marks the title as already taken in
     * UpdateInfoDelegate.
     */
    private static final String ERROR_TITLE_IN_USE = "channel name already in use";

    /**
     * Request codes for startActivityForResult. The two image codes also tell changeImage,
     * deleteImage and onImageSelected which image is being edited.
     */
    private static final int REQUEST_AVATAR_IMAGE = 1;
    private static final int REQUEST_BACKGROUND_IMAGE = 2;
    private static final int REQUEST_CROP_AVATAR_IMAGE = 3;
    private static final int REQUEST_CROP_BACKGROUND_IMAGE = 4;
    private static final int REQUEST_CATEGORY_SELECTOR = 5;

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, the disk-size budget handed to ImageUtil when shrinking a
     * cropped background.
     */
    private static final long MAX_IMAGE_SIZE = 2 * 1024 * 1024; //2MB
    @DrawableRes private static final int BACKGROUND_PLACEHOLDER = R.drawable.placeholder_banner;
    @DrawableRes private static final int AVATAR_PLACEHOLDER = R.drawable.placeholder_avatar;
    /**
     * Request code for the runtime READ_EXTERNAL_STORAGE prompt, matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 101;

    private EditText mTitle;
    private EditText mDescription;
    private TextView mRemainingCharacters;
    private ImageView mBackgroundImage;
    private CircleImageView mAvatarImage;
    private ProgressBar mProgressBar;
    private TextView mCategoryTextView;

    /**
     * Step of the image flow in progress. It is set to an image code on click, switched to the
     * matching crop code in onImageSelected, and reused as the request code of each launched
     * activity.
     */
    private int mCurrentRequest;
    /**
     * Action picked in the last ChangeImageDialog, kept so takeAction can run it again once the
     * permission prompt returns.
     */
    private int mCurrentAction;
    private Channel mChannel;
    /**
     * null means unchanged, DELETE_URI means delete on save, and any other value is a temporary
     * file to upload. mAvatarImageUri follows the same rule.
     */
    private Uri mBackgroundImageUri;
    private Uri mAvatarImageUri;
    /**
     * Category sent with the channel info on save. It is replaced by the channel's own category in
     * loadChannel and by the selector's result.
     */
    private Category mCategory;

    /**
     * It stores all the files that needs to be deleted when the activity is destroyed.
     */
    private List<File> mTempFiles;

    /**
     * Number of save requests whose responses have not arrived yet.
     */
    private int mPendingRequestResponses;

    /**
     * Flag set when the user had made data modifications to the channel.
     * It is used to display the Exit confirmation if the user hit back and we
     * have pending modifications.
     */
    private boolean mHasModifications;

    /**
     * It is set to true only when the save button is clicked, and false when the
     * savings are done.
     */
    private boolean mIsSaving;

    /**
     * Flag set while a ChangeImageDialog is being displayed.
     */
    private boolean mIsDisplayingDialog;

    //If any of the image save requests fail, then the entire operation will fail.
    private boolean mWasSuccessful;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");
        setContentView(R.layout.activity_edit_channel);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The temp-file list must exist before the restore loop below refills it.
        mTempFiles = new ArrayList<>();
        mCategory = new Category();
        mHasModifications = false;
        mTitle = (EditText) findViewById(R.id.editChannel_name);
        mDescription = (EditText) findViewById(R.id.editChannel_description);
        mRemainingCharacters = (TextView) findViewById(R.id.editChannel_remainCharacterCount);
        mBackgroundImage = (ImageView) findViewById(R.id.editChannel_background);
        mAvatarImage = (CircleImageView) findViewById(R.id.editChannel_avatar);
        mProgressBar = (ProgressBar) findViewById(R.id.editChannel_progressBar);
        mCategoryTextView = (TextView)findViewById(R.id.editChannel_categoryTextView);

        //Setup listeners
        findViewById(R.id.editChannel_changeAvatarButton).setOnClickListener(this);
        findViewById(R.id.editChannel_changeHeaderButton).setOnClickListener(this);
        findViewById(R.id.editChannel_categoryList).setOnClickListener(this);
        mCategoryTextView.setOnClickListener(this);
        // The watchers are attached before any text is set. The first setText each field receives,
        // here or in loadChannel, is absorbed by the watchers' first-time flags and is not counted
        // as a user edit.
        mTitle.addTextChangedListener(new TitleTextWatcher());
        mDescription.addTextChangedListener(new DescriptionTextWatcher());

        // The launch extra is read first. A saved state, when present, overrides it with the
        // channel as last edited, including any uris set in onImageCropped.
        mChannel = getIntent().getParcelableExtra(EXTRA_CHANNEL);
        if (savedInstanceState != null) {
            mChannel = savedInstanceState.getParcelable(KEY_CHANNEL);
            mTitle.setText(savedInstanceState.getString(KEY_NAME, null));
            mDescription.setText(savedInstanceState.getString(KEY_DESCRIPTION, null));
            mCurrentRequest = savedInstanceState.getInt(KEY_REQUEST);
            // Restores the temp file paths so the new instance deletes those files when it is
            // finally destroyed.
            for (String path : savedInstanceState.getStringArrayList(KEY_TEMP_FILES)) {
                mTempFiles.add(new File(path));
            }
            // The delete sentinel is compared by reference, so a restored copy is swapped for it.
            mBackgroundImageUri = savedInstanceState.getParcelable(KEY_BACKGROUND_URI);
            mAvatarImageUri = savedInstanceState.getParcelable(KEY_AVATAR_URI);
            mBackgroundImageUri = DELETE_URI.equals(mBackgroundImageUri) ? DELETE_URI : mBackgroundImageUri;
            mAvatarImageUri = DELETE_URI.equals(mAvatarImageUri) ? DELETE_URI : mAvatarImageUri;
            if (mBackgroundImageUri != null){
                mBackgroundImage.setImageURI(mBackgroundImageUri);
            }

            if (mAvatarImageUri != null) {
                mAvatarImage.setImageURI(mAvatarImageUri);
            }
        }

        // Without a channel there is no id to save against, so the activity refuses to start.
        if (mChannel == null) {
            throw new IllegalStateException("No channel found!");
        }

        // Fills the text fields, images and category label from the channel, and takes the
        // channel's category as mCategory.
        loadChannel(mChannel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.d(TAG, "(onCreateOptionsMenu) called");
        getMenuInflater().inflate(R.menu.menu_edit_channel, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume as well as in onDismiss. The flag only feeds the warning in
        // changeImage.
        mIsDisplayingDialog = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the working copy of the channel and the pending image uris so that picks made
        // before a rotation survive. Text is stored trimmed.
        outState.putParcelable(KEY_CHANNEL, mChannel);
        outState.putString(KEY_NAME, getFieldContent(mTitle));
        outState.putString(KEY_DESCRIPTION, getFieldContent(mDescription));
        outState.putParcelable(KEY_BACKGROUND_URI, mBackgroundImageUri);
        outState.putParcelable(KEY_AVATAR_URI, mAvatarImageUri);
        outState.putInt(KEY_REQUEST, mCurrentRequest);
        // File is not stored in the Bundle directly, so the paths are stored as strings and
        // rebuilt in onCreate.
        ArrayList<String> tempFiles = new ArrayList<>();
        for (File f : mTempFiles) {
            tempFiles.add(f.getPath());
        }
        outState.putStringArrayList(KEY_TEMP_FILES, tempFiles);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            // The toolbar up arrow goes through onBackPressed, so it also gets the unsaved-changes
            // prompt and is ignored during a save.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            // Starts the save chain. save itself ignores the click while mIsSaving is set.
            case R.id.edit_channel_save:
                save();
                handled = true;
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

        // A cancelled camera, gallery, crop or category screen only logs. The current uris and
        // request state stay as they were.
        if (resultCode == Activity.RESULT_CANCELED) {
            AppLog.e(TAG, "(onActivityResult) Canceled.");
        } else {
            Uri uri;
            // A mismatch is only logged, and the switch below still dispatches on the code the
            // result came back with.
            if (requestCode != mCurrentRequest) {
                AppLog.e(TAG, "(onActivityResult) Current request code is different! Concurrency issues?");
            }

            // Any result that is not cancelled, including a category pick, marks the screen as
            // changed for the exit prompt.
            mHasModifications = true;

            switch (requestCode){
                case REQUEST_AVATAR_IMAGE:
                case REQUEST_BACKGROUND_IMAGE:
                    //If the intent and the return data is not null, we probably came from the gallery,
                    //otherwise, we came from the camera.
                    if (intent == null || intent.getData() == null){
                        // When the camera returns no data, takePicture has written the photo to
                        // the fixed file, so the same path is rebuilt here. A gallery pick instead
                        // returns its uri in getData.
                        uri = getCameraPictureUri();
                    } else {
                        uri = intent.getData();
                    }

                    if (uri != null){
                        onImageSelected(uri);
                    } else  {
                        AppLog.e(TAG, "(onActivityResult) Result without uri received!");
                    }
                    break;

                case REQUEST_CROP_AVATAR_IMAGE:
                case REQUEST_CROP_BACKGROUND_IMAGE:
                    if (intent != null){
                        // Reads the crop library's result from the intent. onImageCropped treats a
                        // null uri from it as lost storage access.
                        CropImage.ActivityResult result = CropImage.getActivityResult(intent);
                        uri = result.getUri();
                        onImageCropped(uri);
                    }
                    break;

                case REQUEST_CATEGORY_SELECTOR:
                    if (intent == null){
                        AppLog.w(TAG, "(onActivityResult) Category selector didn't return categories.");
                    } else {
                        // Same extra key that editCategory sends the current category under.
                        Category category = intent.getParcelableExtra("select_category_category");
                        mCategory = category;
                        updateCategoryLabel();
                    }
                    break;

            } //Switch
        } //else
    } //onActivityResult

    @Override
    public void onBackPressed() {
        // While a save is running, back is swallowed entirely, so the activity cannot finish in
        // the middle of the requests.
        if (!mIsSaving) {
            if (mHasModifications) {
                new AlertDialog.Builder(this)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(R.string.dialog_message_edit_channel_confirm_cancel)
                        .setPositiveButton(R.string.word_exit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Calls the base implementation directly so this override's prompt
                                // is not shown again.
                                EditChannelActivity.super.onBackPressed();
                            }
                        })
                        .setNegativeButton(R.string.word_cancel, null)
                        .setCancelable(true)
                        .show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.d(TAG, "(onDestroy) called");
        // Deletes every crop output and scaled copy, including the files whose uris were passed to
        // the upload calls. On a configuration change the new instance takes them over instead.
        for (File f : mTempFiles){
            if (!isChangingConfigurations() && !f.delete()){
                AppLog.e(TAG, "(onDestroy) Failed to delete temporary file!");
            }
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.editChannel_changeAvatarButton:
                // The request code is set before the dialog opens because changeImage, deleteImage
                // and the camera or gallery launch all read it from the field.
                mCurrentRequest = REQUEST_AVATAR_IMAGE;
                changeImage();
                break;

            case R.id.editChannel_changeHeaderButton:
                mCurrentRequest = REQUEST_BACKGROUND_IMAGE;
                changeImage();
                break;

            case R.id.editChannel_categoryList:
            case R.id.editChannel_categoryTextView:
                // editCategory always launches with REQUEST_CATEGORY_SELECTOR. The field is set so
                // the mismatch check in onActivityResult stays quiet.
                mCurrentRequest = REQUEST_CATEGORY_SELECTOR;
                editCategory();
                break;
        }
    }

    @Override
    public void onDismiss(ChangeImageDialog dialog, int requestCode, int action) {
        mIsDisplayingDialog = false;
        //Store the chosen action, it is also needed after a permission request.
        mCurrentAction = action;

        // Runs the camera, gallery or delete action now, or asks for permission first.
        takeAction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       switch (requestCode){
           // Only the storage prompt issued by askPermissions is handled. Other codes fall
           // through.
           case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
               //If request is cancelled, the result arrays are empty.
               boolean granted = (grantResults.length > 0)
                       && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

               // A grant replays the stored mCurrentAction. mCurrentRequest still holds the image
               // code, so the later result reaches the right branch.
               if (granted) {
                   //Permission was granted, continue with the pending action.
                   takeAction();
               } else {
                   //Check if the user ticked the forever denied message.
                   boolean showDialog = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                   // Right after a request, shouldShowRequestPermissionRationale returns false
                   // only when the user chose not to be asked again, so only then is the settings
                   // dialog offered. A plain denial just drops the action.
                   if (showDialog){
                       //Force the user to go to the settings screen to grant permission.
                       displayPermissionRequestDialog();
                   }
               }
               break;
       }
    }

    //region UI related methods.
    protected void onImageSelected(@NonNull Uri uri) {
        //Switch to the matching crop request, then crop the selected image.
        switch (mCurrentRequest){
            // The crop result comes back under the crop code, which onImageCropped uses to tell
            // avatar from background.
            case REQUEST_AVATAR_IMAGE:
                mCurrentRequest = REQUEST_CROP_AVATAR_IMAGE;
                break;

            case REQUEST_BACKGROUND_IMAGE:
                mCurrentRequest = REQUEST_CROP_BACKGROUND_IMAGE;
                break;
        }

        // If mCurrentRequest held neither image code, the crop is still launched and cropImage
        // logs the wrong code.
        cropImage(uri);
    }

    protected void onImageCropped(@NonNull Uri uri) {
        int size;

        // A null uri from the crop library is treated as lost storage access, and the permission
        // settings dialog is shown.
        if (uri == null) {
            AppLog.e(TAG, "(onImageSelected) Failed receive Cropped image." +
                    "Probably the Storage Permission was revoked by user.");
            displayPermissionRequestDialog();
        } else {
            // Only the avatar branch uses this decoded bitmap. The background branch reads from
            // the uri again through ImageUtil.
            Bitmap original = ImageUtil.openImage(EditChannelActivity.this, uri);

            switch (mCurrentRequest){
                case REQUEST_CROP_AVATAR_IMAGE: {
                        setBusy(true);
                        // With an avatar width of N, the crop is scaled to an N by N square. That
                        // square's file is what mAvatarImageUri uploads, while a circular version
                        // cut from it goes into a second temp file only for display. The channel's
                        // icon uri is also updated so changeImage offers delete for the new image.
                        size = getResources().getInteger(R.integer.channel_avatar_image_width);

                        //Create a scaled copy of the image.
                        Bitmap copy = Bitmap.createScaledBitmap(original, size, size, true);
                        //Save the copy to a temporary file.
                        File file = saveToTempFile(copy);
                        //Set the image uri.
                        mAvatarImageUri = Uri.fromFile(file);
                        //Crop a circular image from the copy
                        Bitmap circular = ImageUtil.cropCircular(copy);
                        //Save the circular version to a temporary file
                        file = saveToTempFile(circular);
                        //Load into the image
                        loadAvatarImage(Uri.fromFile(file));

                        //Update the uri before the actual save.
                        mChannel.setIconUri(mAvatarImageUri);

                        setBusy(false);
                    }
                    break;

                case REQUEST_CROP_BACKGROUND_IMAGE: {
                        setBusy(true);
                        //Pick a smaller image.
                        Bitmap copy = ImageUtil.scaleImageToFitToDiskSize(EditChannelActivity.this, uri, MAX_IMAGE_SIZE);
                        // If shrinking fails, the previous background uri and preview stay as they
                        // were.
                        if (copy == null){
                            AppLog.e(TAG, "(onImageSelected) Failed to make copy of background image!");
                            Toast.makeText(this, "Internal error occurred!", Toast.LENGTH_SHORT).show();
                        } else {

                            // The shrunk copy goes into a tracked temp file, so the upload source
                            // is deleted with the activity.
                            File file = saveToTempFile(copy);

                            //Update the uri before the actual save.
                            mBackgroundImageUri = Uri.fromFile(file);
                            loadBackgroundImage(mBackgroundImageUri);
                            // Updating the working channel lets changeImage enable delete for the
                            // new image and keeps the pick in the saved state.
                            mChannel.setImageUri(mBackgroundImageUri);

                            setBusy(false);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Receives the count left after decrementing. Results are ANDed into mWasSuccessful, so one
     * failed call fails the whole save.
     */
    protected void onRequestComplete(int pendingRequests, boolean wasSuccessful) {
        //Accumulate the result.
        mWasSuccessful &= wasSuccessful;

        // Counts below zero are also treated as done.
        if (pendingRequests <= 0){
            // On failure the screen stays and mIsSaving is cleared so the user can retry. On
            // success the channel is fetched again so the caller gets the server's version.
            if (!mWasSuccessful){
                //The data could not be saved, allow the user to save again.
                mIsSaving = false;
            } else {
                //Get the updated channels from the server.
                K360Api.with(EditChannelActivity.this)
                        .getChannelById(mChannel.getId(), new GetUpdatedChannelDelegate());
            }
        }
    }

    /**
     * Called by UpdateInfoDelegate before it decrements the counter. The image requests created
     * here therefore raise mPendingRequestResponses first, and the save cannot look finished too
     * early.
     */
    protected void onInfoUpdated(boolean wasSuccessful) {
        if (!wasSuccessful){
            setBusy(false);
        } else {
            // Reference check against the sentinel. A null uri means the background was not
            // touched, and no request is sent.
            if (mBackgroundImageUri == DELETE_URI){
                K360Api.with(this)
                        .deleteChannelBackground(mChannel.getId(), new UpdateImageDelegate());
            } else if (mBackgroundImageUri != null) {
                K360Api.with(this)
                        .setChannelBackground(mChannel.getId(), mBackgroundImageUri, new UpdateImageDelegate());
            }

            // The avatar is handled independently of the background, so zero, one or two image
            // calls may be in flight.
            if (mAvatarImageUri == DELETE_URI){
                K360Api.with(this)
                        .deleteChannelAvatar(mChannel.getId(), new UpdateImageDelegate());
            } else if (mAvatarImageUri != null) {
                K360Api.with(this)
                        .setChannelAvatar(mChannel.getId(), mAvatarImageUri, new UpdateImageDelegate());
            }
        }
    }

    /**
     * Hands the server's channel back under EXTRA_CHANNEL with RESULT_OK and closes the screen.
     * The temp files are then deleted in onDestroy.
     */
    protected void onChannelUpdated(Channel updatedChannel){
        //Return a result to the caller:
        setBusy(false);
        Intent result = new Intent();
        result.putExtra(EXTRA_CHANNEL, updatedChannel);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Only toggles the progress bar and does not disable any input.
     */
    protected void setBusy(boolean b) {
        if (b){
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Trims whitespace, so a title of only spaces is empty and is rejected in save.
     */
    private String getFieldContent(TextView v) {
        return v.getText().toString().trim();
    }

    /**
     * The null branch resets to placeholders and clears the image uris. onCreate never takes it,
     * because it throws first when no channel exists.
     */
    private void loadChannel(@Nullable Channel c){
        if (c == null){
            mTitle.setText(null);
            mDescription.setText(null);
            mBackgroundImage.setImageResource(BACKGROUND_PLACEHOLDER);
            mAvatarImage.setImageResource(AVATAR_PLACEHOLDER);
            mBackgroundImageUri = mAvatarImageUri = null;
        } else {
            mChannel = c;
            mTitle.setText(mChannel.getTitle());
            mDescription.setText(mChannel.getDescription());
            // Replaces the placeholder Category created in onCreate. If this is null,
            // updateCategoryLabel leaves the label untouched.
            mCategory = mChannel.getCategory();

            //Load the channel images.
            loadBackgroundImage(mChannel.getImageUri());
            loadAvatarImage(mChannel.getIconUri());

            updateCategoryLabel();
        }
    }

    private void updateCategoryLabel() {
        if (mCategory != null) {
            // The label background is a rounded rectangle in the category's color, with a radius
            // taken from resources.
            Drawable categoryBg = ImageUtil.createRoundedRectangle(mCategory.getColor(), getResources().getDimensionPixelSize(R.dimen.channel_category_radius));
            mCategoryTextView.setText(mCategory.getName());
            mCategoryTextView.setBackground(categoryBg);
        }
    }
    //endregion

    /**
     * Displays the dialog with the options to change the current image.
     */
    private void changeImage() {
        // A second dialog is still shown; the warning only logs it.
        if(mIsDisplayingDialog) {
            AppLog.w(TAG, "(changeImage) Trying to display dialog, but it is already visible!");
        }

        mIsDisplayingDialog = true;

        ChangeImageDialog dialog =  new ChangeImageDialog(this);
        // Stays true for request codes other than the two image codes.
        boolean deleteEnabled = true;

        switch (mCurrentRequest){
            case REQUEST_AVATAR_IMAGE:
                // Delete is offered only if the avatar is not already marked for deletion and the
                // channel has an icon uri, which includes a newly cropped one set in
                // onImageCropped.
                deleteEnabled = mAvatarImageUri != DELETE_URI && mChannel.getIconUri() != null;
                break;

            case REQUEST_BACKGROUND_IMAGE:
                deleteEnabled = mBackgroundImageUri != DELETE_URI && mChannel.getImageUri() != null;
                break;
        }

        // The request code is handed to the dialog, but the code that runs after onDismiss reads
        // mCurrentRequest instead.
        dialog.setDeleteEnabled(deleteEnabled);
        dialog.setRequestCode(mCurrentRequest);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    /**
     * Camera and gallery both need read access to external storage. Delete only marks state and
     * needs none, and any other action value does nothing.
     */
    private void takeAction(){
        switch (mCurrentAction) {
            case ChangeImageDialog.ACTION_CAMERA: //Take picture
                if (hasPermissions()){
                    takePicture();
                } else {
                    askPermissions();
                }
                break;

            case ChangeImageDialog.ACTION_SELECT: //Select image
                if (hasPermissions()){
                    selectImage();
                } else {
                    askPermissions();
                }
                break;

            case ChangeImageDialog.ACTION_DELETE: //Delete image
                deleteImage();
                break;
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so this returns true there.
     */
    private boolean hasPermissions() {
        boolean granted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            //Check if the permission was already granted
            int permissionCheck = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        return granted;
    }

    @TargetApi(23)
    private void askPermissions() {
        // Runtime prompts exist only from API 23. hasPermissions already returns true below that,
        // so takeAction does not reach this branch on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            AppLog.w(TAG, "(askPermissions) Only APIs 23 and up can ask permissions at runtime.");
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Shown when the permission is permanently denied or a crop result has no uri. OK opens this
     * app's system settings page, and cancel does nothing.
     */
    private void displayPermissionRequestDialog() {
        final String errorTitle = getString(R.string.dialog_permission_request_title);
        final String errorMessage = getString(R.string.dialog_permission_request_is_permanently_denied);

        new AlertDialog.Builder(this)
                .setTitle(errorTitle)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        // Opens the settings screen as a separate task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.word_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Nothing.
                    }
                })
                .create()
                .show();
    }

    /**
     * The camera app writes the file. The result arrives with the current image request code and
     * goes on to onImageSelected.
     */
    private void takePicture() {
        //The picture is saved to a fixed location, so its uri can be rebuilt when the result arrives.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); //Open camera
        Uri fileUri = getCameraPictureUri();

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(takePictureIntent, mCurrentRequest);
    }

    /**
     * Opens an image picker over external media. If no app handles the intent, a toast is shown
     * and the request state is left as it was.
     */
    private void selectImage() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, mCurrentRequest); //Open gallery
        } catch (ActivityNotFoundException ex) {
            //Failed.
            Toast.makeText(this,
                    getString(R.string.error_channel_pick_picture),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The data isn't deleted now, but it will be deleted on save operation.
     */
    private void deleteImage() {
        // Only the uri and preview change here. The server delete is sent from onInfoUpdated when
        // the user saves, and leaving the screen without saving keeps the image.
        mHasModifications = true;
        switch (mCurrentRequest){
            case REQUEST_AVATAR_IMAGE:
                mAvatarImageUri = DELETE_URI;
                loadAvatarImage(null);
                break;

            case REQUEST_BACKGROUND_IMAGE:
                mBackgroundImageUri = DELETE_URI;
                loadBackgroundImage(null);
                break;
        }
    }

    /**
     * @param uri The image to crop.
     */
    private void cropImage(Uri uri) {
        // Defaults for a 1:1 crop with no minimum size, used when the request code matches neither
        // crop code.
        int minWidth = 1, minHeight = minWidth, aspectX = 1, aspectY = 1;
        String prefix = "image_";
        // A null suffix makes File.createTempFile use ".tmp". The file is tracked so onDestroy
        // deletes it after the crop library writes the PNG into it.
        File returnFile = createTempFile(prefix, null);

        if (returnFile == null){
            AppLog.e(TAG,"(cropImage) Failed to create output file!");
        } else {
            switch (mCurrentRequest) {
                case REQUEST_CROP_AVATAR_IMAGE:
                    minWidth = getResources().getInteger(R.integer.channel_avatar_image_min_width);
                    // The avatar minimum height reuses the width value, giving a square minimum
                    // for the square crop.
                    minHeight = getResources().getInteger(R.integer.channel_avatar_image_min_width);
                    aspectX = aspectY = 1;
                    break;

                case REQUEST_CROP_BACKGROUND_IMAGE:
                    minWidth = getResources().getInteger(R.integer.channel_background_image_min_width);
                    minHeight = getResources().getInteger(R.integer.channel_background_image_min_height);
                    // Background crops are locked to 16:9, with minimum sizes from resources.
                    aspectX = 16;
                    aspectY = 9;
                    break;

                default:
                    AppLog.e(TAG, "(cropImage) The request code was wrong!");
                    break;
            }

            // Fixed aspect ratio and PNG output at quality 100. The result is written to
            // returnFile rather than to a location chosen by the library.
            CropImage.ActivityBuilder builder = CropImage.activity(uri)
                    .setAspectRatio(aspectX, aspectY)
                    .setFixAspectRatio(true)
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .setActivityTitle(getString(R.string.app_title_edit_channel))
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .setOutputCompressQuality(100)
                    .setMinCropResultSize(minWidth, minHeight)
                    .setOutputUri(Uri.fromFile(returnFile));

            // Started with the crop code, so onActivityResult passes the result to onImageCropped.
            Intent i = builder.getIntent(this);
            startActivityForResult(i, mCurrentRequest);
        }
    }

    /**
     * Rebuilt on every call from the same public Pictures folder and name, so takePicture and
     * onActivityResult agree on the file without storing it.
     */
    private Uri getCameraPictureUri() {
        //Fixed location shared by the camera request and its result handling.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WelvanexChannelPicture.jpg" );
        return Uri.fromFile(file);
    }

    private void loadAvatarImage(@Nullable Uri uri) {
        ImageUtil.setAvatarImage(mAvatarImage, uri, null);
    }

    private void loadBackgroundImage(@Nullable Uri uri) {
        ImageUtil.setImage(mBackgroundImage, uri, BACKGROUND_PLACEHOLDER, null);
    }

    /**
     * Returns null when ImageUtil cannot write the bitmap. Only successfully written files join
     * mTempFiles for cleanup in onDestroy.
     */
    private File saveToTempFile(Bitmap image){
        File file = ImageUtil.saveImageToTemp(image);

        if (file == null) {
            AppLog.e(TAG, "(saveToTempFile) Failed to save image!");
        } else {
            mTempFiles.add(file);
        }

        return file;
    }

    /**
     * Returns null on IOException instead of throwing. cropImage checks for null and skips the
     * crop.
     */
    private File createTempFile(@NonNull String prefix, @NonNull String suffix){
        File file;
        try {
            file = File.createTempFile(prefix, suffix);
            mTempFiles.add(file);
        } catch (IOException e) {
            file = null;
        }

        return file;
    }

    /**
     * Passes the current category so the selector can start from it. The result is read back in
     * onActivityResult.
     */
    private void editCategory() {
        Intent intent = new Intent(this, SelectCategoryActivity.class);
        intent.putExtra("select_category_category", mCategory);
        startActivityForResult(intent, REQUEST_CATEGORY_SELECTOR);
    }

    /**
     * 1. Update channel info. info -> Partial result.
     * 2. Update channel headerImage. image -> Partial result.
     * 3. Update channel avatarImage. image -> Partial result.
     * 4. Update activity result. info + 2*image->Complete Result.
     */
    private void save() {
        // Blocks a second save while responses are still pending. The flag is cleared on failure
        // in onRequestComplete or GetUpdatedChannelDelegate; otherwise the activity finishes.
        if (!mIsSaving){
            // Both fields are trimmed, and an empty description is sent as it is.
            String name = getFieldContent(mTitle);
            String desc = getFieldContent(mDescription);

            // An empty title only shows a field error and starts no request.
            if (TextUtils.isEmpty(name)) {
                mTitle.setError(getString(R.string.error_field_required));
            } else {
                // Resets the counter and success flag for this round. UpdateInfoDelegate's
                // constructor raises the counter to 1 before the call is made.
                mPendingRequestResponses = 0;
                mIsSaving = true;
                mWasSuccessful = true;
                setBusy(true);
                // Only the info request is sent here. The image requests follow from onInfoUpdated
                // once it succeeds.
                K360Api.with(this).setChannelInfo(mChannel.getId(), name, desc, mCategory, new UpdateInfoDelegate());
            }
        }
    }

    //region Inner classes
    private class TitleTextWatcher implements TextWatcher {
        /**
         * Skips the first text change, which comes from filling the field in code rather than from
         * the user.
         */
        private boolean mIsFirstTime = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: the first setText in code consumes the flag, and typing a letter afterwards
            // sets mHasModifications.
            if (mIsFirstTime) {
                mIsFirstTime = false;
            } else {
                mHasModifications = true;
                AppLog.d(TAG, "afterTextChanged");
            }

        }
    }

    /**
     * Besides marking edits, keeps the remaining-characters label in step with the description
     * length.
     */
    private class DescriptionTextWatcher implements  TextWatcher{
        private boolean mIsFirstTime = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Computes the initial count from the incoming text length, because afterTextChanged
            // skips the first change. Example: a limit of 150 and a 40-character description shows
            // 110.
            if (mIsFirstTime) {
                int remaining = getResources().getInteger(R.integer.channel_description_length_max);
                // Clamped so that a text longer than the limit shows 0 instead of a negative
                // count.
                remaining = Math.max(0, remaining - after);
                mRemainingCharacters.setText(String.valueOf(remaining));
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mIsFirstTime) {
                mIsFirstTime = false;
            } else {
                int remaining = getResources().getInteger(R.integer.channel_description_length_max);
                // Recomputed from the whole text after every user edit, not from the size of the
                // change.
                remaining = Math.max(0, remaining - s.length());
                mRemainingCharacters.setText(String.valueOf(remaining));
                mHasModifications = true;
                AppLog.d(TAG, "afterTextChanged");
            }
        }
    }

    /**
     * Each new instance counts as one pending response, so creating the delegate is what registers
     * the request.
     */
    private class UpdateInfoDelegate implements  K360Api.ResponseListener<Channel>{
        public UpdateInfoDelegate(){
            //Increment the pending requests.
            ++mPendingRequestResponses;
        }

        @Override
        public void onResponse(K360Api.RequestException e, Channel result) {
            if (e != null){
                // Only a 400 whose body is exactly this message marks the title as taken. Any
                // other failure shows a generic toast.
                if (e.getResponseCode() == 400 && ERROR_TITLE_IN_USE.equals(e.getResponseBody())){
                    mTitle.setError(getString(R.string.error_channel_name_taken));
                } else {
                    Toast.makeText(EditChannelActivity.this,
                            getResources().getString(R.string.error_channel_update),
                            Toast.LENGTH_SHORT).show();
                }
            }

            // Order matters here: onInfoUpdated issues and counts the image requests before the
            // decrement below. With both images changed, the counter goes from 1 to 3, then down
            // to 2; each upload reply lowers it, and the reply that reaches 0 fetches the channel.
            // With no image changes it goes from 1 to 0 at once.
            onInfoUpdated(e == null);

            //Continue after the pending tasks were done.
            onRequestComplete(--mPendingRequestResponses, e == null);
        }
    }

    /**
     * Shared by the avatar and background set and delete calls. Each instance adds one pending
     * response.
     */
    private class UpdateImageDelegate implements K360Api.ResponseListener<Channel>{
        public UpdateImageDelegate(){
            //Increment the pending requests.
            ++mPendingRequestResponses;
        }

        @Override
        public void onResponse(K360Api.RequestException e, Channel result) {
            if (e != null){
                // The server's error message is shown as it is, and the failure is recorded
                // through onRequestComplete below.
                Toast.makeText(EditChannelActivity.this,
                        e.getErrorMessage(),
                        Toast.LENGTH_SHORT)
                        .show();
            }

            //Continue after the pending tasks were done.
            onRequestComplete(--mPendingRequestResponses, e == null);
        }
    }

    /**
     * Used only after all save requests have succeeded, and not counted in
     * mPendingRequestResponses.
     */
    private class GetUpdatedChannelDelegate implements K360Api.ResponseListener<Channel>{
        public GetUpdatedChannelDelegate(){

        }

        @Override
        public void onResponse(K360Api.RequestException e, Channel result) {
            // On error the screen stays, and the user may save again.
            if (e != null){
                AppLog.e(TAG, "(onEditResponse) ERROR: "+e.getErrorMessage());
                Toast.makeText(EditChannelActivity.this,
                        getString(R.string.error_edit_channel),
                        Toast.LENGTH_LONG)
                        .show();
                // Clearing mIsSaving makes save and back work again.
                mIsSaving = false;
                setBusy(false);
                return;
            }

            //Return to the caller when all the API calls were done.
            onChannelUpdated(result);
        }
    }

    //endregion

}
