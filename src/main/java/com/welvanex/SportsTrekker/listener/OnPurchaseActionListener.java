package com.welvanex.SportsTrekker.listener;

import com.welvanex.SportsTrekker.purchase.IabResult;
import com.welvanex.SportsTrekker.purchase.Purchase;
import com.welvanex.SportsTrekker.purchase.SkuDetails;

/**
 * Notified by PurchaseManager of a purchase's result, of its consumption, of the product's details
 * (null when the store does not sell it) and when billing is unavailable.
 */
public interface OnPurchaseActionListener {
    void onProductPurchased(IabResult result, Purchase purchase);

    void onProductConsumed(IabResult result, Purchase purchase);

    void onProductDetails(SkuDetails details);

    void onIabUnavailable();
}
