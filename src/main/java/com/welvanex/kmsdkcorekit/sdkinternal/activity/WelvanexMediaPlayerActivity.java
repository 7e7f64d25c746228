/*
 * Hosts a video player fragment and a tab-widgets fragment for one event, and keeps them in step
 * with the activity lifecycle. Callers build the launch intent with one of the two newIntent
 * factories: either a media id, so the event is fetched from the API, or an event object plus its
 * raw JSON. With only an id, a fetch chain runs: EventApiCallback, then onEventDbReceived, then
 * FailoverInfoCallback, then onEventReady, which calls setupMediaPlayerFragment before
 * createTabWidgets. The fields mMediaId, mEvent, mEventRaw and mServerConfig are shared by all
 * these steps, and the fragments are found again by their tags. The player fragment reports back
 * through the listener methods, and onFailover removes both fragments and runs the fetch chain
 * again for the next event.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.mediaplayer.WelvanexMediaPlayer;
import com.welvanex.kmsdkcorekit.reports.Reports;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ApiClient;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.api.VideoApiRaw;
import com.welvanex.kmsdkcorekit.sdkinternal.api.VideoCDNApi;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.fragment.WelvanexMediaPlayerFragment;
import com.welvanex.kmsdkcorekit.sdkinternal.fragment.WelvanexTabWidgetsFragment;
import com.welvanex.kmsdkcorekit.sdkinternal.reports.ReportBuilders;
import com.welvanex.kmsdkcorekit.sdkinternal.reports.ReportBus;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.util.NetworkConnection;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the player fragment's listener interface; setupMediaPlayerFragment registers this
 * activity on the fragment, so the listener methods below are called by that fragment.
 */
public class WelvanexMediaPlayerActivity extends FragmentActivity implements WelvanexMediaPlayerFragment.WelvanexMediaPlayerFragmentListener {

	/**
	 * Intent extra keys; onSaveInstanceState reuses the same strings as keys in the saved-state
	 * bundle, so renaming one changes both.
	 */
	public static final String EXTRA_EVENT_OBJ = "EVENT_OBJ";
	public static final String EXTRA_EVENT_RAW = "EVENT_RAW";
	public static final String EXTRA_MEDIA_ID = "MEDIA_ID";
	/**
	 * In the intent this key holds a nested Bundle with the wrapped config under
	 * EXTRA_SERVER_CONFIG; in saved state the same key holds the wrapped config itself.
	 */
	public static final String EXTRA_SERVER_CONFIG_BUNDLE = "SERVER_CONFIG_BUNDLE";
	public static final String EXTRA_SERVER_CONFIG = "SERVER_CONFIG";
	public static final String EXTRA_ORIENTATION = "ORIENTATION";
	public static final String EXTRA_PAUSE_IN_ONPAUSE = "PAUSE_IN_ONPAUSE";

	private static final String TAG = "WelvanexMediaPlayerActivity";

	/**
	 * Event id used for API requests and report event ids; onFailover replaces it with the next
	 * event and onEventReady replaces it with mEvent.id.
	 */
	private String mMediaId;
	private ServerConfig mServerConfig;
	/**
	 * Null means the event still has to be fetched; onResume chooses between building the
	 * fragments and starting a request on this.
	 */
	private Event mEvent;
	/**
	 * JSON text of the event, handed with mEvent to the tab widgets fragment.
	 */
	private String mEventRaw;
	/**
	 * Set by setupMediaPlayerFragment and cleared on removal; the lifecycle methods only look up
	 * the fragment by tag when this is non-null.
	 */
	private WelvanexMediaPlayerFragment mWelvanexMediaPlayerFragment;


	// True when pause event will be triggered in Activity.onPause (by default video is paused in onStop method).
	private boolean mPausePlayerInOnPause;

	public WelvanexMediaPlayerActivity()
	{

	}

