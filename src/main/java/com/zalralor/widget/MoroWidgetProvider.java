/*
 * Passes widget updates to MoroWidgetUpdateService, forwards airplane-mode broadcasts to the
 * player, and creates the shared MediaPlayerService lazily from the music feed. getMediaStreamer
 * starts the feed load and returns at once. The first callers therefore get null, and a call made
 * after DataAccess has posted the playlist on the main thread gets the player.
 */
package com.zalralor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.models.MediaItem;
import com.zalralor.streaming.MediaPlayerService;

import java.util.ArrayList;

/** The widget: its updates start MoroWidgetUpdateService, which builds it; it holds the app's one player. */
public class MoroWidgetProvider extends AppWidgetProvider {
    public static final String TAG = MoroWidgetProvider.class.getName();
    /**
     * Static, so the one player outlives the provider objects the system creates for each
     * broadcast.
     */
    private static MediaPlayerService mediaStreamer;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.startService(new Intent(context, MoroWidgetUpdateService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The broadcast's "state" extra tells whether airplane mode is now on; with no player yet,
        // the broadcast is ignored.
        if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction()) && mediaStreamer != null) {
            mediaStreamer.airplaneModeChanged(intent.getBooleanExtra("state", false));
        }
    }

    /** The app's one player, or null until the music feed, whose load this starts, has arrived. */
    public static MediaPlayerService getMediaStreamer(final Context context) {
        if (mediaStreamer == null) {
            String url = ConfigurationManager.getConfig(context).getMusicUrl();
            // useCache with a one-hour maximum age (3600000 ms) lets calls within that hour take
            // the playlist from DataAccess's cache instead of fetching again.
            DataAccess.getInstance().getData(url, true, AppSections.MUSIC, new OnDataReadyListener() {
                @SuppressWarnings("unchecked")
                public void onDataReady(Object data) {
                    // Several calls before the feed arrives each queue a load; this check keeps
                    // only the first playlist to arrive.
                    if (mediaStreamer == null) {
                        // The application context is stored, not the caller's context, since the
                        // player is static and long-lived.
                        mediaStreamer = new MediaPlayerService(context.getApplicationContext(), (ArrayList<MediaItem>) data);
                    }
                }

                public void onDataError(Exception e, String type) {
                    // A failed load is only logged; mediaStreamer stays null, so the next call
                    // tries again.
                    Logger.loge(TAG, e.getMessage());
                }

                public void onDataError(Exception e) {
                    Logger.loge(TAG, e.getMessage());
                }
            }, 3600000L);
        }
        return mediaStreamer;
    }
}
