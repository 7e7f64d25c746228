package com.welvanex.SportsTrekker.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.listener.OnPurchaseActionListener;
import com.welvanex.SportsTrekker.purchase.IabResult;
import com.welvanex.SportsTrekker.purchase.Purchase;
import com.welvanex.SportsTrekker.purchase.SkuDetails;
import com.welvanex.SportsTrekker.util.AppLog;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import billing.BillingService;

/**
 * Buys paid events through the store's billing service. setup lists the event's product,
 * beginPurchase opens the store's checkout for result, handleActivityResult reads the purchase,
 * and consumePurchase consumes it once the server holds its receipt. Results reach the
 * OnPurchaseActionListener on the main thread, after the call that asked for them has returned.
 * A purchase's developer payload is the id of the event it buys.
 */
public class PurchaseManager {
    private static final String TAG = "PurchaseManager";
    private static PurchaseManager gInstance;

    /** A product id is the price in Koins behind this prefix. */
    private static final String SKU_PREFIX = "koins_";
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static final int RESULT_OK = BillingService.RESULT_OK;
    private static final int RESULT_BAD_RESPONSE = -1002;
    private static final int RESULT_USER_CANCELLED = -1005;

    private final List<OnPurchaseSuccessfulListener> mPurchaseSuccessfulListeners =
        new ArrayList<>();

    private Activity mActivity;
    private OnPurchaseActionListener mListener;
    private int mRequestCode = -1;

    /** Notified when a purchase has been consumed, that is, when an event was bought. */
    public interface OnPurchaseSuccessfulListener {
        void onPurchaseSuccessful(Purchase purchase);
    }

    public static PurchaseManager getInstance() {
        if (gInstance == null) {
            gInstance = new PurchaseManager();
        }
        return gInstance;
    }

    private PurchaseManager() {
    }

    /** Returns the product id for a price in Koins, or null when the price asks no payment. */
    public static String getSKUfromKoinsValue(int price) {
        return price > 0 ? SKU_PREFIX + price : null;
    }

    public void addPurchaseSuccessfulListener(OnPurchaseSuccessfulListener listener) {
        if (!mPurchaseSuccessfulListeners.contains(listener)) {
            mPurchaseSuccessfulListeners.add(listener);
        }
    }

    public void removePurchaseSuccessfulListener(OnPurchaseSuccessfulListener listener) {
        mPurchaseSuccessfulListeners.remove(listener);
    }

    /**
     * Connects the activity to billing for one product: the listener hears onIabUnavailable, or
     * onProductDetails. A purchase of the product left unconsumed is handed on again when it buys
     * this event, and consumed otherwise.
     */
    public void setup(Activity activity, OnPurchaseActionListener listener, String sku,
                      Event event) {
        mActivity = activity;
        mListener = listener;

        final OnPurchaseActionListener setupListener = listener;
        BillingService.Answerer billing = BillingService.getAnswerer();
        if (billing.checkBilling(activity.getPackageName()) != RESULT_OK) {
            AppLog.w(TAG, "(setup) Billing is unavailable.");
            post(new Runnable() {
                @Override
                public void run() {
                    if (setupListener == mListener) {
                        setupListener.onIabUnavailable();
                    }
                }
            });
            return;
        }

        String price = billing.getPrice(sku);
        final SkuDetails details = price != null ? new SkuDetails(sku, price) : null;
        post(new Runnable() {
            @Override
            public void run() {
                if (setupListener == mListener) {
                    setupListener.onProductDetails(details);
                }
            }
        });

        Map<String, String> owned = billing.getOwnedPurchases(activity.getPackageName());
        for (Map.Entry<String, String> entry : owned.entrySet()) {
            Purchase purchase = toPurchase(entry.getKey(), entry.getValue());
            if (purchase == null || !purchase.getSku().equals(sku)) {
                continue;
            }
            if (verifyDeveloperPayload(purchase, event)) {
                notifyPurchased(new IabResult(RESULT_OK, "Owned purchase"), purchase);
            } else {
                consumePurchase(purchase);
            }
        }
    }

    public void tearDown() {
        mActivity = null;
        mListener = null;
    }

    /** Opens the store's checkout; its result comes back through handleActivityResult. */
    public void beginPurchase(int requestCode, String sku, Event event) {
        mRequestCode = requestCode;

        Intent checkout = BillingService.getAnswerer()
            .getCheckoutIntent(mActivity.getPackageName(), sku, event.getId());
        if (checkout == null) {
            AppLog.w(TAG, "(beginPurchase) The store did not sell " + sku);
            notifyPurchased(new IabResult(BillingService.RESULT_ERROR, "Purchase refused"), null);
            return;
        }
        mActivity.startActivityForResult(checkout, requestCode);
    }

    /** Reads the checkout's result; returns false when the request code is not the purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return false;
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            notifyPurchased(new IabResult(RESULT_USER_CANCELLED, "User cancelled"), null);
            return true;
        }

        int response = data != null
            ? data.getIntExtra(BillingService.EXTRA_RESPONSE_CODE, RESULT_BAD_RESPONSE)
            : RESULT_BAD_RESPONSE;
        Purchase purchase = null;
        if (response == RESULT_OK) {
            purchase = toPurchase(data.getStringExtra(BillingService.EXTRA_PURCHASE_DATA),
                                  data.getStringExtra(BillingService.EXTRA_SIGNATURE));
            if (purchase == null) {
                response = RESULT_BAD_RESPONSE;
            }
        }
        notifyPurchased(new IabResult(response, "Purchase result"), purchase);
        return true;
    }

    /** A purchase belongs to an event when its developer payload is the event's id. */
    public boolean verifyDeveloperPayload(Purchase purchase, Event event) {
        return purchase != null && event != null && event.getId() != null
            && event.getId().equals(purchase.getDeveloperPayload());
    }

    /** Consumes a purchase; the listener hears onProductConsumed. */
    public void consumePurchase(final Purchase purchase) {
        final int response = BillingService.getAnswerer()
            .consume(purchase.getPackageName(), purchase.getToken());
        final OnPurchaseActionListener listener = mListener;
        post(new Runnable() {
            @Override
            public void run() {
                if (response == RESULT_OK) {
                    for (OnPurchaseSuccessfulListener successfulListener
                        : new ArrayList<>(mPurchaseSuccessfulListeners)) {
                        successfulListener.onPurchaseSuccessful(purchase);
                    }
                }
                if (listener != null && listener == mListener) {
                    listener.onProductConsumed(new IabResult(response, "Consume"), purchase);
                }
            }
        });
    }

    private void notifyPurchased(final IabResult result, final Purchase purchase) {
        final OnPurchaseActionListener listener = mListener;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && listener == mListener) {
                    listener.onProductPurchased(result, purchase);
                }
            }
        });
    }

    private static Purchase toPurchase(String purchaseData, String signature) {
        if (purchaseData == null) {
            return null;
        }
        try {
            return new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
        } catch (JSONException e) {
            AppLog.e(TAG, "(toPurchase) Unreadable purchase data.", e);
            return null;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
