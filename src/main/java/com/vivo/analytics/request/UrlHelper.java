/*
 * Fills a parameter map with device, app and SDK values for outgoing requests, through a static
 * method on a class that cannot be instantiated. Each value is written with put, so an existing
 * key of the same name is replaced. A few keys are added only when their source is non-empty.
 */
package com.vivo.analytics.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.vivo.analytics.util.AppIdManager;
import com.vivo.analytics.util.DeviceIdUtil;
import com.vivo.analytics.util.DeviceInfo;
import com.vivo.analytics.util.DisplayUtils;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.RegionHelper;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.SimUtil;

import java.util.HashMap;
import java.util.Map;

public final class UrlHelper {
	private static final String TAG = "UrlHelper";

	private UrlHelper() {

	}

    public static void addCommonParams(final Context context, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        params.put("imei", DeviceIdUtil.getImei(context));
        params.put("model", Build.MODEL == null ? "UNKNOWN" : Build.MODEL);
        params.put("app_package", context.getPackageName());
        // If the package cannot be found, both version keys are left out and the error is logged
        // rather than thrown.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("app_version_code", Integer.toString(packageInfo.versionCode));
            params.put("app_version_name", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "Exception getting app version name", e);
        }
        DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(context);
        // Stored as width*height, for example 1080*2340.
        params.put("pixel", displayMetrics.widthPixels + "*" + displayMetrics.heightPixels);
        String extraId = DeviceIdUtil.getExtraId(context);
        // The e, product and sysversion keys are added only when non-empty, so the map may lack
        // them.
        if (!TextUtils.isEmpty(extraId)) {
            params.put("e", extraId);
        }

        if (!TextUtils.isEmpty(DeviceInfo.MODEL)) {
            params.put("product", DeviceInfo.MODEL);
        }

        if (!TextUtils.isEmpty(DeviceInfo.VERSION)) {
            params.put("sysversion", DeviceInfo.VERSION);

        }
        params.put("sdkversion", ReportConfig.SDK_CODE);

        // Milliseconds since boot, including deep sleep, so the value is not affected by
        // wall-clock changes.
        params.put("elapsedtime", String.valueOf(SystemClock.elapsedRealtime()));

        params.put("appId", String.valueOf(AppIdManager.getAppId()));
        SimUtil.collectSimInfo(context, params);

        // A null region is sent as the literal text "null", so the cm key is still present.
        params.put("cm", RegionHelper.REGION == null?"null":RegionHelper.REGION);
    }
}
