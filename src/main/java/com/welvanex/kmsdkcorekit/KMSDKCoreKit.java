package com.welvanex.kmsdkcorekit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.welvanex.kmsdkcorekit.data.Clip;
import com.welvanex.kmsdkcorekit.data.WidgetInfo;
import com.welvanex.kmsdkcorekit.mediaplayer.WelvanexMediaPlayer;
import com.welvanex.kmsdkcorekit.reports.ReportSubscriber;
import com.welvanex.kmsdkcorekit.reports.Reports;
import com.welvanex.kmsdkcorekit.sdkinternal.activity.WelvanexMediaPlayerActivity;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ApiClient;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ClipApi;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.api.VideoApiRaw;
import com.welvanex.kmsdkcorekit.sdkinternal.api.VideoCDNApi;
import com.welvanex.kmsdkcorekit.sdkinternal.clipeditor.ClipEditorActivity;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.fragment.WelvanexMediaPlayerFragment;
import com.welvanex.kmsdkcorekit.sdkinternal.fragment.WelvanexWebViewFragment;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SdkCore;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SessionManager;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.VideoStreamManager;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.OnRequestChannelListener;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.OnRequestLoginListener;
import com.welvanex.kmsdkcorekit.sdkinternal.reports.GoogleAnalyticsReportSubscriber;
import com.welvanex.kmsdkcorekit.sdkinternal.reports.ReportBuilders;
import com.welvanex.kmsdkcorekit.sdkinternal.reports.ReportBus;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.util.LocaleManager;
import com.welvanex.kmsdkcorekit.sdkinternal.util.NetworkConnection;
import com.welvanex.kmsdkcorekit.sdkinternal.util.TimeUtil;
import com.welvanex.kmsdkcorekit.widget.WelvanexTabWidget;
import com.welvanex.kmsdkcorekit.widget.WelvanexWebViewWidget;
import com.welvanex.kmsdkcorekit.widget.WelvanexWidgetListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KMSDKCoreKit {

	private static final String TAG = "KMSDKCoreKit";
	private static final String KMSDK_API_KEY = "com.welvanex.apiKey";
	private static KMSDKCoreKit sInstance;
	private WelvanexMediaPlayer mWelvanexMediaPlayer;
	private WelvanexTabWidget mWelvanexTabWidget;
	private String mWelvanexMediaPlayerWaitForEvent;
	private String mTabWidgetsWaitForEvent;
	private Event mEvent;
	private String mEventId;
	private String mEventRaw;
	private ServerConfig mServerConfig;
	private Context mContext;
	private int mOrientation;
	private KMSDKCoreKitInterface.OnEventReceivedListener mEventReceivedListener;

	public static final int ASSERT = 7;
	public static final int DEBUG = 3;
	public static final int ERROR = 6;
	public static final int INFO = 4;
	public static final int VERBOSE = 2;
	public static final int WARN = 5;

	/*******************************************************************************/
	// Public methods
	/*******************************************************************************/
	
	/**
	 * Initialize KMSDKCoreKit and KMSDKCoreKit core components using the given Application context
	 * To get more information about the initialized core components lets start adding other
	 * report as ReportSubscriber to ReportBus.
	 *
	 * @param context The Application Context
	 */
	public static void initialize(Context context) {
		if (!initialized()) {
			// Only the first successful call creates the instance, and later contexts are ignored.
			// If the constructor throws because no API key is found, sInstance stays null and
			// initialize can be called again.
			sInstance = new KMSDKCoreKit(context);
		}
	}

	/**
	 * Get an instance of KMSDKCoreKit main interface class
	 *
	 * @return the KMSDKCoreKit instance
	 */
	public static KMSDKCoreKit getInstance() {
		// Every instance accessor depends on initialize having completed without throwing.
		if (!initialized()) {
			throw new IllegalStateException(
					"KMSDKCoreKit was not initialized. Please use KMSDKCoreKit.initialize method first.");
		}
		return sInstance;
	}

	/**
	 * Retrieve a Clip object using the given eventId and clipId.
	 *
	 * @param eventId  Your clip's related Welvanex event Id
	 * @param clipId   Your clip Id
	 * @param listener The callback that will run when getClipObject is called
	 */
	public void getClipObject(final String eventId, final int clipId, final KMSDKCoreKitInterface.OnClipReceivedListener listener) {

		// A missing listener fails fast, before any request is sent.
		if (listener == null) {
			throw new RuntimeException("The KMSDKCoreKitInterface.OnClipReceivedListener is missing!");
		}

		ClipApi api = ApiClient.getClient(mServerConfig).create(ClipApi.class);

		// The whole clip list of the event is fetched and searched here by clipId.
		Call<ClipApi.GetClipResponse> call = api.getClipRequest(eventId);

		call.enqueue(new Callback<ClipApi.GetClipResponse>() {
			@Override
			public void onResponse(Call<ClipApi.GetClipResponse> call, Response<ClipApi.GetClipResponse> response) {
				if (response.isSuccessful()) {
					ClipApi.GetClipResponse clipResponse = response.body();
					for (Clip clipObj : clipResponse.clips) {
						if (clipObj.clipId == clipId) {
							listener.onClipReceived(clipId, clipObj);
							return;
						}
					}
				}
				listener.onClipFailed(clipId, "Error: Can't find clip with id(" + clipId + ")");
			}

			@Override
			public void onFailure(Call<ClipApi.GetClipResponse> auth, Throwable t) {
				WelvanexLog.e(TAG, "(getClipObject.onFailure) ERROR: " + t.getMessage());
				listener.onClipFailed(clipId, "Error: Waiting for internet connection...");
			}
		});
	}

	/**
	 * Retrieve a Welvanex event object using the given event id.
	 *
	 * @param eventId  Your event id
	 * @param listener The callback that will run when getEventObject is called.
	 */
	public void getEventObject(String eventId, KMSDKCoreKitInterface.OnEventReceivedListener listener) {
		WelvanexLog.d(TAG, "(getEventObject) eventId: " + eventId);
		// The id is recorded so failover results can be compared against it.
		mEventId = eventId;
		requestEventObj(eventId, listener);
	}

	/**
	 * Get an instance of WelvanexMediaPlayer using your Welvanex event id
	 *
	 * @param eventId Your Welvanex event id
	 * @return WelvanexMediaPlayer instance using your Welvanex event ID
	 */
	public WelvanexMediaPlayer getMediaPlayerInstance(String eventId) {
		WelvanexLog.d(TAG, "(getMediaPlayerInstance) create Welvanex video player fragment");
		if (mServerConfig == null) {
			throw new IllegalStateException("A server configuration has not been provided!");
		}

		if (eventId == null) {
			throw new IllegalStateException("Missing media id information!");
		}

		if (NetworkConnection.isConnected(mContext)) {
			mEventId = eventId;
			// The two wait fields act as a one-request latch. Only the first caller for an event
			// sends the request and marks itself as waiting. A later call for the same id, from
			// either the player or the tab widget, joins the request already in flight. A call for
			// a different id while a request is pending creates nothing and returns the previously
			// held player, which may be null.
			if (mWelvanexMediaPlayerWaitForEvent == null && mTabWidgetsWaitForEvent == null) {
				requestEventObj(eventId, null);
				// Setting the wait marker after enqueue still works, because Retrofit on Android
				// delivers the callback on the main thread only after this call returns.
				mWelvanexMediaPlayerWaitForEvent = eventId;
				mWelvanexMediaPlayer = WelvanexMediaPlayer.newInstance(mServerConfig);
			} else if ((mWelvanexMediaPlayerWaitForEvent != null && mWelvanexMediaPlayerWaitForEvent.matches(eventId)) ||
					(mTabWidgetsWaitForEvent != null && mTabWidgetsWaitForEvent.matches(eventId))) {
				// No new request is sent here, because the pending response reaches this new
				// player through onEventReady.
				mWelvanexMediaPlayerWaitForEvent = eventId;
				mWelvanexMediaPlayer = WelvanexMediaPlayer.newInstance(mServerConfig);
			}
		} else {
			// When offline, the player is built without an event request and nothing later
			// supplies its event info.
			mWelvanexMediaPlayer = WelvanexMediaPlayer.newInstance(mServerConfig);
		}

		return mWelvanexMediaPlayer;
	}

	/**
	 * Get an instance of WelvanexMediaPlayer using a Welvanex event object. This method
	 * is intended when the Welvanex event object was already retrieved by the
	 * getEventObject method.
	 *
	 * @param event Welvanex event object received previously by getEventObject.
	 * @return WelvanexMediaPlayer instance, starting playing the file
	 * returned in the getVideoStartTime method.
	 */
	public WelvanexMediaPlayer getMediaPlayerInstance(Event event) {
		WelvanexLog.d(TAG, "(getMediaPlayerInstance) create Welvanex video player fragment");

		if (mServerConfig == null) {
			throw new IllegalStateException("A server configuration has not been provided!");
		}

		// The event is remembered, but nothing here updates mEventId.
		mEvent = event;

		// Uses default settings: no playhead time and no initial stream, playback controls shown,
		// and not paused.
		mWelvanexMediaPlayer = WelvanexMediaPlayer.newInstance(event, mServerConfig, null, null, true, false);

		return mWelvanexMediaPlayer;
	}

	/**
	 * Get an instance of WelvanexMediaPlayer using a Welvanex event object and starting
	 * at given playhead position referring to the composed stream based on its name.
	 * This method is intended when the Welvanex event object was already retrieved by the
	 * getEventObject method.
	 *
	 * @param event           Welvanex event object received previously by getEventObject.
	 * @param playheadUTC     UTC date time when playback should start.
	 * @param initStream      Name of the composite stream to start playing on.
	 * @param playbackControl Flag used to define if the playback controls will be shown or not when playing the video
	 * @param isPaused        Flag used to define if the player starts paused
	 * @return WelvanexMediaPlayer instance, starting playing the file
	 * returned in the getVideoStartTime method.
	 */
	public WelvanexMediaPlayer getMediaPlayerInstance(Event event, String playheadUTC,
	                                               String initStream, boolean playbackControl,
	                                               boolean isPaused) {
		WelvanexLog.d(TAG, "(getMediaPlayerInstance) create Welvanex video player fragment");

		if (mServerConfig == null) {
			throw new IllegalStateException("A server configuration has not been provided!");
		}

		mEvent = event;

		mWelvanexMediaPlayer = WelvanexMediaPlayer.newInstance(event,
				mServerConfig, playheadUTC, initStream, playbackControl, isPaused);

		return mWelvanexMediaPlayer;
	}

	/**
	 * Get an instance of WelvanexMediaPlayer using your WelvanexMediaPlayerFragment instance
	 *
	 * @param mediaPlayerFragment WelvanexMediaPlayerFragment instance that will be
	 *                            converted to WelvanexMediaPlayer
	 * @return WelvanexMediaPlayer instance using your Welvanex event ID
	 */
	public WelvanexMediaPlayer getMediaPlayerInstance(Fragment mediaPlayerFragment) {
		WelvanexLog.d(TAG, "(getMediaPlayerInstance) restore Welvanex video player fragment");
		if (mServerConfig == null) {
			throw new IllegalStateException("A server configuration has not been provided!");
		}

		// The fragment must be one produced by this SDK, or the cast throws ClassCastException.
		WelvanexMediaPlayerFragment welvanexMediaPlayerFragment = (WelvanexMediaPlayerFragment)mediaPlayerFragment;

		mWelvanexMediaPlayer = WelvanexMediaPlayer.newInstance(welvanexMediaPlayerFragment);

		return mWelvanexMediaPlayer;
	}

	/**
	 * Get an instance of Welvanex tab widget using the given Welvanex event id
	 *
	 * @param eventId Your Welvanex event ID
	 * @return WelvanexTabWidget instance using your Welvanex event ID
	 */
	public WelvanexTabWidget getTabWidgetInstance(String eventId) {
		WelvanexLog.d(TAG, "(getTabWidgetInstance) create Welvanex Tab widget");

		if (mServerConfig == null) {
			throw new IllegalStateException("A server configuration has not been provided!");
		}

		if (NetworkConnection.isConnected(mContext)) {
			mEventId = eventId;
			if (mWelvanexMediaPlayerWaitForEvent == null && mTabWidgetsWaitForEvent == null) {
				requestEventObj(eventId, null);
				mTabWidgetsWaitForEvent = eventId;
				mWelvanexTabWidget = WelvanexTabWidget.newInstance(mServerConfig);
			} else if ((mWelvanexMediaPlayerWaitForEvent != null && mWelvanexMediaPlayerWaitForEvent.matches(eventId)) ||
					(mTabWidgetsWaitForEvent != null && mTabWidgetsWaitForEvent.matches(eventId))) {
				mTabWidgetsWaitForEvent = eventId;
				mWelvanexTabWidget = WelvanexTabWidget.newInstance(mServerConfig);
			}
		} else {
			mWelvanexTabWidget = WelvanexTabWidget.newInstance(mServerConfig);
		}

		return mWelvanexTabWidget;
	}

	/**
	 * Get an instance of Welvanex tab widget using a Welvanex event object. This method
	 * is intended when the Welvanex event object was already retrieved by the
	 * getEventObject method.
	 *
	 * @param event Welvanex event object received previously by getEventObject.
	 * @return WelvanexTabWidget instance
	 */
	public WelvanexTabWidget getTabWidgetInstance(Event event, String eventRaw) {
		WelvanexLog.d(TAG, "(getTabWidgetInstance) create Welvanex Tab widget");
		if (mServerConfig == null) {
			throw new IllegalStateException("A server configuration has not been provided!");
		}

		// This takes the event and its raw JSON directly, so no request is sent and the wait
		// markers stay untouched.
		mWelvanexTabWidget = WelvanexTabWidget.newInstance(event, eventRaw, mServerConfig);

		return mWelvanexTabWidget;
	}

	/**
	 * Retrieve a WelvanexWebViewWidget instance using the given event object and widget information.
	 *
	 * @param eventObj   Welvanex event object
	 * @param widgetInfo Your widget information
	 * @return WelvanexWebViewWidget instance
	 */
	public WelvanexWebViewWidget getWebViewWidgetInstance(Event eventObj, WidgetInfo widgetInfo, @Nullable WelvanexWidgetListener listener) {
		WelvanexWebViewWidget welvanexWebViewWidget = null;
		Event.Widget widgetObj = null;
		if (eventObj != null && widgetInfo != null) {
			// A widget matches only when both its id and its title match the given WidgetInfo. The
			// method returns null when either argument is null or nothing matches.
			List<Event.Widget> widgetOfEvent = eventObj.getWidgets();
			for (Event.Widget widget : widgetOfEvent) {
				if (widget.id.equals(widgetInfo.id) && widget.title.equals(widgetInfo.title)) {
					widgetObj = widget;
					break;
				}
			}

			if (widgetObj != null) {
				// The listener may be null. It is attached to the widget's fragment, which is
				// assumed to be a WelvanexWebViewFragment.
				welvanexWebViewWidget = WelvanexWebViewWidget.newInstance(eventObj, widgetObj, null, mServerConfig);
				if (null != welvanexWebViewWidget) {
					((WelvanexWebViewFragment)welvanexWebViewWidget.getWelvanexWebViewWidgetFragment()).setWidgetListener(listener);
				}
			}
			return welvanexWebViewWidget;
		}
		return null;
	}

	/**
	 * Return a WidgetInfo list based on the event object widget list.
	 *
	 * @param eventObj Welvanex event object
	 * @return WidgetInfo list or null in case of null eventObj or no event widget objects found
	 */
	public List<WidgetInfo> getWidgetObjectList(Event eventObj) {
		List<WidgetInfo> result = null;
		List<Event.Widget> eventWidgets = null;
		// Returns null only when the event or its widget list is null. If the event has no webview
		// widgets, the list is empty.
		if (eventObj != null) {
			eventWidgets = eventObj.getWidgets();
		}

		if (eventWidgets != null) {
			result = new ArrayList<>();
			for (Event.Widget widget : eventWidgets) {
				// Only widgets of type "webview" are listed, since those are what
				// getWebViewWidgetInstance builds.
				if (widget.type.matches("webview")) {
					result.add(new WidgetInfo(widget.id, widget.title));
				}
			}
		}
		return result;
	}

	/**
	 * Start WelvanexClipEditorActivity to create or edit clip based on the selected event and play head position
	 *
	 * @param parentActivity     Activity from the user
	 * @param requestCode        Request Code to ClipEditorActivity
	 * @param event              Welvanex event object received previously by getEventObject.
	 * @param streamName         Active stream name playing
	 * @param clipStartTime      Selected UTC clip start time
	 * @param clipEndTime        Selected UTC clip end time
	 * @param minClipStartDurationTime Minimum UTC start time duration
	 * @param maxClipEndDurationTime   Maximum UTC end time duration
	 * @param minClipLength      Minimum clip length that must be greater than 0
	 * @param presetText         A text that will be used as video title
	 */
	public void startWelvanexClipEditorActivityWithResult(final Activity parentActivity, int requestCode, Event event, String streamName, String clipStartTime, String clipEndTime,
	                                                   String minClipStartDurationTime, String maxClipEndDurationTime, int minClipLength, String presetText) {

		String videoPlayUrl = null;
		VideoStreamManager streamManager = new VideoStreamManager();

		// The status is refreshed from the op status before loadEvent and the getStatus checks
		// below read it.
		event.updateStatus(event.getOpStatus());
		// When loadEvent returns false, the editor is still started, with a null play URL.
		if (streamManager.loadEvent(event)) {
			// Status -1 returns without launching the editor. Status 3 requests the stream URL
			// with argument 0, and any other status uses 2.
			if (event.getStatus() == Event.STATUS_UNAVAILABLE) {
				return;
			}
			if (event.getStatus() == Event.STATUS_ARCHIVED) {
				videoPlayUrl = streamManager.getStreamUrl(streamName, VideoStreamManager.STREAM_MODE_ARCHIVED);
			} else {
				videoPlayUrl = streamManager.getStreamUrl(streamName, VideoStreamManager.STREAM_MODE_RTA);
			}
		}

		// Event and clip times are parsed to epoch milliseconds, truncated to whole seconds, and
		// made relative to the video start. For example, a start at 1000000000000 ms gives
		// 1000000000 s, and a clip start at 1000000012500 ms gives 12.
		int eventStartTime = (int) (TimeUtil.parseDateTimeToEpoch(event.getVideoStartTime()) / 1000);
		int selectedClipStartTime = (int) (TimeUtil.parseDateTimeToEpoch(clipStartTime) / 1000) - eventStartTime;
		int selectedClipEndTime = (int) (TimeUtil.parseDateTimeToEpoch(clipEndTime) / 1000) - eventStartTime;
		// The end time is rounded up so a partial last second stays inside the clip. For example,
		// an end at 1000000020300 ms gives 20, plus 1 for the 300 ms remainder, so 21.
		if ((TimeUtil.parseDateTimeToEpoch(clipEndTime) % 1000) > 0) {
			selectedClipEndTime += 1;
		}
		int minTimeDuration = (int) (TimeUtil.parseDateTimeToEpoch(minClipStartDurationTime) / 1000) - eventStartTime;
		int maxTimeDuration = (int) (TimeUtil.parseDateTimeToEpoch(maxClipEndDurationTime) / 1000) - eventStartTime;

		// The call takes no clip id, which is what distinguishes it from the edit-clip overloads.
		Intent newIntent = ClipEditorActivity.newIntent(parentActivity, presetText, streamName, videoPlayUrl, event.getMediaEncryptionKey(),
				selectedClipStartTime, selectedClipEndTime, minTimeDuration, maxTimeDuration, minClipLength, true, mServerConfig, event.getId(), eventStartTime);

		parentActivity.startActivityForResult(newIntent, requestCode);

	}

	/**
	 * Start WelvanexClipEditorActivity to create or edit clip based on the selected event and play head position
	 *
	 * @param parentFragment     Fragment from the user
	 * @param requestCode        Request Code to ClipEditorActivity
	 * @param event              Welvanex event object received previously by getEventObject.
	 * @param streamName         Active stream name playing
	 * @param clipStartTime      Selected UTC clip start time
	 * @param clipEndTime        Selected UTC clip end time
	 * @param minClipStartDurationTime Minimum clip UTC start time
	 * @param maxClipEndDurationTime   Maximum clip UTC end time
	 * @param minClipLength      Minimum clip length that must be greater than 0
	 * @param presetText         A text that will be used as video title
	 */
	public void startWelvanexClipEditorActivityWithResult(final Fragment parentFragment, int requestCode, Event event, String streamName, String clipStartTime, String clipEndTime,
	                                                   String minClipStartDurationTime, String maxClipEndDurationTime, int minClipLength, String presetText) {

		String videoPlayUrl = null;
		VideoStreamManager streamManager = new VideoStreamManager();

		// Same status handling and time conversion as the Activity variant. The editor is started
		// through the fragment so the result returns to it.
		event.updateStatus(event.getOpStatus());
		if (streamManager.loadEvent(event)) {
			if (event.getStatus() == Event.STATUS_UNAVAILABLE) {
				return;
			}
			if (event.getStatus() == Event.STATUS_ARCHIVED) {
				videoPlayUrl = streamManager.getStreamUrl(streamName, VideoStreamManager.STREAM_MODE_ARCHIVED);
			} else {
				videoPlayUrl = streamManager.getStreamUrl(streamName, VideoStreamManager.STREAM_MODE_RTA);
			}
		}

		int eventStartTime = (int) (TimeUtil.parseDateTimeToEpoch(event.getVideoStartTime()) / 1000);
		int selectedClipStartTime = (int) (TimeUtil.parseDateTimeToEpoch(clipStartTime) / 1000) - eventStartTime;
		int selectedClipEndTime = (int) (TimeUtil.parseDateTimeToEpoch(clipEndTime) / 1000) - eventStartTime;
		if ((TimeUtil.parseDateTimeToEpoch(clipEndTime) % 1000) > 0) {
			selectedClipEndTime += 1;
		}
		int minTimeDuration = (int) (TimeUtil.parseDateTimeToEpoch(minClipStartDurationTime) / 1000) - eventStartTime;
		int maxTimeDuration = (int) (TimeUtil.parseDateTimeToEpoch(maxClipEndDurationTime) / 1000) - eventStartTime;

		Intent newIntent = ClipEditorActivity.newIntent(parentFragment.getContext(), presetText, streamName, videoPlayUrl, event.getMediaEncryptionKey(),
				selectedClipStartTime, selectedClipEndTime, minTimeDuration, maxTimeDuration, minClipLength, true, mServerConfig, event.getId(), eventStartTime);

		parentFragment.startActivityForResult(newIntent, requestCode);
	}

	/**
	 * Start WelvanexClipEditorActivity to create or edit clip based on the selected event and play head position
	 *
	 * @param parentActivity     Activity from the user
	 * @param requestCode        Request Code to ClipEditorActivity
	 * @param event              Welvanex event object received previously by getEventObject.
	 * @param streamName         Active stream name playing
	 * @param clipId             Current selected clip ID
	 * @param clipStartTime      Selected UTC clip start time
	 * @param clipEndTime        Selected UTC clip end time
	 * @param minClipStartDurationTime Minimum UTC start time duration
	 * @param maxClipEndDurationTime   Maximum UTC end time duration
	 * @param minClipLength      Minimum clip length that must be greater than 0
	 * @param presetText         A text that will be used as video title
	 */
	public void startWelvanexClipEditorActivityWithResult(final Activity parentActivity, int requestCode, Event event, String streamName, int clipId, String clipStartTime, String clipEndTime,
	                                                   String minClipStartDurationTime, String maxClipEndDurationTime, int minClipLength, String presetText) {

		String videoPlayUrl = null;
		VideoStreamManager streamManager = new VideoStreamManager();

		// Same as the create variant, except that clipId is passed so the editor works on an
		// existing clip.
		event.updateStatus(event.getOpStatus());
		if (streamManager.loadEvent(event)) {
			if (event.getStatus() == Event.STATUS_UNAVAILABLE) {
				return;
			}
			if (event.getStatus() == Event.STATUS_ARCHIVED) {
				videoPlayUrl = streamManager.getStreamUrl(streamName, VideoStreamManager.STREAM_MODE_ARCHIVED);
			} else {
				videoPlayUrl = streamManager.getStreamUrl(streamName, VideoStreamManager.STREAM_MODE_RTA);
			}
		}

		int eventStartTime = (int) (TimeUtil.parseDateTimeToEpoch(event.getVideoStartTime()) / 1000);
		int selectedClipStartTime = (int) (TimeUtil.parseDateTimeToEpoch(clipStartTime) / 1000) - eventStartTime;
		int selectedClipEndTime = (int) (TimeUtil.parseDateTimeToEpoch(clipEndTime) / 1000) - eventStartTime;
		if ((TimeUtil.parseDateTimeToEpoch(clipEndTime) % 1000) > 0) {
			selectedClipEndTime += 1;
		}
		int minTimeDuration = (int) (TimeUtil.parseDateTimeToEpoch(minClipStartDurationTime) / 1000) - eventStartTime;
		int maxTimeDuration = (int) (TimeUtil.parseDateTimeToEpoch(maxClipEndDurationTime) / 1000) - eventStartTime;

		Intent newIntent = ClipEditorActivity.newIntent(parentActivity, presetText, streamName, videoPlayUrl, event.getMediaEncryptionKey(),
				selectedClipStartTime, selectedClipEndTime, minTimeDuration, maxTimeDuration, minClipLength, true, mServerConfig, event.getId(), clipId, eventStartTime);

		parentActivity.startActivityForResult(newIntent, requestCode);
	}

	/**
	 * Start WelvanexClipEditorActivity to create or edit clip based on the selected event and play head position
	 *
	 * @param parentFragment Fragment from the user
	 * @param requestCode    Request Code to ClipEditorActivity
	 * @param event          Welvanex event object received previously by getEventObject.
	 * @param streamName     Active stream name playing
	 * @param clipId         Current selected clip ID
	 * @param clipStartTime  Selected UTC clip start time
	 * @param clipEndTime    Selected UTC clip end time
	 * @param minClipStartDurationTime Minimum UTC start time duration
	 * @param maxClipEndDurationTime   Maximum UTC end time duration
	 * @param minClipLength  Minimum clip length that must be greater than 0
	 * @param presetText     A text that will be used as video title
	 */
	public void startWelvanexClipEditorActivityWithResult(final Fragment parentFragment, int requestCode, Event event, String streamName, int clipId, String clipStartTime, String clipEndTime,
	                                                   String minClipStartDurationTime, String maxClipEndDurationTime, int minClipLength, String presetText) {

		String videoPlayUrl = null;
		VideoStreamManager streamManager = new VideoStreamManager();

		// Same as the Activity variant with a clip id, routed through the fragment.
		event.updateStatus(event.getOpStatus());
		if (streamManager.loadEvent(event)) {
			if (event.getStatus() == Event.STATUS_UNAVAILABLE) {
				return;
			}
			if (event.getStatus() == Event.STATUS_ARCHIVED) {
				videoPlayUrl = streamManager.getStreamUrl(streamName, VideoStreamManager.STREAM_MODE_ARCHIVED);
			} else {
				videoPlayUrl = streamManager.getStreamUrl(streamName, VideoStreamManager.STREAM_MODE_RTA);
			}
		}

		int eventStartTime = (int) (TimeUtil.parseDateTimeToEpoch(event.getVideoStartTime()) / 1000);
		int selectedClipStartTime = (int) (TimeUtil.parseDateTimeToEpoch(clipStartTime) / 1000) - eventStartTime;
		int selectedClipEndTime = (int) (TimeUtil.parseDateTimeToEpoch(clipEndTime) / 1000) - eventStartTime;
		if ((TimeUtil.parseDateTimeToEpoch(clipEndTime) % 1000) > 0) {
			selectedClipEndTime += 1;
		}
		int minTimeDuration = (int) (TimeUtil.parseDateTimeToEpoch(minClipStartDurationTime) / 1000) - eventStartTime;
		int maxTimeDuration = (int) (TimeUtil.parseDateTimeToEpoch(maxClipEndDurationTime) / 1000) - eventStartTime;

		Intent newIntent = ClipEditorActivity.newIntent(parentFragment.getContext(), presetText, streamName, videoPlayUrl, event.getMediaEncryptionKey(),
				selectedClipStartTime, selectedClipEndTime, minTimeDuration, maxTimeDuration, minClipLength, true, mServerConfig, event.getId(), clipId, eventStartTime);

		parentFragment.startActivityForResult(newIntent, requestCode);
	}

	/**
	 * Start WelvanexMediaPlayerActivity using a Welvanex event id
	 *
	 * @param context Context used to start the WelvanexMediaActivity from
	 * @param eventId Your Welvanex event id
	 */
	public void startWelvanexPlayerActivity(final Context context, String eventId) {
		WelvanexLog.d(TAG, "(startWelvanexPlayerActivity) called");
		if (mServerConfig == null) {
			throw new IllegalStateException("A server configuration has not been provided!");
		}
		// Only the id-based launches update mEventId. The event-object variants leave it
		// unchanged.
		mEventId = eventId;
		Intent videoIntent = WelvanexMediaPlayerActivity.newIntent(context, eventId, mServerConfig, mOrientation, false);
		context.startActivity(videoIntent);
	}

	/**
	 * Start WelvanexMediaPlayerActivity using a Welvanex event id
	 *
	 * @param activity    Activity used to start WelvanexMediaActivity and receive the result
	 * @param requestCode Code to differentiate the result from other sources
	 * @param eventId     Your Welvanex event id
	 */
	public void startWelvanexPlayerActivityForResult(final Activity activity, int requestCode,
	                                              String eventId) {
		WelvanexLog.d(TAG, "(startWelvanexPlayerActivity) called");
		if (mServerConfig == null) {
			throw new IllegalStateException("A server configuration has not been provided!");
		}
		mEventId = eventId;
		Intent videoIntent = WelvanexMediaPlayerActivity.newIntent(activity, eventId, mServerConfig, mOrientation, false);
		activity.startActivityForResult(videoIntent, requestCode);
	}

	/**
	 * Start WelvanexMediaPlayerActivity using a Welvanex event id
	 *
	 * @param activity    Activity used to start WelvanexMediaActivity and receive the result on pause event
	 * @param requestCode Code to differentiate the result from other sources
	 * @param eventId     Your Welvanex event id
	 */
	public void startWelvanexPlayerActivityForResultOnPause(final Activity activity, int requestCode,
	                                                     String eventId) {
		WelvanexLog.d(TAG, "(startWelvanexPlayerActivity) called");
		if (mServerConfig == null) {
			throw new IllegalStateException("A server configuration has not been provided!");
		}
		mEventId = eventId;
		// The trailing true selects the on-pause result behaviour, while the other launches pass
		// false.
		Intent videoIntent = WelvanexMediaPlayerActivity.newIntent(activity, eventId, mServerConfig, mOrientation, true);
		activity.startActivityForResult(videoIntent, requestCode);
	}

	/**
	 * Start WelvanexMediaPlayerActivity using a Welvanex event object. This method is
	 * intended when the Welvanex event object was already retrieved by the
	 * getEventObject method.
	 *
	 * @param context       Context used to start WelvanexMediaActivity
	 * @param event         Welvanex event object received previously by getEventObject
	 * @param eventRawValue Welvanex event object as Json string representation
	 */
	public void startWelvanexPlayerActivity(final Context context, Event event, String eventRawValue) {
		WelvanexLog.d(TAG, "(startWelvanexPlayerActivity) called");
		if (mServerConfig == null) {
			throw new IllegalStateException("A server configuration has not been provided!");
		}
		Intent videoIntent = WelvanexMediaPlayerActivity.newIntent(context, event, eventRawValue, mServerConfig, mOrientation, false);
		context.startActivity(videoIntent);
	}

	/**
	 * Start WelvanexMediaPlayerActivity using a Welvanex event object. This method is
	 * intended when the Welvanex event object was already retrieved by the
	 * getEventObject method.
	 *
	 * @param activity      Activity used to start and to receive result from the WelvanexMediaActivity
	 * @param requestCode   Code to differentiate the result from other sources
	 * @param event         Welvanex event object received previously by getEventObject
	 * @param eventRawValue Welvanex event object as Json string representation
	 */
	public void startWelvanexPlayerActivityForResult(final Activity activity, int requestCode,
	                                              Event event, String eventRawValue) {
		WelvanexLog.d(TAG, "(startWelvanexPlayerActivity) called");
		if (mServerConfig == null) {
			throw new IllegalStateException("A server configuration has not been provided!");
		}
		Intent videoIntent = WelvanexMediaPlayerActivity.newIntent(activity, event, eventRawValue, mServerConfig, mOrientation, false);
		activity.startActivityForResult(videoIntent, requestCode);
	}

	/**
	 * Start WelvanexMediaPlayerActivity using a Welvanex event object. This method is
	 * intended when the Welvanex event object was already retrieved by the
	 * getEventObject method.
	 *
	 * @param activity      Activity used to start and to receive result from
	 *                      the WelvanexMediaActivity on pause event
	 * @param requestCode   Code to differentiate the result from other sources
	 * @param event         Welvanex event object received previously by getEventObject
	 * @param eventRawValue Welvanex event object as Json string representation
	 */
	public void startWelvanexPlayerActivityForResultOnPause(final Activity activity, int requestCode,
	                                                     Event event, String eventRawValue) {
		WelvanexLog.d(TAG, "(startWelvanexPlayerActivity) called");
		if (mServerConfig == null) {
			throw new IllegalStateException("A server configuration has not been provided!");
		}
		Intent videoIntent = WelvanexMediaPlayerActivity.newIntent(activity, event, eventRawValue, mServerConfig, mOrientation, true);
		activity.startActivityForResult(videoIntent, requestCode);
	}

	/**
	 * Set Log level to KMSDKCoreKit library. Unknown values are ignored.
	 * The available values, from more verbose to less verbose are:
	 *
	 * <ul>
	 * <li>VERBOSE</li>
	 * <li>DEBUG</li>
	 * <li>INFO</li>
	 * <li>WARN</li>
	 * <li>ERROR</li>
	 * <li>ASSERT</li>
	 * </ul>
	 *
	 * @param logLevel used (i.e. KMSDKCoreKit.ASSERT)
	 */
	public KMSDKCoreKit setLogLevel(int logLevel) {
		// Values other than the six constants fall through, and the previous level is kept.
		switch (logLevel) {
			case VERBOSE:
				WelvanexLog.setLogLevel(VERBOSE);
				break;
			case DEBUG:
				WelvanexLog.setLogLevel(DEBUG);
				break;
			case INFO:
				WelvanexLog.setLogLevel(INFO);
				break;
			case WARN:
				WelvanexLog.setLogLevel(WARN);
				break;
			case ERROR:
				WelvanexLog.setLogLevel(ERROR);
				break;
			case ASSERT:
				WelvanexLog.setLogLevel(ASSERT);
				break;
		}
		return this;
	}

	/**
	 * Sets a listener used to trigger a login when the user is not
	 * logged in and needs to login in order to see the default channel
	 *
	 * @param listener The callback that will run when login is required
	 */
	public void setOnRequestLoginListener(OnRequestLoginListener listener) {
		SdkCore.getCore().setOnRequestLoginListener(listener);
	}

	/**
	 * Sets a listener used to trigger a default channel loading when no
	 * user data or preference is available
	 *
	 * @param listener The callback that will run when default channel is required
	 */
	public void setOnRequestChannelListener(OnRequestChannelListener listener) {
		SdkCore.getCore().setOnRequestChannelListener(listener);
	}

	/**
	 * Add a ReportSubscriber to KMSDKCoreKit core components
	 *
	 * @param reportType type of report the subscriber listens to
	 * @param subscriber subscriber instance that will be added
	 */
	public KMSDKCoreKit addReportSubscriber(int reportType, ReportSubscriber subscriber) {
		ReportBus.add(reportType, subscriber);
		return this;
	}

	/**
	 * Remove a ReportSubscriber from KMSDKCoreKit core components
	 *
	 * @param reportType type of report the subscriber listens to
	 * @param subscriber subscriber instance that will be removed
	 */
	public KMSDKCoreKit removeReportSubscriber(int reportType, ReportSubscriber subscriber) {
		ReportBus.remove(reportType, subscriber);
		return this;
	}

	/**
	 * Set your Welvanex Api key to the Welvanex Server environment
	 *
	 * @param apiKey Api Key provided by Welvanex
	 */
	public KMSDKCoreKit setApiKey(String apiKey) {
		// The new key replaces the one in the current config, and the session is re-established
		// with it.
		if (mServerConfig == null) {
			throw new IllegalStateException("KMSDKCoreKit: API Key not defined! Please define your API Key in your string resources, using the key: " + KMSDK_API_KEY);
		}
		mServerConfig.setApiKey(apiKey);
		setupSession();
		return this;
	}

	/**
	 * Set SDK Setups to the custom Welvanex server environment
	 *
	 * @param apiServer     api server url provided by the Welvanex Team
	 * @param messageServer message server url provided by the Welvanex Team
	 * @param apiKey        Api Key provided by the Welvanex Team
	 */
	public KMSDKCoreKit setCustomConfiguration(String apiServer, String messageServer, String apiKey) {
		// This replaces the whole server config, including the key loaded at initialization, and
		// then logs in again.
		mServerConfig = ServerConfig.create(apiServer, messageServer, apiKey);
		setupSession();
		return this;
	}

	/**
	 * Set the orientation used when launching the internal media player
	 *
	 * @param orientation orientation mode used when launching the internal
	 *                    media player. Values other than 1 and 2 fall back to 0.
	 */
	public KMSDKCoreKit configOrientation(int orientation) {
		// Values 1 and 2 are kept. Anything else, like the field's default, becomes 0.
		if (orientation == 2 || orientation == 1) {
			mOrientation = orientation;
		} else {
			mOrientation = 0;
		}
		return this;
	}

	/**
	 * Sets current incoming user as Authenticated
	 *
	 * @param username  the current user name to be set
	 * @param authToken the access token characterizing the user as authenticated
	 */
	public void configUser(String username, String authToken) {
		// Check if already logged in and force a logout if this was the case
		// Make a login
		SessionManager sessionManager = SessionManager.getInstance();
		// A previously logged-in user is logged out before the new credentials are used.
		if (sessionManager.isLoggedIn()) {
			sessionManager.logout();
		}
		sessionManager.login(username, authToken);
	}//end of configUser

	/**
	 * Set the application locale at runtime.
	 *
	 * @param locale the locale to use
	 * @return this instance
	 */
	private KMSDKCoreKit setLocale(Locale locale) {
		LocaleManager localeManager = LocaleManager.getInstance();
		localeManager.setLocale(locale);
		return this;
	}

	/*******************************************************************************/
	// Private methods
	/*******************************************************************************/

	private KMSDKCoreKit(Context context) {
		mContext = context;
		// The order matters. SdkCore must exist before the Analytics subscriber reads it, and
		// SessionManager must be initialized before loadApiKey logs in through setupSession.
		SdkCore.initialize(context);
		SessionManager.initialize();
		ReportBus.initialize();
		LocaleManager.initialize(context);
		GoogleAnalytics.getInstance(context);
		GoogleAnalyticsReportSubscriber gaReportSubscriber = new GoogleAnalyticsReportSubscriber(SdkCore.getCore().getAnalyticsManager().getStandardSet());
		gaReportSubscriber.subscribe();
		loadApiKey(context);
		// WebView.setWebContentsDebuggingEnabled exists from API 19, and it is enabled only for
		// debuggable builds.
		if (Build.VERSION.SDK_INT >= 19
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		WelvanexLog.e(TAG, "WELVANEX SDK VERSION 2.1.000015");
	}

	protected static boolean initialized() {
		return sInstance != null;
	}

	/**
	 * Any existing session is logged out first, so re-configuring never stacks two logins. The API
	 * key itself is used as the JWT token.
	 */
	private void setupSession() {
		if (mServerConfig == null) {
			throw new IllegalStateException("KMSDKCoreKit: API Key not defined! Please define your API Key in your string resources, using the key: " + KMSDK_API_KEY);
		}
		// Check if already logged in and force a logout if this was the case
		// Make a login
		SessionManager sessionManager = SessionManager.getInstance();
		if (sessionManager.isLoggedIn()) {
			sessionManager.logout();
		}
		sessionManager.loginWithJwtToken(mServerConfig.getApiKey());
	}

	private void loadApiKey(Context context) {
		String apiKey = null;
		try {
			// The manifest meta-data is checked first, and the string resource is used only when
			// the meta-data holds no key.
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != app.metaData) {
				apiKey = app.metaData.getString(KMSDK_API_KEY);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (TextUtils.isEmpty(apiKey)) {
			try {
				Resources resources = context.getResources();
				// getIdentifier returns 0 when the resource is missing, and getString(0) then
				// throws. That exception is swallowed here.
				int resId = resources.getIdentifier(KMSDK_API_KEY, "string", context.getPackageName());
				apiKey = resources.getString(resId);
			} catch (Exception e) {
				// ignore if exception, the apiKey is null and we throw exception in the following lines
			}
		}

		if (TextUtils.isEmpty(apiKey)) {
			throw new IllegalStateException("KMSDKCoreKit: API Key not defined! Please define your API Key in your string resources, using the key: " + KMSDK_API_KEY);
		}

		// A config built from the context and key is always set before this method returns
		// normally, so later null checks on mServerConfig fail only if initialization failed.
		mServerConfig = ServerConfig.create(context, apiKey);
		setupSession();
	}

	private void requestEventObj(String eventId, KMSDKCoreKitInterface.OnEventReceivedListener eventReceivedListener) {

		// The endpoint is chosen only by whether the API server URL contains "sdkv3".
		boolean isSdkV3 = mServerConfig.getApiServerUrl().contains("sdkv3");

		VideoApiRaw eventApi = ApiClient.getClient(mServerConfig).create(VideoApiRaw.class);

		// Only one listener is kept. Every new request, including the null passed by
		// getMediaPlayerInstance and getTabWidgetInstance, replaces the listener of a request
		// still in flight.
		mEventReceivedListener = eventReceivedListener;

		if (isSdkV3) {
			// The callback is always built with a null listener. Its errors therefore go through
			// onEventDbReceived and mEventReceivedListener rather than its own mListener.
			eventApi.getVideoFromSdkV3(eventId).enqueue(new EventApiCallback(eventId, null));
		} else {
			eventApi.getVideo(eventId).enqueue(new EventApiCallback(eventId, null));
		}
	}

	private class EventApiCallback implements Callback<ResponseBody> {

		KMSDKCoreKitInterface.OnEventReceivedListener mListener;
		String mEventId;

		public EventApiCallback(String id, KMSDKCoreKitInterface.OnEventReceivedListener listener) {
			mListener = listener;
			mEventId = id;
		}

		@Override
		public void onResponse(Call<ResponseBody> eventApi, Response<ResponseBody> response) {
			if (response.isSuccessful() && response.body() != null) {
				Event event = null;
				String eventRaw = null;
				try {
					String eventRes = response.body().string();
					eventRaw = new JSONObject(eventRes).getString("event");
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// If reading or parsing the body failed, eventRaw is null and Gson returns null.
				// The failure path in onEventDbReceived then runs.
				event = new Gson().fromJson(eventRaw, Event.class);

				onEventDbReceived(event, eventRaw, true);
			} else {
				WelvanexLog.e(TAG, "(EventApiCallback.onResponse) Error while requesting Event: " + response.raw().toString());
				if (mListener != null) {
					mListener.onEventFailed(mEventId, "Error: Can't retrieve event(" + mEventId + ") information(" + response.raw().toString() + ")");
				} else {
					onEventDbReceived(null, null, false);
				}

				// A status report is dispatched only for HTTP errors, not for the network failures
				// handled in onFailure.
				ReportBus.dispatch(new ReportBuilders.StatusReportBuilder().setSeverity(Reports.STATUS_SEVERITY_FATAL).setSource("database").setEventId(mEventId).setMessage("Event could not be retrieved!").build(mContext.getApplicationContext()));
			}
		}

		@Override
		public void onFailure(Call<ResponseBody> eventApi, Throwable t) {
			WelvanexLog.e(TAG, "(EventApiCallback.onFailure) Error while requesting Event: " + t.toString());
			if (mListener != null) {
				mListener.onEventFailed(mEventId, "Error: Can't retrieve event(" + mEventId + ") information(Lost of network connection)");
			} else {
				onEventDbReceived(null, null, false);
			}
		}
	}

	/**
	 * Each wait marker is cleared only when its widget exists, so a marker set without a widget
	 * stays set and keeps blocking requests for other ids.
	 */
	private void onEventReady() {
		if (mWelvanexMediaPlayerWaitForEvent != null && mWelvanexMediaPlayer != null) {
			mWelvanexMediaPlayerWaitForEvent = null;
			mWelvanexMediaPlayer.setEventInfo(mEvent);
		}

		if (mTabWidgetsWaitForEvent != null && mWelvanexTabWidget != null) {
			mTabWidgetsWaitForEvent = null;
			mWelvanexTabWidget.setEventInfo(mEvent, mEventRaw);
		}
	}

	private void onEventDbReceived(Event eventObj, String rawEvent, boolean apiCallback) {
		mEvent = eventObj;
		mEventRaw = rawEvent;

		if (mEvent != null) {
			// A loaded event is not announced yet. Its failover info is fetched first from the
			// event's own data URL, so callers receive either the event or its failover
			// replacement.
			VideoCDNApi videoApi = ApiClient.getClient(mEvent.getDataUrl()).create(VideoCDNApi.class);

			videoApi.getFailoverInfo(mEvent.getId()).enqueue(new FailoverInfoCallback());
		} else {
			// A null event here means the request or its parsing failed. The listener is told, and
			// waiting widgets are released with null.
			if (mEventReceivedListener != null) {
				mEventReceivedListener.onEventFailed(mEventId, "Error: Can't retrieve event(" + mEventId + ")");
			}
			onEventReady();
		}
	}//END_onEventDbReceived

	private class FailoverInfoCallback implements Callback<VideoCDNApi.FailoverInfo> {
		@Override
		public void onResponse(Call<VideoCDNApi.FailoverInfo> call, Response<VideoCDNApi.FailoverInfo> response) {
			if (response.isSuccessful() && response.body() != null && response.body().failoverEventId != null) {
				String failoverEventId = response.body().failoverEventId;

				// mEventId still holds the id the caller originally asked for, since failover
				// requests never update it. A failover that points back to that id is therefore
				// treated as a loop, and waiting widgets receive a null event.
				if (failoverEventId.matches(mEventId)) {
					if (mEventReceivedListener != null) {
						mEventReceivedListener.onEventFailed(mEventId, "Error: Please contact Welvanex, infinite failover loop condition");
					}
					mEvent = null;
					mEventRaw = null;
					onEventReady();
				} else {
					// Follows the failover chain by requesting the new event with the same
					// listener. The listener is notified only once a hop reports no further
					// failover.
					requestEventObj(failoverEventId, mEventReceivedListener);
				}
			} else {
				// This branch covers both an HTTP error and a response that names no failover
				// event. In both cases the already loaded event is delivered as final.
				WelvanexLog.d(TAG, "(FailoverInfoCallback.onResponse) Error while requesting FailoverInfo: " + response.message());

				if (mEventReceivedListener != null) {
					mEventReceivedListener.onEventReceived(mEventId, mEvent);
				}

				onEventReady();
			}
		}

		@Override
		public void onFailure(Call<VideoCDNApi.FailoverInfo> call, Throwable t) {
			WelvanexLog.e(TAG, "(FailoverInfoCallback.onFailure) Error while requesting FailoverInfo: " + t);
			// On a network failure the already loaded event is delivered as final, and the
			// waiting player and tab widget are released with it.
			if (mEventReceivedListener != null) {
				mEventReceivedListener.onEventReceived(mEventId, mEvent);
			}
			onEventReady();
		}
	}
}
