/*
 * Connects a SaveView to a DeckImageSaver: saveCards forwards the request, and the presenter,
 * registered as the saver's callback, relays success or failure by deck name to the view. The
 * saver writes files and rows on the calling thread, so the view is told before saveCards returns.
 */
package com.alrirex.metacards.presenter;

import android.content.Context;
import android.graphics.Bitmap;

import com.alrirex.metacards.data.DeckImageSaver;

import java.util.List;

public class DecksPresenter implements CardSaver.SaveCallback {
    private CardSaver cardSaver;
    private SaveView view;

    public DecksPresenter(Context context, SaveView view) {
        this.view = view;
        this.cardSaver = new DeckImageSaver(context, this);
    }

    public void saveCards(String deckName, String description, Bitmap backImage, List<Bitmap> frontImages) {
        cardSaver.saveCards(deckName, description, backImage, frontImages);
    }

    @Override
    public void onSaved(String deckName) {
        view.onSaved(deckName);
    }

    @Override
    public void onSaveFailed(String deckName) {
        view.onSaveFailed(deckName);
    }
}
