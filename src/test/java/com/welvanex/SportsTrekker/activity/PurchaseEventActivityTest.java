/*
 * Tests buying a paid event through the billing service and then playing it, against the test
 * server. openPurchaseScreen has MediaPlayerManager open the event from a plain activity. It waits
 * for the purchase screen it launches to enable its buy button. BillingService answers are
 * replaced by a PaidAnswerer, and payBack feeds the checkout intent back to the screen as its
 * result. The tests require a receipt, consumption and playback only when the purchase's developer
 * payload matches the event id. tearDown removes the answerer and logs out, so neither reaches
 * another test.
 */
package com.welvanex.SportsTrekker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.google.gson.JsonParser;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.factory.EventFactory;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.SportsTrekker.manager.MediaPlayerManagerTest;
import com.welvanex.kmsdkcorekit.sdkinternal.activity.WelvanexMediaPlayerActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import billing.BillingService;

@RunWith(RobolectricTestRunner.class)
public class PurchaseEventActivityTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    @After
    public void tearDown() {
        BillingService.setAnswerer(null);
        AccountManager.getInstance().logout();
    }

    /**
     * A10: a logged-in user who opens a paid event lands on the purchase screen. With the store's
     * unpaid answer the purchase fails and nothing plays; paid, the receipt reaches the server, the
     * purchase is consumed and the player starts.
     */
    @Test
    public void a10_paidEventIsBoughtThenPlays() throws Exception {
        TestSteps.logIn("trekker", "trekker-pass");
        PurchaseEventActivity screen = openPurchaseScreen("103");
        Button buy = screen.findViewById(R.id.purchaseEvent_confirmButton);
        // The label is the product's price text in Koins.
        assertEquals("5 Koins", buy.getText().toString());

        // With no answerer set the purchase cannot complete: the test expects the no_can_do toast,
        // no started activity and no receipt on the server.
        buy.performClick();
        ServerRule.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.purchase_error_no_can_do), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(mServer.server().getStore().getReceipts().isEmpty());

        // The payload "103" matches the event being bought, so this purchase is accepted.
        PaidAnswerer paid = new PaidAnswerer("103");
        BillingService.setAnswerer(paid);
        buy.performClick();
        payBack(screen);
        ServerRule.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(WelvanexMediaPlayerActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("103", mServer.server().getStore().getReceipts().get(0).get("game_id").getAsString());
        // The consumed token is "token-" plus the payload, so consumption of the matching purchase
        // gives "token-103".
        assertEquals("token-103", paid.mConsumed);
    }

    /**
     * A purchase is only taken for the event whose id is its developer payload: another event's is
     * neither sent as a receipt nor played. The product is the event's price in Koins.
     */
    @Test
    public void developerPayloadAndSkuRules() throws Exception {
        // A price of 0 gives no product, while a price of 4 maps to the product "koins_4".
        assertNull(EventFactory.getEventFromJson(new JsonParser().parse(
                "{\"id\":\"9\",\"price\":0}").getAsJsonObject()).getProductSku());
        assertEquals("koins_4", EventFactory.getEventFromJson(new JsonParser().parse(
                "{\"id\":\"9\",\"price\":4}").getAsJsonObject()).getProductSku());

        TestSteps.logIn("trekker", "trekker-pass");
        // The store answers with the payload "102" while event "103" is bought; the mismatch must
        // end in the same error as an unpaid purchase.
        PaidAnswerer paid = new PaidAnswerer("102");
        BillingService.setAnswerer(paid);
        PurchaseEventActivity screen = openPurchaseScreen("103");
        screen.findViewById(R.id.purchaseEvent_confirmButton).performClick();
        payBack(screen);
        ServerRule.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.purchase_error_no_can_do), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(mServer.server().getStore().getReceipts().isEmpty());
    }

    /** Hands the store's checkout answer back to the screen, as the checkout screen would. */
    private static void payBack(Activity screen) {
        Intent checkout = shadowOf(screen).getNextStartedActivity();
        // The same intent is passed as both the request and the result data, because it carries
        // the response code, purchase data and signature extras the screen reads.
        shadowOf(screen).receiveResult(checkout, Activity.RESULT_OK, checkout);
    }

    private static PurchaseEventActivity openPurchaseScreen(String eventId) throws Exception {
        // A bare Activity is enough as the launching context; only the intent it is asked to start
        // matters.
        Activity feed = Robolectric.setupActivity(Activity.class);
        MediaPlayerManager.getInstance().open(feed, eventId);
        ServerRule.idleUntil(() -> shadowOf(feed).peekNextStartedActivity() != null);
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(PurchaseEventActivity.class.getName(), intent.getComponent().getClassName());
        PurchaseEventActivity screen = Robolectric.buildActivity(PurchaseEventActivity.class, intent).setup().get();
        Button buy = screen.findViewById(R.id.purchaseEvent_confirmButton);
        // The button is enabled only once the screen is ready to buy; clicking earlier would test
        // nothing. The toast reset makes later waits see only new toasts.
        ServerRule.idleUntil(buy::isEnabled);
        ShadowToast.reset();
        return screen;
    }

    /** The store paying for every product, its purchases carrying the payload of one event. */
    private static class PaidAnswerer implements BillingService.Answerer {
        private final String mPayload;
        /**
         * Package-private so the test can read which purchase token was consumed; it stays null
         * until consume is called.
         */
        String mConsumed;

        PaidAnswerer(String payload) {
            mPayload = payload;
        }

        @Override
        public int checkBilling(String packageName) {
            return BillingService.RESULT_OK;
        }

        @Override
        public String getPrice(String productId) {
            // Strips the "koins_" prefix, so "koins_5" becomes "5 Koins"; a product id shorter
            // than the prefix would throw.
            return productId.substring("koins_".length()) + " Koins";
        }

        @Override
        public Map<String, String> getOwnedPurchases(String packageName) {
            return new HashMap<>();
        }

        @Override
        public Intent getCheckoutIntent(String packageName, String productId, String developerPayload) {
            // The purchase JSON is built by string concatenation, with the token derived from the
            // payload. Payload "103" gives "token-103", while the order id is always "order-1".
            return new Intent("checkout")
                    .putExtra(BillingService.EXTRA_RESPONSE_CODE, BillingService.RESULT_OK)
                    .putExtra(BillingService.EXTRA_PURCHASE_DATA, "{\"packageName\":\"" + packageName
                            + "\",\"productId\":\"" + productId + "\",\"developerPayload\":\"" + mPayload
                            + "\",\"purchaseToken\":\"token-" + mPayload + "\",\"orderId\":\"order-1\"}")
                    .putExtra(BillingService.EXTRA_SIGNATURE, "signature");
        }

        @Override
        public int consume(String packageName, String token) {
            // Records the token so the test can check which purchase was consumed, and always
            // reports success.
            mConsumed = token;
            return BillingService.RESULT_OK;
        }
    }
}