	/**
	 * Id-only launch: no event object is put in the intent, so mEvent starts null and onResume
	 * fetches the event.
	 */
	static public Intent newIntent(Context context, String eventId,
								   ServerConfig config, int orientation, boolean pauseInOnPause)
	{
		Intent videoIntent = new Intent(context, WelvanexMediaPlayerActivity.class);
		videoIntent.putExtra(EXTRA_MEDIA_ID, eventId);
		Bundle bundle = new Bundle();
		// Parcels.wrap turns the config into a Parcelable so it can go into the Bundle; onCreate
		// reverses this with Parcels.unwrap.
		bundle.putParcelable(EXTRA_SERVER_CONFIG, Parcels.wrap(config));
		videoIntent.putExtra(EXTRA_SERVER_CONFIG_BUNDLE, bundle);
		videoIntent.putExtra(EXTRA_ORIENTATION, orientation);
		videoIntent.putExtra(EXTRA_PAUSE_IN_ONPAUSE, pauseInOnPause);
		return videoIntent;
	}

	/**
	 * Event launch: the event is already known, so no API request is needed before the fragments
	 * are built; eventRaw is passed on to the tab widgets.
	 */
	static public Intent newIntent(Context context, Event event, String eventRaw,
								   ServerConfig config, int orientation, boolean pauseInOnPause)
	{
		Intent videoIntent = new Intent(context, WelvanexMediaPlayerActivity.class);

		videoIntent.putExtra(EXTRA_EVENT_OBJ, Parcels.wrap(event));
		videoIntent.putExtra(EXTRA_EVENT_RAW, eventRaw);
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_SERVER_CONFIG, Parcels.wrap(config));
		videoIntent.putExtra(EXTRA_SERVER_CONFIG_BUNDLE, bundle);
		videoIntent.putExtra(EXTRA_ORIENTATION, orientation);
		videoIntent.putExtra(EXTRA_PAUSE_IN_ONPAUSE, pauseInOnPause);

		return videoIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WelvanexLog.d(TAG, "(onCreate) called");
		setContentView(R.layout.activity_welvanex_media_player);

		// A fresh start reads the launch intent, and a recreated activity reads the bundle written
		// by onSaveInstanceState.
		if (savedInstanceState == null)
		{
			//new instance
			WelvanexLog.d(TAG, "(onCreate) savedInstanceState not present");

			Intent intent = getIntent();
			intent.setExtrasClassLoader(ServerConfig.class.getClassLoader());	// lets the Parcel create ServerConfig

			// The config is looked up inside the nested bundle that newIntent stored under
			// EXTRA_SERVER_CONFIG_BUNDLE.
			mServerConfig = (ServerConfig) Parcels.unwrap(intent.getBundleExtra(EXTRA_SERVER_CONFIG_BUNDLE).getParcelable(EXTRA_SERVER_CONFIG));
			// A missing config is reported as fatal with source "configuration", and the activity
			// is closed.
			if (mServerConfig == null) {
				WelvanexLog.e(TAG, "(onCreate) server configuration missing");
				Toast.makeText(this, "(onCreate) server configuration missing", Toast.LENGTH_SHORT).show();

				ReportBus.dispatch(new ReportBuilders.StatusReportBuilder()
						.setSeverity(Reports.STATUS_SEVERITY_FATAL)
						.setSource("configuration")
						.setMessage("No server configuration was specified!")
						.build(getApplicationContext()));

				finish();
			}

			mMediaId = getIntent().getStringExtra(EXTRA_MEDIA_ID);
			mEvent   = Parcels.unwrap(getIntent().getParcelableExtra(EXTRA_EVENT_OBJ));

			// Configuration orientation values are mapped to ActivityInfo screen orientations:
			// landscape to landscape, portrait to portrait, and anything else, including the
			// ORIENTATION_UNDEFINED default, to unspecified, so the system picks.
			int orientation = getIntent().getIntExtra(EXTRA_ORIENTATION, Configuration.ORIENTATION_UNDEFINED);
			mEventRaw = getIntent().getStringExtra(EXTRA_EVENT_RAW);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else if (orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
			// Default false means the player is paused in onStop rather than in onPause.
			mPausePlayerInOnPause = getIntent().getBooleanExtra(EXTRA_PAUSE_IN_ONPAUSE, false);
		}
		else
		{
			WelvanexLog.d(TAG, "(onCreate) savedInstanceState present");

			// the fragment is restored by the FragmentManager (see onSaveInstanceState())
			mMediaId = savedInstanceState.getString(EXTRA_MEDIA_ID);
			// Saved state holds the wrapped config directly, not inside a nested bundle as the
			// intent does.
			mServerConfig = Parcels.unwrap(savedInstanceState.getParcelable(EXTRA_SERVER_CONFIG_BUNDLE));
			mEvent = Parcels.unwrap(savedInstanceState.getParcelable(EXTRA_EVENT_OBJ));
			mEventRaw = savedInstanceState.getString(EXTRA_EVENT_RAW);
			mPausePlayerInOnPause = savedInstanceState.getBoolean(EXTRA_PAUSE_IN_ONPAUSE, false);
		}

		// At least one of media id or event object is required; with both null a fatal report is
		// sent and the activity is closed.
		if (mMediaId == null && mEvent == null) {
			WelvanexLog.e(TAG, "(onCreate) event information missing");
			Toast.makeText(this, "(onCreate) event information missing", Toast.LENGTH_SHORT).show();

			ReportBus.dispatch(new ReportBuilders.StatusReportBuilder()
					.setSeverity(Reports.STATUS_SEVERITY_FATAL)
					.setSource("configuration")
					.setMessage("No media id or event object provided!")
					.build(getApplicationContext()));

			finish();
		}
	}

