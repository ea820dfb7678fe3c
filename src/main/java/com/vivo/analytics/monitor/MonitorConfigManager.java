/*
 * Registry of per-app MonitorConfig objects, held in a lazily created holder-idiom singleton.
 * addConfig must run for an app before MonitorManager uses it, because getConfig returns null for
 * unknown ids and callers use the result directly.
 */
package com.vivo.analytics.monitor;

import java.util.HashMap;
import java.util.Map;

public final class MonitorConfigManager {
    private static final String TAG = "MonitorConfigManager";

    private Map<String, MonitorConfig> configs = new HashMap<>();

    private MonitorConfigManager() {

    }

    public static MonitorConfigManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    static final class SingletonHolder {
        static final MonitorConfigManager INSTANCE = new MonitorConfigManager();

        private SingletonHolder() {
        }
    }

    /**
     * Replaces any earlier config for the same id, so the URL and ReportConfig are looked up
     * again.
     */
    public final void addConfig(String appId) {
        MonitorConfig config = new MonitorConfig(appId);
        configs.put(appId, config);
    }

    public final MonitorConfig getConfig(String appId) {
        return configs.get(appId);
    }

}
