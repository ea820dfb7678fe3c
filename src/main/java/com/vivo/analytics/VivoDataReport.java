/*
 * Lazily created singleton that forwards single, monitor and trace events to AnalyticsMessages,
 * SingleManager or MonitorManager. init must run first: it keeps the application context in the
 * static mContext, which the reporting methods check, and queues app ids in initAppIdList. Each
 * reporting call then drains that queue through netInit, optionally syncs server config through
 * checkConfig, tags the event with report type 1 for delayed or 0 for immediate, and hands it on.
 * Variants without the BySDK suffix report under AppIdManager.getAppId().
 */
package com.vivo.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.vivo.analytics.dispatch.AnalyticsMessages;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;
import com.vivo.analytics.listener.UploadErrorListener;
import com.vivo.analytics.monitor.MonitorManager;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.single.SingleManager;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.analytics.util.AppIdManager;
import com.vivo.analytics.util.ConfigCheckException;
import com.vivo.analytics.util.ErrorLogger;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;
import com.vivo.analytics.util.SettingsReader;
import com.vivo.analytics.web.WebJSManager;

import java.util.ArrayList;
import java.util.List;

@NoPorGuard
public final class VivoDataReport {
    /**
     * Guards only the first creation of sVivoDataReport in getInstance.
     */
    private static final Object OBJ_LOCK = new Object();
    private static final String TAG = "VivoDataReport";
    /**
     * Stays null until init runs; the reporting methods treat null as not initialised and return
     * after logging.
     */
    private static Context mContext;
    private static VivoDataReport sVivoDataReport;
    /**
     * App ids registered but not yet set up for networking; filled by init and initBySDK, drained
     * and cleared by netInit, and locked on itself.
     */
    private final ArrayList<String> initAppIdList = new ArrayList();
    private AnalyticsMessages mAnalyticsMessages;
    /**
     * When true, checkConfig re-syncs server config for every known app id on each event call.
     */
    private boolean isResident = false;
    private MonitorManager mMonitorManager;

    private VivoDataReport() {
    }

    /**
     * Does nothing while the queue is empty, so after a drain later calls are cheap until
     * initBySDK queues another id. Each queued id gets its config loaded, is registered with
     * AnalyticsMessages and gets a monitor init; reporting is then started and the self-data
     * upload checked once for the whole batch.
     */
    private void netInit() {
        if (!this.initAppIdList.isEmpty()) {
            synchronized (this.initAppIdList) {
                for (String appId : this.initAppIdList) {
                    LogUtil.i(TAG, "netInit: " + appId);
                    ReportConfigManager.getInstance().initConfig(mContext, appId);
                    this.mAnalyticsMessages.registerAppId(appId);
                    this.mMonitorManager.sendInit(appId);
                }
                this.initAppIdList.clear();
            }
            this.mAnalyticsMessages.startReport();
            SelfDataReporter.getInstance().checkForUpload();
        }
    }

    private void checkConfig() {
        if (this.isResident) {
            for (String appId : AppIdManager.getAppIds()) {
                ReportConfigManager.getInstance().syncConfigFromServer(mContext, appId);
            }
        }
    }

    /**
     * The inner null check runs under OBJ_LOCK, so two threads racing on the first call cannot
     * both construct an instance.
     */
    public static VivoDataReport getInstance() {
        if (sVivoDataReport == null) {
            synchronized (OBJ_LOCK) {
                if (sVivoDataReport == null) {
                    sVivoDataReport = new VivoDataReport();
                }
            }
        }
        return sVivoDataReport;
    }

    public static void setDebug(boolean isTest) {
        ReportConfig.IS_TEST_ENV = isTest;
    }

    /**
     * Only takes effect before init; once mContext is set the id is ignored and an error is
     * logged.
     */
    public static void setAppId(String appId) {
        if (mContext != null) {
            Log.e(TAG, "error: please set before init !!!");
        } else {
            AppIdManager.setAppId(appId);
        }
    }