	/**
	 * Runs on every resume, not only the first one. setupMediaPlayerFragment and createTabWidgets
	 * reuse fragments that already exist under their tags, while the fetch path starts a new
	 * request on each resume as long as mEvent is still null.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		WelvanexLog.d(TAG, "(onResume) called");

		if (mEvent != null)
		{
			setupMediaPlayerFragment();
			createTabWidgets();
		}
		else
		{
			if (NetworkConnection.isConnected(this))
			{
				// ask the API server for info about this event
				boolean sdkv3 = mServerConfig.getApiServerUrl().contains("sdkv3");
				VideoApiRaw eventApi = ApiClient.getClient(mServerConfig).create(VideoApiRaw.class);
				if (sdkv3)
				{
					Call<ResponseBody> call = eventApi.getVideoFromSdkV3(mMediaId);
					call.enqueue(new EventApiCallback());
				}
				else
				{
					Call<ResponseBody> call = eventApi.getVideo(mMediaId);
					call.enqueue(new EventApiCallback());
				}
			}
			else
			{
				// Without a network connection no request is made; the dialog shown here ends the
				// activity when it is confirmed.
				onNoNetworkConnection();
			}
		}
	}

	/**
	 * Pauses the fragment found by tag; the field check only skips the lookup before any player
	 * fragment has been set up.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		WelvanexLog.d(TAG, "(onBackPressed)");

		if (mWelvanexMediaPlayerFragment != null)
		{
			WelvanexMediaPlayerFragment fragment = findMediaPlayerFragment();
			if (fragment != null) {
				fragment.pausePlayer();
			}
		}
	}
	
	/**
	 * onPause and onStop split the work by mPausePlayerInOnPause, so only one of them pauses. For
	 * example, with the flag true, pressing Home pauses here and onStop skips. Both skip during
	 * configuration changes such as rotation, so playback is not paused by these methods then.
	 */
	@Override 
	public void onPause()
	{
		super.onPause();
		WelvanexLog.d(TAG, "(onPause)");
		if (mPausePlayerInOnPause && !isChangingConfigurations()) {
			WelvanexLog.d(TAG, "(onStop) pause player");
			if (mWelvanexMediaPlayerFragment != null) {
				WelvanexMediaPlayerFragment fragment = findMediaPlayerFragment();
				if (fragment != null) {
					fragment.pausePlayer();
				}
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		WelvanexLog.d(TAG, "(onStop)");
		if (!mPausePlayerInOnPause && !isChangingConfigurations()) {
			WelvanexLog.d(TAG, "(onStop) pause player");
			if (mWelvanexMediaPlayerFragment != null) {
				WelvanexMediaPlayerFragment fragment = findMediaPlayerFragment();
				if (fragment != null) {
					fragment.pausePlayer();
				}
			}
		}
	}

	/**
	 * Fragments are removed only when the activity is really finishing; on a configuration change
	 * the FragmentManager keeps them so setupMediaPlayerFragment can find them again by tag.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		WelvanexLog.d(TAG, "(onDestroy) called");

		if (isFinishing()) {
			deleteMediaPlayerFragment();
			deleteTabWidgets();

			System.gc();
		}
	}

	/**
	 * The fields are written before super so they sit in the same bundle that onCreate reads back
	 * on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		WelvanexLog.d(TAG, "(onSaveInstanceState) called");
		// do not save the fragment, it is restored by Android
		savedInstanceState.putString(EXTRA_MEDIA_ID, mMediaId);
		savedInstanceState.putParcelable(EXTRA_SERVER_CONFIG_BUNDLE, Parcels.wrap(mServerConfig));
		savedInstanceState.putParcelable(EXTRA_EVENT_OBJ, Parcels.wrap(mEvent));
		savedInstanceState.putString(EXTRA_EVENT_RAW, mEventRaw);
		savedInstanceState.putBoolean(EXTRA_PAUSE_IN_ONPAUSE, mPausePlayerInOnPause);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * The dialog cannot be cancelled, so the OK button is the only way out: it removes the player,
	 * sends a fatal "database" report with mMediaId and finishes.
	 */
	@Override
	public void onVideoUnavailable()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.app_name));
		alert.setMessage(R.string.error_event_unavailable);
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteMediaPlayerFragment();

