/*
 * Parses the store's purchase data JSON once, in the constructor, into read-only fields; the item
 * type and signature are kept as given and are not taken from the JSON.
 */
package com.welvanex.SportsTrekker.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it (its purchase data JSON and signature); K360Api sends these
 * fields to the server as the receipt.
 */
public class Purchase {
    private final String mItemType;
    private final String mSignature;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String itemType, String purchaseData, String signature) throws JSONException {
        // Text that is not a JSON object makes the constructor throw JSONException, so no Purchase
        // is built from it.
        JSONObject json = new JSONObject(purchaseData);

        mItemType = itemType;
        mSignature = signature;
        // A missing key gives an empty string or 0 instead of an exception, so an incomplete
        // record still parses.
        mOrderId = json.optString("orderId");
        mPackageName = json.optString("packageName");
        mSku = json.optString("productId");
        mPurchaseTime = json.optLong("purchaseTime");
        mDeveloperPayload = json.optString("developerPayload");
        mToken = json.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getSignature() {
        return mSignature;
    }
}
