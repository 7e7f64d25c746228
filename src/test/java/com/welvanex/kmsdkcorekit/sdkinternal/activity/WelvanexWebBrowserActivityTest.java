/*
 * Drives the in-app browser end to end against the test server from ServerRule. The test opens
 * event 100 in the player and waits for the widget WebView. It then calls the page's JavaScript
 * bridge as the page would, with an FAQ URL on that server's port. It catches the intent the
 * player starts and builds the browser from it. Finally it checks that the menu's back and forward
 * items walk the WebView's history and that up finishes the activity.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.jswidget.JavaScriptInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** S9: the in-app web browser a widget opens. */
@RunWith(RobolectricTestRunner.class)
public class WelvanexWebBrowserActivityTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /** S9: a widget's link opens the in-app browser on its page; back and forward walk its history, and up closes it. */
    @Test
    public void s9_widgetOpensBrowser() throws Exception {
        Activity player = TestSteps.openPlayer("100");
        // The widget container only appears once the event has loaded, so a lookup before this
        // wait could return null.
        ServerRule.idleUntil(() -> player.findViewById(R.id.webview_widget_container) != null);
        WebView widget = player.findViewById(R.id.webview_widget_container);
        String faq = "https://localhost:" + mServer.server().getPort() + "/pages/faq.html";
        ((JavaScriptInterface) shadowOf(widget).getJavascriptInterface("ANDROID")).openURL("{\"url\":\"" + faq + "\"}", "cb1");
        // The player starts the browser after the bridge call returns, so the test waits; peek
        // leaves the intent queued for the get below.
        ServerRule.idleUntil(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(WelvanexWebBrowserActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric does not launch started activities itself, so the browser is built from the
        // captured intent and sees the same extras.
        WelvanexWebBrowserActivity browser = Robolectric.buildActivity(WelvanexWebBrowserActivity.class, intent).setup().get();
        WebView page = browser.findViewById(R.id.webBrowser_view);
        assertEquals(faq, shadowOf(page).getLastLoadedUrl());
        String terms = faq.replace("faq", "terms");
        // The history is pushed with terms last, so terms is current. Prev must then show faq, and
        // next must show terms again.
        shadowOf(page).pushEntryToHistory(faq);
        shadowOf(page).pushEntryToHistory(terms);
        shadowOf(browser).clickMenuItem(R.id.webbrowser_prev);
        assertEquals(faq, page.getUrl());
        shadowOf(browser).clickMenuItem(R.id.webbrowser_next);
        assertEquals(terms, page.getUrl());
        shadowOf(browser).clickMenuItem(android.R.id.home);
        assertTrue(browser.isFinishing());
    }
}
