/*
 * Wraps one private SharedPreferences file. getInstance builds a new wrapper on each call, but
 * Android returns the same cached preferences object for a given name, so all wrappers share
 * state.
 */
package com.vivo.security.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's private preferences.
 */
public class SettingSp {
    private static final String SP_NAME = "com_vivo_security_settings";
    private final SharedPreferences mSp;

    private SettingSp(Context context) {
        mSp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static SettingSp getInstance(Context context) {
        return new SettingSp(context);
    }

    public void putString(String key, String value) {
        // apply() updates memory at once and writes to disk later, so a process killed right after
        // may lose the write.
        mSp.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mSp.getString(key, defValue);
    }

    public void remove(String key) {
        mSp.edit().remove(key).apply();
    }
}