				ReportBus.dispatch(new ReportBuilders.StatusReportBuilder()
						.setSeverity(Reports.STATUS_SEVERITY_FATAL)
						.setSource("database")
						.setEventId(mMediaId)
						.setMessage("Event could not be retrieved!")
						.build(getApplicationContext()));

				finish();
			}
		});
		alert.show();
	}

	/**
	 * Cancelable warning only; nothing in this handler stops or pauses playback.
	 */
	@Override
	public void onPlayingFromCellularNetwork()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.warning_onMobileNetworkTitle);
		alert.setMessage(R.string.warning_onMobileNetworkMessage);
		alert.setCancelable(true);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	/**
	 * Called by the player fragment and also directly by onResume when there is no connection; OK
	 * sends a fatal "player" report with the no-connection code and finishes.
	 */
	@Override
	public void onNoNetworkConnection() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.warning_noNetworkConnectionTitle);
		alert.setMessage(R.string.warning_noNetworkConnectionMessage);
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteMediaPlayerFragment();

				ReportBus.dispatch(new ReportBuilders.StatusReportBuilder()
						.setSource("player")
						.setSeverity(Reports.STATUS_SEVERITY_FATAL)
						.setCode(Reports.STATUS_CODE_PLAYER_NO_CONNECTION)
						.setMessage("No network connection found!")
						.setEventId(mMediaId)
						.build(getApplicationContext()));

				finish();
			}
		});
		alert.show();
	}
	
	/**
	 * The report message reuses the same string resource that the user sees in the dialog.
	 */
	@Override
	public void onVideoOutOfRegion()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.warning_outOfRegionTitle);
		alert.setMessage(R.string.warning_outOfRegionMessage);
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteMediaPlayerFragment();

				ReportBus.dispatch(new ReportBuilders.StatusReportBuilder()
						.setSource("player")
						.setSeverity(Reports.STATUS_SEVERITY_FATAL)
						.setCode(Reports.STATUS_CODE_PLAYER_OUT_OF_REGION)
						.setMessage(getString(R.string.warning_outOfRegionMessage))
						.setEventId(mMediaId)
						.build(getApplicationContext()));

				finish();
			}
		});
		alert.show();
	}

	/**
	 * The tab fragment is looked up by tag on every state change; each known state shows a toast
	 * and a log line, and unknown values are shown with their number.
	 */
	@Override
	public void onPlayerUpdateState(int newState)
	{
		WelvanexTabWidgetsFragment tabWidgetsFragment = (WelvanexTabWidgetsFragment)getSupportFragmentManager().findFragmentByTag("TabWidgetsFragment");
		switch(newState)
		{
			// Idle re-links the tab widgets to the current player fragment's widget listener.
			// mWelvanexMediaPlayerFragment must already be set when this state arrives with a tab
			// fragment present.
			case WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_IDLE:
				Toast.makeText(this, "Welvanex Media Player in Idle state", Toast.LENGTH_SHORT).show();
				WelvanexLog.d(TAG, "(onPlayerUpdateState) Welvanex Media Player in Idle state");
				if (tabWidgetsFragment != null)
					tabWidgetsFragment.setWidgetListener(mWelvanexMediaPlayerFragment.getWelvanexWidgetListener());
				break;
			case WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_PLAYING:
				Toast.makeText(this, "Welvanex Media Player in Play state", Toast.LENGTH_SHORT).show();
				WelvanexLog.d(TAG, "(onPlayerUpdateState) Welvanex Media Player in Play state");
				break;
			case WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_PAUSED:
				Toast.makeText(this, "Welvanex Media Player in Paused state", Toast.LENGTH_SHORT).show();
				WelvanexLog.d(TAG, "(onPlayerUpdateState) Welvanex Media Player in Paused state");
				break;
			case WelvanexMediaPlayer.WELVANEX_MEDIA_PLAYER_COMPLETED:
				Toast.makeText(this, "Welvanex Media Player in Completed state", Toast.LENGTH_SHORT).show();
				WelvanexLog.d(TAG, "(onPlayerUpdateState) Welvanex Media Player in Completed state");
				break;
			default:
				Toast.makeText(this, "Welvanex Media Player in Unknown state(" + newState + ")", Toast.LENGTH_LONG).show();
				WelvanexLog.d(TAG, "(onPlayerUpdateState) Welvanex Media Player in Unknown state(" + newState + ")");
		}
	}

	@Override
	public void onPlayheadChanged(String newPlayhead)
	{
	}

	@Override
	public void onStreamChanged(String streamName)
	{
	}

	@Override
	public void onUiVisibilityChanged(int visibility)
	{
	}

	////////////////////////////////////////////////////////////////
	// This method is called from the event callback when the media 
	// player has failed over to the next event which is provided in  
	// the given string.
	@Override
	public void onFailover(String nextEvent)
	{
		// A null next event is ignored, and mMediaId stays unchanged.
		if (nextEvent == null)
			return;
		// mMediaId is updated before the request so FailoverInfoCallback compares the failover id
		// against the new event.
		mMediaId = nextEvent;
		if (mWelvanexMediaPlayerFragment != null) {
			WelvanexMediaPlayerFragment fragment = findMediaPlayerFragment();
			if (fragment != null) {
				// Before failing over to next media, pause current and show failover text
				fragment.pausePlayer();
				// The failover notice stays visible until setupMediaPlayerFragment hides it once
				// the next event is ready.
				View failoverView = findViewById(R.id.activity_welvanex_media_player_failover);
				failoverView.setVisibility(View.VISIBLE);

				// Remove current fragments
				deleteTabWidgets();
				deleteMediaPlayerFragment();
				mWelvanexMediaPlayerFragment = null;
			}
		}
		// The request is made even when no player fragment existed, so a failover before setup
		// still loads the next event.
		requestEventObj(nextEvent);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	///////////////////////////////////////////////////////////////////
	//
	// Private methods
	//
	///////////////////////////////////////////////////////////////////

	private void deleteMediaPlayerFragment()
	{
		// Removal is committed as a transaction; the field is cleared only when a fragment was
		// found under the tag.
		FragmentManager fm = getSupportFragmentManager();
		// "WelvanexMediaPlayerFragment" is the tag shared by find, setup and delete.
		WelvanexMediaPlayerFragment playerFragment = (WelvanexMediaPlayerFragment)fm.findFragmentByTag("WelvanexMediaPlayerFragment");
		if (playerFragment != null)
		{
			fm.beginTransaction().remove(playerFragment).commit();
			mWelvanexMediaPlayerFragment = null;
		}
	}

	/**
	 * Returns null before the setup transaction has added the fragment or after it has been
	 * removed.
	 */
	private WelvanexMediaPlayerFragment findMediaPlayerFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		return (WelvanexMediaPlayerFragment)fm.findFragmentByTag("WelvanexMediaPlayerFragment");
	}

	/**
	 * Clears the current event so that the fetch chain builds the fragments from the newly fetched
	 * event only.
	 */
	private void requestEventObj(String eventId)
	{
		if (eventId == null)
			return;

		mEvent = null;
		mEventRaw = null;
		// After a fetch through this method the pause moves to onStop, whatever the launch intent
		// asked for.
		mPausePlayerInOnPause = false;
		
		// ask the API server for info about this event
		boolean sdkv3 = mServerConfig.getApiServerUrl().contains("sdkv3");
		VideoApiRaw eventApi = ApiClient.getClient(mServerConfig).create(VideoApiRaw.class);
		if (sdkv3)
		{
			Call<ResponseBody> call = eventApi.getVideoFromSdkV3(eventId);
			call.enqueue(new EventApiCallback());
		}
		else
		{
			Call<ResponseBody> call = eventApi.getVideo(eventId);
			call.enqueue(new EventApiCallback());
		}
	}

	/**
	 * Reuses a fragment already held by the FragmentManager, for example after rotation, and
	 * registers this activity on it again so the current instance receives its callbacks. Only a
	 * new fragment receives the event info.
	 */
	private void setupMediaPlayerFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		WelvanexMediaPlayerFragment playerFragment = (WelvanexMediaPlayerFragment)fm.findFragmentByTag("WelvanexMediaPlayerFragment");
		if (playerFragment == null) 
		{
			// When reached from onEventDbReceived with a null event, the new fragment gets null
			// event info.
			mWelvanexMediaPlayerFragment = WelvanexMediaPlayerFragment.newInstance(mServerConfig);
			mWelvanexMediaPlayerFragment.setOnStatusUpdateListener(this);
			mWelvanexMediaPlayerFragment.setEventInfo(mEvent);
	        fm.beginTransaction().replace(R.id.playerFragmentContainer, mWelvanexMediaPlayerFragment, "WelvanexMediaPlayerFragment").commit();
		}
		else
		{
			mWelvanexMediaPlayerFragment = playerFragment;
			mWelvanexMediaPlayerFragment.setOnStatusUpdateListener(this);
		}
		// Hides the failover notice that onFailover showed.
		View failoverView = findViewById(R.id.activity_welvanex_media_player_failover);
		failoverView.setVisibility(View.GONE);
	}

	/**
	 * Response callbacks can arrive after the activity is gone, so a destroyed activity stops the
	 * chain here.
	 */
	private void onEventDbReceived(Event event, String eventRaw)
	{
		if (isDestroyed()) {
			// Activity is already destroyed, keep it finished
			finish();
			return;
		}
		mEvent = event;
		mEventRaw = eventRaw;
		// With an event, a failover query is sent to the event's data URL and FailoverInfoCallback
		// continues the chain; without one, the player fragment is set up without event info and
		// no tab widgets are created.
		if (event != null) {
			// Before setting up media player, query CDN for failover information
			// FailoverInfoCallback will launch media player
			VideoCDNApi videoApi = ApiClient.getClient(mEvent.getDataUrl()).create(VideoCDNApi.class);
			Call<VideoCDNApi.FailoverInfo> call = videoApi.getFailoverInfo(mEvent.getId());
			call.enqueue(new FailoverInfoCallback());
		} else {
			mEvent = null;
			mEventRaw = null;
			setupMediaPlayerFragment();
		}
	}

	/**
	 * Adopts the fetched event's id as mMediaId, then builds the player before the tabs, because
	 * createTabWidgets reads the player fragment's widget listener.
	 */
	private void onEventReady() {
		if (isDestroyed()) {
			// Activity is already destroyed, keep it finished
			finish();
			return;
		} else if (mEvent != null) {
			mMediaId = mEvent.id;
			setupMediaPlayerFragment();
			createTabWidgets();
		} else {
			setupMediaPlayerFragment();
		}
	}

	/**
	 * Every error path, whether an unsuccessful response, an empty body or a transport failure,
	 * falls through to onEventReady with the current event, so a failed failover lookup does not
	 * stop playback.
	 */
	private class FailoverInfoCallback implements Callback<VideoCDNApi.FailoverInfo> {
		@Override
		public void onResponse(Call<VideoCDNApi.FailoverInfo> call, Response<VideoCDNApi.FailoverInfo> response) {
			if (response.isSuccessful() && response.body() != null && response.body().failoverEventId != null) {
				String failoverEventId = response.body().failoverEventId;
				if (failoverEventId != null) {
					// String.matches treats failoverEventId as a regular expression. If it equals
					// the current id, the event is ready; otherwise the failover event is fetched,
					// which sends its own failover query in turn.
					if (mMediaId.matches(failoverEventId)) {
						// The failover event is the current event
						onEventReady();
					} else {
						// This event is a failover, and we've switched event id
						requestEventObj(failoverEventId);
					}
				} else {
					// This event does not have a failover defined
					onEventReady();
				}
			} else {
				WelvanexLog.d(TAG, "(FailoverInfoCallback.onResponse) Error while requesting FailoverInfo: " + response.message());
				onEventReady();
			}
		}

		@Override
		public void onFailure(Call<VideoCDNApi.FailoverInfo> call, Throwable t) {
			WelvanexLog.e(TAG, "(FailoverInfoCallback.onFailure) Error while requesting FailoverInfo: " + t);
			onEventReady();
		}
	}

	/**
	 * Reads the body as text, takes the value under the "event" key, and builds the Event from
	 * that text with Gson.
	 */
	private class EventApiCallback implements Callback<ResponseBody> {

		@Override
		public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
			if (response.isSuccessful() && response.body() != null) {
				String jsonEvent = null;
				try {
					String JSONString = response.body().string();
					JSONObject JSONObj = new JSONObject(JSONString);
					jsonEvent = JSONObj.getString("event");
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If reading or parsing fails, jsonEvent stays null, Gson returns null for it, and
				// onEventDbReceived sets up the player without an event.
				Event event = new Gson().fromJson(jsonEvent, Event.class);
				onEventDbReceived(event, jsonEvent);
			} else {
				// An unsuccessful response also continues with a null event and sends a fatal
				// "database" report.
				WelvanexLog.e(TAG, "(EventApiCallback.onResponse) Error while requesting Event: " + response.raw().toString());
				onEventDbReceived(null, null);

				ReportBus.dispatch(new ReportBuilders.StatusReportBuilder()
						.setSeverity(Reports.STATUS_SEVERITY_FATAL)
						.setSource("database")
						.setEventId(mMediaId)
						.setMessage("Event could not be retrieved!")
						.build(getApplicationContext()));
			}
		}

		/**
		 * A transport failure is only logged; no fragment is set up and no report is sent.
		 */
		@Override
		public void onFailure(Call<ResponseBody> call, Throwable t) {
			WelvanexLog.e(TAG, "(EventApiCallback.onFailure) Error while requesting Event: " + t.toString());
		}
	}

	/**
	 * Creates the tab fragment only when none exists under its tag, passing it the event, its raw
	 * JSON and the server config.
	 */
	private void createTabWidgets()
	{
		FragmentManager fm = getSupportFragmentManager();
		WelvanexTabWidgetsFragment tabWidgetsFragment = (WelvanexTabWidgetsFragment)fm.findFragmentByTag("TabWidgetsFragment");
		if (tabWidgetsFragment == null)
		{
			tabWidgetsFragment = WelvanexTabWidgetsFragment.newInstance(mEvent, mEventRaw, mServerConfig);
			// mWelvanexMediaPlayerFragment must be set first, so setupMediaPlayerFragment has to run
			// before this in every caller.
			tabWidgetsFragment.setWidgetListener(mWelvanexMediaPlayerFragment.getWelvanexWidgetListener());
			fm.beginTransaction().replace(R.id.portraitWidgetsContainer, tabWidgetsFragment, "TabWidgetsFragment").commit();
		}
	}

	private void deleteTabWidgets()
	{
		// Uses the same tag as createTabWidgets; when no tab fragment exists nothing happens.
		FragmentManager fm = getSupportFragmentManager();
		WelvanexTabWidgetsFragment tabWidgetsFragment = (WelvanexTabWidgetsFragment)fm.findFragmentByTag("TabWidgetsFragment");
		if (tabWidgetsFragment != null)
		{
			// Hide the widgets while the fragment is being removed
			tabWidgetsFragment.getView().setVisibility(View.INVISIBLE);
			fm.beginTransaction().remove(tabWidgetsFragment).commit();
		}
	}

}
