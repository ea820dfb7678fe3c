/*
 * Singleton front end that turns analytics calls into Messages for two workers: trace events and
 * session uploads go to traceWorker, while single events and database uploads go to singleWorker.
 * init must run first, because it creates the handler thread, the delayRunnables map and the
 * DataReportManager that the other methods use. Single events are debounced per app id: each one
 * re-arms a DelayRunnable on the "AnalyticsMessages" handler thread, and when it fires it asks
 * singleWorker to upload that app's stored events. Flush paths request trace, single and monitor
 * uploads in that order.
 */
package com.vivo.analytics.dispatch;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;
import com.vivo.analytics.listener.UploadErrorListener;
import com.vivo.analytics.monitor.MonitorManager;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.single.SingleManager;
import com.vivo.analytics.single.SingleTask;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.analytics.trace.TraceManager;
import com.vivo.analytics.trace.TraceSession;
import com.vivo.analytics.util.AppIdManager;
import com.vivo.analytics.util.EventDbManager;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;
import com.vivo.security.JVQException;
import com.vivo.security.SecurityInit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AnalyticsMessages implements DataReportManager.ReportListener {
    private static final String LOG_TAG = "AnalyticsMessages";
    /**
     * Guards the first creation of the singleton; volatile on instance makes the double-checked
     * read in getInstance see a fully built object.
     */
    private static final Object instanceLock = new Object();
    private static volatile AnalyticsMessages instance = null;
    /**
     * Holds at most one pending DelayRunnable per app id; scheduleDelayUpload and
     * DelayRunnable.run change it under runnableLock. It is created in init, so it is null before
     * that.
     */
    private Map<String, DelayRunnable> delayRunnables;
    private Context context;
    /**
     * Set by the first startReport call even when that call finds no config and returns early, so
     * later calls never retry.
     */
    private boolean started = false;
    private DataReportManager dataReportManager;
    private Lock runnableLock = new ReentrantLock();
    private final TraceWorker traceWorker = new TraceWorker();
    private final SingleWorker singleWorker = new SingleWorker();
    private UploadErrorListener errorListener;
    private Handler handler;

    private AnalyticsMessages() {
    }

    public static AnalyticsMessages getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AnalyticsMessages();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call has any effect, because context is non-null afterwards. The stored
     * context is the application context, while both workers get the context exactly as passed in.
     * A JVQException from SecurityInit.initialize is logged with its error code, and init goes on.
     */
    public final void init(Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context.getApplicationContext();

        traceWorker.attachContext(context);
        singleWorker.attachContext(context);

        dataReportManager = new DataReportManager();
        dataReportManager.addListener(this);

        try {
            SecurityInit.initialize(this.context);
        } catch (JVQException exception) {
            LogUtil.e(LOG_TAG, "errorCode =" + exception.getErrorCode());
        }

        HandlerThread defaultThread = new HandlerThread("AnalyticsMessages");
        defaultThread.start();
        handler = new Handler(defaultThread.getLooper());
        delayRunnables = new HashMap<String, DelayRunnable>();
    }

    /**
     * The self-data app id is registered only with singleWorker; any other id is sent to both
     * workers. On singleWorker, MSG_SINGLE_ADD resets the app's request flag and clears its stored
     * data.
     */
    public final void registerAppId(String appID) {
        if(! appID.equals(SelfDataReporter.SELF_DATA_APP_ID)) {
            //同时向traceWorker和SingleWorker发消息
            Message msg = Message.obtain();
            msg.what = TraceWorker.MSG_INIT_APP;
            msg.obj = appID;
            traceWorker.send(msg);
        }
        Message singleMsg = Message.obtain();
        singleMsg.what = SingleWorker.MSG_SINGLE_ADD;
        singleMsg.obj = appID;
        singleWorker.send(singleMsg);
    }

    /**
     * Uses the config of AppIdManager's current app id for the report delay. With an Application
     * context, DataReportManager also registers activity lifecycle callbacks; otherwise it only
     * sets its delay and threads.
     */
    public final void startReport() {
        if (started) {
            return;
        }

        started = true;

        ReportConfig config = ReportConfigManager.getInstance().getConfig(AppIdManager.getAppId());
        if(config == null) {
            return;
        }

        if (context instanceof Application) {
            dataReportManager.start((Application) context, config.getDelayTime());
        } else {
            dataReportManager.init(config.getDelayTime());
        }
    }

    public final void flushApp(String appId) {
        uploadAndMonitor(appId);
    }

    public final void setUserId(String userId) {
        TraceManager.getInstance().setAccountName(userId);
        SingleManager.getInstance(context).setUserId(userId);
    }

    /**
     * Cancels the pending delayed single upload for appId, then uploads at once, so the timer does
     * not start a second upload later.
     */
    public final void report(String appId) {
        LogUtil.i(LOG_TAG, "report: " + appId);

        handler.removeCallbacks(delayRunnables.get(appId));
        uploadAndMonitor(appId);
    }

    /**
     * The database prepared is the one for AppIdManager's current app id, not for the appId
     * argument. The upload itself is queued on singleWorker, which drops it while a request for
     * that id is still in flight.
     */
    public final void uploadSingleFromDb(String appId) {
        LogUtil.i(LOG_TAG, "uploadSingleFromDBWithAppId: " + appId);
        EventDbManager.getInstance(context).prepareDatabase(AppIdManager.getAppId());
        Message msg = Message.obtain();
        msg.what = SingleWorker.MSG_SINGLE_UPLOAD_DB;
        msg.obj  = appId;
        singleWorker.send(msg);
    }

    /**
     * Assumes a non-null config for appId. A forbidden config or a black-listed event id drops the
     * event. Event type 0 goes straight to SingleManager.reportImmediately; any other type is
     * logged, queued on singleWorker for storage and re-arms the delayed upload.
     */
    public final void reportSingleEvent(String appId, SingleEvent singleEvent) {
        if(singleEvent  == null) {
            return;
        }
        ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);
        if (config.isForbid()) {
            LogUtil.i(LOG_TAG, "report data is forbid");
            return;
        }
        if (config.isBlackListed(singleEvent.getEventId())) {
            LogUtil.e(LOG_TAG, "onSingleDelayEvent(),eventID is black eventID......" + singleEvent);
            return;
        }
        if (config.getEventType(singleEvent.getEventId(), 1) != 0) {
            LogUtil.logSingleEvent("SINGLE", context, singleEvent, appId);
            sendSingleDelayEvent(appId, singleEvent);
        } else {
            SingleManager.getInstance(context).reportImmediately(appId, singleEvent);
        }
    }

    /**
     * arg1 carries appId as an int, so appId must parse with Integer.valueOf. SingleWorker
     * rebuilds it with String.valueOf, so for example "0123" arrives as "123". arg2 of 11 is
     * passed through as the event type to SingleManager.addEvent.
     */
    public final void sendSingleDelayEvent(String appId, SingleEvent event) {
        LogUtil.i(LOG_TAG, "doSingleDelayEvent: appId = " + appId + "-" + event.getEventId());
        Message msg = Message.obtain();
        msg.what = SingleWorker.MSG_SINGLE_DELAY;
        msg.obj = event;
        msg.arg1 = Integer.valueOf(appId);
        msg.arg2 = 11;
        singleWorker.send(msg);

        scheduleDelayUpload(appId);
    }

    /**
     * Same path as sendSingleDelayEvent, but with event type 10 in arg2; it also re-arms the
     * delayed upload.
     */
    public final void sendSingleImmediateEvent(String appId, SingleEvent event) {
        LogUtil.i(LOG_TAG, "doSingleDelayEvent: appId = " + appId + "-" + event.getEventId());
        Message msg = Message.obtain();
        msg.what = SingleWorker.MSG_SINGLE_DELAY;
        msg.obj = event;
        msg.arg1 = Integer.valueOf(appId);
        msg.arg2 = 10;
        singleWorker.send(msg);

        scheduleDelayUpload(appId);
    }

    /**
     * Debounces uploads: each call cancels the app's pending DelayRunnable and posts a new one
     * after the config delay. With a 5000 ms delay and events at 0 ms and 3000 ms, one upload runs
     * at 8000 ms. The self-data app id never gets a timer.
     */
    private void scheduleDelayUpload(final String appId) {
        if (appId.equals(SelfDataReporter.SELF_DATA_APP_ID)) return;
        runnableLock.lock();
        try {
            // Only logs the app ids that currently have a pending timer.
            Iterator iter = delayRunnables.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                LogUtil.i(LOG_TAG, "startDelay current runnableMap:" + key);
            }
            if (delayRunnables.containsKey(appId)) {
                LogUtil.i(LOG_TAG, "===========remove last delay runnable===========:" + appId);
                handler.removeCallbacks(delayRunnables.get(appId));
                delayRunnables.remove(appId);
            }
            LogUtil.i(LOG_TAG, "startDelay:" + appId);
            DelayRunnable delayRunnable = new DelayRunnable(appId);
            long delayTime = ReportConfigManager.getInstance().getConfig(appId).getDelayTime();
            handler.postDelayed(delayRunnable,delayTime);
            delayRunnables.put(appId, delayRunnable);
        } finally {
            runnableLock.unlock();
        }
    }

    /**
     * Splits the batch by event type for sessionMode. Events of type 0 move to a separate list
     * sent with MSG_IMMEDIATE_UPLOAD, and the rest go in one MSG_ADD_TRACE_EVENTS message. The
     * caller's list is changed in place. For [a type 0, b type 2], b is added and a is sent for
     * immediate upload. A forbidden config drops everything.
     */
    public final void reportTraceEvents(String appId, List<TraceEvent> events, int sessionMode) {
        ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);

        if (config.isForbid()) {
            LogUtil.i(LOG_TAG, "report data is forbid");
            return;
        }

        if (events == null || events.size() <= 0) {
            return;
        }
        List<TraceEvent> filteredEvents = new ArrayList<TraceEvent>();
        Iterator<TraceEvent> iterator = events.iterator();
        while (iterator.hasNext()){
            TraceEvent event = iterator.next();
            if (config.getEventType(event.getEventId(), sessionMode) == 0) {
                filteredEvents.add(event);
                // Removing through the iterator is required; removing from events directly inside
                // this loop would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
        sendTraceEvents(appId, events);
        if (filteredEvents.size() > 0) {
            sendTraceEventsOnly(appId, filteredEvents);
        }
    }

    private void sendTraceEvents(String appId, List<TraceEvent> traceEvents) {
        if (traceEvents == null || traceEvents.size() <= 0) {
            return;
        }
        LogUtil.logTraceEvent(context, traceEvents,appId);
        Message msg = Message.obtain();
        msg.what = TraceWorker.MSG_ADD_TRACE_EVENTS;
        msg.obj = traceEvents;
        msg.arg1 = Integer.valueOf(appId);
        traceWorker.send(msg);
    }

    private void sendTraceEventsOnly(String appId, List<TraceEvent> traceEvents) {
        if (traceEvents.size() <= 0) {
            return;
        }
        LogUtil.logTraceEvent(context, traceEvents,appId);
        Message msg = Message.obtain();
        msg.what = TraceWorker.MSG_IMMEDIATE_UPLOAD;
        msg.obj = traceEvents;
        msg.arg1 = Integer.valueOf(appId);
        traceWorker.send(msg);
    }

    public final void setPierceParamsCallback(PierceParamsCallback callback) {
        Message msg = Message.obtain();
        msg.what = TraceWorker.MSG_GET_PIERCE_PARAMS;
        msg.obj = callback;
        traceWorker.send(msg);
    }

    public final void setTraceIdCallback(TraceIdCallback callback) {
        Message msg = Message.obtain();
        msg.what = TraceWorker.MSG_GET_TRACE_ID;
        msg.obj = callback;
        traceWorker.send(msg);
    }

    public final void popTraceEvent(String traceKey) {
        Message msg = Message.obtain();
        msg.what = TraceWorker.MSG_POP_TRACE_EVENT;
        msg.obj = traceKey;
        traceWorker.send(msg);
    }

    /**
     * A null or empty key or event id is ignored. Both are joined with TraceWorker.SEPARATOR into
     * one string, which is the only payload of MSG_SET_PAIR.
     */
    public final void cacheTraceEvent(String traceKey, String eventId){
        LogUtil.i(LOG_TAG, "cacheTraceEvent: "+traceKey+","+eventId);
        if(TextUtils.isEmpty(traceKey) || TextUtils.isEmpty(eventId)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(traceKey).append(TraceWorker.SEPARATOR).append(eventId);

        Message msg = Message.obtain();
        msg.what = TraceWorker.MSG_SET_PAIR;
        msg.obj = sb.toString();
        traceWorker.send(msg);

    }

    final void uploadTrace(String appId) {
        LogUtil.i(LOG_TAG, "uploadTraceToServer:" + appId);
        Message msg = Message.obtain();
        msg.what = TraceWorker.MSG_UPLOAD_SESSION;
        msg.obj = appId;
        traceWorker.send(msg);
    }

    final void sendTraceBatch(String appId, List<TraceEvent> batchEvents) {
        Message msg = Message.obtain();
        msg.what = TraceWorker.MSG_SAVE_SESSION;
        msg.obj = batchEvents;
        msg.arg1 = Integer.valueOf(appId);
        traceWorker.send(msg);
    }

    final void sendTraceUploadFailed(String appId) {
        Message msg = Message.obtain();
        msg.what = TraceWorker.MSG_UPLOAD_FAILED;
        msg.obj = appId;
        traceWorker.send(msg);
    }

    final void deleteTraceSession(String appId, TraceSession session) {
        Message msg = Message.obtain();
        msg.what = TraceWorker.MSG_DELETE_SESSION;
        msg.obj = session;
        msg.arg1 = Integer.valueOf(appId);
        traceWorker.send(msg);
    }

    /**
     * SingleWorker removes the reported tasks and clears the in-flight flag for appId, so the next
     * database upload can start; an empty or null list only clears the flag.
     */
    public final void deleteSingleEvents(String appId, ArrayList<SingleTask> reportedList) {
        Message msg = Message.obtain();
        msg.what = SingleWorker.MSG_SINGLE_DELETE;
        msg.obj = reportedList;
        msg.arg1 = Integer.valueOf(appId);
        singleWorker.send(msg);
    }

    /**
     * Clears the in-flight flag without deleting anything, so later database uploads for appId can
     * go ahead.
     */
    public final void resetSingleRequest(String appId) {
        Message msg = Message.obtain();
        msg.what = SingleWorker.MSG_SINGLE_RESET;
        msg.obj = appId;
        singleWorker.send(msg);
    }

    /**
     * Acts only on AppIdManager's current app id: it cancels that app's pending delayed upload,
     * requests all uploads, then asks traceWorker to clear its session.
     */
    public final void reportAllNow() {
        handler.removeCallbacks(delayRunnables.get(AppIdManager.getAppId()));
        uploadAndMonitor(AppIdManager.getAppId());
        Message msg = Message.obtain();
        msg.what = TraceWorker.MSG_CLEAR_SESSION;
        msg.obj = AppIdManager.getAppId();
        traceWorker.send(msg);
    }

    private void uploadAndMonitor(String appId) {
        uploadTrace(appId);
        uploadSingleFromDb(appId);
        MonitorManager.getInstance().requestDbUpload(appId);
    }

    /**
     * Only logs the reason code, one of DataReportManager's REASON_ constants; it starts no
     * upload.
     */
    @Override
    public final void onReport(int reason) {
        LogUtil.i(LOG_TAG, "onReport : " + reason);
    }

    /**
     * Called when LifecycleManager's EndSessionRunner runs. Every known app id gets a trace upload
     * and a monitor upload, but the self-data app id is left out of single uploads. All trace
     * requests are queued before any single request.
     */
    final void reportAllApps() {
        for (String appId : AppIdManager.getAppIds()) {
            uploadTrace(appId);
        }
        for (String appId : AppIdManager.getAppIds()) {
            if(! appId.equals(SelfDataReporter.SELF_DATA_APP_ID)) {
                uploadSingleFromDb(appId);
            }
        }
        for (String appId : AppIdManager.getAppIds()) {
            MonitorManager.getInstance().requestDbUpload(appId);
        }
    }

    public final void setUploadErrorListener(UploadErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Does nothing when no listener is set.
     */
    public final void notifyDroppedSingle(SingleEvent event) {
        if(errorListener != null) {
            errorListener.onDroppedSingleEvent(event);
        }
    }

    final void notifyDroppedTrace(List<TraceEvent> events) {
        if(errorListener != null) {
            errorListener.onDroppedTraceEvent(events);
        }
    }

    /**
     * Fires once after the config delay. It uploads the app's stored single events, then removes
     * its map entry under runnableLock so scheduleDelayUpload sees no pending timer.
     */
    private final class DelayRunnable implements Runnable {
        private String appId;

        private DelayRunnable(String appId) {
            this.appId = appId;
        }

        @Override
        public final void run() {
            LogUtil.i(LOG_TAG, "DelayRunnable running");
            uploadSingleFromDb(appId);
            runnableLock.lock();
            try {
                delayRunnables.remove(appId);
            } finally {
                runnableLock.unlock();
            }
        }
    }
}
