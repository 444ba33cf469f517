/*
 * The states MediaPlayerService reports to its observers through handleStateChanged.
 */
package com.zalralor.constants;

public enum MediaPlayerStates {
    LOADING, PLAYING, PAUSED, COMPLETED, DESTROYED, IDLE
}
