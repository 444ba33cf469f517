/*
 * Callbacks DataAccess posts on the main thread: parsed data, or a failure with its type.
 */
package com.zalralor.events;

public interface OnDataReadyListener {
    void onDataReady(Object data);

    void onDataError(Exception e, String type);

    void onDataError(Exception e);
}
