/*
 * Answers HTTP auth challenges and retries failed main-frame loads for widget WebViews. Auth
 * requests are answered from credentials stored on the WebView. A failed main-frame load triggers
 * up to three reloads, tracked by retryCount and errFlag, and a load that finishes without error
 * resets the count.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.jswidget;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;

public class WelvanexWebViewClient extends WebViewClient {

	private static final String TAG = "WelvanexWebViewClient";

	// number of reloads attempted after load errors
	private int retryCount = 0;

	/**
	 * Set by an error during the current load and cleared in onPageFinished, where it decides
	 * whether retryCount is reset.
	 */
	private boolean errFlag = false;

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                          String host, String realm) {

		WelvanexLog.d(TAG, "(onReceivedHttpAuthRequest) authReq host = " + host + ", realm = " + realm);

		// Look up user name and password:
		String[] up = view.getHttpAuthUsernamePassword(host, realm);

		// Proceeds only when exactly a user name and password are stored; otherwise the request is
		// cancelled instead of left pending.
		if (up != null && up.length == 2) {
			Log.d(TAG, "(onReceivedHttpAuthRequest) host and realm found, " + up[0]);
			handler.proceed(up[0], up[1]);
		} else {
			handler.cancel();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		Uri url = request.getUrl();
		CharSequence description = error.getDescription();
		int errorCode = error.getErrorCode();

		WelvanexLog.e(TAG, "(onReceivedError) "
				+ description + "(" + errorCode + ") : "
				+ url);

		if (request.isForMainFrame()) {
			errFlag = true;
			// Because of the post-increment, checks against 0, 1 and 2 reload, and a fourth error
			// sees 3 and stops. The count keeps rising until a clean finish.
			if (retryCount++ < 3) view.reload();
		}

		super.onReceivedError(view, request, error);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		WelvanexLog.e(TAG, "(onReceivedError) "
                + description + "(" + errorCode + ") : "
                + failingUrl);

		// On M and later, the newer callback's super call forwards main-frame errors here, so this
		// check keeps a single error from being counted twice.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			errFlag = true;
			if (retryCount++ < 3) view.reload();
		}

		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		WelvanexLog.d(TAG, "(onPageFinished) " + url);

		// Finishes reported for this URL leave both the counter and the flag unchanged.
		if (!url.equals("data:text/html,chromewebdata")) {
			if (!errFlag) {
				//No errors...so reset the retry counter
				retryCount = 0;
			}
			//Always reset the error flag no matter what
			errFlag = false;
		}

		super.onPageFinished(view, url);
	}

}
