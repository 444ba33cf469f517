/*
 * Thin static wrappers over String: strip every whitespace character, split by a regex, and join
 * parts with no separator.
 */
package com.zalralor.helpers;

public class StringHelper {
    public static String removeSpaces(String s) {
        return s.replaceAll("\\s", "");
    }

    public static String[] explode(String s, String regex) {
        return s.split(regex);
    }

    public static String build(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
