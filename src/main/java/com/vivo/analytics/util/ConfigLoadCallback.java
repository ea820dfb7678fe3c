/*
 * Receives the result of one appId's config request started by ReportConfigManager. Success and
 * failure both clear that appId's refreshing flag in the owner, so a later sync can start. Only
 * success saves the config.
 */
package com.vivo.analytics.util;

import android.content.Context;

import com.vivo.analytics.request.RequestError;
import com.vivo.analytics.request.RequestListener;

import org.json.JSONObject;

final class ConfigLoadCallback implements RequestListener {

    final ReportConfigManager owner;

    final String appId;

    final Context context;

    ConfigLoadCallback(ReportConfigManager owner, String appId, Context context) {
        this.owner = owner;
        this.appId = appId;
        this.context = context;
    }

    @Override
    public final void onError(RequestError error) {
        LogUtil.i("ReportConfigManager", "onDataLoadFailed() " + error.getMessage());
        owner.refreshing.put(appId, false);
    }

    @Override
    public final void onSuccess(JSONObject json, long dataCost) {
        LogUtil.i("ReportConfigManager", "onDataLoadSucceeded");
        // The request time is stored first, so a sync within the one-day interval is skipped. The
        // JSON is then saved, and loadConfig runs for the same appId.
        EventDbManager.getInstance(context).setLastRequestTime(appId, System.currentTimeMillis());
        EventDbManager.getInstance(context).saveConfig(appId, json);
        EventDbManager.getInstance(context).loadConfig(appId);
        owner.refreshing.put(appId, false);
    }
}
