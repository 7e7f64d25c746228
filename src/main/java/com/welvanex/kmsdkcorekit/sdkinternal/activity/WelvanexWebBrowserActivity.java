package com.welvanex.kmsdkcorekit.sdkinternal.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.listener.WelvanexWebBrowserListener;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.webbrowser.WelvanexWebChromeClient;
import com.welvanex.kmsdkcorekit.sdkinternal.webbrowser.WelvanexWebViewClient;

/**
 * Browser screen for one URL passed in through newIntent. The toolbar's previous and next items
 * follow the WebView's history and are refreshed when the WelvanexWebBrowserListener callback
 * onPageFinished runs.
 */
public class WelvanexWebBrowserActivity extends AppCompatActivity implements
    WelvanexWebBrowserListener {
  /**
   * ------------------------------------------------------------------------------------------
   * private constants
   * ------------------------------------------------------------------------------------------
   */
  private static final String TAG = "WebBrowserActivity";

  /**
   * Extra key shared by newIntent and onCreate. Both must use this constant, or onCreate reads a
   * null URL.
   */
  private static final String EXTRA_URL = "extra_browser_url";
  /**
   * Icon alpha on the 0–255 scale: 110 greys out a disabled toolbar item, and 255 draws it fully
   * opaque.
   */
  private static final int ALPHA_GRAYOUT = 110;
  private static final int ALPHA_OPAQUE = 255;

  /**
   * Items are looked up by position, not by ID. These indices must match the order of the previous
   * and next items in menu_webbrowser.
   */
  private static final int BROWSER_PREVIOUS_INDEX = 0;
  private static final int BROWSER_NEXT_INDEX = 1;

  /**
   * ------------------------------------------------------------------------------------------
   * private members
   * ------------------------------------------------------------------------------------------
   */
  private WebView mWebView;
  /** URL that this WebView should display. */
  private String mUrl;
  /** Refer to actionbar menu.(method: onCreateOptionsMenu) */
  private Menu mMenu;

  /**
   * ------------------------------------------------------------------------------------------
   * public methods
   * ------------------------------------------------------------------------------------------
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_webbrowser);

    Intent intent;
    Bundle bundle;

    // Missing intent or extras fall back to empty objects, so mUrl ends up null instead of an
    // exception being thrown here.
    intent = (this.getIntent() != null) ? this.getIntent() : new Intent();
    bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();

    mUrl = bundle.getString(EXTRA_URL);

    // Attach toolbar.
    Toolbar myToolbar = findViewById(R.id.webBrowser_actionbar);
    setSupportActionBar(myToolbar);

    // getSupportActionBar() is non-null here only because setSupportActionBar was just called with
    // the toolbar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_cancel);
  }


  @Override
  protected void onResume() {
    super.onResume();
    WelvanexLog.d(TAG, "(onResume) called");

    // This setup runs only on the first resume, so the clients are set and mUrl is loaded once;
    // later resumes keep the page the user is viewing.
    if (mWebView != null) {
      return;
    }
    mWebView = findViewById(R.id.webBrowser_view);
    ProgressBar progressbar = findViewById(R.id.webBrowser_progress);
    // Useful javascript implementation for our website.
    mWebView.getSettings().setJavaScriptEnabled(true);
    // The activity is passed twice: once as the Context and once as the listener that receives
    // onPageFinished.
    mWebView.setWebViewClient(new WelvanexWebViewClient(this,
        this));
    mWebView.setWebChromeClient(new WelvanexWebChromeClient(this, progressbar));
    // Start loading the request URL.
    mWebView.loadUrl(mUrl);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    mMenu = menu;

    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_webbrowser, menu);

    // A freshly loaded page has no history yet, so both items start greyed out and disabled.
    // onPageFinished enables them once history exists.
    MenuItem prev = menu.getItem(BROWSER_PREVIOUS_INDEX);

    if (prev != null) {
      // Disabled until browser history is detected.
      prev.setEnabled(false);
      prev.getIcon().setAlpha(ALPHA_GRAYOUT);
    }

    MenuItem next = menu.getItem(BROWSER_NEXT_INDEX);

    if (next != null) {
      next.setEnabled(false);
      next.getIcon().setAlpha(ALPHA_GRAYOUT);
    }

    return true;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back walks the WebView history first. Only when there is no earlier page does the key go to
    // the default handling.
    boolean result;
    // Check if the key event was the Back button and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
      // Go back in the web view history
      mWebView.goBack();
      // Indicate that we handled the back key press
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    // If it wasn't the Back key or there's no web page history, bubble up to
    // the default system behavior
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean callDefault = false;
    int itemId = item.getItemId();

    // The up button shows a cancel icon and closes the browser outright, whatever history exists.
    if (itemId == android.R.id.home) {
      finish();
    } else if (itemId == R.id.webbrowser_prev) {
      // Go back in the web view history
      if (mWebView.canGoBack()) {
        mWebView.goBack();
      }
    } else if (itemId == R.id.webbrowser_next) {
      // Go forward in the web view history
      if (mWebView.canGoForward()) {
        mWebView.goForward();
      }
    } else {
      callDefault = true;
    }

    // Returns true for the three handled IDs even when there is no history to move through. Any
    // other ID goes to the superclass.
    return callDefault ? super.onOptionsItemSelected(item) : true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onPageFinished(WebView view, String url) {
    // mMenu stays null until onCreateOptionsMenu runs. Pages that finish before then leave the
    // items in the disabled state that method sets.
    if (view != null && mMenu != null) {
      // Enabled "previous" button if there's a backward history.
      if (view.canGoBack()) {
        mMenu.getItem(BROWSER_PREVIOUS_INDEX).setEnabled(true);
        mMenu.getItem(BROWSER_PREVIOUS_INDEX).getIcon().setAlpha(ALPHA_OPAQUE);
      } else {
        // if there is no backward history,  "previous" is disabled.
        mMenu.getItem(BROWSER_PREVIOUS_INDEX).setEnabled(false);
        mMenu.getItem(BROWSER_PREVIOUS_INDEX).getIcon().setAlpha(ALPHA_GRAYOUT);
      }

      // Enabled "next" button if there's a forward history.
      if (view.canGoForward()) {
        mMenu.getItem(BROWSER_NEXT_INDEX).setEnabled(true);
        mMenu.getItem(BROWSER_NEXT_INDEX).getIcon().setAlpha(ALPHA_OPAQUE);
      } else {
        // if there is no forward history, "next" is disabled.
        mMenu.getItem(BROWSER_NEXT_INDEX).setEnabled(false);
        mMenu.getItem(BROWSER_NEXT_INDEX).getIcon().setAlpha(ALPHA_GRAYOUT);
      }
    }
  }

  /**
   * Building the intent here keeps the extra key in step with what onCreate reads.
   */
  public static Intent newIntent(Context context, String url) {
    Intent intent = new Intent(context, WelvanexWebBrowserActivity.class);

    intent.putExtra(EXTRA_URL, url);

    return intent;
  }
}
