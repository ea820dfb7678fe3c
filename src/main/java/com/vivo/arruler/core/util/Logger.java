/*
 * Wraps android.util.Log so that debug and error output appears only when the system property
 * persist.sys.log.ctrl is "yes". The property is read through reflection on the hidden
 * SystemProperties class, and the answer is cached in static fields.
 */
package com.vivo.arruler.core.util;

import android.util.Log;

import java.lang.reflect.Method;

public class Logger {
    static boolean initialized = false;
    static boolean enabled = false;

    public static boolean isEnabled() {
        // After the first call the property is never read again, so a change takes effect only in
        // a new process.
        if (initialized) {
            return enabled;
        }
        enabled = readLogSwitch();
        initialized = true;
        return enabled;
    }

    private static boolean readLogSwitch() {
        Class<?> c = null;
        boolean enable = false;
        try {
            c = Class.forName("android.os.SystemProperties");
            if (c == null) {
                return false;
            }
            Method get = c.getMethod("get", String.class, String.class);
            if (get == null) {
                return false;
            }
            // Defaults to "no". Any value other than exactly "yes", or any reflection failure,
            // leaves logging off.
            String str = (String) (get.invoke(null, "persist.sys.log.ctrl", "no"));
            if (str != null && str.equals("yes")) {
                enable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return enable;
    }

    public static int debug(String tag, String msg){
        if (isEnabled()) {
            return Log.d(tag, msg);
        }
        // Disabled calls return -1 instead of Log's result.
        return -1;
    }

    public static int errorWithThrowable(String tag, String msg, Throwable tr) {
        if (isEnabled()) {
            return Log.e(tag, msg, tr);
        }
        return -1;
    }

    public static int error(String tag, String msg) {
        if (isEnabled()) {
            return Log.e(tag, msg);
        }
        return -1;
    }
}
