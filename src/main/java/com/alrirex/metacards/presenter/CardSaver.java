/*
 * Contract for saving a new deck from a back bitmap, front bitmaps and a description, with
 * SaveCallback reporting success or failure by deck name.
 */
package com.alrirex.metacards.presenter;

import android.graphics.Bitmap;

import java.util.List;

public interface CardSaver {
    void saveCards(String deckName, String description, Bitmap backImage, List<Bitmap> frontImages);
    interface SaveCallback{
        void onSaved(String deckName);
        void onSaveFailed(String deckName);
    }
}
