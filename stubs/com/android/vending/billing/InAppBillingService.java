// Stand-in for Google Play's in-app billing service (not served here, and no Play Store runs in
// this host). It answers unpaid: billing unavailable and no purchase made. Only a test's own call
// to answerForTest makes it give prices or complete a purchase.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /** Prices by product id; null while billing is unavailable. */
    private static Map<String, String> prices;
    private static boolean completesPurchases;

    private InAppBillingService() {
    }

    /** For tests only: the prices to answer with (null: unavailable) and whether a purchase completes. */
    public static void answerForTest(Map<String, String> productPrices, boolean completePurchases) {
        prices = productPrices;
        completesPurchases = completePurchases;
    }

    public static int isBillingSupported() {
        // Any map set through answerForTest, even an empty one, makes this report OK; only a null
        // map gives BILLING_UNAVAILABLE.
        return prices == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE : BILLING_RESPONSE_RESULT_OK;
    }

    /** The prices of the products in the order asked, or null while billing is unavailable. */
    public static List<String> getPrices(List<String> productIds) {
        if (prices == null) return null;
        List<String> result = new ArrayList<>();
        for (String productId : productIds) {
            // An id missing from the map gives a null price at its position rather than being left
            // out, so the result always has one entry per id asked.
            result.add(prices.get(productId));
        }
        return result;
    }

    /** The purchase screen for one product; its result goes back to the caller's onActivityResult. */
    public static Intent getBuyIntent(Context context, String productId) {
        return new Intent(context, BuyActivity.class).putExtra("productId", productId);
    }

    static boolean completesPurchases() {
        return completesPurchases;
    }
}
