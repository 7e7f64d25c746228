/*
 * Drives the app's screens under Robolectric against the stub server of ServerRule to check that
 * event and clip option sheets share or copy their links. The flow goes from an event card in the
 * feed, to a ClipActivity built from the extras that a clip card's click starts, to the channel
 * screen opened from that clip's author header. optionsSheet idles the main looper so the shown
 * sheet's dialog exists, then returns its root view. assertShared consumes the next started
 * chooser intent, and clipboard reads the primary clip's text.
 */
package com.welvanex.SportsTrekker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.activity.ChannelActivity;
import com.welvanex.SportsTrekker.activity.ClipActivity;
import com.welvanex.SportsTrekker.manager.MediaPlayerManagerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {
    /**
     * Each test gets the local stub server that the app's requests go to.
     */
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * A12: the options sheets of a feed event and of a clip share their links or copy them; a clip
     * list's row (the clip author's channel page, tab Clips) opens its clip's sheet, which shares.
     */
    @Test
    public void a12_shareAndCopyEventAndClipLinks() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.feed_recyclerView);
        // The feed loads asynchronously, so the test waits until a card with this title is bound
        // before looking it up.
        ServerRule.idleUntil(() -> MediaPlayerManagerTest.findCard(list, R.id.eventItem_title, "City vs River final") != null);
        View card = MediaPlayerManagerTest.findCard(list, R.id.eventItem_title, "City vs River final");
        String eventLink = "/event/101";

        // A sheet handles one action, so the options button is clicked again before the copy.
        card.findViewById(R.id.feedChannelHeader_options).performClick();
        optionsSheet(main, "feed bottom sheet").findViewById(R.id.bottom_sheet_event_share).performClick();
        assertShared(main, eventLink);
        card.findViewById(R.id.feedChannelHeader_options).performClick();
        optionsSheet(main, "feed bottom sheet").findViewById(R.id.bottom_sheet_event_copy_link).performClick();
        // Only the path is checked; the copied link may carry any host in front of it.
        assertTrue(clipboard(main).endsWith(eventLink));

        // The clip screen is built from the extras of the intent a clip card's click starts, so it
        // opens with the same data the app would pass.
        ClipActivity clip = Robolectric.buildActivity(ClipActivity.class,
                new Intent(main, ClipActivity.class).putExtras(
                        clipIntent(main, list, "Great goal by City"))).setup().get();
        // A clip's link nests its highlight id under its event's path.
        String clipLink = "/event/101/highlight/200";
        clip.findViewById(R.id.feedChannelHeader_options).performClick();
        optionsSheet(clip, "clip bottom sheet").findViewById(R.id.bottom_sheet_event_share).performClick();
        assertShared(clip, clipLink);
        clip.findViewById(R.id.feedChannelHeader_options).performClick();
        optionsSheet(clip, "clip bottom sheet").findViewById(R.id.bottom_sheet_event_copy_link).performClick();
        assertTrue(clipboard(clip).contains(clipLink));

        // Clicking the author header only records a start request; Robolectric does not launch it,
        // so the channel screen is built from that intent.
        MediaPlayerManagerTest.findCard(list, R.id.clipItem_title, "Great goal by City")
                .findViewById(R.id.feedChannelHeader_authorLayout).performClick();
        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView clips = channel.findViewById(R.id.clipList_recyclerView);
        // Waits until the channel's clip list has at least one row; its first row is expected to
        // share the same clip link.
        ServerRule.idleUntil(() -> clips.getChildCount() > 0);
        clips.getChildAt(0).findViewById(R.id.clipItem_options).performClick();
        // Rows of the channel's clip list show their sheet under the same tag as the feed.
        optionsSheet(channel, "feed bottom sheet").findViewById(R.id.bottom_sheet_event_share).performClick();
        assertShared(channel, clipLink);
    }

    private static View optionsSheet(FragmentActivity activity, String tag) throws Exception {
        // Idling runs the pending transaction that shows the sheet; without it findFragmentByTag
        // would return null.
        shadowOf(Looper.getMainLooper()).idle();
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The share button is looked up only to reach the dialog's root view, where callers find
        // both the share and the copy buttons.
        return sheet.getDialog().findViewById(R.id.bottom_sheet_event_share).getRootView();
    }

    private static void assertShared(FragmentActivity activity, String link) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next share.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent with the text travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    private static String clipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; if nothing was copied this throws instead of
        // returning.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Clicks the clip card and returns only the started intent's extras; the caller puts them in
     * its own intent for ClipActivity.
     */
    private static android.os.Bundle clipIntent(MainActivity main, RecyclerView list, String title) throws Exception {
        ServerRule.idleUntil(() -> MediaPlayerManagerTest.findCard(list, R.id.clipItem_title, title) != null);
        MediaPlayerManagerTest.findCard(list, R.id.clipItem_title, title).performClick();
        return shadowOf(main).getNextStartedActivity().getExtras();
    }
}
