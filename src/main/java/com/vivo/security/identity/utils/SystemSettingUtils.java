/*
 * Wraps Settings.System reads and writes so that callers never receive an exception. Every method
 * returns a fallback, or writes nothing, when the resolver is null or the name is empty. Any
 * exception thrown is printed and swallowed. Numeric reads fall back to 0, and string reads fall
 * back to the caller's default or to null.
 */
package com.vivo.security.identity.utils;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

public final class SystemSettingUtils {

  /**
   * A null constant that the one-argument string getter returns as its fallback.
   */
  public static final String NULL_STRING = null;

  private SystemSettingUtils() {
  }

  public static int getInt(ContentResolver cr, String name) {
    if (cr != null && !TextUtils.isEmpty(name)) {
      int value = 0;
      try {
        // Settings.System.getInt throws when the setting is missing or not an integer, and the
        // catch then leaves 0. As a result, a stored 0 and a missing setting look the same to
        // callers.
        value = Settings.System.getInt(cr, name);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return value;
    } else {
      return 0;
    }
  }

  public static long getLong(ContentResolver cr, String name) {
    if (cr != null && !TextUtils.isEmpty(name)) {
      long value = 0;
      try {
        // Works like getInt: a missing or non-numeric setting yields 0.
        value = Settings.System.getLong(cr, name);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return value;
    } else {
      return 0;
    }
  }

  public static String getString(ContentResolver cr, String name, String defaultValue) {
    if (cr != null && !TextUtils.isEmpty(name)) {
      String value = defaultValue;
      try {
        value = Settings.System.getString(cr, name);
        // Settings.System.getString returns null for a missing setting, and that null is replaced
        // here by the caller's default.
        if (value == null) {
          value = defaultValue;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return value;
    } else {
      return defaultValue;
    }
  }

  public static String getString(ContentResolver cr, String name) {
    if (cr != null && !TextUtils.isEmpty(name)) {
      String value = NULL_STRING;
      try {
        // No default is applied here, so a missing setting returns null.
        value = Settings.System.getString(cr, name);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return value;
    } else {
      return NULL_STRING;
    }
  }

  public static void putInt(ContentResolver cr, String name, int value) {
    if (cr != null && !TextUtils.isEmpty(name)) {
      try {
        Settings.System.putInt(cr, name, value);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void putLong(ContentResolver cr, String name, long value) {
    if (cr != null && !TextUtils.isEmpty(name)) {
      try {
        Settings.System.putLong(cr, name, value);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void putString(ContentResolver cr, String name, String value) {
    // Null or empty values are never written, so this method cannot set a setting to an empty
    // string.
    if (cr != null && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
      try {
        Settings.System.putString(cr, name, value);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
