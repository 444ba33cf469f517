package com.zalralor.constants;

public class IntentExtras {
    /** The intent extra key for a name. */
    public static String get(String name) {
        return "com.zalralor.app_2474.extra." + name;
    }
}