    public final void init(Context context) {
        if (context == null) {
            Log.e(TAG, "init failed,null context");
            return;
        }
        // A non-null mContext marks init as done, which also ends the nested call that initBySDK
        // makes back into init.
        if (mContext != null) {
            LogUtil.i(TAG, "already init");
            return;
        }
        mContext = context.getApplicationContext();
        SettingsReader.getInstance().init(mContext);
        SelfDataReporter.getInstance().init(mContext);
        AppIdManager.initAppId(mContext);
        this.mAnalyticsMessages = AnalyticsMessages.getInstance();
        this.mAnalyticsMessages.init(mContext);
        this.mMonitorManager = MonitorManager.getInstance();
        this.mMonitorManager.init(mContext);
        // initBySDK calls init again, which returns at once because mContext is already set; it
        // queues the SDK's own self-data id, so initAppIdList then holds that id followed by the
        // host id.
        getInstance().initBySDK(mContext, SelfDataReporter.SELF_DATA_APP_ID, ReportConfig.SDK_CODE);
        synchronized (this.initAppIdList) {
            this.initAppIdList.add(AppIdManager.getAppId());
        }
        LogUtil.i(TAG, "init: complete");
    }

    /**
     * Read by checkConfig on each event; may be changed at any time, including before init.
     */
    public final void setResident(boolean isResident) {
        this.isResident = isResident;
    }

    /**
     * Requires init; drains queued app ids, then flushes pending events and uploads stored monitor
     * data for the host app id only.
     */
    public final void initialize() {
        if (mContext == null) {
            Log.e(TAG, "call the init method first!!!");
            return;
        }
        netInit();
        this.mAnalyticsMessages.flushApp(AppIdManager.getAppId());
        this.mMonitorManager.uploadDbNow(AppIdManager.getAppId());
    }

    /**
     * A duplicate app id is rejected with a log line before anything else runs. Otherwise init is
     * called, a no-op once initialised, so an SDK calling this first also initialises the whole
     * reporter with its context.
     */
    public final void initBySDK(Context context, String appId, String version) {
        if (AppIdManager.containsAppId(appId)) {
            LogUtil.e(TAG, "already init SDK:" + appId);
            return;
        }
        init(context);
        AppIdManager.registerAppId(appId, version);
        synchronized (this.initAppIdList) {
            this.initAppIdList.add(appId);
        }
    }

    public final void registerWebview(WebView webView) {
        LogUtil.i(TAG, "registerWebview() enter");
        new WebJSManager().setWebview(webView);
    }

    public final void onSingleDelayEvent(SingleEvent singleEvent) {
        onSingleDelayEventBySDK(AppIdManager.getAppId(), singleEvent);
    }

    /**
     * Delayed path: report type 1, and the event is queued through AnalyticsMessages rather than
     * SingleManager.
     */
    public final void onSingleDelayEventBySDK(String appId, SingleEvent singleEvent) {
        if (mContext == null) {
            Log.e(TAG, "call the init method first!!!");
            return;
        }
        netInit();
        checkConfig();
        singleEvent.setReportType(1);
        this.mAnalyticsMessages.reportSingleEvent(appId, singleEvent);
    }

    public final void onSingleImmediateEvent(SingleEvent singleEvent) {
        onSingleImemediateEventBySDK(AppIdManager.getAppId(), singleEvent);
    }

    /**
     * Immediate path: report type 0, sent through the SingleManager obtained with the stored
     * application context.
     */
    public final void onSingleImemediateEventBySDK(String appId, SingleEvent singleEvent) {
        if (mContext == null) {
            Log.e(TAG, "call the init method first!!!");
            return;
        }
        netInit();
        checkConfig();
        singleEvent.setReportType(0);
        SingleManager.getInstance(mContext).reportImmediately(appId, singleEvent);
    }

    public final void onMonitorDelayEvent(SingleEvent singleEvent) {
        onMonitorDelayEventBySDK(AppIdManager.getAppId(), singleEvent);
    }

    public final void onMonitorDelayEventBySDK(String appId, SingleEvent singleEvent) {
        if (mContext == null) {
            Log.e(TAG, "call the init method first!!!");
            return;
        }
        netInit();
        checkConfig();
        // The null check comes after netInit and checkConfig, so a null event still drains the
        // queue and syncs config.
        if (singleEvent == null) {
            LogUtil.i(TAG, "report monitor data is null");
            return;
        }
        // Delayed monitor events go to sendSingleEvent, while immediate ones below go to
        // sendEvent.
        singleEvent.setReportType(1);
        if (this.mMonitorManager != null) {
            this.mMonitorManager.sendSingleEvent(appId, singleEvent);
        }
    }

