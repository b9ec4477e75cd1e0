/*
 * Saves a new deck created on the device: every bitmap is written as a JPEG file in the deck's
 * folder, then a deck row and a description row are inserted through CardsDatabase, and the
 * outcome is reported by name to the SaveCallback. The constructor keeps the callback and context
 * only when a Firebase user is signed in. saveImageFile and setDeckCount are static helpers usable
 * without an instance.
 */
package com.alrirex.metacards.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.alrirex.metacards.data.model.Deck;
import com.alrirex.metacards.presenter.CardSaver;
import com.alrirex.metacards.utils.DeckFiles;
import com.alrirex.metacards.utils.ImagePaths;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DeckImageSaver implements CardSaver {

    private static final String TAG = "DeckImageSaver";

    private SaveCallback callback;

    private boolean[] savedFlags;

    private String userId;

    private String deckName;

    private Context context;

    /**
     * When no user is signed in, context and callback remain null and userId is left unset.
     */
    public DeckImageSaver(Context context, SaveCallback callback) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        if (firebaseAuth != null) {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                this.userId = user.getUid();
            } else return;
            this.callback = callback;
            this.context = context;
        }
    }

    /**
     * Runs synchronously on the caller's thread: files are written first, database rows only after
     * every file succeeded.
     */
    @Override
    public void saveCards(String name, String description, Bitmap backImage, List<Bitmap> frontImages) {
        deckName = name;
        compressBitmap(backImage);
        savedFlags = new boolean[frontImages.size()+1];
        // The back image is saved as back.jpg and each front image under
        // ImagePaths.buildImageFileName(name, i) with i from 0; the &= keeps writing the remaining
        // files after a failure while remembering it.
        boolean allSaved = saveImageFile(context,backImage,"back.jpg", deckName) != null;
        for (int i = 0; i < frontImages.size(); i++) {
            String imageName = ImagePaths.buildImageFileName(name, i);
            allSaved &= saveImageFile(context, frontImages.get(i), imageName, deckName) != null;
        }
        // A picture that could not be written fails the save before any row is recorded.
        if (!allSaved) {
            callback.onSaveFailed(name);
            return;
        }

        // insertDeck sets the deck's id, which insertDescription then reuses; only the deck row's
        // URI decides between onSaved and onSaveFailed.
        CardsDatabase db = new CardsDatabase(context);
        Deck deck = new Deck();
        deck.setName(name);
        deck.setCount(frontImages.size());
        Uri uri = db.insertDeck(deck);
        db.insertDescription(deck, description);
        if (uri != null) callback.onSaved(name);
        else callback.onSaveFailed(name);
    }

    /**
     * Sets the count on the passed deck and stores it by id; true when a row was updated.
     */
    public static boolean setDeckCount(Context context, Deck deck,int count){
        CardsDatabase db = new CardsDatabase(context);
        deck.setCount(count);
        return db.updateDeckCount(deck);
    }

    /**
     * Returns the written file path, or null when the file cannot be written or JPEG compression
     * at quality 85 fails.
     */
    public static String saveImageFile(Context context, Bitmap bitmap, String imageName, String folderName) {
        String result = null;
        try {
            // The deck folder is created before the file path is built from it; an IOException
            // from opening the file skips compression and returns null.
            DeckFiles.ensureDeckDir(context, folderName);
            String path = DeckFiles.getDeckDir(context, folderName) + "/" + imageName;
            try (FileOutputStream out = new FileOutputStream(path)) {
                if(bitmap.compress(Bitmap.CompressFormat.JPEG,85,out)) result = path;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Encodes the bitmap as JPEG at quality 85 into memory and returns the bytes.
     */
    private byte[] compressBitmap(Bitmap bitmap) {
        int quality = 85;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }
}
