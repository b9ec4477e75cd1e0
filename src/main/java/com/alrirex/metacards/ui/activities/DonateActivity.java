/*
 * Offers five donation amounts as radio buttons and starts an in-app purchase for the chosen one
 * through PurchaseHelper. The helper calls back when billing is ready, which loads prices into the
 * button labels. It calls back again with each purchase result, which on success shows thanks and
 * records the purchase. Purchase screens return through onActivityResult under request code 100,
 * which is handed back to the helper.
 */
package com.alrirex.metacards.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alrirex.metacards.R;
import com.alrirex.metacards.data.DeckRepository;
import com.alrirex.metacards.utils.purchaseUtils.PurchaseHelper;

import java.util.List;

public class DonateActivity extends AppCompatActivity implements PurchaseHelper.PurchaseListener {
    private static final String TAG = DonateActivity.class.getName();

    private PurchaseHelper purchaseHelper;

    private RadioButton firstAmountRadio;
    private RadioButton secondAmountRadio;
    private RadioButton thirdAmountRadio;
    private RadioButton fourthAmountRadio;
    private RadioButton fifthAmountRadio;
    private Button donateButton;
    private RadioGroup amountRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        firstAmountRadio = findViewById(R.id.first_radio);
        secondAmountRadio = findViewById(R.id.second_radio);
        thirdAmountRadio = findViewById(R.id.third_radio);
        fourthAmountRadio = findViewById(R.id.fourth_radio);
        fifthAmountRadio = findViewById(R.id.fifth_radio);
        amountRadioGroup = findViewById(R.id.donate_radioGroup);
        donateButton = findViewById(R.id.donate_button);
        donateButton.setOnClickListener(this::onDonateClicked);

        purchaseHelper = new PurchaseHelper(this, this);
    }

    private void onDonateClicked(View view) {
        donate();
    }

    private void donate() {
        // Maps the checked radio button to products 1 to 5 in order; the last branch also covers
        // the case where no button is checked, so that case buys product 5.
        int productNumber;
        if (firstAmountRadio.isChecked()) {
            productNumber = 1;
        } else if (secondAmountRadio.isChecked()) {
            productNumber = 2;
        } else if (thirdAmountRadio.isChecked()) {
            productNumber = 3;
        } else if (fourthAmountRadio.isChecked()) {
            productNumber = 4;
        } else {
            productNumber = 5;
        }
        // 100 is the request code that onActivityResult later matches before passing the result to
        // the helper.
        purchaseHelper.startPurchase(productNumber, 100);
    }

    @Override
    public void onBillingReady() {
        purchaseHelper.loadPrices();
    }

    @Override
    public void onPurchaseResult(boolean purchased, String purchaseToken, String product, String orderId) {
        if (purchased) {
            Toast.makeText(this, R.string.donate_thanks, Toast.LENGTH_LONG).show();
            // The purchase is stored with its product, order id and the current time in epoch
            // milliseconds.
            new DeckRepository().recordPurchase(product, orderId, System.currentTimeMillis());
        }
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showPrices(List<String> prices) {
        // A non-null list must hold at least five prices, applied in the same order as the product
        // numbers; null leaves the layout's labels unchanged.
        if (prices != null) {
            firstAmountRadio.setText(prices.get(0));
            secondAmountRadio.setText(prices.get(1));
            thirdAmountRadio.setText(prices.get(2));
            fourthAmountRadio.setText(prices.get(3));
            fifthAmountRadio.setText(prices.get(4));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 reaches the helper; super runs when there is no helper or the
        // helper does not handle the result, and results with any other request code are not
        // passed on at all.
        if (requestCode == 100 && (purchaseHelper == null || !purchaseHelper.handleActivityResult(requestCode, resultCode, data))) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
