/*
 * Eagerly built singleton that reads Settings.System strings through the ContentResolver kept by
 * init. getString returns defValue before init and when the key is unset or empty, and logs the
 * key with any value it does return.
 */
package com.vivo.analytics.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * 读取设备设置中的上报域名（com.vivo.analytics_onrt_key 等），设置了则替换默认域名
 */
public final class SettingsReader {
    private static final String TAG = "SettingsReader";
    private static final SettingsReader INSTANCE = new SettingsReader();
    private ContentResolver resolver;

    private SettingsReader() {
    }

    public static SettingsReader getInstance() {
        return INSTANCE;
    }

    public final void init(Context context) {
        // Only the resolver is kept, not the context.
        resolver = context.getContentResolver();
    }

    public final String getString(String key, String defValue) {
        if (resolver == null) {
            return defValue;
        }
        String value = Settings.System.getString(resolver, key);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        LogUtil.i(TAG, key + " : " + value);
        return value;
    }
}
