/*
 * Stream helpers that read a whole byte stream as UTF-8 text or copy bytes between streams in
 * 1024-byte chunks.
 */
package com.purplebrain.giftiz.sdk.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class GDKStreamUtil
{

    /**
     * Decodes the input as UTF-8 and closes the input stream in finally, even when reading throws.
     */
    public static String convertStreamToString(InputStream is)
            throws IOException {
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    /**
     * Closes and flushes neither stream. Returns the number of bytes copied; the int total wraps
     * negative past Integer.MAX_VALUE bytes.
     */
    public static int copyStream(InputStream is, OutputStream out) throws IOException {
        int total = 0;
        byte[] buffer = new byte[1024];
        int bytecount;
        while ((bytecount = is.read(buffer)) != -1){
            out.write(buffer, 0, bytecount);
            total += bytecount;
        }
        return total;
    }

}
