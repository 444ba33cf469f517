/*
 * Wraps android.util.Log; String.valueOf turns a null message into the text "null".
 */
package com.zalralor.helpers;

import android.util.Log;

public class Logger {
    public static void logd(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
