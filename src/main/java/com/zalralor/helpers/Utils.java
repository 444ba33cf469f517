/*
 * Small static helpers: a null-or-empty string check, and reading a stream to its end as UTF-8
 * text.
 */
package com.zalralor.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The whole stream as UTF-8 text. */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop ends when read returns -1 at end of stream; closing the stream is left to the
        // caller.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
