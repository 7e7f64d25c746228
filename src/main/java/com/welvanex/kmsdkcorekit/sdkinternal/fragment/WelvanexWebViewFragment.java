/*
 * Shows an event's web widget in a WebView and connects the page's JavaScript to native features.
 * newInstance packs the event, widget, server config and raw event JSON into the arguments, and
 * onCreate unpacks them. onCreateView inflates the layout once through a MutableContextWrapper.
 * onStart then builds the WebView, whose JavaScriptInterface sends media, clip editor and action
 * callbacks back to this fragment. Player queries and commands go to the WelvanexWidgetListener
 * the host sets, share and clip editor screens are started for a result, and onActivityResult
 * clears the in-progress flags and posts the edited clip back to the page. The instance is
 * retained, so its views outlive activity recreation.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.activity.WelvanexWebBrowserActivity;
import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.clipeditor.ClipEditorActivity;
import com.welvanex.kmsdkcorekit.sdkinternal.clipeditor.ClipEditorInformationListener;
import com.welvanex.kmsdkcorekit.sdkinternal.data.AccountInfo;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SdkCore;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SessionManager;
import com.welvanex.kmsdkcorekit.sdkinternal.jswidget.JavaScriptInterface;
import com.welvanex.kmsdkcorekit.sdkinternal.jswidget.JsConsoleClient;
import com.welvanex.kmsdkcorekit.sdkinternal.jswidget.WelvanexWebViewClient;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.JSInterfaceActionListener;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.JSInterfaceClipEditorListener;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.JSInterfaceMediaPlayerListener;
import com.welvanex.kmsdkcorekit.sdkinternal.util.AppUtils;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.widget.WelvanexWidgetListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * This fragment is use to create and manage an in stream fragment.
 */
public class WelvanexWebViewFragment extends Fragment implements JSInterfaceActionListener, JSInterfaceMediaPlayerListener, JSInterfaceClipEditorListener {
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult;
     * REQUEST_OPEN_BROWSER has no case there, so the browser's result falls to the default branch.
     */
    private static final int REQUEST_OPEN_BROWSER = 1;
    private static final int REQUEST_SHARE = 2;
    private static final int REQUEST_CLIP_EDITOR = 3;

    /**
     * Bundle keys that newInstance writes and onCreate reads back; both sides must use the same
     * constant.
     */
    private static final String ARG_EVENT = "event";
    private static final String ARG_SERVER_CONFIG = "server_config";
    private static final String ARG_WIDGET = "widget";
    private static final String ARG_EVENT_RAW = "event_raw";

    /**
     * Host callbacks for the player; the query methods below return null or 0 while this is unset,
     * and the command methods do nothing.
     */
    private WelvanexWidgetListener mListener;

    /**
     * Inflated on the first onCreateView and returned again on later calls, because the retained
     * instance keeps it between view recreations.
     */
    private RelativeLayout mPortraitFragmentLayout;
    private WebView mPortraitWidgetContainer;
    /**
     * Context the layout was inflated with. onAttach points its base at the new host, and onDetach
     * points it at the application context, so the retained views refer to the application context
     * rather than the departed host while unattached.
     */
    private MutableContextWrapper mViewContext;

    private Event mEvent;
    private Event.Widget mWidget;
    /**
     * URL that was loaded into the WebView, kept so reloadWidget can load it again; "about:blank"
     * when the widget gives none.
     */
    private String mWidgetURL;
    private String mEventRaw;
    private ServerConfig mServerConfig;
    private JavaScriptInterface mJavaScriptInterface;
    /**
     * WebView that asked for the clip editor; onActivityResult posts the finished clip to it and
     * logs an error instead when it is null.
     */
    private WebView mClipEditorCallback;

    public static final String TAG = "WelvanexWebViewFragment";
    /**
     * In-progress flags that stop a second clip editor or share screen from opening; each is set
     * after startActivityForResult and cleared in onActivityResult.
     */
    private boolean mStartedClipEditor = false;
    private boolean mStartedShareIntents = false;

