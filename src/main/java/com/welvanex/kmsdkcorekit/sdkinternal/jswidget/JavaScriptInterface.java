/*
 * Connects JavaScript running in a WebView to native code in both directions. Pages call the
 * @JavascriptInterface methods, either one method per request or through fromJS with a JSON
 * envelope that processJSRequest routes by functionName. Each request builds a text reply and
 * passes it to execCallback, which calls android_CB in the page from the main thread. Requests
 * that need UI or player work are queued as Messages on a Handler bound to the main Looper, and
 * handleMessage hands them to the action, clip-editor or media-player listener. Native code sends
 * requests to the page through toJS. The newJSInterface flag, set by the first fromJS call,
 * decides how chat text goes back to the page. setWebView has to run before any reply or toJS,
 * because both call loadUrl on mWebView.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.jswidget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvanex.kmsdkcorekit.sdkinternal.api.ServerConfig;
import com.welvanex.kmsdkcorekit.sdkinternal.data.AccountInfo;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Session;
import com.welvanex.kmsdkcorekit.sdkinternal.dialog.InputDialog;
import com.welvanex.kmsdkcorekit.sdkinternal.internal.SessionManager;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.JSInterfaceActionListener;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.JSInterfaceClipEditorListener;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.JSInterfaceMediaPlayerListener;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that handleMessage, running on the main Looper, makes the
 * listener calls that the bridge methods queue, since the WebView calls those methods on its own
 * background thread.
 */
public class JavaScriptInterface implements Handler.Callback {
    private static final String TAG = "JavaScriptInterface";

    // msgId:
    private static final int JS_SETPLAYHEAD             = 0x0001;
    /**
     * These ids are Message.what values sent to mHandler, and handleMessage switches on them; its
     * default branch logs any other id as four hex digits, e.g. 12 is logged as 0x000c.
     */
    private static final int JS_SETSTREAM               = 0x0002;
    private static final int JS_POSTSOCIAL              = 0x0003;
    private static final int JS_CHATINPUT               = 0x0004;
    private static final int JS_EDITCLIP                = 0x0005;
    private static final int JS_OPENURL                 = 0x0006;
    private static final int JS_OPEN_USER               = 0x0007;
    private static final int JS_REQUEST_LOGIN           = 0x0008;
    private static final int JS_UNHANDLED_TOUCH         = 0x0009;
    private static final int JS_OPEN_CHANNEL            = 0x000A;
    private static final int JS_TOGGLE_PLAYBACK_CONTROL = 0x000B;

    /**
     * Used by chatInput to build the InputDialog and, when it is an Activity, to skip the dialog
     * while that Activity is finishing.
     */
    private Context mContext;
    /**
     * Every reply and every native-to-JS call loads a javascript: URL into this view, so it must
     * be set through setWebView before the first request arrives.
     */
    private WebView mWebView;
    private JSONObject mJsContextObject;
    /**
     * Wall-clock time of the last setPlayhead request that was passed on. It starts at 0, so the
     * first request is always more than 1000 ms later and is accepted.
     */
    private long mSetPlayHeadTimeMSec;

    private JSInterfaceClipEditorListener mJSInterfaceClipEditorListener;
    private JSInterfaceActionListener mJSInterfaceActionListener;
    private JSInterfaceMediaPlayerListener mJSInterfaceMediaPlayerListener;
    /**
     * Becomes true on the first fromJS call and is never reset. From then on chatInput returns
     * typed text through toJS instead of the popTextVal page function.
     */
    private boolean newJSInterface = false;

    /**
     * Set only by the constructor. The reply builders read these on each request, so a reply
     * reflects the values that were passed in.
     */
    private AccountInfo mUserAccountInfo;
    private String mRoomId;
    private Event mEvent;
    private String mEventRaw;
    private ServerConfig mServerConfig;
    private static final String PBP_CLIP_FILE_EXTENSION = ".html";

    //------------------------------------------------------------------------------------------------
    // A Handler is bound to the Looper it is given.
    private final Handler mHandler;

