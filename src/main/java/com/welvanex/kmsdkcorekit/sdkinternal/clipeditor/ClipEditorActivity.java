/*
 * Hosts a clip trimming screen with three parts: a video player that loops a selected range of an
 * event video, a timeline whose highlight lies between two draggable controls, and a name field. A
 * newIntent factory packs the range and limits into extras. onCreate reads them,
 * configureTimelineVariables clamps the times and picks the visible window, and a posted task maps
 * milliseconds to pixel margins once the timeline has a width. Drag listeners turn margins back
 * into mClipStartTime and mClipEndTime, while a repeating tick keeps the playhead and player
 * inside that range. Saving either returns the values to the caller or sends a create or edit
 * request through ClipApi.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.clipeditor;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.data.Clip;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ApiClient;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ClipApi;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Session;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SessionManager;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.VegPlayerAdaptor;
import com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer.VegPlayerAdaptorListener;
import com.welvanex.kmsdkcorekit.sdkinternal.model.ClipCreateRequest;
import com.welvanex.kmsdkcorekit.sdkinternal.model.ClipEditRequest;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.util.ScreenUtils;
import com.welvanex.kmsdkcorekit.sdkinternal.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

/**
 * Acts as its own player listener and click listener. Only the play success, play failure and disc
 * error callbacks do anything; the other player callbacks are empty.
 */
public class ClipEditorActivity extends AppCompatActivity implements VegPlayerAdaptorListener, View.OnClickListener {
    final private static String TAG = "ClipEditorActivity";
    /**
     * Extra keys read by onCreate. They are private, so callers outside the class build the intent
     * through one of the newIntent factories.
     */
    final private static String EXTRA_PRESET_NAME = "extra_clip_preset_editor_name";
    final private static String EXTRA_PRESET_STREAM_NAME = "extra_clip_preset_stream_name";
    final private static String EXTRA_PRESET_START_TIME = "extra_clip_preset_editor_start_time";
    final private static String EXTRA_PRESET_END_TIME = "extra_clip_preset_editor_end_time";
    final private static String EXTRA_ORIGIN_PLAYHEAD_TIME = "extra_clip_editor_origin_playhead";
    final private static String EXTRA_MINIMAL_CLIP_DURATION = "extra_minimal_clip_duration";
    final private static String EXTRA_ENCRYPT_KEY = "extra_clip_editor_encrypt_key";
    final private static String EXTRA_EVENT_URL = "extra_clip_editor_event_url";
    final private static String EXTRA_VIDEO_DURATION = "extra_clip_editor_video_duration";
    final private static String EXTRA_CLIP_START_BOUNDARY = "extra_clip_start_boundary";
    final private static String EXTRA_CLIP_END_BOUNDARY = "extra_clip_end_boundary";
    final private static String EXTRA_NATIVE_EDITOR = "extra_native_editor";
    final private static String EXTRA_CLIP_ID = "extra_clip_id";
    final private static String EXTRA_EVENT_START_UTC = "extra_event_start_utc";

    /**
     * Public keys of the result intent set when the editor is not in native mode: the trimmed
     * name, the stream name, and the start and end times in milliseconds.
     */
    final public static String EXTRA_CLIP_NAME = "extra_clip_editor_new_name";
    final public static String EXTRA_CLIP_STREAM_NAME = "extra_clip_editor_stream_name";
    final public static String EXTRA_CLIP_START_TIME = "extra_clip_editor_new_start_time";
    final public static String EXTRA_CLIP_END_TIME = "extra_clip_editor_new_end_time";

    /**
     * Player states. The shown code assigns only IDLE (initially and in stopVideo) and PLAYING (in
     * playVideo), and onResume starts playback only from IDLE.
     */
    final static private int MEDIA_PLAYER_IDLE = 0;
    final static private int MEDIA_PLAYER_PLAYING = 1;
    final static private int MEDIA_PLAYER_PAUSED = 2;
    final static private int MEDIA_PLAYER_COMPLETED = 3;
    final static private int MEDIA_PLAYER_STOPPED = 4;
    final static private int MEDIA_PLAYER_OUTREGION = 5;

    /**
     * Id handed to the player adaptor; onPlaySuccessful hides the progress bar only when the
     * callback carries this id.
     */
    final private static int PLAYER_ID = 42;
    /**
     * Interval between playhead polls; after a corrective seek the next poll waits twice this,
     * 1000 ms.
     */
    final private int PLAYHEAD_POLL_FREQUENCY = 500; //milliseconds
    /**
     * Minimum gap between seeks issued while a control is dragged, so a fast drag seeks at most
     * about once every 650 ms rather than on every move event.
     */
    final private int PLAYHEAD_CHANGE_INTERVAL_THRESHOLD = 650; //milliseconds
    //Default Server Configuration information
    private ServerConfig mServerConfig = null;
    /**
     * Used only by the create and edit requests; the server config is supplied only by the second
     * and third factories.
     */
    private String mEventId = null;
    // time offset for the start time of the event
    private int mEventStartUTC = 0;


    private FrameLayout mMediaPlayerLayout;
    private int mMediaPlayerState;
    private VegPlayerAdaptor mMediaPlayer;
    /**
     * Runs mPlaybackTickEvent on the main thread; stopVideo clears every pending callback on it,
     * which ends the poll loop.
     */
    private Handler mPlaybackTickHandler;
    /**
     * Time of the last seek caused by a drag, shared by the start and end handlers so one 650 ms
     * throttle covers both.
     */
    private long mLastPlayheadChangeTimestamp = 0;

    private String mEncryptionKey;
    private String mStreamName;
    private String mEventUrl;

    /**
     * Selected range in milliseconds on the event video's own timeline, not relative to the
     * visible window; mTimelineStartOffset converts between the two.
     */
    private int mClipStartTime;
    private int mClipEndTime;
    //The Start time of the clip preset
    private int mOriginalPlayheadTime;
    /*
     * mVideoDuration != mTotalAvailableClip:  TotalAvailableClip limits the editor timeline from boundaries
     * like minimum/maximum clip time. TotalAvailableClip tries to display a slice of the video dictated by
     * minimum/maximum clip times and the amount of available time surrounding the clip, if any.
     *
     * For more information look at 'private void configureTimelineVariables();'
     */
    private int mVideoDuration; //The duration of the video in milliseconds
    /**
     * Span in milliseconds that the timeline background width represents. It starts equal to
     * mMaximumClipTime and shrinks with it when the video is shorter; every pixel and time
     * conversion divides by it or scales by it.
     */
    private int mTotalAvailableClip;

    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private boolean mHasAudioFocus = false;
    final private static String EXTRA_SERVER_CONFIG = "extra_server_config";
    final private static String EXTRA_EVENT_ID = "extra_event_id";

