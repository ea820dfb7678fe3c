/*
 * Holds one app's reporting settings: upload and config URLs, batch sizes, upload delay, network
 * limits, a forbid flag, per-event type overrides and an event blacklist. The constructor fills in
 * defaults and builds the URLs from hosts chosen by test mode, region and optional settings
 * overrides. updateFromMap then lays server values on top, keeping the current value for any key
 * that is missing or empty. Callers read the result through the getters, getEventType and
 * isBlackListed.
 */
package com.vivo.analytics.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 上报相关的系统配置
 */
public final class ReportConfig {



    /***************************** Ip Url***********************/
    private static final String PNRT_HOST = "pnrt-stsdk.vivo.com.cn";
    private static final String PRT_HOST = "prt-stsdk.vivo.com.cn";
    private static final String ONRT_HOST = "onrt-stsdk.vivo.com.cn";
    private static final String ORT_HOST = "ort-stsdk.vivo.com.cn";
    private static final String STSDK_HOST = "stsdk.vivo.com.cn";
    /***************************** GLOBAL Ip Url***********************/
    private static final String GLOBAL_PNRT_HOST = "pnrt-stsdk.vivoglobal.com";
    /**
     * The GLOBAL host set is used only when the region is global and RegionHelper.IS_INDIA is set,
     * with IS_RUSSIA unset.
     */
    private static final String GLOBAL_PRT_HOST = "prt-stsdk.vivoglobal.com";
    private static final String GLOBAL_ONRT_HOST = "onrt-stsdk.vivoglobal.com";
    private static final String GLOBAL_ORT_HOST = "ort-stsdk.vivoglobal.com";
    private static final String GLOBAL_STSDK_HOST = "stsdk.vivoglobal.com";
    /***************************** Russia Url***********************/
    private static final String RU_PNRT_HOST = "ru-pnrt-stsdk.vivoglobal.com";
    private static final String RU_PRT_HOST = "ru-prt-stsdk.vivoglobal.com";
    private static final String RU_ONRT_HOST = "ru-onrt-stsdk.vivoglobal.com";
    private static final String RU_ORT_HOST = "ru-ort-stsdk.vivoglobal.com";
    private static final String RU_STSDK_HOST = "ru-stsdk.vivoglobal.com";
    /***************************** Asia Url***********************/
    private static final String ASIA_PNRT_HOST = "asia-pnrt-stsdk.vivoglobal.com";
    /**
     * The ASIA host set is the fallback for any global region that is neither Russia nor India.
     */
    private static final String ASIA_PRT_HOST = "asia-prt-stsdk.vivoglobal.com";
    private static final String ASIA_ONRT_HOST = "asia-onrt-stsdk.vivoglobal.com";
    private static final String ASIA_ORT_HOST = "asia-ort-stsdk.vivoglobal.com";
    private static final String ASIA_STSDK_HOST = "asia-stsdk.vivoglobal.com";
    /**
     * 日志标签
     */
    public static final String LOG_TAG = "Config";

    /**
     * SDK 版本
     */
    public static final String VERSION = "1.0.0";

    /**
     * 包名前缀
     */
    public static final String PACKAGE_PREFIX = "com.vivo.analytics.";


    /**
     * APP id 的 key
     */
    public static final String APP_ID_KEY = "com.vivo.analytics.AppId";



    ///////////////////////////////////////////////////////////////////////
    //  网络类型
    //////////////////////////////////////////////////////////////////////
    /**
     * 选择的网络类型，不限制网络.
     */
    public static final int LIMIT_NONE = 0;
    /**
     * 选择的网络类型，WiFi.
     */
    public static final int LIMIT_WIFI = 1;

    /**
     * 选择的网络类型，网络.
     */
    public static final int LIMIT_MOBILE = 2;

    /**
     * sdk 标识.
     */
    public static final String SDK_CODE = "1100";

    /**
     * 默认的超时时间
     */
    public static final int DEFAULT_TIMEOUT = 2000;

    /**
     * 数据上报时最大数据量大小
     */
    public static final int DEFAULT_MAX_SIZE = 3000;

    /**
     * 数据默认的过期时间，15天，单位毫秒
     */
    public static final int DEFAULT_DATA_EXPIRATION = 15 * 24 * 60 * 60 * 1000;


    /** URL 前缀 **/
    public static final String HTTPS_PREFIX = "https://";
    public static final String HTTP_PREFIX = "http://";