    public WelvanexWebViewFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment WelvanexWebViewFragment.
     */
    public static WelvanexWebViewFragment newInstance(Event event, Event.Widget widget, String rawEventJson, ServerConfig serverConfig)
    {
        // Parcels.wrap turns the model objects into Parcelables so they fit in the Bundle;
        // onCreate reverses this with Parcels.unwrap.
        WelvanexWebViewFragment fragment = new WelvanexWebViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EVENT, Parcels.wrap(event));
        args.putParcelable(ARG_WIDGET, Parcels.wrap(widget));
        args.putParcelable(ARG_SERVER_CONFIG, Parcels.wrap(serverConfig));
        args.putString(ARG_EVENT_RAW, rawEventJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // On the first attach mViewContext is still null because onCreateView creates it later; on
        // a reattach after recreation the retained views are moved onto the new host.
        if (mViewContext != null)
            mViewContext.setBaseContext(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        if (mViewContext != null)
            mViewContext.setBaseContext(mViewContext.getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment was built with the bare constructor, in
        // which case every model field stays null.
        if (getArguments() != null)
        {
            mEvent = Parcels.unwrap(getArguments().getParcelable(ARG_EVENT));
            mWidget = Parcels.unwrap(getArguments().getParcelable(ARG_WIDGET));
            mServerConfig = Parcels.unwrap(getArguments().getParcelable(ARG_SERVER_CONFIG));
            mEventRaw = getArguments().getString(ARG_EVENT_RAW);
        }
        // Retaining the instance keeps the inflated layout and loaded WebView through activity
        // recreation, which is what the null checks in onCreateView and onStart rely on.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        WelvanexLog.d(TAG, "(onCreateView) called " + toString());

        // Only the first call inflates; container supplies layout params, and attachToRoot is
        // false because the framework adds the returned view itself.
        if (mPortraitFragmentLayout == null)
        {
            mViewContext = new MutableContextWrapper(inflater.getContext());
            // cloneInContext makes the inflated views hold mViewContext, whose base can be swapped
            // later, rather than holding the activity directly.
            mPortraitFragmentLayout = (RelativeLayout) inflater.cloneInContext(mViewContext).inflate(R.layout.fragment_webview_widget, container, false);
        }
        return mPortraitFragmentLayout;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Builds and loads the WebView once; later starts of the retained instance keep the page
        // that is already loaded.
        if (mPortraitWidgetContainer == null)
            createPortraitWidget(mWidget);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        WelvanexLog.d(TAG, "(onDestroy) called" + toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Each branch clears its flag whatever the result code, so a cancelled share or clip edit
        // can be started again.
        switch (requestCode)
        {
            case REQUEST_SHARE:
                // reset our return method
                mStartedShareIntents = false;
                break;

            case REQUEST_CLIP_EDITOR:
                mStartedClipEditor = false;
                if (resultCode == Activity.RESULT_OK)
                {
                    if (data == null)
                    {
                        WelvanexLog.e(TAG, "(onActivityResult) Clip Editor returned no information!");
                    }
                    else if (mClipEditorCallback == null)
                    {
                        WelvanexLog.e(TAG, "(onActivityResult) Clip Editor cannot call callback!");
                    }
                    else
                    {

                        // Names of the extras the clip editor returns; a missing int extra reads
                        // as 0.
                        String newName = data.getStringExtra("extra_clip_editor_new_name");
                        String streamName = data.getStringExtra("extra_clip_editor_stream_name");

                        // Our units are Seconds. The clip editor records milliseconds
                        int startTimeMilli = data.getIntExtra("extra_clip_editor_new_start_time", 0);
                        int endTimeMilli = data.getIntExtra("extra_clip_editor_new_end_time", 0);

                        // Convert to seconds
                        int startTime = startTimeMilli / 1000;
                        // Integer division truncates toward zero: 12,345 ms becomes 12 s, and 999
                        // ms becomes 0 s.
                        int endTime = endTimeMilli / 1000;

                        // post this new clip to the originating source
                        // all the data needed to create a clip
                        JSONObject responseObj = new JSONObject();
                        // A failed put is only printed, so the page could receive an object that
                        // lacks that field.
                        try
                        {
                            responseObj.put("text", newName);
                            responseObj.put("stream", streamName);
                            responseObj.put("startTime", startTime);
                            responseObj.put("endTime", endTime);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        // we'll have to send as string over legacy bridge
                        if (mJavaScriptInterface.isNewJSBridge())
                        {
                            // The new bridge takes the JSONObject directly. The legacy path
                            // serializes it into a javascript: URL on the calling WebView, e.g.
                            // javascript:postClip({"text":"Goal","stream":"cam1","startTime":12,"endTime":30}).
                            mJavaScriptInterface.toJS("sendClipEditorData", responseObj);
                        }
                        else
                        {
                            String responseStr = responseObj.toString();
                            mClipEditorCallback.loadUrl("javascript:postClip(" + responseStr + ")");
                            // Only this path drops the reference; on the new-bridge path it stays
                            // set until the next startClipEditor replaces it.
                            mClipEditorCallback = null; // release callback
                        }
                    }
                }

            default:
                break;
        }
    }


    public void setWidgetListener(WelvanexWidgetListener listener)
    {
        mListener = listener;
    }

    @Override
    public void goToOpenUrl(String openUrl)
    {
        // Opens the link in the SDK's own browser activity instead of navigating this WebView away
        // from the widget.
        Intent i = WelvanexWebBrowserActivity.newIntent(getContext(), openUrl);
        startActivityForResult(i, REQUEST_OPEN_BROWSER);
    }

    @Override
    public void jsTouchEvent(int x, int y)
    {

    }

    @Override
    public String getStreamName()
    {
        // Returns null when no host listener is set; the two methods below return 0 in that case.
        return (mListener != null) ? mListener.getStreamName() : null;
    }

    @Override
    public long getVideoEpochTime()
    {
        return (mListener != null) ? mListener.getVideoEpochTime() : 0;
    }

    @Override
    public long getPosition()
    {
        return (mListener != null) ? mListener.getPosition() : 0;
    }

    @Override
    public void onOpenChannel(String channelId)
    {
        SdkCore.getCore().requestChannel(getContext(), channelId);
    }

    @Override
    public void onRequestLogin()
    {
        SdkCore.getCore().requestLogin(getContext());
    }

    public void loadUrl(String url)
    {
        // Ignored while url is null or before onStart has built the WebView.
        if (url != null && mPortraitWidgetContainer != null)
            mPortraitWidgetContainer.loadUrl(url);
    }

    @Override
    public void setPlayhead(int newPositionSec)
    {
        if (mListener != null)
            mListener.setPlayhead(newPositionSec);
    }

    @Override
    public void setStream(String streamName)
    {
        if (mListener != null)
            mListener.setStream(streamName);
    }

    @Override
    public void jsTogglePlaybackControls()
    {
        if (mListener != null)
            mListener.jsTogglePlaybackControls();
    }

    @Override
    public void createShareIntents(String vidFilename)
    {
        // While a share screen is open, further calls are dropped without logging; the
        // REQUEST_SHARE branch of onActivityResult clears the flag.
        if (!mStartedShareIntents)
        {
            if (vidFilename != null && !vidFilename.isEmpty())
            {

                String appName = AppUtils.getApplicationName(getContext());
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The subject is the app-name string alone; the message repeats it, then a blank
                // line, then vidFilename.
                String subject = getString(R.string.shared_from, appName);
                String message = getString(R.string.shared_from, appName) + "\n\n" + vidFilename;
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                shareIntent.setType("text/plain");

                startActivityForResult(shareIntent, REQUEST_SHARE);
                // Set only after the start call returns, so a failed start leaves sharing
                // available.
                mStartedShareIntents = true;
            }
            else
            {
                WelvanexLog.e(TAG, "(createShareIntents) missing share url!");
            }
        }
    }

    @Override
    public void startClipEditor(String clipName, String clipStreamName, int clipStartTime, int clipEndTime, WebView webView)
    {
        // The flag is set only inside the callback, so two quick calls can both request info; the
        // callback's own check then lets only the first response that arrives open the editor.
        if (!mStartedClipEditor)
        {
            // NOTE: that clipStreamName can be null
            // if this event has multiple streams, we need to get
            // the playing stream name
            String streamName = (clipStreamName != null && !clipStreamName.isEmpty()) ?
                    clipStreamName :
                    mListener.getStreamName();

            // Stored before the asynchronous request so onActivityResult can post back to this
            // WebView; a later call replaces it.
            mClipEditorCallback = webView;
            // streamName is the clip's own stream when it has one, otherwise the stream the host
            // is currently playing.
            mListener.getClipEditorInfo(streamName, new ClipEditorInformationListener()
            {
                @Override
                public void onReceivedClipEditorInformation(String videoUrl, String encryptionKey, int videoDuration, int videoOffset)
                {
                    // NOTE: in case we have response coming in too fast / too late
                    if (!mStartedClipEditor)
                    {
                        WelvanexLog.d(TAG, "videoUrl(" + videoUrl + ")");
                        // The key's value is not logged, only whether one was provided.
                        WelvanexLog.d(TAG, "encryptionKey(" + (encryptionKey != null ? "set" : "null") + ")");
                        WelvanexLog.d(TAG, "videoDuration(" + videoDuration + ") videoOffset(" + videoOffset + ")");

                        // A null videoUrl shows a toast and leaves the flag false, so the user can
                        // ask again.
                        if (videoUrl == null)
                        {
                            Toast.makeText(getContext(), getString(R.string.clip_editor_error_opening_clip), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // Clip bounds arrive in seconds and the editor takes milliseconds,
                            // e.g. 12 s becomes 12,000 ms; videoDuration and videoOffset are
                            // passed on as received.
                            Intent intent = ClipEditorActivity.newIntent(
                                    getContext(),
                                    clipName,
                                    streamName,
                                    clipStartTime * 1000,
                                    clipEndTime * 1000,
                                    videoDuration,
                                    videoOffset,
                                    videoUrl,
                                    encryptionKey);
                            startActivityForResult(intent, REQUEST_CLIP_EDITOR);
                            mStartedClipEditor = true;
                        }
                    }
                }
            });
        }
    }

    public void reloadWidget()
    {
        // Does nothing until createPortraitWidget has set both the URL and the WebView.
        if (mWidgetURL != null && mPortraitWidgetContainer != null)
            mPortraitWidgetContainer.loadUrl(mWidgetURL);
    }

    private void createPortraitWidget(Event.Widget widgetObj)
    {
        // If the view is missing, this field stays null and the next onStart tries again; if
        // widgetObj.url is null the WebView is kept, so it is never configured or retried.
        mPortraitWidgetContainer = (WebView) mPortraitFragmentLayout.findViewById(R.id.webview_widget_container);
        if (mPortraitWidgetContainer != null && widgetObj.url != null)
        {
            // JavaScript and DOM storage are turned on for the page script and the bridge;
            // LOAD_NO_CACHE makes every load fetch content from the network.
            mPortraitWidgetContainer.getSettings().setJavaScriptEnabled(true);
            mPortraitWidgetContainer.getSettings().setDomStorageEnabled(true);
            mPortraitWidgetContainer.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mPortraitWidgetContainer.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // Account info for the bridge is taken from the current session's username and auth
            // token; the other two fields are filled with "0" and null.
            String username = SessionManager.getInstance().getSession().getUsername();
            String userToken = SessionManager.getInstance().getSession().getAuthToken();
            AccountInfo accountInfo = new AccountInfo("0", username, userToken, null);

            mJavaScriptInterface = new JavaScriptInterface(getContext(), mServerConfig, mEvent, mEventRaw, "unknown", accountInfo);

            // Page script reaches this interface through a global object named ANDROID.
            mPortraitWidgetContainer.addJavascriptInterface(mJavaScriptInterface, "ANDROID");

            // provide webView reference
            mJavaScriptInterface.setWebView(mPortraitWidgetContainer);

            // Add our listeners for media, clip editor and actions
            mJavaScriptInterface.setMediaPlayerListener(this);
            // Registering this fragment for all three roles is how calls from the page reach the
            // overridden methods above.
            mJavaScriptInterface.setClipEditorListener(this);
            mJavaScriptInterface.setActionListener(this);

            // Built from the widget and the event's dataUrl, with about:blank as the fallback so
            // Uri.parse and loadUrl always get a value.
            mWidgetURL = widgetObj.getWidgetUrl(mEvent.dataUrl);
            if (mWidgetURL == null)
                mWidgetURL = "about:blank";

            // HTTP auth credentials are stored under two keys, host:port and the bare host. For a
            // URL with no explicit port, getPort returns -1, so the first key ends in ":-1".
            Uri subViewUri = Uri.parse(mWidgetURL);
            mPortraitWidgetContainer.setHttpAuthUsernamePassword(subViewUri.getHost() + ":" + subViewUri.getPort(), "Authorization Required", "<HTTP_AUTH_USERNAME>", "<HTTP_AUTH_PASSWORD>");
            mPortraitWidgetContainer.setHttpAuthUsernamePassword(subViewUri.getHost(), "Authorization Required", "<HTTP_AUTH_USERNAME>", "<HTTP_AUTH_PASSWORD>");

            // Clients are set before loadUrl so the first page load already runs through them.
            mPortraitWidgetContainer.setWebViewClient(new WelvanexWebViewClient());
            mPortraitWidgetContainer.setWebChromeClient(new JsConsoleClient());
            mPortraitWidgetContainer.loadUrl(mWidgetURL);

            // set visibility options
            mPortraitWidgetContainer.setVisibility(View.VISIBLE);
            // These view settings are applied after loadUrl has started; the transparent
            // background below lets the window behind show through instead of the WebView's
            // default white.
            mPortraitWidgetContainer.setClickable(true);
            mPortraitWidgetContainer.setLongClickable(true);

            // An alpha of 1 is fully opaque and 0 is fully transparent (i.e. invisible).
            mPortraitWidgetContainer.setAlpha(1);

            // transparent so that the base window shows through instead of
            // our default white
            mPortraitWidgetContainer.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
