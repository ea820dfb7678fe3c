/*
 * Static getters for device, app and screen facts, each reading one Android API on every call with
 * nothing cached. The two that can fail, app version and MAC address, catch every exception and
 * return "" instead of throwing.
 */
package com.vivo.security.identity.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;

public class DeviceUtils {

    /** vivo's model name, else Android's */
    public static String getPhoneModel() {
        return PhoneUtils.getSystemProperties("ro.product.model.bbk", Build.MODEL);
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getBuildVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /** milliseconds since the phone started */
    public static long getStartupTotalTime() {
        // Includes time spent in deep sleep, unlike uptimeMillis, and restarts from zero on each
        // reboot.
        return SystemClock.elapsedRealtime();
    }

    public static String getAppName(Context context) {
        // The label is resolved through PackageManager, so it follows the app's string resources
        // and the current locale.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAppVersion(Context context) {
        try {
            // Flag 0 asks for no extra package details; the catch covers NameNotFoundException,
            // and versionName itself may still be null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** the Wi-Fi MAC address as Android gives it to apps, "" when there is none */
    @SuppressWarnings("deprecation")
    public static String getLocalMacAddress(Context context) {
        try {
            // Uses the application context because a WifiManager taken from an Activity context
            // can leak that Activity on older Android versions.
            WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo();
            // Since Android 6, apps get a fixed placeholder here rather than the real address, so
            // the result is not unique per device.
            return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }

    /** width*height in pixels */
    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixel counts follow the current orientation, e.g. "1080*2340" upright and "2340*1080"
        // when turned.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public static int getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** the screen brightness setting (0-255), -1 when unknown */
    public static int getScreenBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }
}