    /**
     * It is read only inside resetUrls, which runs from the constructor, so changing it affects
     * only ReportConfig objects created afterwards. When true, the settings overrides are also
     * skipped.
     */
    public static boolean IS_TEST_ENV = false;
    /**
     * getDelayTime multiplies delayMinutes by 60 * 1000 = 60000. The default of 3 minutes gives
     * 180000 ms.
     */
    public static final int MINUTE_MS = 60 * 1000;
    /**
     * The default delay is in minutes, not milliseconds.
     */
    public static final int DEFAULT_DELAY = 3;
    /**
     * The upSize and postSize defaults are replaced by the "upSize" and "postSize" map keys in
     * updateFromMap.
     */
    public static final int DEFAULT_UP_SIZE = 100;
    public static final int DEFAULT_POST_SIZE = 2000;



    /**
     * 配置接口
     */
    private static final String CONFIG_URL_KEY = "com.vivo.analytics.ConfigUrl";
    /**
     * 单条延迟上传 请求
     */
    private static final String DELAY_URL_KEY = "com.vivo.analytics.delayUrl";
    /**
     * 单条即时上传请求
     */
    private static final String IMMEDIATE_URL_KEY = "com.vivo.analytics.imediateUrl";
    /**
     * 批量延迟上传请求
     */
    private static final String TRACE_URL_KEY = "com.vivo.analytics.traceUrl";
    /**
     * 批量即时上传请求
     */
    private static final String IMMEDIATE_TRACE_URL_KEY = "com.vivo.analytics.imediatetraceUrl";
    /**
     * 数据过期时间接口
     */
    private static final String DATA_EXPIRATION_KEY = "com.vivo.analytics.DataExpiration";

    /**
     * resetUrls looks up these settings keys, one per host, after the region choice. The
     * region-chosen host is passed to getString as the fallback argument.
     */
    private static final String PNRT_KEY = "com.vivo.analytics_pnrt_key";
    private static final String ONRT_KEY = "com.vivo.analytics_onrt_key";
    private static final String ORT_KEY = "com.vivo.analytics_ort_key";
    private static final String CFG_KEY = "com.vivo.analytics_cfg_key";
    private static final String PRT_KEY = "com.vivo.analytics_prt_key";

    /**
     * The value is in minutes; getDelayTime and toString convert it to milliseconds.
     */
    private int delayMinutes;

    /**
     * The hosts only feed URL building in resetUrls. updateFromMap replaces whole URLs and never
     * changes these fields.
     */
    private String pnrtHost;
    private String prtHost;
    private String onrtHost;
    private String ortHost;
    /**
     * 配置接口host
     */
    private String configHost;

    private int postSize;
    private int upSize;
    private int maxSize;
    private String configUrl;
    /**
     * It starts as LIMIT_NONE. updateFromMap stores whatever integer "netType" or "delayNetType"
     * holds without checking it against the LIMIT_ constants.
     */
    private int netLimitType;
    private int netLimitDelayType;
    /**
     * It starts false. It is set from "forbid" with Boolean.parseBoolean, so any non-empty value
     * other than a case-insensitive "true" makes it false.
     */
    private boolean forbid;
    /**
     * 单条延迟上传
     */
    private String singleDelayUrl;
    /**
     * 单条即时上传
     */
    private String singleImdUrl;
    /**
     * 手动批量延迟
     */
    private String traceDelayUrl;
    /**
     * 手动批量即时
     */
    private String traceImdUrl;

    /**
     * It stays at DEFAULT_DATA_EXPIRATION: 15 days is 1296000000 ms, which fits in an int. No map
     * key in updateFromMap changes it.
     */
    private int dataExpiration;

    /**
     * Maps event id to configured type text. It is rebuilt from "change" on every updateFromMap
     * call, and getEventType parses the value.
     */
    private HashMap<String, String> changedEvents = new HashMap<>();

    /**
     * Null means no blacklist; otherwise it holds the comma-separated items from "blackList".
     */
    private String[] blackList;
    private Map<String, String> extraConfig;

    private static final Object LOCK = new Object();


