/*
 * Looks up the active network through ConnectivityManager; a missing service, no active network,
 * or one that is not connected all count as offline. getNetworkState returns the same code as
 * getNetworkType, and getNetType gives it as text, e.g. "1" for TYPE_WIFI and "-1" when offline.
 */
package com.vivo.analytics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * @return ConnectivityManager.TYPE_*，无网络时 -1
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static int getNetworkState(Context context) {
        return getNetworkType(context);
    }

    public static String getNetType(Context context) {
        return String.valueOf(getNetworkType(context));
    }
}
