// Stand-in for the Play Store's purchase screen (not served here): it completes a purchase only
// when a test set InAppBillingService.answerForTest(..., true); otherwise it answers cancelled.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (InAppBillingService.completesPurchases()) {
            long time = System.currentTimeMillis();
            try {
                JSONObject purchase = new JSONObject()
                        .put("orderId", "order." + time)
                        .put("productId", getIntent().getStringExtra("productId"))
                        .put("purchaseTime", time)
                        .put("purchaseToken", "token." + time);
                // Only a response code and purchase data go back. The Play Store's in-app billing
                // purchase result also returns a signature under INAPP_DATA_SIGNATURE.
                result.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK)
                        .putExtra(InAppBillingService.INAPP_PURCHASE_DATA, purchase.toString());
                setResult(RESULT_OK, result);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            result.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }
}