    /**
     * Instantiates a new Report config.
     */
    public ReportConfig() {
        // Defaults must be in place before updateFromMap runs, because that method keeps the
        // current value for every missing key.
        delayMinutes = DEFAULT_DELAY;
        postSize = DEFAULT_POST_SIZE;
        upSize = DEFAULT_UP_SIZE;
        maxSize = DEFAULT_MAX_SIZE;
        forbid = false;
        dataExpiration = DEFAULT_DATA_EXPIRATION;
        netLimitType = LIMIT_NONE;
        netLimitDelayType = LIMIT_NONE;
        // URLs are built here, so the region flags, IS_TEST_ENV and the settings overrides are
        // read once per object.
        resetUrls();
    }

    private void resetUrls() {
        // Test mode uses the same hosts as the non-global branch but returns before the settings
        // overrides, so those keys have no effect.
        if (IS_TEST_ENV) {
            onrtHost = ONRT_HOST;
            ortHost = ORT_HOST;
            pnrtHost = PNRT_HOST;
            prtHost = PRT_HOST;
            configHost = STSDK_HOST;

            traceDelayUrl = HTTPS_PREFIX
                    + pnrtHost
                    + "/client/upload/reportTraceDelay";
            traceImdUrl = HTTPS_PREFIX
                    + prtHost
                    + "/client/upload/reportTraceImd";
            singleDelayUrl = HTTPS_PREFIX
                    + onrtHost
                    + "/client/upload/reportSingleDelay";
            singleImdUrl = HTTPS_PREFIX
                    + ortHost
                    + "/client/upload/reportSingleImd";
            configUrl = HTTPS_PREFIX
                    + configHost
                    + "/conf/query";
            return ;
        }
        // The order of these checks decides the host set. A non-global device gets the first set
        // even if IS_RUSSIA or IS_INDIA is true, and Russia is checked before India.
        if(!RegionHelper.IS_GLOBAL){
            onrtHost = ONRT_HOST;
            ortHost = ORT_HOST;
            pnrtHost = PNRT_HOST;
            prtHost = PRT_HOST;
            configHost = STSDK_HOST;
        } else if(RegionHelper.IS_RUSSIA){
            onrtHost = RU_ONRT_HOST;
            ortHost = RU_ORT_HOST;
            pnrtHost = RU_PNRT_HOST;
            prtHost = RU_PRT_HOST;
            configHost = RU_STSDK_HOST;
        } else if(RegionHelper.IS_INDIA){
            onrtHost = GLOBAL_ONRT_HOST;
            ortHost = GLOBAL_ORT_HOST;
            pnrtHost = GLOBAL_PNRT_HOST;
            prtHost = GLOBAL_PRT_HOST;
            configHost = GLOBAL_STSDK_HOST;
        } else {
            onrtHost = ASIA_ONRT_HOST;
            ortHost = ASIA_ORT_HOST;
            pnrtHost = ASIA_PNRT_HOST;
            prtHost = ASIA_PRT_HOST;
            configHost = ASIA_STSDK_HOST;
        }

        // Each override applies to one host, so a setting for one key leaves the other hosts on
        // their region value.
        onrtHost = SettingsReader.getInstance().getString(ONRT_KEY, onrtHost);
        ortHost = SettingsReader.getInstance().getString(ORT_KEY, ortHost);
        pnrtHost = SettingsReader.getInstance().getString(PNRT_KEY, pnrtHost);
        prtHost = SettingsReader.getInstance().getString(PRT_KEY, prtHost);
        configHost = SettingsReader.getInstance().getString(CFG_KEY, configHost);

        // Each URL is HTTPS_PREFIX, then the host, then a fixed path. The two batch URLs use the
        // pnrt and prt hosts, and the two single URLs use onrt and ort.
        traceDelayUrl = HTTPS_PREFIX
                + pnrtHost
                + "/client/upload/reportTraceDelay";
        traceImdUrl = HTTPS_PREFIX
                + prtHost
                + "/client/upload/reportTraceImd";
        singleDelayUrl = HTTPS_PREFIX
                + onrtHost
                + "/client/upload/reportSingleDelay";
        singleImdUrl = HTTPS_PREFIX
                + ortHost
                + "/client/upload/reportSingleImd";
        configUrl = HTTPS_PREFIX
                + configHost
                + "/conf/query";
    }


