package com.zalralor.helpers;

import android.content.Context;

/** The app-wide context, for helpers that have none of their own. */
public class AppContext {
    private static Context context;

    public static void set(Context c) {
        context = c;
    }

    public static Context get() {
        return context;
    }
}
