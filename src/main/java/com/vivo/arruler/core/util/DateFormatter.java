/*
 * Formats an epoch-millisecond timestamp with a SimpleDateFormat pattern in the default locale and
 * time zone.
 */
package com.vivo.arruler.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

    public static String format(Long time, String fmt) {
        Date date = new Date(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat(fmt);
        return dateFormat.format(date);
    }
}
