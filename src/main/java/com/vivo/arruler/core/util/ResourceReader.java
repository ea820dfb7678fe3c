/*
 * Reads a raw resource fully into memory in 4 KiB chunks before decoding it. try-with-resources
 * closes the stream even when a read fails, and any IOException goes to the caller.
 */
package com.vivo.arruler.core.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceReader {
    /**
     * Reads a raw resource (e.g. a shader source) as UTF-8 text.
     */
    public static String readRawText(Context context, int rawId) throws IOException {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toString("UTF-8");
        }
    }
}
