/*
 * Reads Android system properties by reflection and uses them to pick a build number string.
 * getSystemProperty is the single entry point the other methods call. The private checks test the
 * network-entry and operator-entry flags.
 */
package com.vivo.analytics.util;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * 该工具类用于读取系统属性及版本号等手机基本信息
 */
public final class PhoneUtils {
    private final static String TAG = "PhoneUtils";

    private PhoneUtils() {
        // Throwing here blocks instantiation even through reflection.
        throw new UnsupportedOperationException("");
    }

    // 根据系统属性选择对应的版本号
    private static String getBuildNumber() {
        if ("yes".equals(getSystemProperty("ro.vivo.net.entry", "no"))) {
            // Priority: the network-entry version first, then the CMCC version, then the BBK
            // version, each falling back to Build.DISPLAY.
            return getSystemProperty("ro.build.netaccess.version", android.os.Build.DISPLAY);
        } else {
            if (getSystemProperty("ro.vivo.op.entry", "no").contains("CMCC")) {
                LogUtil.i(TAG, "build_number ---ro.cmcc.test");
                return getSystemProperty("ro.cmcc.version", android.os.Build.DISPLAY);
            }
            /* YD分支版本号添加-YD版本 */
            String buildNumber = getSystemProperty("ro.build.version.bbk", android.os.Build.DISPLAY);
            if (getSystemProperty("ro.sys.optr.version", "0").equals("1")) {
                if (buildNumber.indexOf("_") >= 0) {
                    // Only the first underscore is changed, e.g. "PD1_A_1.2" becomes
                    // "PD1-YD_A_1.2"; a number without an underscore is left as is.
                    buildNumber = buildNumber.replaceFirst("_", "-YD_");
                }
            }
            return buildNumber;
        }
    }

    private static boolean isCmcc() {
        if (getSystemProperty("ro.vivo.op.entry", "no").contains("CMCC")) {
            return true;
        }
        return false;
    }

    private static boolean isNetEntry() {
        if ("yes".equals(getSystemProperty("ro.vivo.net.entry", "no"))) {
            return true;
        }
        return false;
    }

    public static String getSystemProperty(String property, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", new Class<?>[]{String.class});
            // A null target calls the static SystemProperties.get(String); any reflection failure
            // prints a stack trace and keeps the default.
            value = (String) getMethod.invoke(null, new Object[]{
                    property
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty result also falls back, so the default is returned whenever the property
        // is unset.
        if (value == null || value.length() == 0) {
            value = defaultValue;
        }
        return value;
    }
}
