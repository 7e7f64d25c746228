/*
 * Plays a single clip passed in the intent on a TextureView through a MediaPlayer, looping it, and
 * shows its title, event, author and age. onCreate reads the clip, finishes when it is missing or
 * has no files, starts an asynchronous lookup of the owner's channels, builds the views and
 * registers for surface callbacks. When the surface appears, a player is created and prepared
 * asynchronously, and onPrepared starts it, seeks to the remembered position and reapplies a
 * pause. onStop records the position and stops the player, and onStart prepares it again. Once
 * onError sets mBroken, the player is never started again.
 */
package com.welvanex.SportsTrekker.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.bottomsheet.FeedOptionsBottomSheet;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.AppsFlyerUtil;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.IntentUtil;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.util.StringUtil;
import com.welvanex.SportsTrekker.util.TimeUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.List;

/**
 * Displays a {@link Clip} and it's details.
 */
public class ClipActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener,
                                                               MediaPlayer.OnCompletionListener,
                                                               MediaPlayer.OnErrorListener,
                                                               View.OnClickListener,
                                                               K360Api.ResponseListener<List<Channel>>,
                                                               TextureView.SurfaceTextureListener,
                                                               MediaPlayer.OnBufferingUpdateListener,
                                                               MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "ClipActivity";

    /**
     * Intent extra key under which newIntent stores the Parcelable Clip read back in onCreate.
     */
    private static final String EXTRA_CLIP = "extra_clip";

    /**
     * Saved-state keys that carry the playback position and pause flag across recreation of the
     * activity.
     */
    private static final String KEY_LAST_POSITION = "clip_activity_last_position";
    private static final String KEY_PAUSED = "clip_activity_paused";

    private static final int REQUEST_SHARE_CLIP = 1;

    private TextureView mTextureView;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private ImageView mPreviewImage;
    private View mPauseOverlay;
    private View mProgressBar;

    private Clip mClip;
    /**
     * First channel owned by the clip's owner, filled in by onResponse; while it is null, taps on
     * the author name or icon do nothing.
     */
    private Channel mUserChannel;

    /**
     * Playback position in milliseconds, taken in onStop and onConfigurationChanged and restored
     * by seekTo in onPrepared; 0 means start from the beginning.
     */
    private int mLastPosition;

    /**
     * Requested pause state, kept even while no playback is running so that onPrepared can reapply
     * it once the player starts.
     */
    private boolean mPaused;
    /**
     * True from onPrepared until onStop or surface destruction; setPaused only touches the player
     * while it is set.
     */
    private boolean mHasStarted;
    /**
     * Set by onError and never cleared, so that onStart, onPrepared and onCompletion stop driving
     * the player.
     */
    private boolean mBroken;

    /**
     * UI options to display the status bar in portrait mode.
     */
    private static final int FLAGS_SHOW_SYSTEM_UI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    /**
     * UI options to completely hide the status bar. From KitKat on, it will also enable immersive mode.
     */
    private static int FLAGS_HIDE_SYSTEM_UI;

    static {
        // SYSTEM_UI_FLAG_IMMERSIVE only exists from KitKat (API 19) on, so older versions get just
        // the hide flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FLAGS_HIDE_SYSTEM_UI = FLAGS_SHOW_SYSTEM_UI | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            FLAGS_HIDE_SYSTEM_UI = FLAGS_SHOW_SYSTEM_UI | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
    }

    /**
     * Returns an {@link Intent} to start this activity.
     * @param context The base context.
     * @param clip The {@code Clip} to open.
     * @return An {@code Intent} for this activity.
     */
    public static Intent newIntent(Context context, Clip clip) {
        Intent intent = new Intent(context, ClipActivity.class);
        intent.putExtra(EXTRA_CLIP, clip);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "(onCreate) called");

        setContentView(R.layout.activity_clip);

        // Falls back to empty objects so that a missing intent or missing extras yield a null clip
        // rather than a NullPointerException.
        Intent intent = getIntent() != null ? getIntent() : new Intent();
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();

        mClip = extras.getParcelable(EXTRA_CLIP);
        // The return is needed because everything after this point dereferences mClip.
        if (mClip == null || !mClip.hasFiles()) {
            Toast.makeText(this, getString(R.string.dialog_clip_deleted_message), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (mClip.getOwnerId() != null) {
            // The result arrives later in onResponse; a clip with no owner id never gets a
            // channel, so its author header is not clickable.
            K360Api.with(this).getChannelsUserOwns(mClip.getOwnerId(), this);
        }

        AppsFlyerUtil.startClip(this, mClip.getId());

        setupView();
        setupVideoView();

        updateSystemUiVisibility();

        // The position and pause flag are only read in onPrepared, which runs after the
        // asynchronous prepare, so restoring them at the end of onCreate is early enough.
        extras = savedInstanceState != null ? savedInstanceState : new Bundle();
        mLastPosition = extras.getInt(KEY_LAST_POSITION, 0);
        mPaused = extras.getBoolean(KEY_PAUSED, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.d(TAG, "(onStart) called");

        // After onStop the player is in the Stopped state and has to be prepared again before it
        // can play. On the first start the surface is not ready yet, so the player is still null
        // and this is skipped.
        if (mMediaPlayer != null && !mBroken) {
            mMediaPlayer.prepareAsync();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.d(TAG, "(onResume) called.");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the position and the pause flag so that a recreated activity resumes from the
        // same point.
        outState.putInt(KEY_LAST_POSITION, mLastPosition);
        outState.putBoolean(KEY_PAUSED, mPaused);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.d(TAG, "(onStop) called");

        if (mMediaPlayer != null) {
            // The player is stopped rather than released, so it stays bound to the surface and
            // onStart can prepare it again. mHasStarted is cleared so that setPaused and
            // onBufferingUpdate treat playback as not running.
            mLastPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.stop();
        }
        mHasStarted = false;
    }

    @Override
    protected void onDestroy() {
        // Cleared so that a late onPrepared skips the fade-in animation on this view.
        mTextureView = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mMediaPlayer != null) {
            // Remembers where playback was, so that the player recreated for the new layout can
            // seek back to it in onPrepared.
            mLastPosition = mMediaPlayer.getCurrentPosition();
        }

        // Detaching the old TextureView destroys its surface, and onSurfaceTextureDestroyed then
        // releases the old player and surface. The new view from setupVideoView gets a fresh
        // surface, and onSurfaceTextureAvailable builds a new player for it.
        if (mTextureView.getParent() != null) {
            ((ViewGroup) mTextureView.getParent()).removeView(mTextureView);
        }

        setContentView(R.layout.activity_clip);
        setupView();
        setupVideoView();

        // Runs after setupView so that the spinner and preview always show while the new player
        // prepares, even when setupView had hidden them because playback had started.
        updateLoadingVisibility(true);
        updateSystemUiVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the flags for the current orientation whenever the window gains or loses
        // focus.
        updateSystemUiVisibility();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Plays the file at the clip's default index; with no URL there, only a toast is shown and
        // no player is created.
        String clipUrl = mClip.getFile(mClip.getDefaultFileIndex());
        if (clipUrl == null) {
            Toast.makeText(this, getString(R.string.dialog_clip_deleted_message), Toast.LENGTH_LONG).show();

        } else {
            Uri clipUri = Uri.parse(clipUrl);
            // The Surface wrapping the texture is kept in a field so that
            // onSurfaceTextureDestroyed can release it.
            mSurface = new Surface(surfaceTexture);
            try {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(this, clipUri);
                mMediaPlayer.setSurface(mSurface);
                mMediaPlayer.prepareAsync();

                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnSeekCompleteListener(this);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                updateLoadingVisibility(true);
                AppLog.e(TAG, "ERROR (onSurfaceTextureAvailable): " + e.getMessage());
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        AppLog.d(TAG, "(onSurfaceTextureDestroyed) called.");
        // Frees the player and the surface together, so the next available surface starts from a
        // new player.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        mHasStarted = false;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        AppLog.d(TAG, "(onSeekComplete) called.");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Hides the spinner and preview as soon as the player reports partial buffering, even
        // before onPrepared.
        if (percent < 100 && !mHasStarted) {
            updateLoadingVisibility(false);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignored once an error has been shown, so playback does not start behind the error
        // dialog.
        if (!mBroken) {
            AppLog.d(TAG, "onPrepared!");
            mHasStarted = true;

            // Starts first and then seeks. For example, leaving at 12500 ms stores 12500 in
            // onStop, and after onStart prepares again playback resumes at 12500; a position of 0
            // skips the seek.
            mp.start();
            if (mLastPosition > 0) {
                mp.seekTo(mLastPosition);
            }

            // Pausing has to wait until now because setPaused only acts on the player when
            // mHasStarted is true.
            if (mPaused) {
                setPaused(true);
            }

            if (mTextureView != null) {
                mTextureView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            }

            if (mPreviewImage != null) {
                mPreviewImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            }
            updateLoadingVisibility(false);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!mBroken) {
            // Restarting on completion makes the clip loop for as long as it has not failed.
            mp.start();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion. The dialog cannot be cancelled, so OK is the only way out and it closes
        // the activity.
        mBroken = true;
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_clip_error_title)
                .setMessage(R.string.dialog_clip_error_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .show();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clip_touchListener:
                // A tap on the video area toggles pause; before playback starts this only updates
                // mPaused.
                setPaused(!mPaused);
                break;
            case R.id.clip_eventTitle:
                MediaPlayerManager.getInstance().open(this, mClip.getEventId());
                break;
            case R.id.feedChannelHeader_icon:
            case R.id.feedChannelHeader_actionLabel:
                // Ignored until the channel lookup has delivered a channel.
                if (mUserChannel != null) {
                    startActivity(ChannelActivity.newIntent(this, mUserChannel));
                }
                break;
            case R.id.feedChannelHeader_options:
                displayBottomSheet();
                break;
        }
    }

    @Override
    public void onResponse(K360Api.RequestException e, List<Channel> result) {
        if (e != null) {
            AppLog.e(TAG, "(onResponse) failed to obtain user channels!", e);
        }

        // Takes the first channel in the list; on an error or an empty list, mUserChannel keeps
        // its previous value.
        if (result != null && result.size() > 0) {
            mUserChannel = result.get(0);
        }
    }

    private void setupVideoView() {
        // Registering the listener is what leads to onSurfaceTextureAvailable and so to the
        // creation of the player.
        mTextureView = (TextureView) findViewById(R.id.clip_videoTextureView);
        mTextureView.setSurfaceTextureListener(this);
    }

    private void setupView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.clip_toolbar);
        // Checked because this layout may come without a toolbar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            setTitle("");
        }

        View touchListener = findViewById(R.id.clip_touchListener);
        mPreviewImage = (ImageView) findViewById(R.id.clip_previewImage);
        mPauseOverlay = findViewById(R.id.clip_pauseOverlay);
        mProgressBar = findViewById(R.id.clip_progressBar);

        TextView clipTitle = (TextView) findViewById(R.id.clip_title);
        TextView eventTitle = (TextView) findViewById(R.id.clip_eventTitle);
        CircleImageView authorImage = (CircleImageView) findViewById(R.id.feedChannelHeader_icon);
        TextView authorName = (TextView) findViewById(R.id.feedChannelHeader_actionLabel);
        TextView timestamp = (TextView) findViewById(R.id.feedChannelHeader_timeLabel);
        View optionsButton = findViewById(R.id.feedChannelHeader_options);

        // The metadata views are only looked for when clip_title exists; once it does, the other
        // header views are assumed to be present too.
        boolean hasMetadata = clipTitle != null;
        if (hasMetadata) {
            clipTitle.setText(mClip.getText());
            eventTitle.setText(mClip.getEventTitle());

            setupAuthorText(authorName, mClip.getOwnerUsername());
            authorImage.setBackgroundColor(Color.BLACK);
            ImageUtil.setAvatarImage(authorImage, mClip.getUserAvatar(), null);

            setTimestampText(mClip, timestamp);

            optionsButton.setOnClickListener(this);
            authorName.setOnClickListener(this);
            authorImage.setOnClickListener(this);
            eventTitle.setOnClickListener(this);
        }

        if (mPreviewImage != null) {
            // After a layout rebuild during playback, the preview is hidden at once; otherwise the
            // thumbnail is loaded, fades in when loading succeeds, and the loading state is shown.
            if (mHasStarted) {
                updateLoadingVisibility(false);
            } else {
                Uri url = null;
                String thumbnailUrl = mClip.getThumbnail(mClip.getDefaultFileIndex());
                if (thumbnailUrl != null) {
                    url = Uri.parse(thumbnailUrl);
                }

                ImageUtil.setImage(mPreviewImage, url, -1, null, new OnOperationCallback<Boolean>() {
                    @Override
                    public void onCompleted(@Nullable Exception exception, @Nullable Boolean result) {
                        if (mPreviewImage != null && result) {
                            mPreviewImage.startAnimation(AnimationUtils.loadAnimation(ClipActivity.this, R.anim.fade_in));
                        }
                    }
                });
                updateLoadingVisibility(true);
            }
        }
        // Called for each layout, so the pause toggle keeps working after a rebuild.
        touchListener.setOnClickListener(this);
    }

    private void updateSystemUiVisibility() {
        // Portrait keeps the status bar visible over a full-screen layout; any other orientation
        // hides the system bars.
        int newUiOptions = isPortraitMode() ? FLAGS_SHOW_SYSTEM_UI : FLAGS_HIDE_SYSTEM_UI;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    private boolean isPortraitMode() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void setPaused(boolean pause) {
        mPaused = pause;
        // Only records the flag when there is no running player; onPrepared applies it later. The
        // overlay fades in on pause and out on resume.
        if (mHasStarted && mMediaPlayer != null) {
            if (mPaused) {
                mMediaPlayer.pause();
                mPauseOverlay.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_very_fast));
                mPauseOverlay.setVisibility(View.VISIBLE);
            } else {
                mMediaPlayer.start();
                mPauseOverlay.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_quick));
                mPauseOverlay.setVisibility(View.GONE);
            }
        }

    }

    private void setupAuthorText(TextView textView, String authorName) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        // Builds, for example, "ABC" followed by a space and the localised feed_clip text from the
        // owner name "abc". Only the name is bold and clickable, without an underline.
        spanTxt.append(authorName.toUpperCase());

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // do nothing.
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        spanTxt.setSpan(span, 0, authorName.length(), 0);

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        spanTxt.setSpan(boldSpan, 0, authorName.length(), 0);

        spanTxt.append(" ").append(getString(R.string.feed_clip));

        // LinkMovementMethod is required for the ClickableSpan to receive touches. The link colour
        // makes the name white against the grey rest of the text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spanTxt, TextView.BufferType.SPANNABLE);
        textView.setTextColor(ContextCompat.getColor(this, R.color.feed_text_light_gray));
        textView.setLinkTextColor(ContextCompat.getColor(this, R.color.white));
    }

    private void updateLoadingVisibility(boolean visible) {
        // The loading state covers both the progress bar and the preview image; each is
        // null-checked because a layout may lack it.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (mPreviewImage != null) {
            mPreviewImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void displayBottomSheet() {
        // Shows an error toast when there is no clip; otherwise opens the options sheet with share
        // and copy-link actions.
        if (mClip == null) {
            Toast.makeText(this, getString(R.string.error_feed_options), Toast.LENGTH_LONG).show();
        } else {
            FeedOptionsBottomSheet modalBottomSheet = new FeedOptionsBottomSheet();
            modalBottomSheet.setCancelable(true);
            modalBottomSheet.setShareButtonListened(new FeedOptionsBottomSheet.OnButtonPressedListener() {
                @Override
                public void onButtonPressed() {
                    shareClip();
                }
            });
            modalBottomSheet.setCopyLinkButtonListener(new FeedOptionsBottomSheet.OnButtonPressedListener() {
                @Override
                public void onButtonPressed() {
                    copyClipLink();
                }
            });
            modalBottomSheet.show(getSupportFragmentManager(), "clip bottom sheet");
        }
    }

    private void shareClip() {
        // Does nothing except log when the clip has no share URL; otherwise it launches the share
        // intent and records a share event.
        if (mClip != null && mClip.getShareUrl() != null) {
            String title = mClip.getText();
            String shareUrl = mClip.getShareUrl();
            String authorName = mClip.getOwnerUsername();
            Intent intent = IntentUtil.createShareClipIntent(this, title, authorName, shareUrl);
            startActivityForResult(intent, REQUEST_SHARE_CLIP);
            AppsFlyerUtil.shared(this, "Clip", mClip.getId());
        } else {
            AppLog.e(TAG, "(copyClipLink) No feed item/content to copy link from.");
        }
    }

    private void copyClipLink() {
        if (mClip != null && mClip.getShareUrl() != null) {
            // Passes the clip text along with the share URL to the clipboard helper, then confirms
            // with a short toast.
            StringUtil.copyToAndroidClipboard(this, mClip.getText(), mClip.getShareUrl());
            Toast.makeText(this, getString(R.string.phrase_link_copied), Toast.LENGTH_SHORT).show();
        } else {
            AppLog.e(TAG, "(copyClipLink) No feed item/content to copy link from.");
        }
    }

    private void setTimestampText(Clip clip, TextView timeLabel) {
        if (clip == null || timeLabel == null) {
            return;
        }

        // A timestamp of -1 means none is known, and the label is hidden. Otherwise the age is
        // measured from the current time and formatted into the feed_timestamp string.
        if (clip.getTimestamp() != -1L) {
            String timeString = TimeUtil.getTimeDifferenceAsString(this,
                    System.currentTimeMillis(), clip.getTimestamp(), true);
            timeLabel.setText(getString(R.string.feed_timestamp, timeString));

        } else {
            timeLabel.setVisibility(View.GONE);
        }
    }
}
