package com.alrirex.metacards.presenter;

// receives the result of saving a deck
public interface SaveView {
    /**
     * name is the deck name that was passed to saveCards.
     */
    void onSaved(String name);

    void onSaveFailed(String name);
}
