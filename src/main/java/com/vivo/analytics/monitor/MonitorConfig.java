/*
 * Holds one app's monitor upload settings: an upload URL chosen at construction from the
 * environment, region and a settings override, batch and cache limits initialised from the
 * defaults below, and event rules delegated to the app's ReportConfig. MonitorConfigManager
 * creates one per app id, and MonitorManager reads it on every add, upload and cache call.
 */
package com.vivo.analytics.monitor;

import com.vivo.analytics.NoPorGuard;
import com.vivo.analytics.util.RegionHelper;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;
import com.vivo.analytics.util.SettingsReader;

@NoPorGuard
public class MonitorConfig {
    private static final String TAG = "MonitorConfig";
    private static final String MONITOR_DOMAIN_KEY = "com.vivo.analytics_monitor_key";
    private static final String MONITOR_DOMAIN_TEST = "telemetry-main.example";
    private static final String MONITOR_DOMAIN_MAINLAND = "telemetry-main.example";
    private static final String MONITOR_DOMAIN_RUSSIA = "telemetry-north.example";
    private static final String MONITOR_DOMAIN_INDIA = "telemetry-south.example";
    private static final String MONITOR_DOMAIN_OTHERS = "telemetry-intl.example";
    
    /**
     * Prefix for the CONFIG_DATA_* keys, each formed as COMMON_HEAD plus a suffix such as
     * "UpSize".
     */
    public static final String COMMON_HEAD = "com.vivo.analytics.monitor.";
    public static final String CONFIG_DATA_UPSIZE = COMMON_HEAD + "UpSize";
    public static final String CONFIG_DATA_MAXSIZE = COMMON_HEAD + "MaxSize";
    public static final String CONFIG_DATA_EXPIRATION = COMMON_HEAD + "DataExpiration";
    public static final String CONFIG_DATA_URL = COMMON_HEAD + "Url";
    public static final String CONFIG_DATA_DELAYREPORTTIME = COMMON_HEAD + "DelayReportTime";
    /**
     * The number of rows fetched for each batch upload, and the stored count at which
     * MSG_ADD_AND_UPLOAD uploads at once instead of waiting.
     */
    public static final long DEFAULT_UP_SIZE = 50;
    public static final long DEFAULT_MAX_SIZE = 1000;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, one day in milliseconds; passed to the event cache
     * together with the max size.
     */
    public static final long DEFAULT_DATA_EXPIRATION = 24 * 60 * 60 * 1000;
    /**
     * 60,000 ms, one minute, used as the postDelayed delay for a debounced upload.
     */
    public static final long DEFAULT_DELAY_REPORTTIME = 1 * 60 * 1000;
    
    private String mMonitorDomain = MONITOR_DOMAIN_MAINLAND;
    private String mMonitorUrl;
    private long mUpSize = DEFAULT_UP_SIZE;
    private long mMaxSize = DEFAULT_MAX_SIZE;
    private long mDataExpiration = DEFAULT_DATA_EXPIRATION;
    private long mDelayReportTime = DEFAULT_DELAY_REPORTTIME;
    
    private ReportConfig mReportConfig;
    

    MonitorConfig(String appId) {
        initUrl();
        // Loaded after initUrl; isBlackEventId, getEventType and isForbid all delegate to it.
        mReportConfig = ReportConfigManager.getInstance().getConfig(appId);
    }

    /**
     * In the non-test branch the order matters: the region picks a default,
     * SettingsReader.getString is then given that default under MONITOR_DOMAIN_KEY and decides the
     * final domain, and only after that is the URL built. The test branch ignores both region and
     * settings.
     */
    private void initUrl() {
        if (ReportConfig.IS_TEST_ENV) {
            mMonitorDomain = MONITOR_DOMAIN_TEST;
            mMonitorUrl = "https://" + mMonitorDomain + "/client/upload/reportMonitor";
        } else {
            mMonitorDomain = MONITOR_DOMAIN_MAINLAND;
            // Overseas with neither the Russia nor the India flag set uses the international
            // domain; when not overseas, the mainland domain stays.
            if (RegionHelper.isOverseas) {
                if (RegionHelper.isRussia) {
                    mMonitorDomain = MONITOR_DOMAIN_RUSSIA;
                } else if (RegionHelper.isIndia){
                    mMonitorDomain = MONITOR_DOMAIN_INDIA;
                } else {
                    mMonitorDomain = MONITOR_DOMAIN_OTHERS;
                }
            }
            mMonitorDomain = SettingsReader.getInstance().getString(MONITOR_DOMAIN_KEY, mMonitorDomain);
            mMonitorUrl = "https://" + mMonitorDomain + "/client/upload/reportMonitor";
        }
    }

    public long getDataExpiration() {
        return mDataExpiration;
    }

    public long getMaxSize() {
        return mMaxSize;
    }

    public String getMonitorUrl() {
        return mMonitorUrl;
    }

    public long getUpSize() {
        return mUpSize;
    }

    public boolean isBlackEventId(String eventId) {
        return mReportConfig.isBlackListed(eventId);
    }

    public int getEventType(String eventId, int defaultType) {
        return mReportConfig.getEventType(eventId, defaultType);
    }

    public boolean isForbid() {
        return mReportConfig.isForbid();
    }
    
    public long getDelayReportTime() {
        return mDelayReportTime;
    }

}