    public final void onMonitorImmediateEvent(SingleEvent singleEvent) {
        onMonitorImmediateEventBySDK(AppIdManager.getAppId(), singleEvent);
    }

    public final void onMonitorImmediateEventBySDK(String appId, SingleEvent singleEvent) {
        if (mContext == null) {
            Log.e(TAG, "call the init method first!!!");
            return;
        }
        netInit();
        checkConfig();
        if (singleEvent == null) {
            LogUtil.i(TAG, "report monitor data is null");
            return;
        }
        singleEvent.setReportType(0);
        if (this.mMonitorManager != null) {
            this.mMonitorManager.sendEvent(appId, singleEvent);
        }
    }

    /**
     * Wraps the single event in a one-element list so every trace overload shares the list-based
     * path.
     */
    public final void onTraceDelayEvent(TraceEvent traceEvent) {
        List arrayList = new ArrayList(1);
        arrayList.add(traceEvent);
        onTraceDelayEventBySDK(AppIdManager.getAppId(), arrayList);
    }

    public final void onTraceDelayEventBySDK(String appId, TraceEvent traceEvent) {
        List arrayList = new ArrayList(1);
        arrayList.add(traceEvent);
        onTraceDelayEventBySDK(appId, arrayList);
    }

    public final void onTraceDelayEvent(List<TraceEvent> list) {
        onTraceDelayEventBySDK(AppIdManager.getAppId(), list);
    }

    public final void onTraceDelayEventBySDK(String appId, List<TraceEvent> list) {
        if (mContext == null) {
            Log.e(TAG, "call the init method first!!!");
            return;
        }
        netInit();
        checkConfig();
        if (checkEvents(list)) {
            // Tagging and the type check share one pass: for [a with a type, b with TYPE_UNKNOW],
            // a is set to report type 1, then b ends the call and nothing is reported, though a
            // keeps its new type.
            for (TraceEvent traceEvent : list) {
                if (traceEvent.getEventType() == TraceEvent.TYPE_UNKNOW) {
                    ErrorLogger.log("需要明确指定 task type");
                    return;
                }
                traceEvent.setReportType(1);
            }
            this.mAnalyticsMessages.reportTraceEvents(appId, list, 1);
        }
    }

    public final void onTraceImediateEvent(TraceEvent traceEvent) {
        List arrayList = new ArrayList(1);
        arrayList.add(traceEvent);
        onTraceImediateEventBySDK(AppIdManager.getAppId(), arrayList);
    }

    public final void onTraceImediateEventBySDK(String appId, TraceEvent traceEvent) {
        List arrayList = new ArrayList(1);
        arrayList.add(traceEvent);
        onTraceImediateEventBySDK(appId, arrayList);
    }

    public final void onTraceImediateEvent(List<TraceEvent> list) {
        onTraceImediateEventBySDK(AppIdManager.getAppId(), list);
    }

    public final void onTraceImediateEventBySDK(String appId, List<TraceEvent> list) {
        if (mContext == null) {
            Log.e(TAG, "call the init method first!!!");
            return;
        }
        netInit();
        checkConfig();
        // Same validation as the delayed path but with report type 0; an unknown type anywhere
        // drops the whole batch.
        if (checkEvents(list)) {
            for (TraceEvent traceEvent : list) {
                if (traceEvent.getEventType() == TraceEvent.TYPE_UNKNOW) {
                    ErrorLogger.log("需要明确指定 task type");
                    return;
                }
                traceEvent.setReportType(0);
            }
            this.mAnalyticsMessages.reportTraceEvents(appId, list, 0);
        }
    }

    /**
     * mAnalyticsMessages and mMonitorManager are assigned only in init, so this and the callback
     * setters below need init to have run first.
     */
    public final void setUserTag(String userTag) {
        this.mAnalyticsMessages.setUserId(userTag);
        this.mMonitorManager.setUserId(userTag);
    }

    public final void manualReport() {
        manualReportBySDK(AppIdManager.getAppId());
    }

