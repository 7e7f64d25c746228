/*
 * Builds one JavaScript-enabled, transparent WebView overlay for an event widget, positions it
 * inside a caller-supplied RelativeLayout, and bridges its page to the app. newInstance checks the
 * five inputs, and the private constructor then creates, sizes, configures, loads and attaches the
 * WebView in one pass. A JavaScriptInterface exposed to the page as "ANDROID" calls back into this
 * object. Player and navigation requests go on to an optional WelvanexWidgetListener set later
 * through setListener, while channel and login requests go straight to SdkCore. Until a listener
 * is set, forwarded calls are dropped and getters return null or 0.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.jswidget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.data.AccountInfo;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SdkCore;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SessionManager;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.JSInterfaceActionListener;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.JSInterfaceMediaPlayerListener;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.util.ScreenUtils;
import com.welvanex.kmsdkcorekit.widget.WelvanexWidgetListener;

public class OverlayWidget implements JSInterfaceActionListener, JSInterfaceMediaPlayerListener {
	public final static String TAG = "OverlayWidget";

	private Context mContext;
	private RelativeLayout mContainer;
	private Event mEvent;
	private ServerConfig mServerConfig;
	private Event.Widget mWidget = null;
	/**
	 * Optional and settable after construction, so every forwarding callback below checks it for
	 * null first.
	 */
	private WelvanexWidgetListener mListener;
	/**
	 * Assigned once during construction and never replaced, but attached to mContainer only when
	 * the widget has a url.
	 */
	private WebView mOverlayWidgetView;

	/**
	 * Returns null if any argument is null, logging only the first null one in parameter order;
	 * otherwise returns a widget whose view is already created.
	 */
	public static OverlayWidget newInstance(Context context,
                                            RelativeLayout container,
                                            Event event,
                                            Event.Widget widget,
                                            ServerConfig serverConfig) {

		OverlayWidget widgetFactory = null;

		if (context == null) {
			WelvanexLog.e(TAG, "(newInstance) missing required \"context\" object");
		} else if (container == null) {
			WelvanexLog.e(TAG, "(newInstance) missing required \"container\" object");
		} else if (event == null) {
			WelvanexLog.e(TAG, "(newInstance) missing required \"event\" object");
        } else if (widget == null) {
            WelvanexLog.e(TAG, "(newInstance) missing required \"widget\" object");
		} else if (serverConfig == null) {
			WelvanexLog.e(TAG, "(newInstance) missing required \"serverConfig\" object");
		} else {
			widgetFactory = new OverlayWidget(context, container, event, widget, serverConfig);
		}

		return widgetFactory;
	}

	private OverlayWidget(Context context,
                          RelativeLayout container,
                          Event event,
                          Event.Widget widget,
                          ServerConfig serverConfig) {

		mContext = context;
        mContainer = container;
		mEvent = event;
        mWidget = widget;
		mServerConfig = serverConfig;

        // Runs inside the constructor, so by the time newInstance returns the page has started
        // loading and, given a url, the view is in the container.
        createOverlayWidget();
	}

    public WebView getView() {
        return mOverlayWidgetView;
    }

	private void createOverlayWidget() {

        mOverlayWidgetView = new WebView(mContext);

		// Without a widget url the WebView is left unconfigured, unloaded and unattached, yet
		// getView still returns it.
		if (mOverlayWidgetView != null && mWidget.url != null) {

            // Layout params are set before the addView call below, so the container keeps this
            // size and these margins instead of applying its defaults.
            this.sizeOverlayWidget();

            mOverlayWidgetView.getSettings().setJavaScriptEnabled(true);
            mOverlayWidgetView.getSettings().setDomStorageEnabled(true);
            mOverlayWidgetView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mOverlayWidgetView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // Username and token are read from the current session once, at creation time.
            String username = SessionManager.getInstance().getSession().getUsername();
            String userToken = SessionManager.getInstance().getSession().getAuthToken();

            AccountInfo accountInfo = new AccountInfo(String.valueOf(0), username, userToken, null);

            JavaScriptInterface javaScriptInterface = new JavaScriptInterface(
                    mContext, mServerConfig, mEvent, null, "unknown", accountInfo);
            mOverlayWidgetView.addJavascriptInterface(javaScriptInterface, "ANDROID");
            // These three calls link the bridge back to this view and to this object, so page
            // calls arrive at the overrides further down.
            javaScriptInterface.setWebView(mOverlayWidgetView);
            javaScriptInterface.setActionListener(this);
            javaScriptInterface.setMediaPlayerListener(this);

            // Provide host/port/realm, username and password to the WebView so that an
            // HTTP auth request for the widget url can be answered:
            Uri subViewUri = Uri.parse(mWidget.url);
            // Credentials are stored under both "host:port" and the bare host with the same realm,
            // so the lookup in WelvanexWebViewClient.onReceivedHttpAuthRequest matches either host
            // form. For a url with no explicit port, getPort() returns -1, which gives a key like
            // "example.com:-1".
            mOverlayWidgetView.setHttpAuthUsernamePassword(
                    subViewUri.getHost() + ':' + subViewUri.getPort(), "Authorization Required",
                    "AUTH_USERNAME_PLACEHOLDER", "AUTH_PASSWORD_PLACEHOLDER");
            mOverlayWidgetView.setHttpAuthUsernamePassword(
                    subViewUri.getHost(), "Authorization Required",
                    "AUTH_USERNAME_PLACEHOLDER", "AUTH_PASSWORD_PLACEHOLDER");

            mOverlayWidgetView.setWebViewClient(new WelvanexWebViewClient());
            mOverlayWidgetView.setWebChromeClient(new JsConsoleClient());

            // The loaded address comes from the widget, built from the event's data url;
            // mWidget.url only gates setup and supplies the auth host.
            mOverlayWidgetView.loadUrl(mWidget.getWidgetUrl(mEvent.getDataUrl()));

            mOverlayWidgetView.setVisibility(View.VISIBLE);

            mOverlayWidgetView.setClickable(true);
            mOverlayWidgetView.setLongClickable(true);

            mOverlayWidgetView.setAlpha(1.0f);
            // A transparent background lets container content beneath show through wherever the
            // page draws nothing.
            mOverlayWidgetView.setBackgroundColor(Color.TRANSPARENT);

            mContainer.addView(mOverlayWidgetView);
 		}
	}
	
    /**
     * Passes the addon's x, y, width and height through ScreenUtils.size720ToScreen and applies
     * the result as size plus top and left margins. If the conversion returns null, the existing
     * layout params stay unchanged. Public, so the placement can be recomputed after creation.
     */
    public void sizeOverlayWidget() {
        WebView overlayWidgetView = mOverlayWidgetView;
    	
        if (overlayWidgetView != null && mWidget.url != null) {
            Event.WidgetAddon widgetAddon = mWidget.getAddons();

            ScreenUtils.ObjDimensions sizePos = ScreenUtils.size720ToScreen(mContext,
                    widgetAddon.getXCoordinatee(),
                    widgetAddon.getYCoordinatee(),
                    widgetAddon.getWidth(),
                    widgetAddon.getHeight());

            if (sizePos != null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        sizePos.width,
                        sizePos.height);
                layoutParams.topMargin = sizePos.ypos;
                layoutParams.leftMargin = sizePos.xpos;
                overlayWidgetView.setLayoutParams(layoutParams);
            }
        }
    }

	public void setListener(WelvanexWidgetListener listener) {
		mListener = listener;
	}

    /**
     * mOverlayWidgetView is always non-null after construction, so both methods delegate without
     * checks, even for a view that was never attached.
     */
    public int getVisibility() {
        return mOverlayWidgetView.getVisibility();
    }

	public void setVisibility(int visibility) {
        mOverlayWidgetView.setVisibility(visibility);
	}


    // JavaScriptInterface callbacks: most of them are forwarded to the
    // WelvanexWidgetListener; channel and login requests go directly to the core.

    @Override
    public void goToOpenUrl(String url) {
        if (mListener != null) {
            mListener.goToOpenUrl(url);
        }
    }

    @Override
    public void onOpenChannel(String toChannelId) {
        // Sent to the SDK core whether or not a listener is set; onRequestLogin below does the
        // same.
        SdkCore.getCore().requestChannel(mContext, toChannelId);
    }

    @Override
    public void onRequestLogin() {
        SdkCore.getCore().requestLogin(mContext);
    }

    @Override
    public void jsTouchEvent(int x, int y) {
        if (mListener != null) {
            // Builds an ACTION_DOWN whose event time is 100 ms after its down time, with meta
            // state 0. Page x and y are passed through unchanged, with no screen scaling.
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis() + 100;

            MotionEvent motionEvent = MotionEvent.obtain(downTime,
                    eventTime,
                    MotionEvent.ACTION_DOWN,
                    x,
                    y,
                    0);
            mListener.jsTouchEvent(motionEvent);
        }
    }

    @Override
    public String getStreamName() {
        // Defaults without a listener are a null stream name here, then 0 for epoch time and 0 for
        // position.
        return mListener != null ? mListener.getStreamName() : null;
    }

    @Override
    public long getVideoEpochTime() {
        return mListener != null ? mListener.getVideoEpochTime() : 0;
    }

    @Override
    public long getPosition() {
        return mListener != null ? mListener.getPosition() : 0;
    }

    public void loadUrl(String url) {
        // Null urls are ignored, and the url is loaded as given rather than built through
        // getWidgetUrl.
        if(url != null && mOverlayWidgetView != null) {
            mOverlayWidgetView.loadUrl(url);
        }
    }

    @Override
    public void setPlayhead(int newPositionSec) {
        if (mListener != null) {
            mListener.setPlayhead(newPositionSec);
        }
    }

    @Override
    public void setStream(String streamName) {
        if (mListener != null) {
            mListener.setStream(streamName);
        }
    }

    @Override
    public void jsTogglePlaybackControls() {
        if (mListener != null) {
            mListener.jsTogglePlaybackControls();
        }
    }
}
