/*
 * Static, process-wide registry of app ids and their version names. initAppId reads the host app's
 * id from manifest meta-data and records it with the package version name. registerAppId adds
 * other client ids with a version given by the caller. Both save each newly seen id through
 * SelfDataPreferences, and getVersion falls back to the main app's version for unknown ids.
 */
package com.vivo.analytics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.analytics.selfdata.SelfDataPreferences;
import com.vivo.analytics.selfdata.SelfDataReporter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class AppIdManager {
    private static final String TAG = "AppIdManager";
    /**
     * "0" means unset. initAppId reads meta-data only while this parses to 0, so a non-zero id set
     * earlier through setAppId is kept.
     */
    private static String appId = "0";
    /**
     * Recorded when the package reports an empty version name.
     */
    private static final String NO_VERSION = "none_version";

    // 存储所有不同的appID
    private static LinkedList<String> appIds = new LinkedList<String>();
    /**
     * appId to version name.
     */
    private static Map<String, String> appVersions = new HashMap<String, String>();

    public static void initAppId(Context context) {
        // 从meta-data读取appId
        String packageName = context.getPackageName();
        Bundle appInfo = null;
        try {
            // If the package lookup fails, appInfo stays null and the meta-data branch is skipped,
            // leaving appId as it was.
            appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("VivoData.AppIdManager", e.toString());
        }

        if (appInfo != null) {
            // appId must be a decimal integer string here, otherwise parseInt throws.
            if (Integer.parseInt(appId) == 0) {
                appId = appInfo.getString(ReportConfig.APP_ID_KEY, "0");
            }
            // Covers meta-data stored as an integer: Bundle.getString returns the default "0" for
            // a non-string value, so an integer value of 123 is read by getInt below and becomes
            // "123".
            if (Integer.parseInt(appId) == 0) {
                LogUtil.i("VivoData.AppIdManager", "readAppId by string = 0");
                appId = String.valueOf(appInfo.getInt(ReportConfig.APP_ID_KEY, 0));
            }

        } else {
            Log.i("VivoData.AppIdManager", " readAppId: appInfo.metaData = null!!!");
        }

        // The list acts as a set, so each id is added and saved only the first time it is seen.
        if (!appIds.contains(appId)) {
            LogUtil.i(TAG, "appId = " + appId);
            appIds.add(appId);
            // store appid
            SelfDataPreferences.getInstance().saveAppId(appId);
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (!TextUtils.isEmpty(info.versionName)) {
                // The version is overwritten on every call, even for an id that is already known.
                appVersions.put(appId, info.versionName);
            } else {
                appVersions.put(appId, NO_VERSION);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    public static void registerAppId(String clientId, String version) {

        // The reporter's own id is never registered.
        if (clientId.equals(SelfDataReporter.SELF_DATA_APP_ID)) {
            return;
        }
        // An id that is already known keeps its first version; a later call with a different
        // version changes nothing.
        if (!appIds.contains(clientId)) {
            appIds.add(clientId);
            // store appid
            SelfDataPreferences.getInstance().saveAppId(clientId);
            appVersions.put(clientId, version);
        }
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static String getAppId() {
        return appId;
    }

    /**
     * Unknown ids fall back to the main app's version, which is null if initAppId never recorded
     * one.
     */
    public static String getVersion(String dstClientId) {
        if (appVersions.containsKey(dstClientId)) {
            return appVersions.get(dstClientId);
        }

        return appVersions.get(appId);
    }


    /**
     * Returns the live list, not a copy.
     */
    public static List<String> getAppIds() {
        return appIds;
    }

    public static boolean containsAppId(String appId) {
        return appIds.contains(appId);
    }
}
