/*
 * Fetches a bitmap by URL on one background thread and waits up to ten seconds for it. Each
 * decoded bitmap is kept in a map, so a later call for the same URL returns it without a fetch.
 * getImage is synchronized, so calls run one at a time and the map is only touched under the
 * instance lock.
 */
package com.zalralor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalralor.helpers.Logger;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Images by URL, fetched off the calling thread and kept once decoded. */
public class ImageAccess {
    public static final String TAG = ImageAccess.class.getName();
    private static final ImageAccess instance = new ImageAccess();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public static ImageAccess getInstance() {
        return instance;
    }

    /** The decoded image, or null when it can't be fetched or decoded. */
    public synchronized Bitmap getImage(final String url, Context context) {
        Bitmap bitmap = cache.get(url);
        if (bitmap == null) {
            try {
                // The caller blocks in get for up to 10 seconds; a timeout, an I/O error, an
                // interruption or a decode failure leaves bitmap null.
                bitmap = executor.submit(() -> {
                    try (InputStream in = new URL(url).openStream()) {
                        return BitmapFactory.decodeStream(in);
                    }
                }).get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                Logger.loge(TAG, e.getMessage());
            }
            // A null result is not stored, so a later call for the same URL tries the fetch again.
            if (bitmap != null) {
                cache.put(url, bitmap);
            }
        }
        return bitmap;
    }
}
