/*
 * Shows the front images of one deck as a list and lets the user add, edit and delete cards. The
 * deck arrives as a parcelable "deck" extra and is passed to DeckRepository; onDeckLoaded turns
 * its front image names into URIs for CardImagesAdapter. The adapter calls back for add, select
 * and delete. Adding opens a system picker and selecting opens a crop editor, and both return
 * through onActivityResult, where request codes of 1000 and above mean a card edit and lower ones
 * mean picked images. Picked images are saved into the deck's files and its stored count is
 * advanced.
 */
package com.alrirex.metacards.ui.activities;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.alrirex.metacards.R;
import com.alrirex.metacards.data.DeckContract;
import com.alrirex.metacards.data.DeckImageSaver;
import com.alrirex.metacards.data.DeckRepository;
import com.alrirex.metacards.data.model.Deck;
import com.alrirex.metacards.data.model.config.RemoteConfig;
import com.alrirex.metacards.ui.CardImagesAdapter;
import com.alrirex.metacards.utils.CropUtils;
import com.alrirex.metacards.utils.DeckFiles;
import com.alrirex.metacards.utils.ImagePaths;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserDeckPreviewActivity extends AppCompatActivity implements DeckRepository.DeckListener, CardImagesAdapter.CardImagesListener {

    /**
     * Kept below 1000 so picker results never collide with card-edit codes, which start at 1000.
     */
    private static final int PICK_IMAGES_REQUEST = 100;

    private RecyclerView cardList;
    /**
     * The same list instance is passed to the adapter in onDeckLoaded; onDeleteClicked uses its
     * size as the current card count.
     */
    private List<Uri> cardUris;
    private String deckName;
    private Deck deck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_deck_preview);

        setSupportActionBar(findViewById(R.id.view_cards_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cardList = findViewById(R.id.view_cards_recycler);

        Bundle arguments = getIntent().getExtras();
        // Without extras no deck is read and the repository is not called.
        if (arguments != null) {
            deck = arguments.getParcelable("deck");
            deckName = deck.getName();
            DeckRepository repository = new DeckRepository(this, this);
            repository.addDeck(deck);

            getSupportActionBar().setTitle(deckName);
        }
    }

    @Override
    public void onDeckLoaded(Deck deck) {
        List<String> frontImages = deck.getFrontImages();
        // Each front image name is parsed as a URI in order, so list position matches card index.
        cardUris = new ArrayList<>(frontImages.size());
        for (String imageName : frontImages) {
            cardUris.add(Uri.parse(imageName));
        }
        CardImagesAdapter adapter = new CardImagesAdapter(cardUris, this);
        cardList.setAdapter(adapter);
    }

    @Override
    public void onDecksLoaded(List<Deck> deckList) {

    }

    @Override
    public void onSettingsLoaded(RemoteConfig remoteConfig) {

    }

    @Override
    public void onCountLoaded(long count, boolean showDemo) {

    }

    @Override
    public void onDeckDetailsLoaded(String name, String description, String imageUri) {

    }

    @Override
    public void onDeleteClicked(int position) {
        // Addresses this deck's row by appending its id to the decks content URI; for example, id
        // 7 gives DECKS_URI/7.
        Uri deckUri = DeckContract.DeckItems.DECKS_URI.buildUpon()
                .appendPath(Integer.toString(deck.getId())).build();
        ContentValues decksCV = new ContentValues();
        // The new count is one less than the current list size (5 cards become 4), written both to
        // the provider and to the in-memory deck.
        decksCV.put("count", cardUris.size() - 1);
        deck.setCount(cardUris.size() - 1);
        getContentResolver().update(deckUri, decksCV, null, null);

        // Receives the removed position and the size from before removal, so the files after that
        // position can be shifted down.
        DeckFiles.removeImageAndShift(this, deckName, position, cardUris.size());

    }

    @Override
    public void onCardSelected(int position, Uri imageUri) {
        openCardEditor(position, imageUri);
    }

    @Override
    public void onError(String message) {

    }

    private void openCardEditor(int position, Uri imageUri) {
        //Fix Uri to have scheme:
        Uri srcImageUri = imageUri.buildUpon().scheme("file").build();
        String destImageFileName = srcImageUri.toString();
        Intent cropIntent = CropUtils.createCropIntent(this, srcImageUri, destImageFileName);
        // Encodes the position in the request code as position plus 1000; for example, card 3 uses
        // 1003 and onActivityResult recovers 3.
        startActivityForResult(cropIntent, position + 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both edits and picks.
        if (resultCode == RESULT_OK) {
            Uri imageUri = data.getData();
            // PICK_IMAGES_REQUEST is 100, so it falls to the else branch; any code from 1000 up is
            // treated as a card edit.
            if (requestCode >= 1000) {
                CardImagesAdapter adapter = (CardImagesAdapter) cardList.getAdapter();
                int position = requestCode - 1000;
                adapter.removeCardAt(position);
            } else {
                List<Uri> uris = new ArrayList<>();
                int resCount = 1;
                // A multi-selection arrives in ClipData; a single pick leaves it null and supplies
                // the image through getData instead.
                ClipData imagesClipData = data.getClipData();
                CardImagesAdapter adapter = (CardImagesAdapter) cardList.getAdapter();
                if (imagesClipData != null) {
                    resCount = imagesClipData.getItemCount();
                    for (int i = 0; i < resCount; i++) {
                        ClipData.Item item = imagesClipData.getItemAt(i);
                        imageUri = item.getUri();
                        Bitmap bitmap;
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        } catch (IOException e) {
                            e.printStackTrace();
                            bitmap = null;
                        }
                        // The file index is re-read from deck.getCount on each pass and the stored
                        // count is then set one past it; for example, a deck with 4 cards saves
                        // the next image as index 4 and sets the count to 5.
                        int currentImageIndex = deck.getCount();
                        if (bitmap != null) {
                            String finalUrl = DeckImageSaver.saveImageFile(this, bitmap, ImagePaths.buildImageFileName(deckName, currentImageIndex), deckName);
                            boolean success = DeckImageSaver.setDeckCount(this, deck, currentImageIndex + 1);
                            if (!success) {
                                Crashlytics.log(Log.ERROR, UserDeckPreviewActivity.class.getName(), "DecksUploader.setCardsCount returned 0");
                            }
                            // When decoding fails, the picked URI is added unchanged, so the list
                            // still gets one entry per picked item.
                            imageUri = Uri.parse(finalUrl);//Override Uri with proper data
                        }
                        uris.add(imageUri);
                    }
                }

                // An empty ClipData leaves resCount at zero and ends here without touching the
                // adapter.
                if (resCount <= 0) {
                    return;
                }

                if (imagesClipData == null) {
                    //one image selected
                    Bitmap bitmap;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                        bitmap = null;
                    }
                    // Same save-and-count step as the loop above, applied to the single image from
                    // getData.
                    int currentImageIndex = deck.getCount();
                    if (bitmap != null) {
                        String finalUrl = DeckImageSaver.saveImageFile(this, bitmap, ImagePaths.buildImageFileName(deckName, currentImageIndex), deckName);
                        boolean success = DeckImageSaver.setDeckCount(this, deck, currentImageIndex + 1);
                        if (!success) {
                            Crashlytics.log(Log.ERROR, UserDeckPreviewActivity.class.getName(), "DecksUploader.setCardsCount returned 0");
                        }
                        imageUri = Uri.parse(finalUrl);//Override Uri with proper data
                    }
                    uris.add(imageUri);
                }

                // All new URIs go to the adapter in one call, in pick order.
                adapter.addCards(uris);
            }
        }
    }

    @Override
    public void onAddClicked() {
        pickImages();
    }

    private void pickImages() {
        // The chooser asks for any image but narrows the choice to JPEG and PNG through
        // EXTRA_MIME_TYPES, and allows several images to be selected at once.
        String[] mimetypes = {"image/jpeg", "image/png"};
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        startActivityForResult(Intent.createChooser(galleryIntent, "Select front images"),
                PICK_IMAGES_REQUEST);
    }
}
