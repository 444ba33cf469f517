package com.zalralor.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalralor.constants.AppSections;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.Utils;
import com.zalralor.models.MediaItem;
import com.zalralor.models.RecentActivityModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the app's feeds over HTTP off the main thread, parses them by type and hands the result to the
 * listener on the main thread. Results are kept by URL with the time they arrived.
 */
public class DataAccess {
    private static DataAccess instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** URL to {arrival time (elapsed realtime), parsed result}; touched on the main thread only. */
    private final HashMap<String, Object[]> cache = new HashMap<String, Object[]>();

    public static synchronized DataAccess getInstance() {
        if (instance == null) {
            instance = new DataAccess();
        }
        return instance;
    }

    /** With useCache, a result of the URL younger than maxAgeMillis answers without a fetch. */
    public void getData(final String url, boolean useCache, final String type, final OnDataReadyListener listener,
            long maxAgeMillis) {
        final Object[] cached = cache.get(url);
        if (useCache && cached != null && SystemClock.elapsedRealtime() - (Long) cached[0] < maxAgeMillis) {
            mainHandler.post(() -> listener.onDataReady(cached[1]));
            return;
        }
        executor.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Object data = parse(type, Utils.read(in));
                mainHandler.post(() -> {
                    cache.put(url, new Object[] {SystemClock.elapsedRealtime(), data});
                    listener.onDataReady(data);
                });
            } catch (Exception e) {
                mainHandler.post(() -> listener.onDataError(e, type));
            }
        });
    }

    private static Object parse(String type, String body) throws Exception {
        if (AppSections.MUSIC.equals(type)) {
            JSONArray tracks = new JSONArray(body);
            ArrayList<MediaItem> playlist = new ArrayList<MediaItem>();
            for (int i = 0; i < tracks.length(); i++) {
                playlist.add(new MediaItem(RecentActivityModel.toMap(tracks.getJSONObject(i))));
            }
            return playlist;
        }
        return new RecentActivityModel(new JSONObject(body));
    }
}