    /**
     * Update from map.
     * @param map the map
     */
    public final void updateFromMap(HashMap<String, String> map) {
        // A missing or empty key keeps the field's current value, which for a freshly built
        // ReportConfig is the default.
        singleDelayUrl = TextUtils.isEmpty(map.get("singleDelay")) ? singleDelayUrl :
                map.get("singleDelay");
        singleImdUrl = TextUtils.isEmpty(map.get("singleImd")) ? singleImdUrl :
                map.get("singleImd");
        traceDelayUrl = TextUtils.isEmpty(map.get("traceDelay")) ? traceDelayUrl :
                map.get("traceDelay");
        traceImdUrl = TextUtils.isEmpty(map.get("traceImd")) ? traceImdUrl :
                map.get("traceImd");
        // Numeric keys go through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException. Fields assigned earlier in this method are already changed at
        // that point, and later ones are not.
        delayMinutes = TextUtils.isEmpty(map.get("delay")) ? delayMinutes :
                Integer.parseInt(map.get("delay"));
        upSize = TextUtils.isEmpty(map.get("upSize")) ? upSize :
                Integer.parseInt(map.get("upSize"));
        postSize = TextUtils.isEmpty(map.get("postSize")) ? postSize :
                Integer.parseInt(map.get("postSize"));

        // maxSize is separate from postSize and upSize; each has its own key and default (3000,
        // 2000, 100).
        maxSize = TextUtils.isEmpty(map.get("maxSize")) ? maxSize : Integer.parseInt(map.get("maxSize"));

        netLimitType = TextUtils.isEmpty(map.get("netType")) ? netLimitType : Integer.parseInt(map.get("netType"));
        netLimitDelayType = TextUtils.isEmpty(map.get("delayNetType")) ? netLimitDelayType
                : Integer.parseInt(map.get("delayNetType"));

        forbid = TextUtils.isEmpty(map.get("forbid")) ? forbid : Boolean.parseBoolean(map.get("forbid"));
        // Unlike the scalar fields, changedEvents is cleared even when "change" is absent, so a
        // map without that key drops all earlier per-event overrides.
        String changeValue = map.get("change") == null ? "" : map.get("change");
        changedEvents.clear();
        if (!TextUtils.isEmpty(changeValue)) {
            // Example: "a-1,b,,c-2-x" splits into "a-1", "b", "" and "c-2-x". The empty item is
            // skipped, "b" has no dash and is ignored, and "c-2-x" keeps only its first two parts,
            // giving {a=1, c=2}.
            String[] events = changeValue.split(",");
            if (events.length > 0) {
                for (String event : events) {
                    if (!TextUtils.isEmpty(event)) {
                        LogUtil.i(LOG_TAG, "changedEvent: " + event);
                        String[] eventIDArray = event.split("-");
                        // "a-" splits to just ["a"], because split drops trailing empty strings,
                        // so it is ignored as well. A repeated id overwrites the earlier type.
                        if (eventIDArray.length > 1) {
                            String eventID = eventIDArray[0];
                            String eventType = eventIDArray[1];
                            LogUtil.i(LOG_TAG, "eventIDArray eventId: " + eventID + ",eventType:" + eventType);
                            changedEvents.put(eventID, eventType);
                        }
                    }
                }
            }
        }
        // The blacklist is also replaced on every call; an absent or empty value sets it to null.
        // Splitting keeps inner empty items, so "x,,y" gives ["x", "", "y"], and the empty item
        // never matches because isBlackListed returns false for an empty id.
        String blackListValue = map.get("blackList") == null ? "" : map.get("blackList");
        blackList = TextUtils.isEmpty(blackListValue) ? null : blackListValue.split(",");

    }


    /**
     * Gets data expiration.
     *
     * @return the data expiration
     */
    public final int getDataExpiration() {
        // This always returns the constructor default, since nothing in this class changes
        // dataExpiration.
        return dataExpiration;
    }

    /**
     * Gets config url.
     *
     * @return the config url
     */
    public final String getConfigUrl() {
        // configUrl is set only by resetUrls, because updateFromMap has no key for it.
        return configUrl;
    }

    /**
     * Gets single delay url.
     *
     * @return the single delay url
     */
    public final String getSingleDelayUrl() {
        return singleDelayUrl;
    }

    /**
     * Gets single immediate url.
     *
     * @return the single immediate url
     */
    public final String getSingleImdUrl() {
        return singleImdUrl;
    }

    /**
     * Gets trace delay url.
     *
     * @return the trace delay url
     */
    public final String getTraceDelayUrl() {
        return traceDelayUrl;
    }

