/*
 * Builds a build-number string from Android system properties read by reflection, falling back to
 * Build.DISPLAY when a property is missing. getBuildNumber checks the net-entry flag before the
 * CMCC flag, and only when neither matches does it read the default property and possibly rewrite
 * it.
 */
package com.vivo.security.identity.utils;

import android.os.Build;

import java.lang.reflect.Method;

public final class PhoneUtils {

  /**
   * Throwing here blocks instantiation even through reflection.
   */
  private PhoneUtils() {
    throw new UnsupportedOperationException("");
  }

  public static String getBuildNumber() {
    if (isForNetEntry()) {
      return getSystemProperties("ro.build.netaccess.version", Build.DISPLAY);
    } else if (isForCMCC()) {
      return getSystemProperties("ro.cmcc.version", Build.DISPLAY);
    } else {
      String buildNumber = getSystemProperties("ro.build.version.bbk", Build.DISPLAY);
      String isYouDao = getSystemProperties("ro.sys.optr.version", "0");
      // When ro.sys.optr.version is "1", "-YD" is inserted before the first underscore, so
      // "PD1_A_1.0" becomes "PD1-YD_A_1.0". A build number without an underscore is left
      // unchanged.
      if (isYouDao.equals("1")) {
        int index = buildNumber.indexOf("_");
        if (index >= 0) {
          buildNumber = buildNumber.replaceFirst("_", "-YD_");
        }
      }
      return buildNumber;
    }
  }

  private static boolean isForCMCC() {
    return getSystemProperties("ro.vivo.op.entry", "no").contains("CMCC");
  }

  private static boolean isForNetEntry() {
    return "yes".equals(getSystemProperties("ro.vivo.net.entry", "no"));
  }

  public static String getSystemProperties(String key, String defaultvalue) {
    String value = defaultvalue;
    try {
      Class<?> clazz = Class.forName("android.os.SystemProperties");
      // Calls the one-argument get(String). Any reflection failure keeps the default, and a null
      // or empty result also falls back to it.
      Method get = clazz.getMethod("get", new Class[]{String.class});
      value = (String) get.invoke(null, new Object[]{key});
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (value == null || value.length() == 0) {
      value = defaultvalue;
    }
    return value;
  }
}
