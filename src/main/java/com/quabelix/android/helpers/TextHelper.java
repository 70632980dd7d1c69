/*
 * Reads an input stream to its end and returns the contents as a String, decoding with the
 * platform default charset in chunks of 4096 characters; the stream is left open for the caller.
 */
package com.quabelix.android.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class TextHelper {

    public static String streamToString(InputStream stream) throws IOException {
        InputStreamReader reader = new InputStreamReader(stream, Charset.defaultCharset());
        char[] buf = new char[4096];
        StringBuilder builder = new StringBuilder(16384);

        while (true) {
            int len = reader.read(buf);
            if (len == -1) {
                break;
            }
            builder.append(buf, 0, len);
        }

        return builder.toString();
    }

}
