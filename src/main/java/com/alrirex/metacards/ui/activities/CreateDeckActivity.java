/*
 * Runs a three-page wizard that collects a deck name and description, one back image and a set of
 * front card images, then saves them as a new deck. Each page is a fragment in a ViewPager. The
 * two image pages report their choices through listener callbacks, while the name page is read
 * directly when the last page is selected. These values live in the activity's fields and decide
 * through isInputValid whether upload is enabled. On upload the front images are cropped, all
 * images are decoded to bitmaps and handed to DecksPresenter, whose onSaved or onSaveFailed
 * callback closes the screen.
 */
package com.alrirex.metacards.ui.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.layer_net.stepindicator.StepIndicator;
import com.alrirex.metacards.R;
import com.alrirex.metacards.presenter.DecksPresenter;
import com.alrirex.metacards.presenter.SaveView;
import com.alrirex.metacards.ui.AddBackImageFragment;
import com.alrirex.metacards.ui.AddCardsFragment;
import com.alrirex.metacards.ui.DeckNameFragment;
import com.alrirex.metacards.utils.CropUtils;
import com.alrirex.metacards.utils.PrefsHelper;
import com.alrirex.metacards.utils.TipDialogs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreateDeckActivity extends AppCompatActivity implements SaveView, AddBackImageFragment.AddBackImageListener, AddCardsFragment.AddCardsListener {
    public static final String TAG = CreateDeckActivity.class.getName();

    /**
     * Created with this activity as both context and SaveView, so save results come back to
     * onSaved or onSaveFailed.
     */
    private DecksPresenter uploader;

    /**
     * Null until the cards page reports a selection; compressFrontImages later overwrites each
     * entry with its cropped version.
     */
    private Uri[] frontImageUris;
    private Uri backImageUri;
    /**
     * Set only by readDeckInfo when the third page opens; until then it stays empty, so
     * isInputValid is false even if both image sets were already chosen.
     */
    private String deckName = "";
    private String deckDescription = "";

    private ViewPager viewPager;
    private Button uploadButton;
    private Button nextButton;

    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_cards);

        setSupportActionBar(findViewById(R.id.upload_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.step1_title);

        uploader = new DecksPresenter(this, this);

        StepPagerAdapter pagerAdapter = new StepPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        // With a limit of 3 all three pages stay created, which readDeckInfo relies on when it
        // looks up page 0's fragment while page 2 is showing.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new StepPageChangeListener());

        StepIndicator stepIndicator = findViewById(R.id.step_indicator);
        stepIndicator.setupWithViewPager(viewPager);

        uploadButton = findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(view -> onUploadClicked(view));
        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(view -> onNextClicked(view));

        showSlotMessage();
    }

    /**
     * Saves the deck when user clicks Upload button
     */
    private void onUploadClicked(View view) {
        // Validity is checked here as well as when the button is enabled, so nothing runs with a
        // missing name or image.
        if (isInputValid()) {
            // Cropping runs before decoding, so the bitmaps sent to the presenter come from the
            // card-sized files rather than the originals.
            compressFrontImages();
            // The dialog cannot be cancelled by the user; it is dismissed below when a bitmap
            // fails to load, or in onSaved or onSaveFailed.
            showProgressDialog();
            Bitmap backBitmap = getBackBitmap();
            List<Bitmap> frontBitmaps = getFrontBitmaps();

            // The check covers the back bitmap and the first front bitmap; a null means loadBitmap
            // caught an IOException. Each case logs its own analytics event and toast, and the
            // back image takes precedence when both are missing.
            if (backBitmap != null && frontBitmaps.get(0) != null) {
                uploader.saveCards(deckName, deckDescription, backBitmap, frontBitmaps);
            } else {
                progressDialog.dismiss();
                if (backBitmap == null) {
                    FirebaseAnalytics.getInstance(this).logEvent("backBitmap_null", null);
                    Toast.makeText(this, R.string.back_image_err, Toast.LENGTH_LONG).show();
                } else {
                    FirebaseAnalytics.getInstance(this).logEvent("frontBitmap_null", null);
                    Toast.makeText(this, R.string.front_image_err, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void onNextClicked(View view) {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    private void showSlotMessage() {
        // The tip appears only while PrefsHelper allows it; the dialog's checked-OK callback calls
        // hideSlotTip to stop it appearing on later visits.
        if (PrefsHelper.shouldShowSlotTip(this)) {
            TipDialogs.createTipDialog(this, getString(R.string.slot_message), new TipDialogs.OkCheckedListener() {
                @Override
                public void onOkClickWithChecked() {
                    PrefsHelper.hideSlotTip(CreateDeckActivity.this);
                }
            }).show();
        }
    }

    private void compressFrontImages() {
        // Replaces each URI in place with the one returned by cropToCardSize, so later reads of
        // frontImageUris see the cropped files.
        for (int i = 0; i < frontImageUris.length; i++) {
            frontImageUris[i] = CropUtils.cropToCardSize(this, frontImageUris[i]);
        }
    }

    private void showProgressDialog() {
        progressDialog = new AlertDialog.Builder(this)
                .setView(new ProgressBar(this))
                .setCancelable(false)
                .create();
        progressDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back walks the wizard one page backward and only leaves the activity from the first
        // page; for example, from page 2 it moves to page 1.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    private void readDeckInfo() {
        // FragmentPagerAdapter tags its fragments as "android:switcher:" plus the container id
        // plus the position, so this finds the page-0 fragment, which is still attached because of
        // the offscreen limit.
        DeckNameFragment fragment = ((DeckNameFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":0"));
        deckName = fragment.getDeckName();
        deckDescription = fragment.getDescription();
        // An empty name only shows a message; the user stays on the page and upload stays disabled
        // through isInputValid.
        if (TextUtils.isEmpty(deckName)) {
            new AlertDialog.Builder(this).setMessage(R.string.empty_name).show();
        }
    }

    private void checkBackImage() {
        if (backImageUri == null) {
            new AlertDialog.Builder(this).setMessage(R.string.empty_back_image).show();
        }
    }

    @Override
    public void onBackImageSelected(Uri imageUri) {
        backImageUri = imageUri;
        // Each selection re-evaluates all inputs together; for example, choosing a back image
        // before the name has been read leaves the button disabled.
        setUploadEnabled(isInputValid());
    }

    @Override
    public void onBackImageError(String msg) {
        // Failures are only logged to analytics and Crashlytics; the stored back image URI keeps
        // its previous value.
        Bundle params = new Bundle();
        params.putString("msg", msg);
        FirebaseAnalytics.getInstance(this).logEvent("selectBackFailed", params);
        Crashlytics.log(Log.DEBUG, TAG, "onSelectBackImageError " + msg);
    }

    @Override
    public void onCardsSelected(Uri[] imageUris) {
        this.frontImageUris = imageUris;
        setUploadEnabled(isInputValid());
    }

    /**
     * True only when the name is non-empty, a back image is set and at least one front URI exists;
     * an empty array counts as no selection.
     */
    private boolean isInputValid() {
        return !TextUtils.isEmpty(deckName) && backImageUri != null
                && frontImageUris != null && frontImageUris.length > 0;
    }

    private void setUploadEnabled(boolean enabled) {
        if (enabled) {
            uploadButton.setEnabled(true);
        } else {
            uploadButton.setEnabled(false);
        }
    }

    /**
     * True means the final step, where Next is hidden and Upload is shown; any other step shows
     * Next and hides Upload.
     */
    private void setButtonsVisible(boolean last) {
        if (last) {
            nextButton.setVisibility(View.GONE);
            uploadButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null instead of throwing when the content resolver cannot read the image, which
     * onUploadClicked treats as a load failure.
     */
    private Bitmap loadBitmap(Uri imageUri) {
        try {
            return MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap getBackBitmap() {
        return loadBitmap(backImageUri);
    }

    /**
     * Keeps one entry per URI in the same order, including nulls for images that failed to load.
     */
    private List<Bitmap> getFrontBitmaps() {
        List<Bitmap> frontBitmaps = new ArrayList<>(frontImageUris.length);
        for (int i = 0; i < frontImageUris.length; i++) {
            frontBitmaps.add(loadBitmap(frontImageUris[i]));
        }
        return frontBitmaps;
    }

    @Override
    public void onSaved(String deckName) {
        // finish only requests teardown, so the dialog can still be dismissed on the next line;
        // the saved deck name fills the format string.
        finish();
        progressDialog.dismiss();
        Toast.makeText(this, String.format(getString(R.string.deck_loaded), deckName), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveFailed(String deckName) {
        finish();
        progressDialog.dismiss();
        // The failure toast shows the text the presenter passes as deckName, prefixed with "Error:
        // ".
        Toast.makeText(this, "Error: " + deckName, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the toolbar title and visible button for each page; opening the last page also reads
     * the name and warns when no back image is set.
     */
    private class StepPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    //First step
                    getSupportActionBar().setTitle(R.string.step1_title);
                    setButtonsVisible(false);
                    break;
                case 1:
                    //Second step
                    getSupportActionBar().setTitle(R.string.step2_title);
                    nextButton.setEnabled(true);
                    setButtonsVisible(false);
                    break;
                case 2:
                    //Third step
                    getSupportActionBar().setTitle(R.string.step3_title);
                    setButtonsVisible(true);
                    // Reading happens each time page 2 is selected, so name edits made after going
                    // back to page 0 are picked up on return.
                    readDeckInfo();
                    checkBackImage();
                    break;
                default:
                    Crashlytics.log(Log.ERROR, TAG, "Wrong ViewPager position:" + position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //Do nothing
        }

        /**
         * Runs on every state change (dragging, settling and idle), so the keyboard closes as soon
         * as paging begins.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            //Hide keyboard while switching steps
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
        }
    }

    /**
     * Builds the step fragments on demand; page 0 receives the current name and description and
     * page 1 the current back image URI, as they stand when each fragment is created.
     */
    public class StepPagerAdapter extends FragmentPagerAdapter {
        public StepPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return DeckNameFragment.newInstance(deckName, deckDescription);
                case 1:
                    return AddBackImageFragment.newInstance(backImageUri);
                case 2:
                    return AddCardsFragment.newInstance();
            }
            // Reached only for a position outside 0 to 2; the position is logged and null is
            // returned.
            Crashlytics.log(Log.ERROR, TAG, "Invalid ViewPager position:" + position);
            return null;
        }
    }
}