    //------------------------------------------------------------------------------------------------
    public JavaScriptInterface(Context context, ServerConfig pServerConfig, Event pEvent, String pEventRaw, String roomId, AccountInfo pAccountInfo) {
        Log.d(TAG, "(JavaScriptInterface) created ");
        mContext = context;

        // Create the Handler on the main thread's Looper.
        // Specify the Callback to handle messages coming into the MessageQueue.
        mHandler = new Handler(Looper.getMainLooper(), this);

        // A null account or room id is only logged and construction goes on. getUser then replies
        // "no user account found", and getRoom's Integer.valueOf(null) throws a
        // NumberFormatException that getRoom catches.
        if (pAccountInfo == null) {
            WelvanexLog.e(TAG, "(JavaScriptInterface) missing mUserAccountInfo");
        }
        if (roomId == null) {
            WelvanexLog.e(TAG, "(JavaScriptInterface) missing mRoomId");
        }

        mUserAccountInfo = pAccountInfo;
        mRoomId = roomId;
        mEvent = pEvent;
        mEventRaw = pEventRaw;
        // Not null-checked here. getAPIHost and getKEnv always dereference it, and
        // getUserCredential does when there is no session, so callers have to pass a real config.
        mServerConfig = pServerConfig;
    }

    //------------------------------------------------------------------------------------------------
    public void setWebView(@NonNull WebView webView) {
        // execCallback reads mWebView only when its posted Runnable runs, so setting the view just
        // before a queued reply runs is enough.
        mWebView = webView;
    }

    //------------------------------------------------------------------------------------------------
    public void setActionListener(JSInterfaceActionListener pListener) {
        // Listeners may be null or replaced at any time. handleMessage checks each one when a
        // message is handled, not when it is posted.
        mJSInterfaceActionListener = pListener;
    }

    //------------------------------------------------------------------------------------------------
    public void setClipEditorListener(JSInterfaceClipEditorListener pListener) {
        mJSInterfaceClipEditorListener = pListener;
    }

    //------------------------------------------------------------------------------------------------
    public void setMediaPlayerListener(JSInterfaceMediaPlayerListener pListener) {
        mJSInterfaceMediaPlayerListener = pListener;
    }

    //------------------------------------------------------------------------------------------------
    public boolean isNewJSBridge() {
        // Reports whether the page has used fromJS at least once.
        return newJSInterface;
    }

