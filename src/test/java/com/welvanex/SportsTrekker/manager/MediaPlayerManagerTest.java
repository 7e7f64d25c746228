package com.welvanex.SportsTrekker.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.activity.PurchaseEventActivity;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.purchase.Purchase;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.kmsdkcorekit.sdkinternal.activity.WelvanexMediaPlayerActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerManagerTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    @After
    public void logOut() {
        AccountManager.getInstance().logout();
    }

    /** A9: a tap on an archived event of the home feed opens the SDK's full-screen player on it. */
    @Test
    public void a9_feedEventTapOpensPlayer() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = main.findViewById(R.id.feed_recyclerView);
        ServerRule.idleUntil(() -> findCard(list, R.id.eventItem_title, "City vs River final") != null);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // Drop what the home screen started on its own.
        }

        findCard(list, R.id.eventItem_title, "City vs River final").findViewById(R.id.eventItem_layout).performClick();
        ServerRule.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(WelvanexMediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("101", player.getStringExtra(WelvanexMediaPlayerActivity.EXTRA_MEDIA_ID));
    }

    /** The card whose text view shows this title among those laid out, scrolling down until one is. */
    public static View findCard(RecyclerView list, int titleId, String title) {
        for (int i = 0; list.getAdapter() != null && i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(titleId);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return list.getChildAt(i);
            }
        }
        list.scrollBy(0, 300);
        return null;
    }

    /**
     * The gate: admins and owners always play; a free event plays when live or archived, not when
     * upcoming; a paid one opens the purchase screen until bought, then plays when live or archived.
     */
    @Test
    public void eventGateRules() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertEquals(WelvanexMediaPlayerActivity.class, open(activity, "100"));
        assertEquals(WelvanexMediaPlayerActivity.class, open(activity, "101"));
        assertNull(open(activity, "108"));
        assertEquals(PurchaseEventActivity.class, open(activity, "103"));

        TestSteps.logIn("trekker", "trekker-pass");
        assertEquals(PurchaseEventActivity.class, open(activity, "102"));
        assertEquals(PurchaseEventActivity.class, open(activity, "104"));
        buy(activity, "102");
        buy(activity, "104");
        assertEquals(WelvanexMediaPlayerActivity.class, open(activity, "102"));
        assertNull(open(activity, "104"));

        // Coach owns channels 11 and 12.
        TestSteps.logIn("coach", "coach-pass");
        assertEquals(WelvanexMediaPlayerActivity.class, open(activity, "104"));
        assertEquals(WelvanexMediaPlayerActivity.class, open(activity, "108"));
        TestSteps.logIn("admin", "admin-pass");
        assertEquals(WelvanexMediaPlayerActivity.class, open(activity, "103"));
        assertEquals(WelvanexMediaPlayerActivity.class, open(activity, "108"));
    }

    /** Stores a receipt for the event on the server, as PurchaseEventActivity does after a purchase. */
    private static void buy(Activity activity, String eventId) throws Exception {
        Event event = new Event();
        event.setId(eventId);
        Purchase purchase = new Purchase("inapp", "{\"productId\":\"koins_3\",\"purchaseToken\":\"token-"
                + eventId + "\",\"developerPayload\":\"" + eventId + "\"}", "signature");
        final Boolean[] stored = {null};
        K360Api.with(activity).sendPurchaseReceipt(purchase, event, (e, response) -> stored[0] = response);
        ServerRule.idleUntil(() -> stored[0] != null);
        assertEquals(true, stored[0]);
    }

    /** Opens an event as a user's tap does; returns the activity started, or null after a toast. */
    private static Class<?> open(Activity activity, String eventId) throws Exception {
        ShadowToast.reset();
        MediaPlayerManager.getInstance().open(activity, eventId);
        ServerRule.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                || ShadowToast.getLatestToast() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }
}
