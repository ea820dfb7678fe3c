/*
 * Keeps one ReportConfig per appId in a process-wide singleton and asks the server for a fresh
 * config at most once a day per appId. initConfig installs defaults and starts a sync. The sync
 * loads the stored config from the database and checks the last request time. If a day has passed,
 * it submits a request whose ConfigLoadCallback saves the result and clears the per-appId
 * refreshing flag that blocks overlapping syncs.
 */
package com.vivo.analytics.util;

import android.content.Context;

import com.vivo.analytics.monitor.MonitorConfigManager;
import com.vivo.analytics.request.RequestDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理上报数据相关的系统配置
 */
public final class ReportConfigManager {

  /**
   * 日志标签
   */
  private static final String TAG = "ReportConfigManager";

  /**
   * 配置更新的间隔时长（一天）
   */
  private static final long CACHE_INTERVAL_MS = 24 * 60 * 60 * 1000;

  /**
   * 静态内部类单例实现
   */
  private static final class InstanceHolder {
    private static final ReportConfigManager INSTANCE =
        new ReportConfigManager();
  }

  private static final Object LOCK = new Object();
  private Map<String, ReportConfig> configs = new ConcurrentHashMap<>();
  /**
   * ConfigLoadCallback also writes this map; a value is true while a sync for that appId is in
   * progress.
   */
  Map<String, Boolean> refreshing = new ConcurrentHashMap<>();

  private ReportConfigManager() {
  }

  /**
   * 获取ReportConfigManager实例.
   *
   * @return the instance
   */
  public static ReportConfigManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * 初始化指定appId的配置，并从服务端同步配置
   *
   * @param context the context
   * @param appId the app id
   */
  public final void initConfig(Context context, String appId) {
    // Resets the appId to defaults and clears its refreshing flag. CommonParams.init runs before
    // the sync because the request headers copy CommonParams.getParams().
    configs.put(appId, new ReportConfig());
    refreshing.put(appId, false);
    CommonParams.init(context);
    syncConfigFromServer(context, appId);
    MonitorConfigManager.getInstance().addConfig(appId);
  }

  /**
   * Sync config to local
   *
   * @param appId the app id
   * @param config the config
   */
  final void setConfig(String appId, HashMap<String, String> config) {
    LogUtil.i(TAG, "syncConfigToLocal:" + appId + "---Config:" + config.toString());
    LogUtil.i(TAG, "setConfig: " + appId);
    // A new object is built rather than the old one updated, so keys missing from the map fall
    // back to defaults, not to earlier values.
    ReportConfig reportConfig = new ReportConfig();
    reportConfig.updateFromMap(config);
    configs.put(appId, reportConfig);
  }

  /**
   * Gets report config.
   *
   * @param appId the app id
   * @return the report config
   */
  public final ReportConfig getConfig(String appId) {
    ReportConfig config = configs.get(appId);
    // An unknown appId gets a new default config that is not stored, so each such call returns a
    // separate object.
    return config == null ? new ReportConfig() : config;
  }

  /**
   * 从服务端获取上报数据的配置
   */
  public final void syncConfigFromServer(Context context, String appId) {
    if (context == null) {
      LogUtil.i(TAG, "syncConfigFromServer failed: null context");
      return;
    }
    // A missing flag counts as not refreshing.
    if (refreshing.get(appId) == null ? false : refreshing.get(appId)) {
      LogUtil.i(TAG, "syncConfigFromServer: isRefreshed");
      return;
    }
    refreshing.put(appId, true);
    LogUtil.i(TAG, "syncConfigFromServer: " + appId);
    EventDbManager.getInstance(context).loadConfig(appId);
    long lastRequestTime = getLastRequestTime(context, appId);
    // abs also treats a clock set backwards as recent. A request 10 hours ago (36000000 ≤ 86400000
    // ms) skips the network call and clears the flag.
    if (Math.abs(System.currentTimeMillis() - lastRequestTime) <= CACHE_INTERVAL_MS) {
      LogUtil.i(TAG, "get config info less than one day !!!!");
      refreshing.put(appId, false);
      return;
    }
    String url = getInstance().getConfig(appId).getConfigUrl();
    // The parameters are copied into a new map, so adding appId leaves the shared common
    // parameters untouched.
    HashMap<String, String> head = new HashMap<>(CommonParams.getParams());
    head.put("appId", appId);
    RequestDispatcher.submitRequest(appId, context, url, head,
        new ConfigLoadCallback(this, appId, context), 3);
  }

  private static void markRequestTime(Context context, String appId) {
    EventDbManager.getInstance(context).setLastRequestTime(appId,
        System.currentTimeMillis());
  }

  private static long getLastRequestTime(Context context, String appId) {
    return EventDbManager.getInstance(context).getLastRequestTime(appId);
  }

  public static void setLastRequestTime(Context context, String appId, long time) {
    LogUtil.i(TAG, "setLastRequestTime: ");
    EventDbManager.getInstance(context).setLastRequestTime(appId, time);
  }

}
