/*
 * Loads a bitmap into an ImageView off the main thread and shows it on the main thread. Local
 * paths are decoded directly. Other urls are read from a file cache under cacheDir when the file
 * exists; otherwise they are downloaded from Firebase Storage, decoded and written to that cache.
 * Each load's subscription is stored in the view's tag so cancel can dispose it, and a failure
 * puts a stock error icon in the view. setCacheDir must run before remote loads, because both the
 * cache lookup and the cache write build their paths from it.
 */
package com.alrirex.metacards.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.alrirex.metacards.ui.ImageViewTwoState;
import com.alrirex.metacards.utils.DeckFiles;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.storage.FirebaseStorage;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public class ImageLoader {
    private static final String TAG = "ImageLoader";

    /**
     * Shared root for cached downloads; null until setCacheDir is called.
     */
    private static String cacheDir;

    /**
     * Side -1 selects neither face in onSuccess, so this suits plain ImageViews.
     */
    public static void load(final ImageView target, String url) {
        loadSide(target, url, -1);
    }

    public static void loadSide(final ImageView target, String url, final int side) {
        Single<Bitmap> source;
        // A url containing "Android" is treated as a local file path and decoded straight from
        // disk, bypassing the cache.
        if (url.contains("Android")) {
            source = loadFromFile(url);
        } else {
            File cachedFile = new File(DeckFiles.buildDeckPath(cacheDir, url));
            // The cache is checked once, at call time. A download's file appears there only once
            // it is whole, so it is used by a later load.
            if (cachedFile.exists()) {
                source = loadCached(url);
            } else {
                source = downloadBitmap(url);
            }
        }

        // Work runs on the io scheduler and the result is delivered on the main thread, where
        // touching the view is allowed.
        source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(createTarget(target, url, side));
    }

    private static SingleObserver<Bitmap> createTarget(final ImageView view, final String url, final int side) {
        return new SingleObserver<Bitmap>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log.d("ImageLoading", "onSubscribe view " + view.hashCode() + " url " + url);
                // The subscriptions are kept together as the view's tag, so cancel() reaches the
                // loads of both sides. This replaces any other tag the view held.
                if (view.getTag() instanceof CompositeDisposable
                        && !((CompositeDisposable) view.getTag()).isDisposed()) {
                    ((CompositeDisposable) view.getTag()).add(d);
                } else view.setTag(new CompositeDisposable(d));
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                if (view instanceof ImageViewTwoState) {
                    final ImageViewTwoState imageViewTwoState = (ImageViewTwoState) view;
                    Log.d("ImageLoading", "onNext view " + view.hashCode() + " url " + imageViewTwoState.getImageLink(1));
                    // 1 is the front side, 0 the back side
                    switch (side) {
                        case 1:
                            imageViewTwoState.setFrontImageBitmap(bitmap);
                            break;
                        case 0:
                            imageViewTwoState.setBackImageBitmap(bitmap);
                            break;
                    }
                } else {
                    view.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Failures end here, including a null decode result: the message goes to
                // Crashlytics and the view gets a system close icon.
                Crashlytics.log(Log.ERROR, TAG, "onError: " + e.getMessage());
                view.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            }

        };
    }

    /**
     * Disposes every subscription collected in the tag, since CompositeDisposable is itself a
     * Disposable; a tag that is not a Disposable is left alone.
     */
    public static void cancel(ImageViewTwoState imageView) {
        if (imageView.getTag() != null && imageView.getTag() instanceof Disposable) {
            ((Disposable) imageView.getTag()).dispose();
        }
    }

    private static Single<Bitmap> downloadBitmap(final String url) {
        return Single.create(new SingleOnSubscribe<byte[]>() {
            // The emitter and the getBytes task go to FirebaseTaskListener; with the 1048576-byte
            // cap, a larger object fails instead of downloading.
            @Override
            public void subscribe(SingleEmitter<byte[]> e) throws Exception {
                // download at most 1 MiB from Firebase Storage
                FirebaseTaskListener.subscribe(e, FirebaseStorage.getInstance().getReferenceFromUrl(url).getBytes(1048576L));
            }
        }).map(new Function<byte[], Bitmap>() {
            @Override
            public Bitmap apply(byte[] bytes) throws Exception {
                // decodeByteArray returns null for unreadable data; writeBitmap then skips the
                // write, and RxJava rejects a null from map, so the observer gets onError.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The cache write comes before the bitmap is emitted, and its errors are
                // swallowed, so a failed write only loses caching, never the image.
                writeBitmap(bitmap, new File(DeckFiles.buildDeckPath(cacheDir, url)));
                return bitmap;
            }
        });
    }

    private static Single<Bitmap> loadCached(final String url) {
        // decodeFile returns null for an unreadable file, which fromCallable turns into an error.
        return Single.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return decode();
            }

            public Bitmap decode() {
                return BitmapFactory.decodeFile(DeckFiles.buildDeckPath(cacheDir, url));
            }
        });
    }

    private static Single<Bitmap> loadFromFile(final String path) {
        // As with the cache, a null from decodeFile becomes an error rather than an empty view.
        return Single.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return decode();
            }

            public Bitmap decode() {
                return BitmapFactory.decodeFile(path);
            }
        });
    }

    private static void writeBitmap(Bitmap bitmap, File file) {
        OutputStream outputStream = null;
        if (bitmap == null) return;
        try {
            // The temp file sits in the target's own directory so renameTo stays within one file
            // system.
            File partFile = File.createTempFile("download", null, file.getParentFile());

            outputStream = new FileOutputStream(partFile);
            // Re-encoded as JPEG at quality 80, so the cached copy is not the downloaded bytes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.close();
            // Renamed into place only when written whole, so a load never decodes a part file.
            partFile.renameTo(file);
        } catch (Exception e) {
            // Errors are only printed, so a failed cache write never reaches the caller.
            e.printStackTrace();
        } finally {
            // Closing twice is harmless here; this covers the path where compress or the first
            // close threw.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void setCacheDir(String path) {
        cacheDir = path;
    }
}
