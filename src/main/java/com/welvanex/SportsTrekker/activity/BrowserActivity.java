/*
 * Shows a web page inside the app for a URL passed in through newIntent's extra. onCreate finishes
 * at once if the extra is missing; otherwise it attaches WebClient for progress bar visibility and
 * ChromeClient for progress and titles, then loads the URL. ChromeClient caches each page title
 * under the page's original URL, and onBackPressed uses that cache to restore the previous page's
 * title when moving back in the WebView history. The share menu item passes the current URL to a
 * plain text share intent.
 */
package com.welvanex.SportsTrekker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.IntentUtil;

import java.util.HashMap;
import java.util.Map;

public class BrowserActivity extends AppCompatActivity {
    private static final String TAG = "BrowserActivity";

    /**
     * Intent extra holding the URL to load; newIntent requires it to be non-null.
     */
    private static final String EXTRA_URL = "extra_url";

    /**
     * Request code given to startActivityForResult when sharing.
     */
    private static final int REQUEST_SHARE = 142;

    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Page titles keyed by original URL, filled by ChromeClient and read when going back.
     */
    private Map<String, String> mTitles;

    public static Intent newIntent(final Context context, final @NonNull String url) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create Title Cache.
        mTitles = new HashMap<>();

        // Inflate Views
        setContentView(R.layout.activity_browser);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final Intent intent;
        if (getIntent() != null) {
            intent = getIntent();
        } else {
            intent = new Intent();
        }

        final String url = intent.getStringExtra(EXTRA_URL);
        // With no URL the activity finishes and mWebView stays null; the share option checks for
        // that.
        if (url == null) {
            // No URL was provided or to be seen, end activity.
            finish();
        } else {
            mWebView = (WebView) findViewById(R.id.browser_webView);
            mWebView.setWebViewClient(new WebClient());
            mWebView.setWebChromeClient(new ChromeClient());
            mProgressBar = (ProgressBar) findViewById(R.id.browser_progressBar);
            // The bar starts empty; WebClient shows it and ChromeClient advances it from 0 to 100.
            mProgressBar.setProgress(0);
            mWebView.loadUrl(url);
        }
    }

    //region Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.d(TAG, "(onCreateOptionsMenu) called");
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Return to previous window.
                onBackPressed();
                handled = true;
                break;
            }
            case R.id.browser_share: {
                // Share the current page.
                if (mWebView == null) {
                    AppLog.w(TAG, "(onOptionsItemSelected) Cannot share!");
                } else {
                    String url = mWebView.getUrl();
                    Intent intent = IntentUtil.createShareSimpleTextIntent(this, url);
                    startActivityForResult(intent, REQUEST_SHARE);
                }
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }
    //endregion

    //region Life Cycle Events
    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when no earlier page
        // remains.
        if (mWebView.canGoBack()) {
            // goBack is asynchronous, so read the previous entry's original URL beforehand.
            final WebBackForwardList history = mWebView.copyBackForwardList();
            // canGoBack guarantees an earlier entry; e.g. with history [A, B] and current index 1
            // this reads A's original URL.
            final String previousUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getOriginalUrl();
            // The title of the page being left is dropped, and ChromeClient caches it again if
            // that page is loaded later.
            mTitles.remove(mWebView.getOriginalUrl());
            mWebView.goBack();

            // Update Title (if applicable)
            // Shows the cached title for the previous page's original URL. If none is cached,
            // setTitle receives null.
            String title = mTitles.get(previousUrl);
            // If no title was cached for the previous page, setTitle receives null.
            setTitle(title);
        } else {
            super.onBackPressed();
        }
    }
    //endregion

    private class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new page resets the bar to 0 and shows it until onPageFinished hides it.
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads inside this WebView instead of an external browser. Returning false
            // lets the WebView load it itself, so redirects do not add history entries.
            return false;
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mProgressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The title is keyed by original URL, the same key onBackPressed reads from history
            // items, so lookups after redirects still match.
            final String originalUrl = view.getOriginalUrl();
            mTitles.put(originalUrl, title);
            setTitle(title);
        }
    }
}
