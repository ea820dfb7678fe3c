/*
 * Reads the JVM defaults, which follow the device settings, giving values such as "CN", "zh" and
 * "Asia/Shanghai"; the country is "" when the locale has none.
 */
package com.vivo.security.identity.utils;

import java.util.Locale;
import java.util.TimeZone;

public class LocationUtils {

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
