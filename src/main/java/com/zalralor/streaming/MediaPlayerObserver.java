/*
 * Callbacks MediaPlayerService makes to each registered observer; the service itself calls only
 * the state, progress-with-time and airplane-mode ones.
 */
package com.zalralor.streaming;

import com.zalralor.constants.MediaPlayerStates;

public interface MediaPlayerObserver {
    void handleStateChanged();

    void handleStateChanged(MediaPlayerStates state);

    void handleProgressChanged();

    void handleProgressChanged(int progress);

    void handleProgressChanged(int progress, String time);

    void handleAirplaneModeChanged(boolean isAirplaneMode);
}
