package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the album art of the latest tracks, fetched in the background by URL.
 */
public final class AlbumArtCache {

    private static final String TAG = "AlbumArtCache";
    private static final int MAX_IMAGES = 12;

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mCache = new LruCache<>(MAX_IMAGES);
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    private AlbumArtCache() {
    }

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String artUrl) {
        return mCache.get(artUrl);
    }

    /**
     * Downloads and decodes the image in the background, then caches it and runs onFetched on the
     * main thread. Nothing runs when the image cannot be read.
     */
    public void fetch(final String artUrl, final Runnable onFetched) {
        mExecutor.execute(() -> {
            try (InputStream in = new URL(artUrl).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mCache.put(artUrl, bitmap);
                        onFetched.run();
                    });
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot fetch " + artUrl, e);
            }
        });
    }
}