    /**
     * Unlike the event methods this skips checkConfig; it drains queued ids and then asks
     * AnalyticsMessages to report the given app id.
     */
    public final void manualReportBySDK(String appId) {
        if (mContext == null) {
            Log.e(TAG, "call the init method first!!!");
            return;
        }
        netInit();
        this.mAnalyticsMessages.report(appId);
    }

    public final void setConfigTime(String appId, long time) {
        ReportConfigManager.getInstance();
        ReportConfigManager.setLastRequestTime(mContext, appId, time);
    }

    /**
     * Reports all pending data regardless of app id; needs init like setUserTag.
     */
    public final void onExit() {
        this.mAnalyticsMessages.reportAllNow();
    }

    /**
     * Checks only the list and the event ids; event types are checked by the caller while tagging.
     * Returns false at the first empty id, so one bad event blocks the batch.
     */
    private boolean checkEvents(List<TraceEvent> list) {
        if (list == null) {
            ErrorLogger.log("task 不能为空");
            return false;
        }
        for (TraceEvent traceEvent : list) {
            if (TextUtils.isEmpty(traceEvent.getEventId())) {
                ErrorLogger.log("task task id 不能为空");
                return false;
            }
        }
        return true;
    }

    /**
     * Goes through AnalyticsMessages.getInstance() rather than the field, so the listener can be
     * set before init.
     */
    public final void setOnUploadErrorListener(UploadErrorListener uploadErrorListener) {
        AnalyticsMessages.getInstance().setUploadErrorListener(uploadErrorListener);
    }

    public final void getPierceParams(PierceParamsCallback pierceParamsCallback) {
        this.mAnalyticsMessages.setPierceParamsCallback(pierceParamsCallback);
    }

    public final void getTraceId(TraceIdCallback traceIdCallback) {
        this.mAnalyticsMessages.setTraceIdCallback(traceIdCallback);
    }

    public final void popTraceEvent(String traceKey) {
        this.mAnalyticsMessages.popTraceEvent(traceKey);
    }

    public final void cacheTraceEvent(String traceKey, String traceValue) {
        this.mAnalyticsMessages.cacheTraceEvent(traceKey, traceValue);
    }

    /**
     * Uses the given context, not mContext, so it works before init. Checks run in order and the
     * first failure throws: INTERNET, then READ_PHONE_STATE or READ_PRIVILEGED_PHONE_STATE (either
     * is enough), then ACCESS_NETWORK_STATE, then the app id in manifest meta-data.
     */
    public final void checkBasicConfiguration(Context context) throws ConfigCheckException {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        if (packageManager == null || packageName == null) {
            throw new ConfigCheckException("Can't check configuration when using a Context with null packageManager or packageName");
        } else if (packageManager.checkPermission("android.permission.INTERNET", packageName) != PackageManager.PERMISSION_GRANTED) {
            throw new ConfigCheckException("Package does not have permission android.permission.INTERNET");
        } else if (packageManager.checkPermission("android.permission.READ_PHONE_STATE", packageName) != PackageManager.PERMISSION_GRANTED && packageManager.checkPermission("android.permission.READ_PRIVILEGED_PHONE_STATE", packageName) != PackageManager.PERMISSION_GRANTED) {
            throw new ConfigCheckException("Package does not have permission android.permission.READ_PHONE_STATE");
        } else if (packageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE", packageName) != PackageManager.PERMISSION_GRANTED) {
            throw new ConfigCheckException("Package does not have permission android.permission.ACCESS_NETWORK_STATE");
        } else {
            try {
                // Missing meta-data, or a missing or empty value under ReportConfig.APP_ID_KEY,
                // both count as not configured.
                Bundle bundle = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
                String appId = bundle != null ? bundle.getString(ReportConfig.APP_ID_KEY, null) : null;
                if (TextUtils.isEmpty(appId)) {
                    LogUtil.i("ConfigurationChecker", "You can fix this by adding the following to your AndroidManifest.xml file:\n<meta-data\n            android:name=\"com.vivo.analytics.AppId\"\n            android:value=\"@string/appId\" />");
                    throw new ConfigCheckException("Package does not have config com.vivo.analytics.AppId");
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new ConfigCheckException("Can't read configure  with package name " + packageName + ":NameNotFoundException");
            }
        }
    }
}
