// Stand-in for the store's billing service (a host not rebuilt here): it always answers unpaid.
package billing;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's billing service as the app talks to it. Its answers come from an {@link Answerer};
 * the one it starts with answers unpaid: billing is supported and products are listed, but no
 * purchase is owned and none completes. Only a test may hand it another answerer.
 */
public final class BillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Extras of the checkout screen's result. */
    public static final String EXTRA_RESPONSE_CODE = "response_code";
    public static final String EXTRA_PURCHASE_DATA = "purchase_data";
    public static final String EXTRA_SIGNATURE = "purchase_signature";

    /** The answers of the store. */
    public interface Answerer {
        /** Result code telling whether the app may bill at all. */
        int checkBilling(String packageName);

        /** Price text of a product, or null when the store does not sell it. */
        String getPrice(String productId);

        /** Purchases the user owns and has not consumed: purchase data (JSON) to signature. */
        Map<String, String> getOwnedPurchases(String packageName);

        /**
         * The checkout screen for a product, or null when it cannot be bought. Its result holds
         * EXTRA_RESPONSE_CODE, EXTRA_PURCHASE_DATA and EXTRA_SIGNATURE.
         */
        Intent getCheckoutIntent(String packageName, String productId, String developerPayload);

        /** Result code of consuming the purchase with this token. */
        int consume(String packageName, String token);
    }

    private static Answerer sAnswerer = new UnpaidAnswerer();

    private BillingService() {
    }

    public static Answerer getAnswerer() {
        return sAnswerer;
    }

    /** For tests; null puts back the unpaid answerer. */
    public static void setAnswerer(Answerer answerer) {
        sAnswerer = answerer != null ? answerer : new UnpaidAnswerer();
    }

    /** Lists each Koins product ("koins_N") at N Koins, owns nothing and sells nothing. */
    private static class UnpaidAnswerer implements Answerer {
        private static final String PRODUCT_PREFIX = "koins_";

        @Override
        public int checkBilling(String packageName) {
            return RESULT_OK;
        }

        @Override
        public String getPrice(String productId) {
            if (productId == null || !productId.startsWith(PRODUCT_PREFIX)) {
                return null;
            }
            return productId.substring(PRODUCT_PREFIX.length()) + " Koins";
        }

        @Override
        public Map<String, String> getOwnedPurchases(String packageName) {
            return new HashMap<>();
        }

        @Override
        public Intent getCheckoutIntent(String packageName, String productId,
                                        String developerPayload) {
            return null;
        }

        @Override
        public int consume(String packageName, String token) {
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
