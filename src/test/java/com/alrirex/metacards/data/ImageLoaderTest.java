/*
 * Exercises ImageLoader with native graphics, so bitmaps are really encoded and decoded. Local
 * file paths are decoded directly without caching. Remote gs addresses are fetched from the
 * storage host and kept in the cache directory. A missing image gets the error icon and leaves no
 * cache file.
 */
package com.alrirex.metacards.data;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alrirex.metacards.utils.DeckFiles;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File cacheDir;
    private int resourceShown;

    @Before
    public void setUp() throws Exception {
        startHost();
        cacheDir = folder.newFolder("temp");
        // The cache directory is a static setting, so each test points it at a fresh, empty
        // folder.
        ImageLoader.setCacheDir(cacheDir.getPath());
    }

    /** An ImageView that also remembers the last resource put into it. */
    private ImageView imageView() {
        return new ImageView(RuntimeEnvironment.getApplication()) {
            @Override
            public void setImageResource(int resId) {
                resourceShown = resId;
                super.setImageResource(resId);
            }
        };
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void localFileIsDecodedAndNotCached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File local = new File(context.getExternalFilesDir(null), "card.png");
        try (FileOutputStream out = new FileOutputStream(local)) {
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = imageView();
        ImageLoader.load(view, local.getPath());
        settle(50);
        // The decoded width of 20 matches the 20x30 bitmap written just above.
        assertEquals(20, shown(view).getWidth());
        // An empty cache directory shows that local images are never copied into it.
        assertEquals(0, cacheDir.list().length);
    }

    @Test
    public void remoteImageIsDownloadedOnceThenTakenFromCache() throws Exception {
        String url = "gs://app-bucket.example/decks/sea/sea_001.jpg";
        ImageView first = imageView();
        ImageLoader.load(first, url);
        settle(50);
        assertEquals(100, shown(first).getWidth());
        // DeckFiles.buildDeckPath maps the remote address to its file in the cache, which must
        // exist after the first load.
        assertTrue(new File(DeckFiles.buildDeckPath(cacheDir.getPath(), url)).exists());

        // Pointing storage at an empty folder makes any new download fail, so a picture shown by
        // the second load proves that it came from the cache.
        FirebaseStorage.getInstance().setRootDirectory(folder.newFolder("empty"));
        ImageView second = imageView();
        ImageLoader.load(second, url);
        settle(50);
        assertEquals(150, shown(second).getHeight());
    }

    @Test
    public void missingImageShowsTheErrorIcon() throws Exception {
        ImageView view = imageView();
        ImageLoader.load(view, "gs://app-bucket.example/decks/sea/missing.jpg");
        settle(50);
        assertEquals(android.R.drawable.ic_menu_close_clear_cancel, resourceShown);
        // A failed download leaves no file under the cache path for that address.
        assertFalse(new File(DeckFiles.buildDeckPath(cacheDir.getPath(), "gs://app-bucket.example/decks/sea/missing.jpg")).exists());
    }
}
