/*
 * Builds Firebase Realtime Database references: a user's decks under user_decks/<userId>, one deck
 * beneath that, and a deck's info under decks_info/<deckId>.
 */
package com.alrirex.metacards.utils;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class DatabaseRefs {

    public static DatabaseReference userDecksRef(FirebaseDatabase db,
            String userId) {
        // A null userId yields null instead of a reference.
        if (userId == null) return null;
        return db.getReference("user_decks")
                .child(userId);
    }

    public static DatabaseReference decksInfoRef(FirebaseDatabase db,
            String deckId) {
        return db.getReference("decks_info/" + deckId);
    }

    public static DatabaseReference userDeckRef(FirebaseDatabase db,
            String userId,
            String deckId) {
        return userDecksRef(db, userId)
                .child(deckId);
    }
}
