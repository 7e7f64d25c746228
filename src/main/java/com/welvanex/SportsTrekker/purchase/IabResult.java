package com.welvanex.SportsTrekker.purchase;

/**
 * Result of a billing operation: 0 is success, positive codes come from the store (3 = billing
 * unavailable), negative ones from PurchaseManager (-1005 = user cancelled).
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
