/*
 * Exercises DeckRepository against the local Firebase host started by startHost, with a locally
 * signed-in user whose uid appears in the expected paths. A Recorder appends every listener
 * callback to one list, so each test asserts both the content and the order of what the repository
 * reported. Tests write database values with set, call the repository, then settle so that
 * asynchronous answers arrive before the checks.
 */
package com.alrirex.metacards.data;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.alrirex.metacards.data.model.Deck;
import com.alrirex.metacards.data.model.config.RemoteConfig;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeckRepositoryTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * Shared by all Recorder callbacks. Counts and details are encoded as strings so that one list
     * can hold them next to decks and deck lists.
     */
    private final List<Object> heard = new ArrayList<>();
    private DeckRepository repository;
    private String uid;

    /** Records what the repository reports. */
    private class Recorder implements DeckRepository.DeckListener {
        /**
         * Encoded as count/showDemo; for example, count 7 with showDemo false is recorded as
         * "7/false".
         */
        public void onCountLoaded(long count, boolean showDemo) { heard.add(count + "/" + showDemo); }
        public void onSettingsLoaded(RemoteConfig settings) { heard.add(settings); }
        public void onDeckLoaded(Deck deck) { heard.add(deck); }
        public void onError(String message) { heard.add(message); }
        /**
         * Encoded as name|description|imageUri, where a null image address prints as "null".
         */
        public void onDeckDetailsLoaded(String name, String description, String imageUri) {
            heard.add(name + "|" + description + "|" + imageUri);
        }
        public void onDecksLoaded(List<Deck> decks) { heard.add(decks); }
    }

    @Before
    public void setUp() throws Exception {
        startHost();
        // The uid is kept because the expected storage paths for a user's own decks and the
        // purchase keys include it.
        uid = FirebaseAuth.getInstance().signInLocalUser("ann@example.com").getUid();
        repository = new DeckRepository(RuntimeEnvironment.getApplication(), new Recorder());
    }

    private static void set(String path, Object value) {
        // setValue is not awaited here, so tests settle after calling the repository before they
        // read any results.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    private static Deck deck(int id, String name, int count, boolean substrate) {
        Deck deck = new Deck();
        deck.setId(id);
        deck.setName(name);
        deck.setCount(count);
        deck.setSubstrate(substrate);
        return deck;
    }

    @Test
    public void addDeckBuildsImagePathsByIdRange() {
        // Together these four decks show how paths are built by id. Id 999 goes under
        // decks/<name>. Id 4 with substrate adds an _en suffix to both the folder and the file. Id
        // 1000 goes under user_decks/<uid>. Id 2000 with front images already set keeps them.
        Deck shared = deck(999, "owl", 2, false);
        repository.addDeck(shared);
        // A count of 2 yields two files numbered from 001 with three digits, for example
        // owl_001.jpg and owl_002.jpg.
        assertEquals(Arrays.asList("gs://app-bucket.example/decks/owl/owl_001.jpg",
                "gs://app-bucket.example/decks/owl/owl_002.jpg"), shared.getFrontImages());

        Deck frames = deck(4, "frames", 1, true);
        repository.addDeck(frames);
        assertEquals("gs://app-bucket.example/decks/frames_en/frames_en_001.jpg", frames.getFrontImages().get(0));

        Deck own = deck(1000, "mine", 1, false);
        repository.addDeck(own);
        assertEquals("gs://app-bucket.example/user_decks/" + uid + "/mine/mine_001.jpg", own.getFrontImages().get(0));

        Deck local = deck(2000, "sea", 1, false);
        // Front images set beforehand are the only images this deck has, and addDeck leaves them
        // exactly as given.
        local.setFrontImages(Arrays.asList("/files/Android/deck1/sea_000.jpg"));
        repository.addDeck(local);
        assertEquals(Arrays.asList("/files/Android/deck1/sea_000.jpg"), local.getFrontImages());
        // No settle is needed here, because addDeck reports each deck through onDeckLoaded before
        // it returns, in call order.
        assertEquals(Arrays.asList(shared, frames, own, local), heard);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void signedInUserGetsEveryDeckAvailableAndOwnDecks() throws Exception {
        set("user_decks/" + uid + "/mine/available", false);
        repository.loadDecks();
        settle(200);
        // Only the final callback, the full deck list, is checked; earlier callbacks are ignored.
        List<Deck> decks = (List<Deck>) heard.get(heard.size() - 1);
        assertEquals(5, decks.size());
        // The user's own deck is the fifth and last entry. Its back image is built under
        // user_decks/<uid>/<name>.
        Deck mine = decks.get(4);
        assertEquals("gs://app-bucket.example/user_decks/" + uid + "/mine/back.jpg", mine.getBackImage());
        for (Deck deck : decks) assertTrue(deck.isAvailable());
    }

    @Test
    public void countAndDemoHaveDefaults() throws Exception {
        // The first call runs with no purchase data, so the defaults must come back as count 0 and
        // showDemo true, recorded as "0/true".
        repository.loadCountAndDemo();
        settle(50);
        set("purchases/" + uid + "/count", 7);
        set("purchases/" + uid + "/show_demo", false);
        repository.loadCountAndDemo();
        settle(50);
        assertEquals(Arrays.asList("0/true", "7/false"), heard);
    }

    @Test
    public void userDeckDetailsComeWithThePictureAddress() throws Exception {
        set("user_decks/" + uid + "/mine/name", "mine");
        set("user_decks/" + uid + "/mine/description", "My cards");
        // A real file under the temporary storage root lets the storage host answer with a file
        // uri for back.jpg.
        File back = new File(storage.getRoot(), "user_decks/" + uid + "/mine/back.jpg");
        assertTrue(back.getParentFile().mkdirs() && back.createNewFile());
        FirebaseStorage.getInstance().setRootDirectory(storage.getRoot());
        repository.loadDeck(true, "mine");
        // Both requests go out before settling. The expected list puts the missing deck first,
        // ahead of the one requested earlier.
        repository.loadDeck(true, "gone");
        settle(50);
        // A deck with no data reports "Not found" for both the name and the description, and a
        // null image address.
        assertEquals(Arrays.asList("Not found|Not found|null", "mine|My cards|" + Uri.fromFile(back)), heard);
    }

    @Test
    public void purchaseIsRecordedUnderUserKeyAndTime() throws Exception {
        // The part of the product id after the dot becomes a key, followed by the time, and the
        // order id is stored as token.
        repository.recordPurchase("metacards.donate3", "order.1", 1500L);
        // After sign-out, the second purchase is filed under the key 0 instead of a uid.
        FirebaseAuth.getInstance().signOut();
        repository.recordPurchase("metacards.donate1", "order.2", 1600L);
        final List<Object> values = new ArrayList<>();
        // Reads the whole purchases node once to check both writes together.
        FirebaseDatabase.getInstance().getReference("purchases").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                values.add(snapshot.child(uid + "/donate3/1500/token").getValue());
                values.add(snapshot.child("0/donate1/1600/token").getValue());
                // Checks only that date_time was written, because its value is not fixed by the
                // test.
                values.add(snapshot.child("0/donate1/1600/date_time").getValue() != null);
            }
            public void onCancelled(DatabaseError error) { }
        });
        settle(20);
        assertEquals(Arrays.asList("order.1", "order.2", true), values);
        assertFalse(heard.contains("error"));
    }
}
