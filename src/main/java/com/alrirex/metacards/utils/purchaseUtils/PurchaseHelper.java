/*
 * Drives donations through the billing service in a fixed order. The constructor posts setUp,
 * setUp reports readiness, then the caller may load prices and start a purchase. The activity must
 * route its onActivityResult calls through handleActivityResult. The ready flag and the pending
 * request code are the only state the calls share, and dispose clears pending posts and readiness.
 */
package com.alrirex.metacards.utils.purchaseUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alrirex.metacards.R;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Donations through Google Play's in-app billing. Product numbers 1 to 5 are the five donation
 * products in radio order. Billing is set up after the constructor returns, so the listener may
 * call back into this helper from onBillingReady.
 */
public class PurchaseHelper {
    /**
     * The list order maps product numbers to products: startPurchase reads index productNumber -
     * 1, so number 3 picks donate3. Numbers 0 or 6 throw IndexOutOfBoundsException.
     */
    private static final List<String> PRODUCTS = Arrays.asList("metacards.donate1",
            "metacards.donate2", "metacards.donate3", "metacards.donate4", "metacards.donate5");

    private final Activity activity;
    private final PurchaseListener listener;
    /**
     * Bound to the main looper, so setUp and the listener callbacks it makes run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;
    // The request code of the purchase in flight; -1 when there is none.
    private int purchaseRequestCode = -1;

    public PurchaseHelper(Activity activity, PurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;
        // If dispose runs before this post is handled, setUp never runs and ready stays false.
        handler.post(this::setUp);
    }

    private void setUp() {
        // Any response other than OK leaves ready false, which makes every later startPurchase
        // show the unavailable message instead of buying.
        ready = InAppBillingService.isBillingSupported() == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
        if (ready) {
            listener.onBillingReady();
        } else {
            showUnavailable();
        }
    }

    /**
     * Does not check ready, so it can run before setUp. A null price list is reported in the same
     * way as missing billing.
     */
    public void loadPrices() {
        List<String> prices = InAppBillingService.getPrices(PRODUCTS);
        if (prices != null) {
            listener.showPrices(prices);
        } else {
            showUnavailable();
        }
    }

    public void startPurchase(int productNumber, int requestCode) {
        if (!ready) {
            showUnavailable();
            return;
        }
        // Stored before launching so that the matching result can be recognised. A second purchase
        // started before the first returns overwrites this value.
        purchaseRequestCode = requestCode;
        activity.startActivityForResult(
                InAppBillingService.getBuyIntent(activity, PRODUCTS.get(productNumber - 1)), requestCode);
    }

    /**
     * Takes only the result of this helper's own purchase request and returns whether it did.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The code is cleared right after the match, so a repeated result for the same request is
        // ignored and returns false.
        if (requestCode != purchaseRequestCode) return false;
        purchaseRequestCode = -1;
        // Success needs RESULT_OK, a non-null intent and a billing response extra equal to OK. A
        // missing extra reads as -1 and counts as failure.
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra(InAppBillingService.RESPONSE_CODE, -1)
                == InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            try {
                JSONObject purchase = new JSONObject(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA));
                listener.onPurchaseResult(true, purchase.getString("purchaseToken"),
                        purchase.getString("productId"), purchase.getString("orderId"));
                return true;
            } catch (JSONException e) {
                listener.showMessage(e.getMessage());
            }
        }
        // Cancelled dialogs and refused purchases both end up here with null details. The method
        // still returns true because the result belonged to this helper.
        listener.onPurchaseResult(false, null, null, null);
        return true;
    }

    private void showUnavailable() {
        listener.showMessage(activity.getString(R.string.billing_unavailable));
    }

    public void dispose() {
        // A null token removes every pending post, including a setUp that has not run yet.
        handler.removeCallbacksAndMessages(null);
        ready = false;
    }

    public interface PurchaseListener {
        void onBillingReady();

        void onPurchaseResult(boolean purchased, String purchaseToken, String product, String orderId);

        void showMessage(String message);

        void showPrices(List<String> prices);
    }
}