    private ProgressBar mProgressBar;
    private ImageView mTimelineHighlightView;
    private TextView mHighlightDurationText;
    private RelativeLayout mTimelineControlStart;
    private RelativeLayout mTimelineControlEnd;
    private View mTimelineBackground;
    private View mPlayheadView;

    private FrameLayout.LayoutParams mHighlightViewParams;
    /**
     * Pixel widths matching the maximum and minimum clip times, computed once the timeline is laid
     * out; the drag listeners clamp against them.
     */
    private int mMaximumHighlightWidth;
    private int mMinimumHighlightWidth;

    //clip maximum and minimum times measured in milliseconds.
    private int mMaximumClipTime;
    /**
     * Defaults to a resource value when the intent carries none, and is lowered to
     * mMaximumClipTime when larger.
     */
    private int mMinimumClipTime;

    /**
     * Read from the control width dimension. The start control sits this many pixels left of the
     * highlight, which is why every margin to time conversion subtracts it.
     */
    private int mTimelineSideMargin; //Page Margin to start of timeline
    /**
     * Event time in milliseconds at the left edge of the timeline; zero unless the clip would not
     * end within the first mMaximumClipTime of the video.
     */
    private int mTimelineStartOffset; //Where timeline start is relative to clip and event video length

    //Save layout controllers
    private Button mSaveClipButton;
    private EditText mNameEditText;
    /**
     * True between ACTION_DOWN and ACTION_UP on the matching control; the tick loop and the end
     * handler read them so they do not move the playhead or seek against an active drag.
     */
    private boolean mIsStartControlDragging = false;
    private boolean mIsEndControlDragging = false;

    /**
     * When true, saving posts to the server; when false, saving hands the values back to the
     * calling activity.
     */
    private boolean mNativeClipEditorFlag = false;

    //Id of the clip being edited; 0 creates a new clip
    private int mClipId = 0;

    /**
     * Builds an intent for caller-handled saving. Times are already in milliseconds, the native
     * flag is false, and no server config, boundaries or minimum duration are set, so onCreate
     * falls back to the resource values for the maximum and minimum clip times.
     */
    public static Intent newIntent(Context context, String presetName, String streamName, int clipStartTime, int clipEndTime, int eventVideoDuration, int originPlayheadTime, String eventUrl, String encryptionKey) {
        Intent intent = new Intent(context, ClipEditorActivity.class);
        intent.putExtra(EXTRA_PRESET_NAME, presetName);
        intent.putExtra(EXTRA_PRESET_STREAM_NAME, streamName);
        intent.putExtra(EXTRA_PRESET_START_TIME, clipStartTime); //clip start time in milliseconds
        intent.putExtra(EXTRA_PRESET_END_TIME, clipEndTime); //clip end time in milliseconds
        intent.putExtra(EXTRA_ORIGIN_PLAYHEAD_TIME, originPlayheadTime); //playhead time in milliseconds
        intent.putExtra(EXTRA_EVENT_URL, eventUrl);
        intent.putExtra(EXTRA_ENCRYPT_KEY, encryptionKey);
        intent.putExtra(EXTRA_VIDEO_DURATION, eventVideoDuration); //Total MediaPlayer duration time in milliseconds
        intent.putExtra(EXTRA_NATIVE_EDITOR, false);
        intent.putExtra(EXTRA_EVENT_ID, "");
        intent.putExtra(EXTRA_EVENT_START_UTC, "");
        return intent;
    }

    /**
     * Builds a native-mode intent for a new clip. Each time argument is in seconds and is
     * multiplied by 1000, and the clip start doubles as the original playhead time. No clip id is
     * added, so saving creates rather than edits.
     */
    public static Intent newIntent(Context context, String presetName, String streamName, String eventUrl, String encryptionKey, int clipStartTime_seconds, int clipEndTime_seconds, int minTime_seconds, int maxTime_seconds, int minimumClipTime_seconds, boolean nativeClipEditor, ServerConfig serverConfig, String eventId, int eventStartUTC) {
        Intent intent = new Intent(context, ClipEditorActivity.class);
        intent.putExtra(EXTRA_PRESET_NAME, presetName);
        intent.putExtra(EXTRA_PRESET_STREAM_NAME, streamName);
        intent.putExtra(EXTRA_PRESET_START_TIME, clipStartTime_seconds * 1000); //clip start time in milliseconds
        intent.putExtra(EXTRA_PRESET_END_TIME, clipEndTime_seconds * 1000); //clip end time in milliseconds
        intent.putExtra(EXTRA_EVENT_URL, eventUrl);
        intent.putExtra(EXTRA_ENCRYPT_KEY, encryptionKey);
        intent.putExtra(EXTRA_MINIMAL_CLIP_DURATION, minimumClipTime_seconds * 1000); //Minimum Clip time in milliseconds
        intent.putExtra(EXTRA_CLIP_START_BOUNDARY, minTime_seconds * 1000); //Clip start boundary in milliseconds
        intent.putExtra(EXTRA_CLIP_END_BOUNDARY, maxTime_seconds * 1000); //Clip end boundary in milliseconds
        intent.putExtra(EXTRA_NATIVE_EDITOR, nativeClipEditor);
        intent.putExtra(EXTRA_SERVER_CONFIG, Parcels.wrap(serverConfig)); //Server Configuration
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        intent.putExtra(EXTRA_EVENT_START_UTC, eventStartUTC); //time offset for the start time of the event
        // Video duration is the larger of the boundary span and the end boundary. For example,
        // boundaries of 10 s and 70 s give a span of 60, which is less than 70, so 70 s is stored
        // as 70000 ms; only a negative start boundary makes the span win.
        int maxEventDuration = (maxTime_seconds - minTime_seconds);
        if (maxEventDuration < maxTime_seconds) {
            maxEventDuration = maxTime_seconds;
        }
        intent.putExtra(EXTRA_VIDEO_DURATION, maxEventDuration * 1000); //Total MediaPlayer Duration time in milliseconds
        intent.putExtra(EXTRA_ORIGIN_PLAYHEAD_TIME, clipStartTime_seconds * 1000); //The start time of the clip preset
        return intent;
    }

