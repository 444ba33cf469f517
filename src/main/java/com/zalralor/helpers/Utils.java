package com.zalralor.helpers;

public class Utils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
