/*
 * Static identity helpers: a random UUID string, a hex encoder, and an IMEI lookup that only
 * delegates to SystemUtils.getImei.
 */
package com.vivo.security.identity.utils;

import android.content.Context;

import com.vivo.security.ic.SystemUtils;

import java.util.UUID;

public class CommonUtils {

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /** lower-case hex of bytes, "" for null */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // %02x on a Byte gives two digits even for negative values, so {0x0a, (byte) 0xff}
                // becomes "0aff".
                sb.append(String.format("%02x", b));
            }
        }
        return sb.toString();
    }

    public static String getImei(Context context) {
        return SystemUtils.getImei(context);
    }
}