    //------------------------------------------------------------------------------------------------
    //From JS , new Interface
    @JavascriptInterface
    public void fromJS(String pRequestData, String pCallback) {
        // The flag is set before the checks, so even an empty fromJS call switches chat replies to
        // toJS. An empty request or callback name ends the call with no reply, because there is no
        // callback to answer.
        WelvanexLog.d(TAG, "(fromJS) called. requestData:" + pRequestData);
        newJSInterface = true;
        if (TextUtils.isEmpty(pRequestData)){
            return;
        }
        if (TextUtils.isEmpty(pCallback)) {
            return;
        }

        // The envelope is parsed and routed by processJSRequest, and each handler sends its own
        // reply.
        processJSRequest(pRequestData, pCallback);
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void getCurrentInfo(String pRequestData, String pCallback) {
        // Request data is ignored, and processJSRequest passes null for it. If building the JSON
        // fails, the reply stays "no info found".
        WelvanexLog.d(TAG, "(getCurrentInfo) called");
        String response = "no info found";

        try {
            JSONObject respObj = new JSONObject();
            if (mJSInterfaceMediaPlayerListener != null) {
                String streamName = mJSInterfaceMediaPlayerListener.getStreamName();
                long epochTime = mJSInterfaceMediaPlayerListener.getVideoEpochTime();
                // Integer division truncates the player position, so a position of 65432 is
                // reported as currentTime 65.
                long currentTime = mJSInterfaceMediaPlayerListener.getPosition()/1000L;
                respObj.put("currentStream", streamName);
                respObj.put("currentEpoch", epochTime);
                respObj.put("currentTime", currentTime);
            } else {
                WelvanexLog.e(TAG, "Can't handle getCurrentInfo message, JSInterfaceMediaPlayerListener not registered");
                respObj.put("currentStream", "unknown");
                respObj.put("currentEpoch", 0);
                respObj.put("currentTime", 0);
            }
            //The return type must be declared "String".
            response = respObj.toString();
        } catch (JSONException e) {
            WelvanexLog.w(TAG, "(getCurrentInfo) Failed to create the response!", e);
        }

        // The reply is queued on the main thread, not returned, because bridge methods answer only
        // through android_CB.
        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void echoNative(JSONObject pRequestData, String pCallback) {
        // Reached only through processJSRequest, which passes the parsed dataObj. The request is
        // ignored and the reply is a fixed object naming the platform.
        WelvanexLog.d(TAG, "(echoNative) called");
        String response = "";

        try {
            JSONObject responseObj = new JSONObject();
            responseObj.put("platform", "Android");
            responseObj.put("message", "Native received Echo call");

            //The return type must be declared "String".
            response = responseObj.toString();
        } catch (JSONException e) {
            WelvanexLog.e(TAG, "(echoNative) Failed to create response object!");
        }

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    // Js to Native request
    @JavascriptInterface
    public void getAPIHost(String pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(getAPIHost) called");
        String response = "no provisioner found";

        try {
            JSONObject responseObj = new JSONObject();
            responseObj.put("host", "https://" + mServerConfig.getApiServerHost());
            responseObj.put("msgServer", "http://" + mServerConfig.getMessageServerHost());

            //The return type(This type is implied to String in js) must be declared "String".
            response = responseObj.toString();
        } catch (JSONException e) {
            WelvanexLog.e(TAG, "(getAPIHost) Failed to create response!", e);
        }

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void getEvent(String pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(getEvent) called");
        String response = "no event object";

        // The raw event text from the constructor goes back as it was given. execCallback escapes
        // it, so quotes inside the JSON reach the page intact.
        if (mEventRaw != null) {
            //The return type(This type is implied to String in js) must be declared "String".
            response = mEventRaw;
        } else {
            WelvanexLog.e(TAG, "(getEvent) event information not available");
        }

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void getEventData(String pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(getEventData) called");
        String response = "no event object";
        JSONObject respObj = new JSONObject();

        try {
            // Only these six Event values are sent. With no event the reply stays the text "no
            // event object" and not JSON.
            if (mEvent != null && respObj != null) {
                respObj.put("id", mEvent.getId());
                respObj.put("opstatus", mEvent.getOpStatus());
                respObj.put("startTime", mEvent.startTime);
                respObj.put("endTime", mEvent.endTime);
                respObj.put("videoStartTime", mEvent.getVideoStartTime());
                respObj.put("visibility", mEvent.visibility);

                //The return type must be declared "String".
                response = respObj.toString();
            } else {
                WelvanexLog.e(TAG, "(getEventData) event information not available");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void getUserCredential(String pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(getUserCredential) called");
        String response = "no credential found";

        JSONObject respObj = new JSONObject();
        try {
            String token = null;
            String username = null;
            // A live session supplies its own username and auth token. Without one, the fixed
            // username "trekker" and the configured API key are sent instead.
            Session session = SessionManager.getInstance().getSession();
            if (session != null) {
                username = session.getUsername();
                token = session.getAuthToken();
            } else {
                username = "trekker";
                token = mServerConfig.getApiKey();
            }

            // JSONObject.put with a null value removes the key, so a session without a token
            // produces a reply that has no token key.
            respObj.put("username", username);
            respObj.put("token", token);
            response = respObj.toString();
        } catch (JSONException e) {
            WelvanexLog.e(TAG, "(getUserCredentials) Failed to parse json!", e);
        }

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void onJsEvent(String pRequestData, String pCallback) {
        Log.d(TAG, "(onJsEvent) called");
        String type = null;
        int xStart = -1;
        int yStart = -1;


        // With empty data or JSON that cannot be parsed, type stays null and both coordinates stay
        // -1. With parsed JSON that lacks the keys, they become "click", 0 and 0.
        if (!TextUtils.isEmpty(pRequestData)) {
            try {
                JSONObject reqObj = new JSONObject(pRequestData);

                type = reqObj.optString("eventType", "click");
                xStart = reqObj.optInt("xStart", 0);
                yStart = reqObj.optInt("yStart", 0);
                reqObj.optInt("xEnd", 0);
                reqObj.optInt("yEnd", 0);

            } catch (JSONException e) {
                WelvanexLog.w(TAG, "(onJsEvent) Failed to parse request!", e);
            }
        }

        Bundle msgBundle = new Bundle();
        msgBundle.putString("type", type);
        msgBundle.putInt("x", xStart);
        msgBundle.putInt("y", yStart);
        // Message.obtain sets mHandler as the target, so sendToTarget queues the touch on the main
        // Looper, where only x and y reach jsTouchEvent.
        Message msg = Message.obtain(mHandler, JS_UNHANDLED_TOUCH);
        msg.setData(msgBundle);
        msg.sendToTarget();

        // The touch message and the reply Runnable go into the same main queue in that order, so
        // jsTouchEvent runs before the page gets "done".
        execCallback(pCallback, "done");
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void openURL(String pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(openURL) called");
        // A null request gets no reply at all. JSON that cannot be parsed gets the failure text,
        // and anything else goes to the JSONObject overload, which sends its own reply.
        if (pRequestData != null) {
            String response = "response:openURL failed (missed request data)";
            try {
                JSONObject eventObj = new JSONObject(pRequestData);
                openURL(eventObj, pCallback);
            } catch (JSONException e) {
                e.printStackTrace();
                execCallback(pCallback, response);
            }
        }
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void openChannel(String pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(openChannel) called. Request data: " + pRequestData);
        String response = "done";

        try {
            // channelId is required. When it is missing, getString throws, no message is sent, and
            // the reply becomes "missing information".
            JSONObject reqObj = new JSONObject(pRequestData);
            String channelId = reqObj.getString("channelId");
            Message msg = mHandler.obtainMessage(JS_OPEN_CHANNEL, channelId);
            msg.sendToTarget();
        } catch (JSONException e) {
            WelvanexLog.e(TAG, "(openChannel) Failed to find channel id!", e);
            response = "missing information";
        }

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void popTextInput(String pRequestData, String pCallback) {
        Log.d(TAG, "(popTextInput) called");
        String value = null;

        // value stays null when there is no data or it cannot be parsed, and optString gives ""
        // when the key is absent. In every case the chat dialog is still opened.
        if (!TextUtils.isEmpty(pRequestData)) {
            try {
                JSONObject reqObj = new JSONObject(pRequestData);
                value = reqObj.optString("value");

            } catch (JSONException e) {
                WelvanexLog.w(TAG, "(popTextInput) Failed to parse request!", e);
            }
        }

        Message msg = mHandler.obtainMessage(JS_CHATINPUT, value);
        msg.sendToTarget();

        execCallback(pCallback, "done");
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void postSocial(String pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(postSocial) called. requestData:" + pRequestData);
        try {
            // A parse failure still replies "done", the same reply a successful post gets.
            JSONObject requestObject = new JSONObject(pRequestData);
            postSocial(requestObject, pCallback);
        } catch (JSONException e) {
            WelvanexLog.e(TAG, "(postSocial) missing mandatory information!", e);
            execCallback(pCallback, "done");
        }
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void presentClipEditor(String pRequestData, String pCallback) {
        Log.d(TAG, "(presentClipEditor) called");

        // Empty data neither opens the editor nor sends a reply. JSON that cannot be parsed opens
        // the editor with default values.
        if (!TextUtils.isEmpty(pRequestData)) {
            try {
                JSONObject reqObj = new JSONObject(pRequestData);
                presentClipEditor(reqObj, pCallback);
            } catch (JSONException e) {
                WelvanexLog.w(TAG, "(presentClipEditor) Failed to parse request!", e);
                // The cast selects the JSONObject overload, because a bare null would be ambiguous
                // between the two presentClipEditor methods.
                presentClipEditor((JSONObject) null, pCallback);
            }
        }

    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void requestLogin(String pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(requestLogin) called. Request data: " + pRequestData);

        // Request data is ignored. The login request is queued and "done" is sent at once, before
        // the listener runs.
        Message msg = mHandler.obtainMessage(JS_REQUEST_LOGIN);
        msg.sendToTarget();

        execCallback(pCallback, "done");
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void setPlayhead(String pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(setPlayhead) called");
        // A null request gets no reply. Parse failures reply with the failure text, and valid JSON
        // goes to the overload that applies the throttle.
        if (pRequestData != null) {
            String response = "response:setPlayhead failed (missed request data)";
            try {
                JSONObject eventObj = new JSONObject(pRequestData);
                setPlayhead(eventObj, pCallback);
            } catch (JSONException e) {
                WelvanexLog.e(TAG, "(setPlayhead) Failed to parse json!");
                execCallback(pCallback, response);
            }
        }
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void setStream(String pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(setStream) called. requestData:" + pRequestData);
        String response = "Success";
        try {
            JSONObject reqObj = new JSONObject(pRequestData);
            // A parse failure replies "Success", the same text as a valid request.
            setStream(reqObj, pCallback);
        } catch (JSONException e) {
            WelvanexLog.w(TAG, "(setStream) Failed to create response!", e);
            execCallback(pCallback, response);
        }
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native request
    @JavascriptInterface
    public void togglePlaybackControls(String pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(togglePlaybackControls) called.");

        // Unlike the other requests, this one sends no reply through execCallback.
        Message msg = mHandler.obtainMessage(JS_TOGGLE_PLAYBACK_CONTROL);
        msg.sendToTarget();
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public boolean handleMessage(Message pMsg) {
        // Message.getData creates an empty Bundle when none was set, so msgBundle is not null
        // here. Missing keys then read as null or 0.
        Bundle msgBundle = pMsg.getData();

        switch (pMsg.what) {
        case JS_SETPLAYHEAD:
            if (mJSInterfaceMediaPlayerListener != null) {
                // setPlayhead always stores an Integer as obj, and it is unboxed here to the int
                // position.
                int newPosition = (Integer) pMsg.obj;
                mJSInterfaceMediaPlayerListener.setPlayhead(newPosition);
            }
            break;
        case JS_SETSTREAM:
            if (mJSInterfaceMediaPlayerListener != null) {
                String streamName = (String) pMsg.obj;
                mJSInterfaceMediaPlayerListener.setStream(streamName);
            }
            break;
        case JS_POSTSOCIAL:
            if (msgBundle != null && mJSInterfaceClipEditorListener != null) {
                String socialUrl = msgBundle.getString("socialUrl");
                mJSInterfaceClipEditorListener.createShareIntents(socialUrl);
            }
            break;
        case JS_CHATINPUT:
            // No listener is needed here: the dialog is built from mContext, and obj may be null
            // when popTextInput had no value.
            String chatString = (String) pMsg.obj;
            chatInput(chatString);
            break;
        case JS_EDITCLIP:
            if (msgBundle != null && mJSInterfaceClipEditorListener != null) {
                String presetText = msgBundle.getString("presetText");
                String clipStreamName = msgBundle.getString("streamName");
                // Bundle.getInt returns 0 for a missing key, which matches the defaults
                // presentClipEditor puts in.
                int startTime = msgBundle.getInt("startTime");
                int endTime = msgBundle.getInt("endTime");
                mJSInterfaceClipEditorListener.startClipEditor(presetText, clipStreamName, startTime, endTime, mWebView);
            }
            break;
        case JS_OPENURL:
            if (mJSInterfaceActionListener != null) {
                String url = (String) pMsg.obj;
                mJSInterfaceActionListener.goToOpenUrl(url);
            }
            break;
        case JS_OPEN_CHANNEL:
            if (mJSInterfaceActionListener != null) {
                String channelId = (String) pMsg.obj;
                mJSInterfaceActionListener.onOpenChannel(channelId);
            }
            break;
        case JS_REQUEST_LOGIN:
            if (mJSInterfaceActionListener != null) {
                mJSInterfaceActionListener.onRequestLogin();
            }
            break;
        case JS_UNHANDLED_TOUCH:
            if (mJSInterfaceActionListener != null && msgBundle != null) {
                int x = msgBundle.getInt("x");
                int y = msgBundle.getInt("y");
                mJSInterfaceActionListener.jsTouchEvent(x, y);
            } else {
                WelvanexLog.e(TAG, "Can't handle JS_UNHANDLED_TOUCH message, JavaScriptInterfaceListener not registered");
            }
            break;
        case JS_TOGGLE_PLAYBACK_CONTROL:
            if (mJSInterfaceMediaPlayerListener != null) {
                mJSInterfaceMediaPlayerListener.jsTogglePlaybackControls();
            }
            break;
        default:
            String errMsg = String.format("(processJSInterfaceRequest) invalid message id " +
                "(msgId:0x%04x)", pMsg.what);
            Log.e(TAG, errMsg);
            break;
        }
        // Returning false lets the Handler also run its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }

    //------------------------------------------------------------------------------------------------
    //process JS request
    private void processJSRequest(String requestData, String pCallback) {
        // The envelope must contain a functionName string and a dataObj object. If either is
        // missing or of the wrong type, getJSONObject or getString throws, the request is only
        // logged, and no reply is sent.
        try {
            JSONObject reqObj = new JSONObject(requestData);
            WelvanexLog.d(TAG, "(processJSRequest) called. requestData:" + reqObj.toString());
            String functionName = reqObj.getString("functionName");
            JSONObject dataObj = reqObj.getJSONObject("dataObj");
            // Unknown function names fall through to default and get no reply, so the page's
            // callback is never called for them.
            switch (functionName) {
                case "echoNative":
                    echoNative(dataObj, pCallback);
                    break;
                case "getEvent":
                    // These handlers ignore request data, so null is passed in place of dataObj.
                    getEvent(null, pCallback);
                    break;
                case "getEventData":
                    getEventData(null, pCallback);
                    break;
                case "getKEnv":
                    getKEnv(dataObj, pCallback);
                    break;
                case "getRoom":
                    getRoom(dataObj, pCallback);
                    break;
                case "getUser":
                    getUser(dataObj, pCallback);
                    break;
                case "openUser":
                    openUser(dataObj, pCallback);
                    break;
                case "showTextInput":
                    showTextInput(dataObj, pCallback);
                    break;
                case "getCurrentInfo":
                    getCurrentInfo(null, pCallback);
                    break;
                case "openURL":
                    openURL(dataObj, pCallback);
                    break;
                case "postSocial":
                    postSocial(dataObj, pCallback);
                    break;
                case "presentClipEditor":
                    presentClipEditor(dataObj, pCallback);
                    break;
                case "setStream":
                    setStream(dataObj, pCallback);
                    break;
                case "setPlayhead":
                    setPlayhead(dataObj, pCallback);
                    break;
                case "togglePlaybackControls":
                    togglePlaybackControls(null, pCallback);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            WelvanexLog.w(TAG, "(processJSRequest) Failed to parse request!", e);
        }
    }

    //------------------------------------------------------------------------------------------------
    private void getKEnv(JSONObject pRequestData, String pCallback) {
        // Sends the same hosts as getAPIHost, with the same scheme prefixes, under the key names
        // used by the new bridge.
        WelvanexLog.d(TAG, "(getKEnv) called");
        String response = "no provisioner found";

        try {
            JSONObject responseObj = new JSONObject();
            responseObj.put("apiHostUrl", "https://" + mServerConfig.getApiServerHost());
            responseObj.put("msgHost", "http://" + mServerConfig.getMessageServerHost());

            //The return type must be declared "String".
            response = responseObj.toString();
        } catch (JSONException e) {
            WelvanexLog.e(TAG, "(getKEnv) Failed to create response!", e);
        }

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    private void getRoom(JSONObject pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(getRoom) called");
        String response = "no provisioner found";

        try {
            JSONObject responseObj = new JSONObject();
            // The room id must be a decimal integer string. "42" is sent as the JSON number 42,
            // while "abc" or null throws NumberFormatException and leaves the reply "no
            // provisioner found".
            responseObj.put("id", Integer.valueOf(mRoomId));

            //The return type must be declared "String".
            response = responseObj.toString();
        } catch (JSONException | NumberFormatException e) {
            WelvanexLog.e(TAG, "(getRoom) Failed to create response!", e);
        }

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    private void getUser(JSONObject pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(getUser) called");
        String response = "no user account found";

        if (mUserAccountInfo != null) {
            try {
                JSONObject responseObj = new JSONObject();
                // The id is converted to an Integer so the page receives a JSON number rather than
                // a string.
                responseObj.put("id", Integer.valueOf(mUserAccountInfo.getId()));
                responseObj.put("username", mUserAccountInfo.getUsername());
                responseObj.put("token", mUserAccountInfo.getToken());
                String userAvatarUrl = mUserAccountInfo.getAvatarUrlString();
                if (userAvatarUrl == null) {
                    //in case JS does not accept null parameter, return a blank string for null image url
                    responseObj.put("avatarUrl", " ");
                } else {
                    responseObj.put("avatarUrl", userAvatarUrl);
                }

                //The return type must be declared "String".
                response = responseObj.toString();
            } catch (JSONException e) {
                WelvanexLog.e(TAG, "(getUser) Failed to create response!", e);
            }
        }

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    private void openURL(JSONObject pRequest, String pCallback) {
        // A missing url key leaves the failure text. Once a url is read, the reply is "done"
        // whether or not a message was queued.
        String response = "response:openURL failed (missed request data)";
        try {
            String url = pRequest.getString("url");
            // The literal text "null" counts as no URL: nothing is queued, but the reply still
            // reports success.
            if (!url.equals("null")) {
                Message msg = mHandler.obtainMessage(JS_OPENURL, url);
                msg.sendToTarget();
                Log.d(TAG, "(openURL) requested url(" + url + ")");
            } else {
                Log.e(TAG, "(openURL) requested url(NUL)");
            }
            response = "response:openURL done";
        } catch (JSONException e) {
            WelvanexLog.e(TAG, "(openURL) Failed to parse json!", e);
        }

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    private void openUser(JSONObject pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(openUser) called. Request data: " + pRequestData);
        String response = "done";

        try {
            String userId = pRequestData.getString("id");
            // The id goes on as the message object. The reply is "done" when the id is present and
            // "missing information" when the key is absent.
            Message msg = mHandler.obtainMessage(JS_OPEN_USER, userId);
            msg.sendToTarget();
        } catch (JSONException e) {
            WelvanexLog.e(TAG, "(openUser) Failed to find user id!", e);
            response = "missing information";
        }

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    private void postSocial(JSONObject pRequest, String pCallback) {
        try {
            // A missing url key throws before the listener check. The reply is "done" either way.
            String url = pRequest.getString("url");
            // The listener is checked here before posting and again in handleMessage, because it
            // may be cleared in the meantime.
            if (mJSInterfaceClipEditorListener != null) {
                WelvanexLog.d(TAG, "(postSocial) url:" + url);
                Bundle msgBundle = new Bundle();
                msgBundle.putString("socialUrl", url);
                Message msg = Message.obtain(mHandler, JS_POSTSOCIAL);
                msg.setData(msgBundle);
                msg.sendToTarget();
            } else {
                WelvanexLog.e(TAG, "(postSocial) mMediaPlayerInfoListener uninitialized");
            }
        } catch (JSONException e) {
            WelvanexLog.e(TAG, "(postSocial) missing mandatory information!", e);
        }

        execCallback(pCallback, "done");
    }

    //------------------------------------------------------------------------------------------------
    private void presentClipEditor(JSONObject pRequest, String pCallback) {
        Log.d(TAG, "(presentClipEditor) called");
        String presetText = "";
        String streamName = "";
        int startTime = 0;
        int endTime = 0;

        // A null request keeps every default. For example {"text":"hi","startTime":12} gives
        // presetText "hi", streamName "", startTime 12 and endTime 0.
        if (pRequest != null) {
            presetText = pRequest.optString("text", "");
            streamName = pRequest.optString("stream", "");
            startTime = pRequest.optInt("startTime", 0);
            endTime = pRequest.optInt("endTime", 0);
        }

        Bundle msgBundle = new Bundle();
        // The JSON keys text and stream are stored under presetText and streamName, the keys that
        // handleMessage reads.
        msgBundle.putString("presetText", presetText);
        msgBundle.putString("streamName", streamName);
        msgBundle.putInt("startTime", startTime);
        msgBundle.putInt("endTime", endTime);
        Message msg = Message.obtain(mHandler, JS_EDITCLIP);
        msg.setData(msgBundle);
        msg.sendToTarget();

        execCallback(pCallback, "done");
    }

    //------------------------------------------------------------------------------------------------
    private void setPlayhead(JSONObject pRequest, String pCallback) {
        WelvanexLog.d(TAG, "(setPlayhead) called");
        int newPosition;
        // A null request sends no reply. processJSRequest never passes null, but an unchecked call
        // could.
        if (pRequest != null) {
            String response = "response:setPlayhead failed (missed request data)";
            try {
                String adjustPosString = pRequest.getString("position");
                // The text "null" maps to position 0. Any other value must parse as an int, so
                // "12.5" throws NumberFormatException and the reply stays the failure text.
                if (adjustPosString.equals("null")) {
                    newPosition = 0;
                } else {
                    newPosition = Integer.parseInt(adjustPosString);
                }

                Log.d(TAG, "(setPlayhead) requested position(" + newPosition + ")");
                long newSetPlayHeadTime = System.currentTimeMillis();
                // Ignore requests arriving within one second of the previous one
                if (newSetPlayHeadTime - mSetPlayHeadTimeMSec > 1000L) {
                    mSetPlayHeadTimeMSec = newSetPlayHeadTime;
                    Message msg = mHandler.obtainMessage(JS_SETPLAYHEAD, Integer.valueOf(newPosition));
                    msg.sendToTarget();
                } else {
                    Log.d(TAG, "(setPlayhead) TOO SOON!");
                }
                // The success text is sent even when the throttle dropped the request.
                response = "response:setPlayhead done";
            } catch (JSONException | NumberFormatException e) {
                WelvanexLog.e(TAG, "(setPlayhead) Failed to parse json!");
            }

            execCallback(pCallback, response);
        }
    }

    //------------------------------------------------------------------------------------------------
    private void setStream(JSONObject pRequest, String pCallback) {
        // A missing key defaults to "unknown", which is also the value that skips switching. A
        // stream literally named "unknown" is therefore ignored, yet the reply is still "Success".
        String streamName = pRequest.optString("streamName", "unknown");
        String response = "Success";
        if (!streamName.equals("unknown")) {
            Message msg = mHandler.obtainMessage(JS_SETSTREAM, streamName);
            msg.sendToTarget();
        }

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    private void showTextInput(JSONObject pRequestData, String pCallback) {
        WelvanexLog.d(TAG, "(showTextInput) called. Request data: " + pRequestData);
        String response = "done";
        // The new-bridge form of popTextInput. optString gives "" for a missing value, so the
        // dialog opens empty.
        String inputText = pRequestData.optString("value");

        Message msg = mHandler.obtainMessage(JS_CHATINPUT, inputText);
        msg.sendToTarget();

        execCallback(pCallback, response);
    }

    //------------------------------------------------------------------------------------------------
    // JS to Native response
    // invoke the JS callback with the response on the main thread
    private void execCallback(@NonNull String pCallback, @NonNull String pResponse) {
        // "javascript:android_CB(\"" + pCallback + "\", \"with escape chars\")"
        final String url =  "javascript:android_CB(" + '"' + escapeForJsString(pCallback) + '"' + ", " + '"' + escapeForJsString(pResponse) + '"' + ")";
        // WebView methods must run on the UI thread, so loadUrl is posted to the main Looper. For
        // example, callback cb1 with the reply {"a":"b"} loads javascript:android_CB("cb1",
        // "{\"a\":\"b\"}").
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    //------------------------------------------------------------------------------------------------
    // escape a value so it can be placed inside a double-quoted JS string literal of a javascript: URL
    private static String escapeForJsString(String pValue) {
        // Null becomes an empty string, so execCallback and chatInput always build a complete
        // literal.
        if (pValue == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pValue.length() + 16);
        // Each character is handled on its own, so the order of the branches does not matter. For
        // example a"b\ becomes a\"b\\.
        for (int i = 0; i < pValue.length(); i++) {
            char c = pValue.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '%' || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    //------------------------------------------------------------------------------------------------
    private void chatInput(String pContent) {
        //chat dialog
        //do not display the dialog if the activity is finishing
        if (mContext instanceof Activity) {
            // Only an Activity context can be checked. Any other context always gets the dialog.
            if (((Activity) mContext).isFinishing()) {
                return;
            }
        }

        // A new dialog is created on each request, and it is dismissed from its own editor
        // listener.
        final InputDialog inputDialog = new InputDialog(mContext);
        inputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inputDialog.setContent(pContent);
        inputDialog.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView pTextView, int pActionId, KeyEvent pKeyEvent) {
                // The new bridge sends the trimmed text, and toJS escapes the whole envelope. The
                // old bridge sends the untrimmed text escaped here. For example "  hi " is sent as
                // "hi" through toJS, but as "  hi " to popTextVal.
                String chatString = pTextView.getText().toString();
                String trimmedChatString = chatString.trim();
                //escape backslashes and double quotes so the contents fit in a JS string literal
                chatString = escapeForJsString(chatString);
                // Text that is only whitespace is not sent, but the field is still cleared and the
                // dialog is still dismissed.
                if (!TextUtils.isEmpty(trimmedChatString)) {
                    if (newJSInterface) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("value", trimmedChatString);
                            toJS("sendTextInputValue", data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        mWebView.loadUrl("javascript:popTextVal(" + '"' + chatString + '"' + ")");
                    }

                }
                pTextView.setText("");
                pTextView.clearFocus();
                inputDialog.dismiss();
                // Returning true consumes the action, so any editor action closes the dialog.
                return true;
            }
        });
        inputDialog.show();
    }

    //------------------------------------------------------------------------------------------------
    // Native to JS
    public void toJS(String functionName, JSONObject data) {
        // Wraps the call in the same functionName and dataObj envelope that fromJS accepts. A null
        // data becomes the string "" rather than an object.
        JSONObject toJSRequest = new JSONObject();

        try {
            toJSRequest.put("functionName", functionName);
            if (data == null) {
                toJSRequest.put("dataObj", "");
            } else {
                toJSRequest.put("dataObj", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For example toJS("sendTextInputValue", {"value":"hi"}) serialises to
        // {"functionName":"sendTextInputValue","dataObj":{"value":"hi"}}, and each quote is then
        // escaped as \".
        String request = toJSRequest.toString();
        // escape backslashes first so escapes already in the JSON survive the JS string literal
        request = escapeForJsString(request);
        WelvanexLog.d(TAG, "(toJS)" + "javascript:toJS(" + '"' + request + '"' + ")");
        // Unlike execCallback, this calls loadUrl directly without posting, so it must be called
        // on the main thread, as chatInput's editor listener is.
        mWebView.loadUrl("javascript:toJS(" + '"' + request + '"' + ")");
    }
}