    /**
     * Gets trace immediate url.
     *
     * @return the trace immediate url
     */
    public final String getTraceImdUrl() {
        return traceImdUrl;
    }

    /**
     * Gets delay time.
     *
     * @return the delay time
     */
    public final int getDelayTime() {
        // With the default delay of 3, this returns 3 * 60000 = 180000 ms.
        return delayMinutes * MINUTE_MS;
    }

    /**
     * Gets post size.
     *
     * @return the post size
     */
    public final int getPostSize() {
        return postSize;
    }

    /**
     * Gets up size.
     *
     * @return the up size
     */
    public final int getUpSize() {
        return upSize;
    }

    /**
     * Gets max size.
     *
     * @return the max size
     */
    public final int getMaxSize() {
        return maxSize;
    }

    /**
     * Gets net limit type.
     *
     * @return the net limit type
     */
    public final int getNetLimitType() {
        return netLimitType;
    }

    /**
     * Gets net limit delay type.
     *
     * @return the net limit delay type
     */
    public final int getNetLimitDelayType() {
        return netLimitDelayType;
    }

    /**
     * Gets changed events.
     *
     * @return the changed events
     */
    private HashMap<String, String> getChangedEvents() {
        return changedEvents;
    }

    /**
     * 获取eventid配置的类型
     *
     * @param eventId 需要获取类型的eventId
     * @param defType eventId未配置，会返回默认的类型
     * @return eventid配置的类型
     */
    public final int getEventType(String eventId, int defType) {
        // A configured type is parsed on every call, so a non-numeric type taken from "change"
        // throws NumberFormatException here rather than in updateFromMap. Ids not listed return
        // defType unchanged.
        if (changedEvents != null && changedEvents.containsKey(eventId)) {
            int configType = Integer.parseInt(changedEvents.get(eventId));
            LogUtil.i(LOG_TAG, "eventId " + eventId + " ;configType " + configType);
            return configType;
        } else {
            LogUtil.i(LOG_TAG, "eventId " + eventId + " ;defType " + defType);
            return defType;
        }
    }

    /**
     * 判断事件id是否存在于黑名单里
     * @param eventId 事件id
     * @return true 存在于黑名单 反之，false
     */
    public final boolean isBlackListed(String eventId) {
        LogUtil.i(LOG_TAG, "current eventId is " + eventId + " ; current black list " + Arrays.toString(blackList));
        // A null or empty id, or a null or empty blacklist, returns false. Otherwise an exact,
        // case-sensitive scan over the items decides.
        if (TextUtils.isEmpty(eventId) || blackList == null || blackList.length <= 0) {
            return false;
        }
        int len = blackList.length;
        for (int nIndex = 0; nIndex < len; ++nIndex) {
            String blackItem = blackList[nIndex];
            if (eventId.equals(blackItem)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Is forbid boolean.
     *
     * @return the boolean
     */
    public final boolean isForbid() {
        return forbid;
    }

    /**
     * Join blacklist string.
     *
     * @return the string splited defaultly by comma(',')
     */
    private String joinBlackList() {
        // Example: ["a", "b"] builds ",a,b", and replaceFirst removes the leading comma to give
        // "a,b". A null list gives an empty string.
        if (blackList == null || blackList.length <= 0) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer();
            for (String str : blackList) {
                sb.append(',').append(str);
            }
            return sb.toString().replaceFirst(",", "");
        }
    }

    @Override
    public final String toString() {
        // delayTime is printed in milliseconds, the same value getDelayTime returns.
        // dataExpiration and forbid are not included.
        return " changedEventId:" + changedEvents + "\r\n"
                + " blackList:" + joinBlackList() + "\r\n"
                + " singleDelayUrl:" + singleDelayUrl + "\r\n"
                + " singleImdUrl:" + singleImdUrl + "\r\n"
                + " traceDelayUrl:" + traceDelayUrl + "\r\n"
                + " traceImdUrl:" + traceImdUrl + "\r\n"
                + " delayTime:" + delayMinutes * MINUTE_MS + "\r\n"
                + " upSize:" + upSize + "\r\n"
                + " postSize:" + postSize + "\r\n"
                + " maxSize:" + maxSize + "\r\n"
                + " netLimitType:" + netLimitType + "\r\n"
                + " netLimitDelayType:" + netLimitDelayType + "\r\n"
                + " configUrl:" + configUrl;
    }

}
