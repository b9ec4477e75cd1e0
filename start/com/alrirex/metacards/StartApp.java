/*
 * Holds the shared host helpers and a single launch test. startHost prepares image loading and the
 * seeded database and storage, and must run before any activity is built. settle advances the
 * paused main looper so that background results arrive. screenshot and printTexts write out what
 * the launched LoginActivity shows.
 */
package com.alrirex.metacards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alrirex.metacards.ui.activities.LoginActivity;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The app's start in its Robolectric host: run it with `mvn -q test -Dtest=StartApp`. It does the
 * host's part, as a device and the servers would before the launcher activity, launches
 * LoginActivity, writes the screen (dialogs included) to target/start.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Starts Picasso's provider (a device starts it with the app) and seeds the database and
     * storage stand-ins from stubs/data.
     */
    public static void startHost() throws IOException {
        // The native graphics runtime looks up its buffer classes on first use; doing that here, on
        // the main thread, keeps an image load on a worker thread that is being cancelled from it.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // Picasso.get() takes its context from this provider, so it has to be registered before
        // any screen loads images.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.alrirex.metacards.com.squareup.picasso");
        // The paths are relative to the working directory, so the tests must run from the project
        // root.
        FirebaseDatabase.getInstance().loadJson(new String(
                Files.readAllBytes(Paths.get("stubs/data/database.json")), StandardCharsets.UTF_8));
        FirebaseStorage.getInstance().setRootDirectory(new File("stubs/data/storage"));
    }

    /**
     * Lets background work (database, image loads) come back to the main thread: the clock moves
     * on by the given time in 10 ms steps.
     */
    public static void settle(long millis) throws InterruptedException {
        // For example, 300 ms gives 30 steps. Each step advances the looper's clock by 10 ms and
        // runs what has become due, then sleeps 2 ms of real time so worker threads can post their
        // results.
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /**
     * Writes the whole screen, dialogs included, as a PNG. Robolectric's screenshot of a lone
     * window needs Java 21, so a screen without dialogs is drawn from the activity's own window.
     */
    public static void screenshot(Activity activity, String path) throws IOException {
        Bitmap screen;
        // Dismissed dialogs can remain in the shown list, so only dialogs still showing send this
        // down the full-screen path.
        if (ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing)) {
            screen = InstrumentationRegistry.getInstrumentation().getUiAutomation().takeScreenshot();
        } else {
            View root = activity.getWindow().getDecorView();
            // The decor view must already be laid out, because a zero width or height makes
            // createBitmap throw.
            screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Prints the texts of the activity and of the dialogs showing over it. */
    public static void printTexts(Activity activity) {
        printTexts(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("-- dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void printTexts(View view) {
        // Skips invisible and gone views along with everything under them.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only TextViews with non-empty text are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        startHost();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // 500 ms lets the login screen finish its loads before it is captured.
        settle(500);
        screenshot(login, "target/start.png");
        printTexts(login);
    }
}