    /**
     * Same as the native factory above, but it also carries the id of an existing clip; a non-zero
     * id makes saving send an edit request instead of a create request.
     */
    public static Intent newIntent(Context context, String presetName, String streamName, String eventUrl, String encryptionKey, int clipStartTime_seconds, int clipEndTime_seconds, int minTime_seconds, int maxTime_seconds, int minimumClipTime_seconds, boolean nativeClipEditor, ServerConfig serverConfig, String eventId, int clipId, int eventStartUTC) {
        Intent intent = new Intent(context, ClipEditorActivity.class);
        intent.putExtra(EXTRA_PRESET_NAME, presetName);
        intent.putExtra(EXTRA_PRESET_STREAM_NAME, streamName);
        intent.putExtra(EXTRA_PRESET_START_TIME, clipStartTime_seconds * 1000); //clip start time in milliseconds
        intent.putExtra(EXTRA_PRESET_END_TIME, clipEndTime_seconds * 1000); //clip end time in milliseconds
        intent.putExtra(EXTRA_EVENT_URL, eventUrl);
        intent.putExtra(EXTRA_ENCRYPT_KEY, encryptionKey);
        intent.putExtra(EXTRA_MINIMAL_CLIP_DURATION, minimumClipTime_seconds * 1000); //Minimum Clip time in milliseconds
        intent.putExtra(EXTRA_CLIP_START_BOUNDARY, minTime_seconds * 1000); //Clip start boundary in milliseconds
        intent.putExtra(EXTRA_CLIP_END_BOUNDARY, maxTime_seconds * 1000); //Clip end boundary in milliseconds
        intent.putExtra(EXTRA_NATIVE_EDITOR, nativeClipEditor);
        intent.putExtra(EXTRA_SERVER_CONFIG, Parcels.wrap(serverConfig)); //Server Configuration
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        intent.putExtra(EXTRA_CLIP_ID, clipId);
        intent.putExtra(EXTRA_EVENT_START_UTC, eventStartUTC); //time offset for the start time of the event
        // Same duration rule as the create factory.
        int maxEventDuration = (maxTime_seconds - minTime_seconds);
        if (maxEventDuration < maxTime_seconds) {
            maxEventDuration = maxTime_seconds;
        }
        intent.putExtra(EXTRA_VIDEO_DURATION, maxEventDuration * 1000); //Total MediaPlayer Duration time in milliseconds
        intent.putExtra(EXTRA_ORIGIN_PLAYHEAD_TIME, clipStartTime_seconds * 1000); //The start time of the clip preset
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clip_editor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        final Intent intent;
        // Falls back to an empty intent and bundle, so each extra read below yields null, 0 or its
        // given default instead of failing.
        if (getIntent() != null) {
            intent = getIntent();
        } else {
            intent = new Intent();
        }
        final Bundle extras;
        if (intent.getExtras() != null) {
            extras = intent.getExtras();
        } else {
            extras = new Bundle();
        }
        String clipName = extras.getString(EXTRA_PRESET_NAME);
        mStreamName = extras.getString(EXTRA_PRESET_STREAM_NAME);
        mEventUrl = extras.getString(EXTRA_EVENT_URL);
        mEncryptionKey = extras.getString(EXTRA_ENCRYPT_KEY);
        mClipStartTime = extras.getInt(EXTRA_PRESET_START_TIME);
        mClipEndTime = extras.getInt(EXTRA_PRESET_END_TIME);
        mVideoDuration = extras.getInt(EXTRA_VIDEO_DURATION);
        mOriginalPlayheadTime = extras.getInt(EXTRA_ORIGIN_PLAYHEAD_TIME);
        // The first factory never sets this key, so that path always uses the resource minimum,
        // converted from seconds.
        mMinimumClipTime = extras.getInt(EXTRA_MINIMAL_CLIP_DURATION, 1000 * getResources().getInteger(R.integer.clipEditor_minimumClipTimeSeconds));
        mServerConfig = Parcels.unwrap(extras.getParcelable(EXTRA_SERVER_CONFIG));
        mEventId = extras.getString(EXTRA_EVENT_ID);
        // A missing id reads as 0, which selects the create path in onSaveClipPressed.
        mClipId = extras.getInt(EXTRA_CLIP_ID, 0);
        mEventStartUTC = extras.getInt(EXTRA_EVENT_START_UTC);
        int minTime = extras.getInt(EXTRA_CLIP_START_BOUNDARY);
        int maxTime = extras.getInt(EXTRA_CLIP_END_BOUNDARY);
        // Both boundaries at zero, as with the first factory, means no limits were given, so the
        // resource maximum applies. Otherwise the clip may span the whole boundary range; for
        // example, 10000 to 70000 ms allows 60000 ms.
        if (minTime == 0 && maxTime == 0) {
            mMaximumClipTime = 1000 * getResources().getInteger(R.integer.clipEditor_maximumClipTimeSeconds);
        } else {
            mMaximumClipTime = maxTime - minTime;
        }

        debugClipEditor("onCreate");

        mNativeClipEditorFlag = extras.getBoolean(EXTRA_NATIVE_EDITOR, false);
        mMediaPlayerLayout = (FrameLayout) findViewById(R.id.clipEditor_videoFrameLayout);
        mTimelineBackground = findViewById(R.id.clipEditor_timelineBackground);
        mNameEditText = (EditText) findViewById(R.id.clipEditor_nameEditText);
        mTimelineHighlightView = (ImageView) findViewById(R.id.clipEditor_timelineHighlight);
        mTimelineControlStart = (RelativeLayout) findViewById(R.id.clipEditor_timelineControlStart);
        mTimelineControlEnd = (RelativeLayout) findViewById(R.id.clipEditor_timelineControlEnd);
        mHighlightDurationText = (TextView) findViewById(R.id.clipEditor_timeHighlightText);
        mPlayheadView = findViewById(R.id.clipEditor_playHead);
        mProgressBar = (ProgressBar) findViewById(R.id.clipEditor_progressBar);
        mSaveClipButton = (Button) findViewById(R.id.clipEditor_saveClipButton);

        // Variable Setup
        mTotalAvailableClip = mMaximumClipTime;
        mTimelineSideMargin = (int) getResources().getDimension(R.dimen.clipEditor_timelineControlWidth);
        // Listeners are created before layout and keep the controls' LayoutParams objects; the
        // posted setup later edits those same objects, so the listeners see the initial margins.
        mTimelineControlStart.setOnTouchListener(new ControlStartDragListener());
        mTimelineControlEnd.setOnTouchListener(new ControlEndDragListener());

        mSaveClipButton.setOnClickListener(this);

        mNameEditText.setText((clipName == null) ? "" : clipName);
        // Puts the cursor after any preset name and focuses the field; the filter caps the name at
        // the resource length.
        mNameEditText.setSelection(mNameEditText.getText().length());
        mNameEditText.requestFocus();
        mNameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.clip_name_max_character))});
        mNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hardware Enter sends both a down and an up event, so ignoring everything but
                // down saves once per press. IME actions that carry no event save directly.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                onSaveClipPressed();
                return true;
            }
        });

        // Starting idle lets the first onResume open the stream.
        mMediaPlayerState = MEDIA_PLAYER_IDLE;

        MediaPlayer playerSurface = (MediaPlayer) findViewById(R.id.clipEditor_mediaPlayer);
        mMediaPlayer = new VegPlayerAdaptor(this, playerSurface, PLAYER_ID);
        // Stays hidden until playVideo fades it in.
        mMediaPlayerLayout.setVisibility(View.INVISIBLE);
        mMediaPlayer.onStart();
        mMediaPlayer.setOnPlaySuccessfulListener(this);
        mMediaPlayer.setOnPlayFailedListener(this);
        mMediaPlayer.setOnRcvMetadataListener(this);
        mMediaPlayer.setOnRcvPIPMetadataListener(this);

        mPlaybackTickHandler = new Handler();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Mirrors focus changes into mHasAudioFocus. Transient losses count as lost; any value not
        // listed, such as a duckable loss, leaves the flag unchanged.
        mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                WelvanexLog.d(TAG, "(onAudioFocusChange) focusChange:" + focusChange);

                switch (focusChange) {
                    // Audio focus gained:
                    case AudioManager.AUDIOFOCUS_GAIN:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        setHasAudioFocus(true);
                        break;

                    // Audio focus lost:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        setHasAudioFocus(false);
                        break;
                }
            }
        };
        // Times, mTotalAvailableClip and mTimelineStartOffset must be set before the posted layout
        // task uses them, and the player config must be set before onResume opens the stream.
        configureTimelineVariables();
        setupInitialMediaPlayerConfig();

        //Setup the initial Timeline once the highlight view has been laid out
        mTimelineHighlightView.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, when mTimelineBackground.getWidth() is known; before layout
                // that width is zero, which would make every highlight width and position collapse
                // to the margin.
                setupPlayerViewSize();
                setupInitialTimelinePositions();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an idle player is opened; onStop resets the state to idle, so each return to the
        // foreground reopens the stream at the clip start.
        if (mMediaPlayerState == MEDIA_PLAYER_IDLE)
            playVideo();
    }

    @Override
    public void onStop() {
        // Stops the player, drops audio focus and ends the tick loop before the activity leaves
        // the screen.
        stopVideo();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the player adaptor created in onCreate.
        mMediaPlayer.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In native mode the caller receives RESULT_CANCELED on back.
        if (mNativeClipEditorFlag) {
            setResult(RESULT_CANCELED);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean flag;
        switch (item.getItemId()) {
            // Up navigation finishes without setting a result, so the caller sees the default
            // RESULT_CANCELED.
            case android.R.id.home:
                finish();
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }


    @Override
    public void onPlayFailed(int playerId) {
        WelvanexLog.w(TAG, "(onPlayFailed) PLAYER FAILED");
    }

    @Override
    public void onRcvMetadata(String metadata) {

    }

    @Override
    public void onRcvPIPMetadata(byte[] pictureDataPayload) {

    }

    @Override
    public void onPlaySuccessful(int playerId) {
        // Hides the loading spinner shown by playVideo once this player starts.
        if (playerId == PLAYER_ID) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSeekCompleted() {

    }

    @Override
    public void onVideoEOS(int playerId) {

    }

    @Override
    public void onVideoErrorDisc(int playerId) {
        WelvanexLog.w(TAG, "(onVideoErrorDisc) VIDEO ERROR DISC");
    }


    @Override
    public void onClick(View v) {
        // The save button is the only view registered with this listener.
        if (v.equals(mSaveClipButton)) {
            onSaveClipPressed();
        }
    }

    /**
     * Poll loop started from playVideo. It reads the rendered position, moves the playhead unless
     * a control is being dragged, and seeks to the clip start when playback leaves the range. It
     * reposts itself each time and stops only when stopVideo clears the handler.
     */
    private Runnable mPlaybackTickEvent = new Runnable() {
        public void run() {
            int millisecondPlayhead = mMediaPlayer.getRenderPosition();
            int nextPollFrequencyCheckMS = PLAYHEAD_POLL_FREQUENCY;

            if (!mIsStartControlDragging && !mIsEndControlDragging) {
                updatePlayheadPositionToMillisecond(millisecondPlayhead);
            }

            // Past the end, playback loops to the start; for example, with an end of 30000 and a
            // position of 30400 it seeks to the start and waits 1000 ms before the next check. The
            // end test is skipped during an end drag, because that drag seeks near the clip end
            // and would otherwise be pulled straight back.
            if (millisecondPlayhead > mClipEndTime && !mIsEndControlDragging) {
                mMediaPlayer.setLiveStreamPosition(mClipStartTime);
                nextPollFrequencyCheckMS = PLAYHEAD_POLL_FREQUENCY * 2;
            } else if (millisecondPlayhead < mClipStartTime) {
                mMediaPlayer.setLiveStreamPosition(mClipStartTime);
                nextPollFrequencyCheckMS = PLAYHEAD_POLL_FREQUENCY * 2;
            }

            mPlaybackTickHandler.postDelayed(this, nextPollFrequencyCheckMS);
        }
    };

    /**
     * Saving Clips info
     **/

    private void onSaveClipPressed() {
        // Routes the save by mode. An empty trimmed name only shows a toast; outside native mode
        // the values go back to the caller as the result; in native mode a non-zero clip id edits
        // and zero creates.
        String clipName = getClipName();

        if (clipName.isEmpty()) {
            Toast.makeText(this, R.string.clip_editor_enter_name_is_empty, Toast.LENGTH_SHORT).show();
        } else if (!mNativeClipEditorFlag) {

            Intent intent = new Intent();
            intent.putExtra(EXTRA_CLIP_NAME, clipName);
            intent.putExtra(EXTRA_CLIP_STREAM_NAME, mStreamName);
            // Times are in milliseconds on the event video's timeline.
            intent.putExtra(EXTRA_CLIP_START_TIME, mClipStartTime);
            intent.putExtra(EXTRA_CLIP_END_TIME, mClipEndTime);
            setResult(RESULT_OK, intent);

            finish();
        } else if (mClipId != 0) {
            postEditClipRequest(clipName);
        } else {
            postClipRequest(clipName);
        }
    }

    /**
     * Sends a create request asynchronously. Once a callback arrives the activity always finishes,
     * with RESULT_OK and the returned Clip under extraClipObj only when the response is successful
     * and carries a clip.
     */
    private void postClipRequest(String clipName) {

        //Check to make sure ServerConfig is not null

        if (mServerConfig == null) {
            // Without a server config nothing is sent and the activity stays open.
            String message = "can't post clipCreateRequest, missing server configuration information";
            WelvanexLog.e(TAG, "(postClipRequest) " + message);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }

        ClipCreateRequest cRequest = new ClipCreateRequest();
        Session session = SessionManager.getInstance().getSession();
        // Without a session the username falls back to a fixed name.
        if (session != null) {
            cRequest.username = session.getUsername();
        } else { //Hardcode trekker name
            cRequest.username = "trekker";
        }

        cRequest.eventId = mEventId;
        cRequest.presetText = clipName;
        // Stamps the request with the current time as a UTC timestamp with milliseconds; the
        // literal Z is correct because the formatter is set to GMT.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        cRequest.time = sdf.format(new Date());
        // Event start is in seconds and clip times in milliseconds, so the sum is an absolute
        // epoch in milliseconds; for example, 1000 s and 5000 ms give 1005000. The long literal
        // keeps the multiplication in long arithmetic.
        cRequest.clipStartTime = TimeUtil.parseEpochToDateTime((mEventStartUTC * 1000L) + mClipStartTime);
        cRequest.clipEndTime = TimeUtil.parseEpochToDateTime((mEventStartUTC * 1000L) + mClipEndTime);
        cRequest.clipStream = mStreamName;
        cRequest.rank = 1;


        ClipApi apiService = ApiClient.getClient(mServerConfig).create(ClipApi.class);
        Call<ClipApi.CreateClipResponse> call = apiService.createClipRequest(cRequest);
        // Retrofit delivers enqueue callbacks on Android's main thread, so finish and Toast are
        // called directly.
        call.enqueue(new Callback<ClipApi.CreateClipResponse>() {
            @Override
            public void onResponse(Call<ClipApi.CreateClipResponse> call, Response<ClipApi.CreateClipResponse> response) {
                ClipApi.CreateClipResponse response_c = response.body();

                // A successful response with a null clip falls through to RESULT_CANCELED without
                // a toast; only a non-2xx status or an empty body shows one.
                boolean successfulResponse = (response.isSuccessful() && response_c != null);
                if (successfulResponse) {
                    Clip newClip = response_c.clip;
                    if (newClip != null) {
                        Intent data = new Intent();
                        data.putExtra("extraClipObj", newClip);
                        setResult(RESULT_OK, data);
                        finish();
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "bad clips post response", Toast.LENGTH_SHORT).show();
                }
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onFailure(Call<ClipApi.CreateClipResponse> call, Throwable t) {
                // Network or conversion errors also end the editor, with RESULT_CANCELED.
                WelvanexLog.e(TAG, "(postClipRequest.onFailure) Error while requesting Event: " + t.toString());
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Edit counterpart of postClipRequest. It sends only the name, a modified timestamp and the
     * new range for mClipId, and it handles the response the same way.
     */
    private void postEditClipRequest(String clipName) {

        //Check to make sure ServerConfig is not null

        if (mServerConfig == null) {
            String message = "can't post clipCreateRequest, missing server configuration information";
            WelvanexLog.e(TAG, "(postEditClipRequest) " + message);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }

        ClipEditRequest cRequest = new ClipEditRequest();

        cRequest.presetText = clipName;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        cRequest.modified = sdf.format(new Date());
        // Same epoch conversion as the create request.
        cRequest.clipStartTime = TimeUtil.parseEpochToDateTime((mEventStartUTC * 1000L) + mClipStartTime);
        cRequest.clipEndTime = TimeUtil.parseEpochToDateTime((mEventStartUTC * 1000L) + mClipEndTime);


        ClipApi apiService = ApiClient.getClient(mServerConfig).create(ClipApi.class);
        Call<ClipApi.EditClipResponse> call = apiService.editClipRequest(mClipId, cRequest);
        call.enqueue(new Callback<ClipApi.EditClipResponse>() {
            @Override
            public void onResponse(Call<ClipApi.EditClipResponse> call, Response<ClipApi.EditClipResponse> response) {
                ClipApi.EditClipResponse response_c = response.body();

                boolean successfulResponse = (response.isSuccessful() && response_c != null);
                if (successfulResponse) {
                    Clip newClip = response_c.clip;
                    if (newClip != null) {
                        Intent data = new Intent();
                        data.putExtra("extraClipObj", newClip);
                        setResult(RESULT_OK, data);
                        finish();
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "bad clips post response", Toast.LENGTH_SHORT).show();
                }
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onFailure(Call<ClipApi.EditClipResponse> call, Throwable t) {
                WelvanexLog.e(TAG, "(postEditClipRequest.onFailure) Error while requesting Event: " + t.toString());
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private String getClipName() {
        // Trimmed, so a name made only of spaces counts as empty.
        String clipName = mNameEditText.getText().toString();
        return clipName.trim();
    }

    private void playVideo() {
        // Requests focus only when it is not held; playback goes ahead even if the request is
        // refused.
        if (!mHasAudioFocus) {
            int result = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mHasAudioFocus = true;
            }
        }

        mMediaPlayer.setStartLiveStreamPosition(mClipStartTime, 2, mEventUrl);

        // Marked PLAYING so a later onResume does not open the stream again until stopVideo resets
        // the state.
        mMediaPlayerState = MEDIA_PLAYER_PLAYING;
        mMediaPlayer.Open(mEventUrl, mEncryptionKey, 0);

        Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mMediaPlayerLayout.setVisibility(View.VISIBLE);
        mMediaPlayerLayout.startAnimation(a);
        // The spinner stays until onPlaySuccessful hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        // Runs the first tick now; it then reposts itself on the handler.
        if (mPlaybackTickHandler != null)
            mPlaybackTickEvent.run();
    }

    private void stopVideo() {
        WelvanexLog.d(TAG, "(stopVideo) called");

        if (mMediaPlayer != null) {
            mMediaPlayer.onPause();
            mMediaPlayer.setVisibility(View.INVISIBLE);
            mMediaPlayer.onStop();
        }
        if (mAudioManager != null)
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        // Cleared here so the next playVideo requests focus again.
        setHasAudioFocus(false);

        // Removing all callbacks ends the self-reposting tick loop.
        if (mPlaybackTickHandler != null)
            mPlaybackTickHandler.removeCallbacksAndMessages(null);

        // Back to idle, so onResume reopens the stream.
        mMediaPlayerState = MEDIA_PLAYER_IDLE;
    }

    private void onTimelineStartChanged(int newTime) {
        // Called on each start-control move. It stores the new start, draws the playhead there and
        // seeks subject to the throttle; seeks skipped by the throttle are covered on ACTION_UP,
        // which seeks to the final start.
        Log.d(TAG, "(onTimelineStartChanged) " + newTime);
        mClipStartTime = newTime;

        updatePlayheadPositionToMillisecond(mClipStartTime);

        // For example, with moves at 300 ms and 700 ms after the last seek, only the 700 ms move
        // (over 650) seeks and restarts the gap.
        long dt = System.currentTimeMillis() - mLastPlayheadChangeTimestamp;
        if (dt > PLAYHEAD_CHANGE_INTERVAL_THRESHOLD) {
            mMediaPlayer.setLiveStreamPosition(mClipStartTime);
            mLastPlayheadChangeTimestamp = System.currentTimeMillis();
        }
    }

    private void onTimelineEndChanged(int newTime) {
        // Stores the new end. While the start control is also being dragged it neither moves the
        // playhead nor seeks, leaving both to the start handler.
        Log.d(TAG, "(onTimelineEndChanged) " + newTime);
        mClipEndTime = newTime;
        if (!mIsStartControlDragging) {
            updatePlayheadPositionToMillisecond(mClipEndTime);

            long dt = System.currentTimeMillis() - mLastPlayheadChangeTimestamp;
            if (dt > PLAYHEAD_CHANGE_INTERVAL_THRESHOLD) {
                // Seeks to the end so the frame at the new end is shown; ACTION_UP then returns
                // playback to the clip start.
                mMediaPlayer.setLiveStreamPosition(mClipEndTime);
                mLastPlayheadChangeTimestamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * Drag handler for the start control. It turns finger movement into a new start margin and
     * clamps it so the highlight keeps between the minimum and maximum widths and inside the
     * timeline. It then updates the highlight, the duration text and the clip start.
     */
    private class ControlStartDragListener implements View.OnTouchListener {

        private int initialMargin;
        private float initialTouchMargin;
        private FrameLayout.LayoutParams paramsEnd;
        private FrameLayout.LayoutParams paramsStart;

        public ControlStartDragListener() {
            super();
            // Holds the controls' LayoutParams objects for the life of the listener; edits to them
            // take effect through setLayoutParams.
            paramsStart = (FrameLayout.LayoutParams) mTimelineControlStart.getLayoutParams();
            paramsEnd = (FrameLayout.LayoutParams) mTimelineControlEnd.getLayoutParams();

        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mIsStartControlDragging = true;

                    initialMargin = paramsStart.getMarginStart();
                    // The drag is measured from these values in raw screen coordinates, so moving
                    // the control itself does not shift the reference.
                    initialTouchMargin = motionEvent.getRawX();
                    return true;
                case MotionEvent.ACTION_UP:
                    mIsStartControlDragging = false;

                    // when the user finishes adjusting the start time, the video should reset to the new position.
                    mMediaPlayer.setLiveStreamPosition(mClipStartTime);
                    updatePlayheadPositionToMillisecond(mClipStartTime);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // For example, an initial margin of 100 and a finger moved 30 px left gives
                    // 70.
                    int desiredMargin = initialMargin + (int) (motionEvent.getRawX() - initialTouchMargin);

                    // The highlight spans from this margin plus mTimelineSideMargin to the end
                    // control's margin, so these bounds keep its width within the limits. For
                    // example, an end margin of 400, a side margin of 40 and widths of 50 and 300
                    // allow margins from 60 to 310.
                    int maximumMargin = paramsEnd.getMarginStart() - mMinimumHighlightWidth - mTimelineSideMargin;
                    int minimumMargin = paramsEnd.getMarginStart() - mMaximumHighlightWidth - mTimelineSideMargin;

                    //Ensuring that minimum and maximum trim size are satisfied
                    if (desiredMargin > maximumMargin) { //Minimum Trim Size Condition
                        desiredMargin = maximumMargin;
                    } else if (desiredMargin < minimumMargin) { //Maximum Trim Size Condition
                        desiredMargin = minimumMargin;
                    }

                    //Ensuring the highlight region is bounded by the main timeline.
                    if (desiredMargin < 0) {
                        desiredMargin = 0;
                    }

                    paramsStart.setMarginStart(desiredMargin);
                    mTimelineControlStart.setLayoutParams(paramsStart);
                    // The highlight is rebuilt from both control margins and the start time is
                    // then read back from it, so the time reflects the clamped position.
                    updateHighlightPosition(paramsStart.getMarginStart(), paramsEnd.getMarginStart());

                    //Updates the duration text with the current timeline highlight width
                    updateHighlightDurationText();

                    int newTime = getCurrentStartTime();
                    onTimelineStartChanged(newTime);
                    return true;
            }
            return false; // allow all other events to propagate to other listeners (e.g. click handlers)
        }
    }

    /**
     * Drag handler for the end control. It mirrors the start handler, but it clamps the end margin
     * to the width limits and to the right edge of the timeline.
     */
    private class ControlEndDragListener implements View.OnTouchListener {

        private int initialMargin;
        private float initialTouchMargin;
        private FrameLayout.LayoutParams paramsEnd;
        private FrameLayout.LayoutParams paramsStart;

        public ControlEndDragListener() {
            super();
            paramsStart = (FrameLayout.LayoutParams) mTimelineControlStart.getLayoutParams();
            paramsEnd = (FrameLayout.LayoutParams) mTimelineControlEnd.getLayoutParams();
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mIsEndControlDragging = true;

                    initialMargin = paramsEnd.getMarginStart();
                    initialTouchMargin = motionEvent.getRawX();
                    return true;
                case MotionEvent.ACTION_UP:
                    mIsEndControlDragging = false;

                    // when the user finishes adjusting the end time, the video restarts from the clip start.
                    mMediaPlayer.setLiveStreamPosition(mClipStartTime);
                    updatePlayheadPositionToMillisecond(mClipStartTime);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int desiredMargin = initialMargin + (int) (motionEvent.getRawX() - initialTouchMargin);

                    // Bounds add the start control's width to its margin; for example, a start
                    // margin of 60, a control width of 40 and widths of 50 and 300 allow 150 to
                    // 400.
                    int maximumMargin = paramsStart.getMarginStart() + paramsStart.width + mMaximumHighlightWidth;
                    int minimumMargin = paramsStart.getMarginStart() + paramsStart.width + mMinimumHighlightWidth;

                    //Ensuring that minimum and maximum trim size are satisfied
                    if (desiredMargin > maximumMargin) { //Maximum Trim Size Condition
                        desiredMargin = maximumMargin;
                    } else if (desiredMargin < minimumMargin) { //Minimum Trim Size Condition
                        desiredMargin = minimumMargin;
                    }

                    //Ensuring the highlight region is bounded by the main timeline.
                    if (desiredMargin > mTimelineSideMargin + mTimelineBackground.getWidth()) {
                        desiredMargin = mTimelineSideMargin + mTimelineBackground.getWidth();
                    }

                    paramsEnd.setMarginStart(desiredMargin);
                    mTimelineControlEnd.setLayoutParams(paramsEnd);
                    updateHighlightPosition(paramsStart.getMarginStart(), paramsEnd.getMarginStart());

                    //Updates the duration text with the current timeline highlight width
                    updateHighlightDurationText();

                    // The end time is derived from the highlight's right edge after the clamp.
                    int newTime = getCurrentEndTime();
                    onTimelineEndChanged(newTime);
                    return true;
            }
            return false; // allow all other events to propagate
        }
    }

    private int getTimelineWidthRelativeToMillisecond(int relativeMilliSecond) {
        // Converts a duration to pixels at the current scale; for example, a 600 px background and
        // an mTotalAvailableClip of 60000 ms turn 10000 ms into 100 px.
        return (mTimelineBackground.getWidth() * relativeMilliSecond) / mTotalAvailableClip;
    }

    private int getTimelinePositionRelativeToSecond(int relativeTimeMilliSecond) {
        // Converts an event time to a margin after subtracting the window start. For example, an
        // offset of 30000, a time of 40000, a width of 600, a span of 60000 and a side margin of
        // 40 give 40 + 100 = 140.
        return mTimelineSideMargin +
                (mTimelineBackground.getWidth() * (relativeTimeMilliSecond - mTimelineStartOffset) / mTotalAvailableClip);
    }

    private int getTimelineDurationRelativeToWidth(int width) {
        // Inverse of the width conversion, clamped to the clip limits, so the label never shows
        // less than the minimum or more than the maximum even when the width maps slightly outside
        // them.
        int milliSeconds = (mTotalAvailableClip * width / mTimelineBackground.getWidth());
        if (milliSeconds < mMinimumClipTime) {
            milliSeconds = mMinimumClipTime;
        } else if (milliSeconds > mMaximumClipTime) {
            milliSeconds = mMaximumClipTime;
        }

        return milliSeconds;
    }

    private int getCurrentStartTime() {
        // Reads the start from the highlight margin, not from the control. For example, a margin
        // of 140, a side margin of 40, an offset of 30000 and the scale above give 30000 + 60000 *
        // 100 / 600 = 40000.
        int highlightViewMargin = (mHighlightViewParams.getMarginStart() - mTimelineSideMargin);
        return mTimelineStartOffset + (mTotalAvailableClip * highlightViewMargin / mTimelineBackground.getWidth());
    }

    private int getCurrentEndTime() {
        // Applies the same scale to the highlight's right edge; with a width of 50 added to the
        // example above, 30000 + 60000 * 150 / 600 = 45000.
        int highlightViewMargin =
                (mHighlightViewParams.getMarginStart()
                        + mHighlightViewParams.width - mTimelineSideMargin);
        return mTimelineStartOffset + (mTotalAvailableClip * highlightViewMargin / mTimelineBackground.getWidth());
    }

    /*
     *Adjusts the size of the player view to the width of the screen at a 16:9 ratio,
     *it is posted from onCreate
     * */
    public void setupPlayerViewSize() {

        WelvanexLog.d(TAG, "(adjustPlayerViewSize) called");
        ScreenUtils.ScreenSize screenSize = ScreenUtils.getScreenSize(this);

        // Integer division sets the height; for example, a 1080 px wide screen gives 1080 / 16 =
        // 67, times 9 = 603 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                screenSize.width,
                (screenSize.width / 16) * 9);

        mMediaPlayerLayout.setLayoutParams(lp);
    }

    /**
     * Empty hook; the call in onCreate has no effect.
     */
    private void debugClipEditor(String method) {
    }

    /*
    * All clip times are measured in milliseconds.
    * So clip times do not exceed VideoDuration
    * */
    private void configureTimelineVariables() {
        //specify clip editor timeline based off of
        //Event video timeline, clip preset start and end time, and maximum clip time.

        //Note variables against mVideoDuration are more current than others
        if (mVideoDuration <= 0) { //If event video timeline is unspecified
            // A missing or zero duration is taken as the maximum clip time, so the timeline window
            // covers the whole video.
            mVideoDuration = mMaximumClipTime;
        }
        // A video shorter than the maximum shrinks both the limit and the timeline span to the
        // video length.
        if (mVideoDuration < mMaximumClipTime) {
            mMaximumClipTime = mVideoDuration;
            mTotalAvailableClip = mVideoDuration;
        }

        if (mMinimumClipTime > mMaximumClipTime) {
            mMinimumClipTime = mMaximumClipTime;
        }

        // catches 0 for start/end for completely empty clip presets
        // relative to playhead it's [-MIN, 0] for the default clip marker
        boolean defaultStartEndClipTimes = ((mClipEndTime == 0) || (mClipEndTime <= mClipStartTime));
        // With no usable preset, the clip becomes a minimum-length range ending at the original
        // playhead; for example, a playhead of 90000 and a minimum of 5000 give 85000 to 90000.
        if (defaultStartEndClipTimes) {
            mClipStartTime = mOriginalPlayheadTime - mMinimumClipTime;
            mClipEndTime = mClipStartTime + mMinimumClipTime;
        }

        //Create Mode Preset clip time too narrow
        if ((mClipEndTime - mClipStartTime) < mMinimumClipTime) {
            // For example, 10000 to 12000 with a minimum of 5000 becomes 10000 to 15000.
            mClipEndTime = mClipStartTime + mMinimumClipTime;
        }

        //Create Mode Preset clip time wider than maximum
        if ((mClipEndTime - mClipStartTime) > mMaximumClipTime) {
            // A too-wide preset is replaced by a minimum-length clip ending at the maximum clip
            // time; for example, a maximum of 60000 and a minimum of 5000 give 55000 to 60000.
            mClipStartTime = mMaximumClipTime - mMinimumClipTime;
            mClipEndTime = mMaximumClipTime;
        }

        //Clip start time is negative
        if (mClipStartTime < 0) {
            // For example, a playhead of 2000 and a minimum of 5000 produced -3000, which becomes
            // 0 to 5000.
            mClipStartTime = 0;
            mClipEndTime = mClipStartTime + mMinimumClipTime;
        }

        // Clip end time is beyond the end of the event video
        if (mClipEndTime > mVideoDuration) {
            // Pins a minimum-length clip to the video end; for example, a video of 120000 gives
            // 115000 to 120000.
            mClipStartTime = mVideoDuration - mMinimumClipTime;
            mClipEndTime = mVideoDuration;
        }

        //Set timeline start so the clip fits on the timeline.
        int currentClipLength = mClipEndTime - mClipStartTime;
        // The clip already ends within the first mMaximumClipTime, so the window starts at the
        // video start.
        if (mClipStartTime + currentClipLength <= mMaximumClipTime) {
            mTimelineStartOffset = 0;
        } else {
            if (defaultStartEndClipTimes) {
                // New clip: the clip end sits at the end of the timeline.
                int shiftTimes = mMaximumClipTime - currentClipLength;
                mTimelineStartOffset = mClipStartTime - shiftTimes;
            } else {
                // Existing clip: the clip is centered on the timeline.
                int shiftTimes = (mMaximumClipTime - currentClipLength) / 2;
                mTimelineStartOffset = mClipStartTime - shiftTimes;

                //Check if exceeding timelineEnd which is set to eventVideoDuration.
                int timelineEnd = mTimelineStartOffset + shiftTimes * 2 + currentClipLength;
                if (timelineEnd > mVideoDuration) {
                    int displaceTime = timelineEnd - mVideoDuration;
                    mTimelineStartOffset -= displaceTime;
                }
            }
        }
    }

    //The initial settings for MediaPlayer
    private void setupInitialMediaPlayerConfig() {
        // Edits the adaptor's config in place; onCreate runs this before onResume, so the settings
        // are made before playVideo opens the stream.
        MediaPlayerConfig config = mMediaPlayer.getConfig();

        //Advance Engine Parameters
        config.setDataReceiveTimeout(30 * 1000);
        config.setConnectionDetectionTime(5 * 1000);
        config.setConnectionBufferingTime(500);
        config.setConnectionBufferingSize(0);
        config.setDecodingType(1);
        config.setConnectionNetworkProtocol(-1);
        config.setRendererType(1);
        config.setEnableColorVideo(1);
        config.setAspectRatioMode(1);
        config.setSynchroEnable(1);
        config.setSynchroNeedDropVideoFrames(1);
        config.setNumberOfCPUCores(0);
        config.setMode(MediaPlayer.PlayerModes.PP_MODE_VIDEO);
        config.setFadeOnStart(1);
    }

    // Sets the start position and size of HighlightTimeLineView and the Control;
    private void setupInitialTimelinePositions() {
        // Called once after layout. It derives the pixel limits, places the highlight over the
        // clip range, then aligns both controls to it.
        mMaximumHighlightWidth = getTimelineWidthRelativeToMillisecond(mMaximumClipTime);
        mMinimumHighlightWidth = getTimelineWidthRelativeToMillisecond(mMinimumClipTime);

        mHighlightViewParams = (FrameLayout.LayoutParams) mTimelineHighlightView.getLayoutParams();
        mHighlightViewParams.setMarginStart(getTimelinePositionRelativeToSecond(mClipStartTime));
        // The width is set only for a positive end; otherwise the layout's own width stays.
        if (mClipEndTime > 0) {
            mHighlightViewParams.width = getTimelineWidthRelativeToMillisecond(mClipEndTime - mClipStartTime);
        }

        mTimelineHighlightView.setLayoutParams(mHighlightViewParams);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTimelineControlStart.getLayoutParams();
        // The start control sits immediately left of the highlight and the end control starts at
        // its right edge, which is the layout that the drag handlers and updateHighlightPosition
        // assume.
        params.setMarginStart(mHighlightViewParams.getMarginStart() - mTimelineSideMargin);
        mTimelineControlStart.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) mTimelineControlEnd.getLayoutParams();
        params.setMarginStart(mHighlightViewParams.getMarginStart() + mHighlightViewParams.width);
        mTimelineControlEnd.setLayoutParams(params);

        updateHighlightDurationText();
        // The playhead starts at the clip start, where playback opens.
        updatePlayheadPositionToMillisecond(mClipStartTime);
    }

    private void updateHighlightPosition(int leftMargin, int rightMargin) {
        // Takes the two controls' margins; for example, a start margin of 100, an end margin of
        // 250 and a side margin of 40 give a highlight at 140 that is 110 px wide.
        mHighlightViewParams.setMarginStart(leftMargin + mTimelineSideMargin);
        mHighlightViewParams.width = rightMargin - (leftMargin + mTimelineSideMargin);
        mTimelineHighlightView.setLayoutParams(mHighlightViewParams);
    }

    /**
     * Shows the highlighted duration in rounded seconds, centered over the highlight
     */
    private void updateHighlightDurationText() {
        int milliseconds = getTimelineDurationRelativeToWidth(mHighlightViewParams.width);

        // Rounds to whole seconds with exact halves going down: 12600 ms shows 13s and 12500 ms
        // shows 12s.
        String duration = Integer.toString(milliseconds / 1000 + ((milliseconds % 1000 > 500) ? 1 : 0)) + "s";
        mHighlightDurationText.setText(duration);

        FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) mHighlightDurationText.getLayoutParams();

        // Centers the label over the highlight, then adds mTimelineSideMargin; for example, a
        // highlight at 140 that is 110 wide and a label 60 wide give 140 + 55 - 30 = 165, plus 40
        // = 205.
        int marginBetweenStartEndControls = (mHighlightViewParams.getMarginStart() + mHighlightViewParams.width / 2 - textParams.width / 2);
        int newMargin = mTimelineSideMargin + marginBetweenStartEndControls;
        textParams.setMarginStart(newMargin);
        mHighlightDurationText.setLayoutParams(textParams);
    }

    /*
    * Moves the playhead, only while it stays between the start and end controls
    * */
    private void updatePlayheadPositionToMillisecond(int milliSecond) {
        int relativeTimePlayhead = milliSecond - mTimelineStartOffset;
        // Same time-to-pixel mapping as getTimelinePositionRelativeToSecond.
        int newPosition = mTimelineSideMargin + mTimelineBackground.getWidth() * relativeTimePlayhead / mTotalAvailableClip;

        FrameLayout.LayoutParams startControlParams = (FrameLayout.LayoutParams) mTimelineControlStart.getLayoutParams();
        FrameLayout.LayoutParams endControlParams = (FrameLayout.LayoutParams) mTimelineControlEnd.getLayoutParams();

        // Outside the span from the start control's margin to the end control's margin, the
        // playhead stays where it was, so it is never drawn outside the selection.
        if (newPosition < startControlParams.getMarginStart() || newPosition > endControlParams.getMarginStart()) {
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPlayheadView.getLayoutParams();
        params.setMarginStart(newPosition);
        mPlayheadView.setLayoutParams(params);
    }

    /**
     * Called by the focus listener and by stopVideo; playVideo sets the field directly.
     */
    private void setHasAudioFocus(boolean hasFocus) {
        mHasAudioFocus = hasFocus;
    }
}
