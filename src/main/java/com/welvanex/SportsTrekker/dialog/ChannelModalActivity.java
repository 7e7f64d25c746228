/*
 * Shows a channel's title, description, category, icon and banner in a dialog-styled activity and
 * lets the user follow or unfollow it or open the channel or its category. The Channel arrives as
 * a Parcelable extra from newIntent; without it the activity finishes at once. A follow tap either
 * asks for login, which returns through onActivityResult and retries the follow, or sends the
 * toggled state to K360Api, whose FollowResponseDelegate updates the AccountManager profile and
 * the follower count. isProcessing keeps a second follow request from starting while one is
 * pending.
 */
package com.welvanex.SportsTrekker.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.activity.CategoryActivity;
import com.welvanex.SportsTrekker.activity.ChannelActivity;
import com.welvanex.SportsTrekker.activity.LoginActivity;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.factory.CategoryFactory;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.AppsFlyerUtil;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.util.NotificationUtil;
import com.welvanex.SportsTrekker.util.StringUtil;

/**
 * This class is used to display a modal that shows information about a channel.
 */
public class ChannelModalActivity extends AppCompatActivity
implements View.OnClickListener {
    /**
     * Set once in onCreate from the intent extra and not replaced afterwards.
     */
    private Channel mChannel;

    private ImageView mChannelIcon;
    private ImageView mChannelBackground;

    private TextView mChannelName;
    private TextView mChannelCategory;
    private TextView mChannelDescription;

    private Button mFollowButton;

    /**
     * True from the moment a follow request is sent until FollowResponseDelegate receives its
     * reply; followChannel does nothing while it is set.
     */
    private boolean isProcessing = false;

    /**
     * Stores the channel under EXTRA_CHANNEL, the same key onCreate reads it from.
     */
    public static Intent newIntent(Context context, @NonNull Channel channel) {
        Intent intent = new Intent(context, ChannelModalActivity.class);
        intent.putExtra(EXTRA_CHANNEL, channel);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isProcessing = false;

        if (getIntent() != null) {
            mChannel = getIntent().getParcelableExtra(EXTRA_CHANNEL);
        }

        // Without a channel there is nothing to show, so the activity closes before inflating the
        // layout; the other branch relies on mChannel being non-null.
        if (mChannel == null) {
            finish();
        }
        else {
            setContentView(R.layout.dialog_modal_channel);
            // Tapping outside the modal window closes the activity.
            setFinishOnTouchOutside(true);

            // Keeps the status bar visible and clears any system UI visibility flags, so the modal
            // does not inherit a full-screen mode.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(0);

            mChannelBackground = (ImageView) findViewById(R.id.channelModal_banner);
            mChannelIcon = (ImageView) findViewById(R.id.channelModal_icon);

            mChannelName = (TextView) findViewById(R.id.channelModal_title);
            mChannelCategory = (TextView) findViewById(R.id.channelModal_category);
            mChannelDescription = (TextView) findViewById(R.id.channelModal_description);

            mFollowButton = (Button) findViewById(R.id.channelModal_follow);

            Button viewChannelButton = (Button) findViewById(R.id.channelModal_viewChannnel);

            // Views must be looked up before setChannelData fills them.
            setChannelData();

            // Banner, icon, title and the view-channel button fall to the default case of onClick,
            // which opens the channel.
            mChannelBackground.setOnClickListener(this);
            mChannelIcon.setOnClickListener(this);
            mChannelName.setOnClickListener(this);
            mChannelCategory.setOnClickListener(this);
            mFollowButton.setOnClickListener(this);
            viewChannelButton.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;

        switch (requestCode) {
            case REQUEST_LOGIN:
                onLogInResult();
                handled = true;
                break;

            // handled stays false here, so after finishing, the result is still passed on to the
            // superclass.
            case REQUEST_CHANNEL:
                finish();
                break;
        }

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.channelModal_category:
                goToCategory();
                break;

            case R.id.channelModal_follow:
                followChannel();
                break;

            default:
                goToChannel();
                break;
        }
    }

    /**
     * Sends a follow or unfollow of the channel to the API, or asks the user to log in first.
     */
    private void followChannel() {
        if ((mChannel != null) && !isProcessing) {
            boolean isLoggedIn = AccountManager.getInstance().isLoggedIn();
            Profile profile = AccountManager.getInstance().getProfile();

            // The && stops before doesFollow when not logged in, so doesFollow is only called on a
            // logged-in profile.
            boolean following = isLoggedIn && profile.doesFollow(mChannel.getId());

            // Instead of sending a request, a snackbar offers a login button; the flow continues
            // in onLogInResult after the login screen returns.
            if (!isLoggedIn) {
                View.OnClickListener callback = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logIn();
                    }
                };

                NotificationUtil.showDismissibleSnackbar(mFollowButton,
                        R.string.notif_log_in_to_follow,
                        R.string.notif_log_in_to_follow_button,
                        0,
                        callback);
            }
            else {
                // Set before the call so a second tap cannot send a duplicate request while this
                // one is in flight; the toggled value !following unfollows a followed channel and
                // follows otherwise.
                isProcessing = true;

                K360Api.with(this).setFollowing(
                        profile,
                        mChannel.getId(),
                        !following,
                        new FollowResponseDelegate());
            }
        }
    }

    /**
     * Opens the ChannelActivity for the currently shown channel.
     */
    private void goToChannel() {
        if (mChannel != null) {
            Intent intent = ChannelActivity.newIntent(this, mChannel);
            // Started for a result so that returning from the channel closes this modal through
            // REQUEST_CHANNEL.
            startActivityForResult(intent, REQUEST_CHANNEL);
        }
    }

    /**
     * Opens the CategoryActivity for the currently shown channel's category.
     */
    private void goToCategory() {
        // Default categories have no page of their own here, and setChannelData hides their label.
        if (!mChannel.getCategory().getIsDefault()) {
            Intent intent = CategoryActivity.newIntent(this, mChannel.getCategory());
            startActivity(intent);
        }
    }

    /**
     * If the user is not currently logged in, this method is used to open the LoginActivity.
     */
    private void logIn() {
        // The result comes back to onActivityResult under REQUEST_LOGIN whether or not the login
        // succeeded.
        startActivityForResult(LoginActivity.newIntent(this), REQUEST_LOGIN);
    }

    /**
     * Once the user has returned from logging in, this follows the shown channel if the user
     * is logged in and does not follow it yet.
     */
    private void onLogInResult() {
        AccountManager accountManager = AccountManager.getInstance();
        Profile profile = accountManager.getProfile();

        if ((mChannel != null)) {
            boolean isLoggedIn = accountManager.isLoggedIn();

            // Returning from the login screen does not mean the user logged in, so the state is
            // checked again here.
            if (!isLoggedIn) {
                Toast.makeText(this, getString(R.string.purchase_error_not_logged_in),
                               Toast.LENGTH_SHORT).show();
            }
            else {
                boolean following = isLoggedIn && profile.doesFollow(mChannel.getId());
                // Refreshes the button first, since the new profile may own or already follow this
                // channel.
                updateFollowButton();

                if (!following) {
                    // followChannel rereads the login state and, since following is false, sends a
                    // follow request.
                    followChannel();
                }
                else {
                    Toast.makeText(this, getString(R.string.message_already_following),
                                   Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Assigns all the shown data based on the current channel.
     */
    private void setChannelData() {
        // Channel Name
        mChannelName.setText(mChannel.getTitle());
        mChannelDescription.setText(mChannel.getDescription());

        updateFollowButton();

        Category category = mChannel.getCategory();
        // A channel without a category is treated like one in the default category, so its label
        // is hidden.
        if (category == null) {
            category = CategoryFactory.DEFAULT;
        }

        if (category.getIsDefault()) {
            mChannelCategory.setVisibility(View.GONE);
        }
        else {
            // The label gets a rounded background in the category's own color.
            Drawable categoryBackground = ImageUtil.createRoundedRectangle(
                    category.getColor(),
                    getResources().getDimensionPixelSize(R.dimen.channel_category_radius));

            mChannelCategory.setText(StringUtil.toUpperCase(category.getName()));
            mChannelCategory.setBackground(categoryBackground);
            mChannelCategory.setVisibility(View.VISIBLE);
        }

        // The callback reports whether the loaded image should appear with a fade; when it is true
        // the icon runs the fast fade-in animation.
        ImageUtil.setAvatarImage(
                mChannelIcon,
                mChannel.getIconUri(),
                null,
                new OnOperationCallback<Boolean>() {
                    @Override
                    public void onCompleted(Exception e, Boolean shouldAnimate) {
                        if (shouldAnimate) {
                            Animation animation = AnimationUtils.loadAnimation(
                                    ChannelModalActivity.this,
                                    R.anim.fade_in_fast
                            );

                            mChannelIcon.startAnimation(animation);
                        }
                    }
                });

        // Loads the banner the same way as the icon, passing placeholder_banner as well.
        ImageUtil.setImage(
                mChannelBackground,
                mChannel.getImageUri(),
                R.drawable.placeholder_banner,
                null,
                new OnOperationCallback<Boolean>() {
                    @Override
                    public void onCompleted(Exception e, Boolean shouldAnimate) {
                        if (shouldAnimate) {
                            Animation animation = AnimationUtils.loadAnimation(
                                    ChannelModalActivity.this,
                                    R.anim.fade_in_fast
                            );

                            mChannelBackground.startAnimation(animation);
                        }
                    }
                });
    }

    /**
     * Called either when the data is first set, or if the follower status of the user changes.
     * Hides the follow button for the channel's owner, otherwise labels it follow or unfollow.
     */
    private void updateFollowButton() {
        boolean isLoggedIn = AccountManager.getInstance().isLoggedIn();
        Profile profile = AccountManager.getInstance().getProfile();

        // Both flags are false when logged out, so a logged-out user sees a visible Follow button.
        boolean following = isLoggedIn && profile.doesFollow(mChannel.getId());
        boolean ownsChannel = isLoggedIn && profile.doesOwn(mChannel.getId());

        // Ownership is checked first, so an owner who also follows sees no button at all.
        if (ownsChannel) {
            mFollowButton.setVisibility(View.GONE);
        }
        else if (following) {
            mFollowButton.setVisibility(View.VISIBLE);
            mFollowButton.setText(getString(R.string.word_unfollow));
        }
        else {
            mFollowButton.setVisibility(View.VISIBLE);
            mFollowButton.setText(getString(R.string.word_follow));
        }
    }

    /**
     * Handles the API response to a change of the following status.
     */
    private class FollowResponseDelegate implements K360Api.EditResponseListener {
        FollowResponseDelegate() { }

        @Override
        public void onEditResponse(K360Api.RequestException e, Profile updatedProfile,
                                   boolean success) {
            // Cleared before anything else so the user can tap again after either a success or a
            // failure.
            isProcessing = false;

            if (success && (updatedProfile != null)) {
                AppLog.d(TAG, "(onResponse) Changed following status");
                // Stores the server's profile so later doesFollow checks through AccountManager
                // see the change.
                AccountManager.getInstance().updateProfile(updatedProfile);

                // The direction comes from the server's updated profile rather than the requested
                // value; for example a count of 10 becomes 11 after a follow and 9 after an
                // unfollow.
                boolean following = updatedProfile.doesFollow(mChannel.getId());
                int change = following ? 1 : -1;
                int curCount = mChannel.getFollowerCount();

                mChannel.setFollowerCount(curCount + change);

                String message;
                if (following) {
                    message = getString(R.string.phrase_following_channel,
                                        mChannel.getTitle());
                }
                else {
                    message = getString(R.string.phrase_unfollowing_channel,
                                        mChannel.getTitle());
                }

                Toast.makeText(ChannelModalActivity.this, message,
                               Toast.LENGTH_LONG).show();

                if (following) {
                    // Only follows are reported to AppsFlyerUtil; unfollows are not.
                    AppsFlyerUtil.channelFollows(ChannelModalActivity.this, mChannel.getId());
                }

                // A successful change closes the modal, so the button is not refreshed on this
                // path.
                finish();
            }
            else {
                AppLog.w(TAG, "(onResponse) Failed to change following status!");

                Toast.makeText(ChannelModalActivity.this,
                               getString(R.string.error_channel_follow),
                               Toast.LENGTH_SHORT).show();

                // The button is refreshed only when an exception came back and its response code
                // is not 400; with no exception or a 400 it stays as it was.
                if ((e != null) && (e.getResponseCode() != 400)) {
                    updateFollowButton();
                }
            }
        }
    }

    /**
     * Request codes that onActivityResult uses to tell the login screen from the channel screen.
     */
    private static final int REQUEST_LOGIN = 10;
    private static final int REQUEST_CHANNEL = 100;
    private static final String EXTRA_CHANNEL = "channel_modal_channel";

    private static final String TAG = "ChannelModalActivity";
}
