/*
 * Plays a playlist one item at a time with android.media.MediaPlayer and reports to a static list
 * of observers. startStreaming builds a fresh player for the current index and prepares it
 * asynchronously. onPrepared then calls resume, which starts playback, sets PLAYING and posts
 * progressUpdater; the updater repeats every second while the state stays PLAYING. Every change of
 * the state field goes through setState, which notifies each observer; isPlaying and the progress
 * getters read that field, not the player.
 */
package com.zalralor.streaming;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.helpers.Logger;
import com.zalralor.models.MediaItem;

import java.util.ArrayList;

/**
 * The app's player: streams the music feed's playlist through android.media.MediaPlayer and tells every
 * registered observer of its state, its progress while playing and airplane-mode changes.
 */
public class MediaPlayerService implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    public static final String TAG = MediaPlayerService.class.getName();
    /**
     * Static, so observers registered before an instance exists still hear from it; the list is
     * shared by all instances.
     */
    private static final ArrayList<MediaPlayerObserver> observers = new ArrayList<MediaPlayerObserver>();
    private final Context context;
    private final ArrayList<MediaItem> playlist;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private int current = 0;
    private MediaPlayerStates state;

    /**
     * Stops rescheduling itself once the state leaves PLAYING, and resume posts it again;
     * iterating a copy lets an observer register or unregister during the callback.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (isPlaying()) {
                for (MediaPlayerObserver observer : new ArrayList<MediaPlayerObserver>(observers)) {
                    observer.handleProgressChanged(getProgress(), getElapsedTime());
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    public MediaPlayerService(Context context, ArrayList<MediaItem> playlist) {
        this.context = context;
        this.playlist = playlist;
        // Observers already registered receive IDLE during construction.
        setState(MediaPlayerStates.IDLE);
    }

    public static void registerObserver(MediaPlayerObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static void unRegisterObserver(MediaPlayerObserver observer) {
        observers.remove(observer);
    }

    private void setState(MediaPlayerStates newState) {
        state = newState;
        for (MediaPlayerObserver observer : new ArrayList<MediaPlayerObserver>(observers)) {
            observer.handleStateChanged(newState);
        }
    }

    /** Prepares the current item and plays it once prepared. */
    public void startStreaming() {
        // Releasing the old player first lets next and previous replace whatever is playing.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        setState(MediaPlayerStates.LOADING);
        try {
            // Each MediaItem must carry a "url" value; on failure the player is dropped and the
            // state returns to IDLE, so prepared() stays false.
            player.setDataSource(getCurrentPlayingItem().getValue("url"));
            player.prepareAsync();
        } catch (Exception e) {
            Logger.loge(TAG, e.getMessage());
            player.release();
            player = null;
            setState(MediaPlayerStates.IDLE);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(MediaPlayerStates.COMPLETED);
    }

    public void pause() {
        // Only a PLAYING player is paused, so repeated pauses do nothing.
        if (player != null && isPlaying()) {
            player.pause();
            setState(MediaPlayerStates.PAUSED);
        }
    }

    public void resume() {
        // Needs a prepared player; it is reached from onPrepared, or from a caller resuming after
        // pause.
        player.start();
        setState(MediaPlayerStates.PLAYING);
        handler.post(progressUpdater);
    }

    /** The next item, the first after the last. */
    public void playNextItem() {
        // The playlist must not be empty, since its size is the modulus; with 3 items, index 2
        // becomes (2+1)%3 = 0.
        current = (current + 1) % playlist.size();
        startStreaming();
    }

    /** The previous item, the last before the first. */
    public void playPrevItem() {
        // Adding the size before subtracting keeps the value non-negative: with 3 items, index 0
        // becomes (0+3-1)%3 = 2.
        current = (current + playlist.size() - 1) % playlist.size();
        startStreaming();
    }

    public boolean isPlaying() {
        return state == MediaPlayerStates.PLAYING;
    }

    public MediaPlayerStates getPlayerState() {
        return state;
    }

    public MediaItem getCurrentPlayingItem() {
        return playlist.get(current);
    }

    private boolean prepared() {
        // The state is IDLE before any start or after a failed one and LOADING until onPrepared,
        // so duration and position are read only once preparation has finished.
        return player != null && state != MediaPlayerStates.LOADING && state != MediaPlayerStates.IDLE;
    }

    /** Percent of the current item played. */
    public int getProgress() {
        int duration = prepared() ? player.getDuration() : 0;
        // Multiplying by 100L before dividing avoids int overflow and keeps precision: 90000 ms of
        // 180000 ms gives 50; a zero or unknown duration gives 0.
        return duration > 0 ? (int) (player.getCurrentPosition() * 100L / duration) : 0;
    }

    /** Time played of the current item, as m:ss. */
    public String getElapsedTime() {
        int seconds = prepared() ? player.getCurrentPosition() / 1000 : 0;
        // Example: 125 seconds formats as 2:05, with minutes unpadded and seconds padded to two
        // digits.
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public boolean getAirplaneMode() {
        // Reads the global setting; any non-zero value means on, and 0 is the default when it is
        // unset.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** Tells the observers that airplane mode was turned on or off. */
    public void airplaneModeChanged(boolean isAirplaneMode) {
        for (MediaPlayerObserver observer : new ArrayList<MediaPlayerObserver>(observers)) {
            observer.handleAirplaneModeChanged(isAirplaneMode);
        }
    }
}
