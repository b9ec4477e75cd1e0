/*
 * Checks the donation screen. InAppBillingService.answerForTest sets the prices the billing
 * service reports and whether a purchase completes; tearDown sets it back to null so the next test
 * starts with billing unavailable. A completed purchase is expected to be written under
 * purchases/0 in the database, and the purchases helper reads those records back after a short
 * settle.
 */
package com.alrirex.metacards.ui.activities;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import com.alrirex.metacards.R;
import com.alrirex.metacards.utils.purchaseUtils.PurchaseHelper;
import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.InAppBillingService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    @After
    public void tearDown() {
        // Clears the billing answer so a test that sets prices cannot leak them into the next one.
        InAppBillingService.answerForTest(null, false);
    }

    /**
     * Collects the token of every record under purchases/0. The listener only runs during settle,
     * so the list is filled by the time it is returned.
     */
    private static List<Object> purchases() throws Exception {
        final List<Object> values = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("purchases/0").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot product : snapshot.getChildren()) {
                    // Records are nested two deep, first by product and then by time, with the
                    // token inside each time entry.
                    for (DataSnapshot time : product.getChildren()) values.add(time.child("token").getValue());
                }
            }
            public void onCancelled(DatabaseError error) { }
        });
        settle(10);
        return values;
    }

    @Test
    public void unpaidByDefaultNothingIsBoughtOrRecorded() throws Exception {
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        // With no billing answer set, starting the screen shows the unavailable toast.
        settle(10);
        String unavailable = donate.getString(R.string.billing_unavailable);
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
        // The reset proves that the next toast comes from the button click and not from the
        // screen's start.
        ShadowToast.reset();
        donate.findViewById(R.id.donate_button).performClick();
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(donate).getNextStartedActivity());
        assertEquals(0, purchases().size());
    }

    @Test
    public void completedPurchaseThanksAndIsRecorded() throws Exception {
        Map<String, String> prices = new HashMap<>();
        // Prices for products metacards.donate1 to metacards.donate5, e.g. donate3 costs "3.00
        // EUR"; the radio buttons show them in order.
        for (int i = 1; i <= 5; i++) prices.put("metacards.donate" + i, i + ".00 EUR");
        InAppBillingService.answerForTest(prices, true);
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        settle(10);
        assertEquals("1.00 EUR", ((RadioButton) donate.findViewById(R.id.first_radio)).getText().toString());
        assertEquals("5.00 EUR", ((RadioButton) donate.findViewById(R.id.fifth_radio)).getText().toString());

        donate.findViewById(R.id.donate_button).performClick();
        Intent buy = shadowOf(donate).getNextStartedActivity();
        // No amount chosen: the fifth product.
        assertEquals("metacards.donate5", buy.getStringExtra("productId"));
        // The store screen is run on the buy intent, and its result code and result intent are
        // handed back to the donate screen the way the system would return them.
        ActivityController<BuyActivity> store = Robolectric.buildActivity(BuyActivity.class, buy).setup();
        shadowOf(donate).receiveResult(buy, shadowOf(store.get()).getResultCode(), shadowOf(store.get()).getResultIntent());
        assertEquals(donate.getString(R.string.donate_thanks), ShadowToast.getTextOfLatestToast());
        List<Object> recorded = purchases();
        assertEquals(1, recorded.size());
        // One completed purchase leaves exactly one record, and its token begins with "order.".
        assertTrue(((String) recorded.get(0)).startsWith("order."));
    }

    @Test
    public void helperTakesOnlyItsOwnRequest() throws Exception {
        // An empty price map with the second flag false lets the helper start a purchase without
        // it completing.
        InAppBillingService.answerForTest(new HashMap<String, String>(), false);
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        settle(10);
        PurchaseHelper helper = new PurchaseHelper(donate, donate);
        settle(10);
        // Slot 2 maps to product metacards.donate2, and 100 is the request code the helper will
        // recognise.
        helper.startPurchase(2, 100);
        Intent buy = shadowOf(donate).getNextStartedActivity();
        assertEquals("metacards.donate2", buy.getStringExtra("productId"));
        // Request code 7 was never started by this helper, so it reports the result as not its
        // own.
        assertFalse(helper.handleActivityResult(7, Activity.RESULT_OK, new Intent()));
        assertTrue(helper.handleActivityResult(100, Activity.RESULT_CANCELED, new Intent()));
        // Once its request is answered, a repeat is not its own any more.
        assertFalse(helper.handleActivityResult(100, Activity.RESULT_OK, new Intent()));
        // The purchase was cancelled, so nothing is recorded.
        assertEquals(0, purchases().size());
    }
}
