/*
 * Reads two device identifiers. The telephony IMEI comes back null when the telephony service is
 * missing or the call is refused with a SecurityException; the other is ANDROID_ID from secure
 * settings.
 */
package com.vivo.analytics.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备标识
 */
public final class DeviceIdUtil {
    private static final String TAG = "DeviceIdUtil";

    private DeviceIdUtil() {
    }

    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // TelephonyManager.getImei needs API 26 or later.
            return manager == null ? null : manager.getImei();
        } catch (SecurityException e) {
            // API 29 起普通应用无权读取 IMEI
            LogUtil.e(TAG, e);
            return null;
        }
    }

    public static String getExtraId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
