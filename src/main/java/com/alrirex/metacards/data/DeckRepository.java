/*
 * Gathers decks from three sources, public decks under "decks2" in the realtime database, the
 * signed-in user's decks and decks stored on the device, and each time any source arrives it
 * pushes their concatenation to the DeckListener. It also loads the user's purchase count and demo
 * flag, remote settings and one deck's details, and writes purchase records. Every result and
 * error goes to the single listener given to the two-argument constructor; the no-argument
 * constructor leaves listener and context null. Image locations are derived from deck ids and
 * names, with public and user decks under a storage bucket path.
 */
package com.alrirex.metacards.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.alrirex.metacards.data.model.Deck;
import com.alrirex.metacards.data.model.config.PublicDeck;
import com.alrirex.metacards.data.model.config.RemoteConfig;
import com.alrirex.metacards.data.model.config.UserDeck;
import com.alrirex.metacards.utils.DatabaseRefs;
import com.alrirex.metacards.utils.ImagePaths;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeckRepository {
    private static final String TAG = "DeckRepository";
    /**
     * Each list is replaced whole when its source reports, and notifyListener joins the current
     * contents, so early notifications carry only the sources that have arrived.
     */
    private List<Deck> remoteDecks = new ArrayList<>();
    private List<Deck> userDecks = new ArrayList<>();
    private List<Deck> localDecks = new ArrayList<>();
    private DeckListener listener;
    private FirebaseDatabase database;
    private Context context;

    public DeckRepository() {
        database = FirebaseDatabase.getInstance();
    }

    public DeckRepository(Context context, DeckListener listener) {
        this();
        this.listener = listener;
        this.context = context;
    }

    /**
     * The public-deck listener stays attached and fires again on every change; keepSynced keeps
     * that node cached locally.
     */
    public void loadDecks() {
        DatabaseReference ref = database.getReference("decks2");
        ref.keepSynced(true);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                remoteDecks = parseRemoteDecks(dataSnapshot);
                notifyListener();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onError(databaseError.getMessage());
            }
        });

        // User and local loads start at once without waiting for the public decks; their callbacks
        // can come in any order, each causing one more notification.
        loadUserDecks();
        loadLocalDecks();
    }

    public void loadLocalDecks() {
        CardsDatabase db = new CardsDatabase(context);
        db.queryDecks(new CardsDatabase.DecksQueryCallback() {
            @Override
            public void onDecksQueried(List<Deck> decks) {
                localDecks = decks;
                notifyListener();
            }
        });
    }

    public void loadUserDecks() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user the user list stays empty and nothing is requested.
        if (user == null) return;
        String uid = user.getUid();
        DatabaseReference ref = DatabaseRefs.userDecksRef(database, uid);
        if (ref != null) {
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    userDecks = parseUserDecks(dataSnapshot);
                    notifyListener();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    listener.onError(databaseError.getMessage());
                    Log.d(TAG, databaseError.toString());
                }
            });
        }
    }

    /**
     * Requires a signed-in user, since getUid is called on getCurrentUser without a null check.
     */
    public void loadCountAndDemo() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String uid = user.getUid();
        database
                .getReference(userPurchasesPath(uid))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Object valueCount = dataSnapshot.child("count").getValue();
                        Object valueShowDemo = dataSnapshot.child("show_demo").getValue();
                        // Missing values fall back to count 0 and showDemo true: a node holding
                        // only count 5 reports (5, true). The casts rely on the database returning
                        // whole numbers as Long and flags as Boolean.
                        long cardCount = 0;
                        boolean showDemo = true;
                        if (valueCount != null) cardCount = (long) valueCount;
                        if (valueShowDemo != null) showDemo = (boolean) valueShowDemo;
                        listener.onCountLoaded(cardCount, showDemo);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onError(databaseError.getMessage());
                    }
                });
    }

    /**
     * Maps the whole "settings" node to RemoteConfig and reports it again on every change; a
     * cancelled read reports nothing.
     */
    public void loadSettings() {
        database
                .getReference("settings")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        RemoteConfig config = dataSnapshot.getValue(RemoteConfig.class);
                        listener.onSettingsLoaded(config);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Order is always public, then user, then local decks, in a fresh list on each call.
     */
    private void notifyListener() {
        List<Deck> combined = new ArrayList<>();
        combined.addAll(remoteDecks);
        combined.addAll(userDecks);
        combined.addAll(localDecks);
        listener.onDecksLoaded(combined);
    }

    /**
     * The id range chooses the image source: below 1000 the public bucket path, 1000 to 1999 the
     * signed-in user's path, 2000 and above the device, so id 1500 takes user images and 2003
     * keeps its local paths.
     */
    public void addDeck(Deck deck) {
        final int maxFirebaseDecks = 1000;
        final int maxUserDecks = 2000;
        if (deck.getId() < maxFirebaseDecks) fillPublicImages(deck);
        else if (deck.getId() < maxUserDecks) fillUserImages(deck);
        else fillNoImages(deck);
        listener.onDeckLoaded(deck);
    }

    private void fillPublicImages(Deck deck) {
        String segment = "decks/";
        String basePath = "gs://app-bucket.example/" + segment;
        fillFrontImages(basePath, deck);
    }

    /**
     * Requires a signed-in user; getUid is called without a null check.
     */
    private void fillUserImages(Deck deck) {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String segment = "user_decks/" + uid + "/";
        String basePath = "gs://app-bucket.example/" + segment;
        fillFrontImages(basePath, deck);
    }

    /**
     * Front images are numbered from 1 here, count 2 giving indices 1 and 2, whereas device decks
     * are numbered from 0.
     */
    private void fillFrontImages(String basePath, Deck deck) {
        List<String> frontImages = new ArrayList<>();
        String deckName = deck.getName();
        // Substrate decks look up images under the name ImagePaths.getLocalizedPath returns.
        if (deck.isSubstrate()) deckName = ImagePaths.getLocalizedPath(deckName);
        for (int i = 0; i < deck.getCount(); i++) {
            String uri = ImagePaths.buildImagePath(basePath, deckName, i + 1);
            frontImages.add(uri);
        }
        deck.setFrontImages(frontImages);
    }

    /**
     * Device decks already received their image paths in CardsDatabase.queryDecks.
     */
    private void fillNoImages(Deck deck) {
        // deck has all the information to load images from local drive
    }

    private List<Deck> parseRemoteDecks(DataSnapshot dataSnapshot) {
        String basePath = "gs://app-bucket.example/decks/";
        return parseDecks(basePath, dataSnapshot);
    }

    private List<Deck> parseUserDecks(DataSnapshot dataSnapshot) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return new ArrayList<>();
        }

        String segment = "user_decks/" + user.getUid() + "/";
        String basePath = "gs://app-bucket.example/" + segment;

        return parseDecks(basePath, dataSnapshot);
    }

    /**
     * Each child maps to a Deck whose back image is basePath + name + "/back.jpg": ".../decks/"
     * and "Sun" give ".../decks/Sun/back.jpg". Decks are marked available only while a user is
     * signed in; otherwise the mapped flag is kept.
     */
    private List<Deck> parseDecks(String basePath, DataSnapshot dataSnapshot) {
        List<Deck> list = new ArrayList<>();
        Iterable<DataSnapshot> children = dataSnapshot.getChildren();
        for (DataSnapshot deckSnapshot : children) {
            Deck deck = deckSnapshot.getValue(Deck.class);
            deck.setBackImage(basePath + deck.getName() + "/back.jpg");
            if (FirebaseAuth.getInstance().getCurrentUser() != null) deck.setAvailable(true);
            list.add(deck);
        }
        return list;
    }

    /**
     * Details arrive through onDeckDetailsLoaded, with "Not found" placeholders when the deck node
     * is missing.
     */
    public void loadDeck(boolean isUser, String name) {
        if (isUser) loadUserDeck(name);
        else loadPublicDeck(name);
    }

    /**
     * Keeps listening, so details are reported again on changes; the description is chosen by the
     * device language code, such as "en".
     */
    private void loadPublicDeck(String name) {
        DatabaseRefs.decksInfoRef(database, name).addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        PublicDeck deck = dataSnapshot.getValue(PublicDeck.class);
                        if (deck != null) {
                            String lang = Locale.getDefault().getLanguage();
                            listener.onDeckDetailsLoaded(deck.getName(), deck.getDescription(lang),
                                    deck.getImageUrl());
                        } else listener.onDeckDetailsLoaded("Not found", "Not found", null);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onError(databaseError.getMessage());
                    }
                }
        );
    }

    /**
     * Requires a signed-in user; the uid is read without a null check.
     */
    private void loadUserDeck(final String name) {
        final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseRefs.userDeckRef(database, uid, name).addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final UserDeck deck = dataSnapshot.getValue(UserDeck.class);
                        if (deck != null) {
                            String path = ImagePaths.getBackImageUrl(uid, name);
                            // User deck details are reported only after the storage download URI
                            // task completes, with no image url when it failed.
                            ImagePaths.UriCallback uriListener = new ImagePaths.UriCallback() {
                                @Override
                                public void onGetUri(Uri uri) {
                                    listener.onDeckDetailsLoaded(deck.getName(),
                                            deck.getDescription(),
                                            uri == null ? null : uri.toString());
                                }
                            };
                            ImagePaths.fetchDownloadUrl(path, uriListener);
                        } else listener.onDeckDetailsLoaded("Not found", "Not found", null);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onError(databaseError.getMessage());
                    }
                }
        );
    }

    /**
     * The record goes to purchases/<uid>/<deckKey>/<purchaseTime>, with uid "0" when nobody is
     * signed in; token and a date string formatted in the device locale are written as two
     * separate values.
     */
    public void recordPurchase(String deckName, String token, long purchaseTime) {
        String deckKey = ImagePaths.getFileExtension(deckName);
        String uid = "0";
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) uid = user.getUid();
        DatabaseReference ref = database
                .getReference(purchasePath(deckKey, uid))
                .child(String.valueOf(purchaseTime));
        ref.child("token").setValue(token);

        ref.child("date_time").setValue(
                SimpleDateFormat.getDateTimeInstance().format(new Date(purchaseTime)));
    }

    /**
     * The trailing slash lets purchasePath append the key directly: uid "u1" and key "k" give
     * "purchases/u1/k".
     */
    public String userPurchasesPath(String uid) {
        return "purchases/" + uid + "/";
    }

    public String purchasePath(String deckKey, String uid) {
        return userPurchasesPath(uid) + deckKey;
    }

    /**
     * All callbacks from the Firebase listeners run on the main thread; onDecksLoaded also runs
     * from the local query, delivered there too.
     */
    public interface DeckListener {
        void onCountLoaded(long count, boolean showDemo);
        void onSettingsLoaded(RemoteConfig settings);
        void onDeckLoaded(Deck deck);
        void onError(String message);
        void onDeckDetailsLoaded(String name, String description, String imageUri);
        void onDecksLoaded(List<Deck> decks);
    }
}
