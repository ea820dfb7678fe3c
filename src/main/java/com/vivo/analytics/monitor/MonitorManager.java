/*
 * Stores and uploads monitor events per app id. An event either goes into EventDbManager and is
 * later sent in batches read back from it, or is sent alone at once and stored only if that
 * request fails. Database work is posted as messages to MonitorWorker, which keeps a per-app
 * in-flight flag; reportFromDb ends either by posting upload-failed or by sending a request whose
 * BatchUploadCallback posts delete or upload-failed, and that clears the flag. A private
 * HandlerThread runs debounced delayed uploads. init must run first, and each app needs a
 * registered MonitorConfig.
 */
package com.vivo.analytics.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.vivo.analytics.util.EventDbManager;
import com.vivo.analytics.dispatch.AnalyticsMessages;
import com.vivo.analytics.request.RequestDispatcher;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.single.SingleTask;
import com.vivo.analytics.util.AppIdManager;
import com.vivo.analytics.util.CommonParams;
import com.vivo.analytics.util.JsonUtil;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.NetworkUtil;
import com.vivo.analytics.util.MapUtils;
import com.vivo.analytics.util.ReportConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MonitorManager {

    private static final String TAG = "MonitorManager";

    private Context context;
    private EventDbManager cacheStore;
    private static MonitorManager instance;
    /**
     * Replaced by CommonParams in init. sendEvent and reportFromDb copy this map before adding
     * appId and app_version_name, so those per-request keys are not written into it.
     */
    private HashMap<String, String> commonParams = new HashMap<String, String>();
    MonitorWorker worker;
    private final static Object lock = new Object();
    /**
     * Pending DelayRunnable per app id; only the latest one for each app is kept, so repeated
     * scheduling debounces.
     */
    private Map<String, DelayRunnable> delayRunnables;
    private Handler handler;
    private String userId;
    /**
     * Byte limit for an event's params, measured with MapUtils.getByteSize; exactly 20,000 passes
     * and 20,001 drops the event.
     */
    private final int paramsLimit = 20 * 1000;


    /**
     * Must run before any method that touches cacheStore, worker or handler, since those fields
     * stay null until then.
     */
    public final void init(Context context) {
        this.context = context;
        cacheStore = EventDbManager.getInstance(context);
        commonParams = CommonParams.getCommonParams();

        worker = new MonitorWorker();
        worker.init(context, this);
        
        delayRunnables = new HashMap<>();
        HandlerThread ht = new HandlerThread(TAG);
        ht.start();
        handler = new Handler(ht.getLooper());

    }

    private MonitorManager() {

    }

    /**
     * Lazily creates the singleton under the static lock; init still has to be called separately.
     */
    public static MonitorManager getInstance() {
        synchronized (lock) {
            if (null == instance) {
                instance = new MonitorManager();
            }
            return instance;
        }
    }

    /**
     * Posts MSG_INIT so the worker sets the app's in-flight flag to false and applies the cache
     * limits; the self-data app id returns before any message is posted.
     */
    public final void sendInit(final String appId) {
        LogUtil.i(TAG, "initWork: " + appId);

        // appId 65 不走监控上报
        if (appId.equals(SelfDataReporter.SELF_DATA_APP_ID)) {
            return;
        }
        Message message = Message.obtain();
        message.what = MonitorWorker.MSG_INIT;
        message.obj = appId;
        worker.send(message);
    }

    // 上报当前应用数据库中的监控数据
    private void reportAll() {
        worker.reportCurrentApp();
    }

    private HashMap<String, String> getCommonParams() {
        return commonParams;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Reapplies the app's max row count and expiration to the cache; addEvent calls this before
     * every insert, so the config's current values apply.
     */
    public final void configureCache(String appId) {
        MonitorConfig config = MonitorConfigManager.getInstance().getConfig(appId);
        cacheStore.setCacheConfig(appId, config.getMaxSize(), config.getDataExpiration());
    }

    /**
     * Returns true only when the event was written to the database. Checks run in this order: null
     * event, forbidden app, blacklisted event id, params over paramsLimit. Only the size check
     * also reports the drop to AnalyticsMessages. The worker uses the return value to decide
     * whether to start or schedule an upload.
     */
    public final boolean addEvent(String appId, SingleEvent singleEvent) {

        boolean ret = false;
        if (singleEvent == null) {
            LogUtil.e(TAG, "SingleEvent is null....");
            return ret;
        }

        MonitorConfig config = MonitorConfigManager.getInstance().getConfig(appId);
        if (config.isForbid()) {
            LogUtil.i(TAG, "report data is forbid");
            return ret;
        }

        if (config.isBlackEventId(singleEvent.getEventId())) {
            LogUtil.e(TAG, "eventID is black eventID......");
            return ret;
        }
        
        if (MapUtils.getByteSize(singleEvent.getParams()) > paramsLimit) {
            LogUtil.e(TAG, "params length limit " + paramsLimit + " byte,event id:" + singleEvent.getEventId());
            AnalyticsMessages.getInstance().notifyDroppedSingle(singleEvent);
            return ret;
        }

        JSONObject eventJson = buildEventJson(singleEvent);

        LogUtil.i(TAG, "addEvent() enter , event:" + singleEvent.getEventId());

        configureCache(appId);
        cacheStore.insertEvent(appId, eventJson.toString());
        ret = true;
        return ret;
    }

    /**
     * Builds one task object. In org.json, put with a null value removes the key, so a null userId
     * or operator name leaves "userid" or "non" out. event_time is the build time, not the event's
     * start time, and report_type appears only in the test environment. A JSONException stops the
     * filling and returns what was put so far.
     */
    private JSONObject buildEventJson(SingleEvent singleEvent) {
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("userid", userId);
            eventJson.put("nt", NetworkUtil.getNetworkType(context));
            // getSystemService may return null; the operator name then stays null and its key is
            // left out.
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operatorName = null;
            if (telManager != null) {
                operatorName = telManager.getNetworkOperatorName();
            }
            eventJson.put("non", operatorName);
            eventJson.put("event_time", String.valueOf(System.currentTimeMillis()));
            eventJson.put("duration", singleEvent.getDuration());
            eventJson.put("start_time", singleEvent.getStartTime());
            final String eventId = singleEvent.getEventId();
            eventJson.put("event_id", eventId);
            final Map<String, String> params = singleEvent.getParams();
            if (params != null) {
                final JSONObject paramsObj = mapToJson(params);
                LogUtil.i(TAG, "paramsObject is not null");
                eventJson.put("params", paramsObj);
            }
            if (ReportConfig.IS_TEST_ENV) {
                eventJson.put("report_type", singleEvent.getReportType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return eventJson;
    }

    /**
     * 统一处理HashMap 格式的监控数据
     */
    private static JSONObject mapToJson(Map<String, String> map) {
        // Returns null for a null map or on JSONException. A null value becomes the string "null",
        // so {a=null} gives {"a":"null"}.
        if (null == map) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue() == null ? "null" : entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject;
    }

    /**
     * Immediate path that sends one event without storing it, as {"tasks":[event],"common":{common
     * params plus appId and app_version_name}}. For a forbidden app, cacheStore.deleteAll() runs
     * and upload-failed releases the in-flight flag. Blacklisted and oversized events are dropped
     * as in addEvent. If the request fails, ImmediateUploadCallback passes the event to
     * sendSingleEvent for storage.
     */
    public final void sendEvent(String appId, SingleEvent singleEvent) {
    	String from = "MONITOR";
        LogUtil.logSingleEvent(from, context, singleEvent, appId);

        MonitorConfig config = MonitorConfigManager.getInstance().getConfig(appId);
        if (config.isForbid()) {
            cacheStore.deleteAll();
            sendUploadFailed(appId);
            return;
        }

        if (config.isBlackEventId(singleEvent.getEventId())) {
            LogUtil.e(TAG, "eventID is black eventID......");
            return;
        }

        if (MapUtils.getByteSize(singleEvent.getParams()) > paramsLimit) {
            LogUtil.e(TAG, "params length limit " + paramsLimit + " byte,event id:" + singleEvent.getEventId());
            AnalyticsMessages.getInstance().notifyDroppedSingle(singleEvent);
            return;
        }

        JSONArray tasks = new JSONArray();
        tasks.put(buildEventJson(singleEvent));
        JSONObject data = new JSONObject();
        try {
            data.put("tasks", tasks);
            
            final Map<String, String> publicParams = new HashMap<String, String>(commonParams);
            publicParams.put("appId", appId);
            publicParams.put("app_version_name", AppIdManager.getVersion(appId));
            LogUtil.i(TAG, "publicParams:" + publicParams);
            JSONObject common = mapToJson(publicParams);
            LogUtil.i(TAG, "common: " + common);
            data.put("common", common);
            
        } catch (JSONException e) {
            LogUtil.e(TAG, "put json error", e);
            sendUploadFailed(appId);
            e.printStackTrace();
        }

        LogUtil.i(TAG, "data: " + data.toString());

        String url = config.getMonitorUrl();
        RequestDispatcher.requestWithIds(appId, context, url, data.toString(),
                null, new ImmediateUploadCallback(this, appId, singleEvent), 1);

    }

    /**
     * 从数据库上报数据
     */
    protected final synchronized void reportFromDb(final String appId) {
        // Reads at most getUpSize rows (50 by default) for the app and sends the parseable,
        // non-blacklisted ones as one batch. Blacklisted or unparsable rows are deleted at once
        // and not sent. The worker sets the in-flight flag before calling this, and the flag is
        // released only by the messages this path leads to.
        LogUtil.i(TAG, "reportMonitorDataFromDB() enter -" + "-:" + appId);
        
        MonitorConfig config = MonitorConfigManager.getInstance().getConfig(appId);
        // A forbidden app loses all cached rows through deleteAll, and the in-flight flag is
        // released.
        if (config.isForbid()) {
            cacheStore.deleteAll();
            sendUploadFailed(appId);
            return;
        }
        
        final JSONArray cacheTasks = new JSONArray();
        ArrayList<SingleTask> mInfoList = cacheStore.getEventList(appId, config.getUpSize());
        if (mInfoList != null && mInfoList.size() > 0) {
            LogUtil.i(TAG, "mInfoList size: " + mInfoList.size());
            for (int index = 0; index < mInfoList.size(); index ++) {
                SingleTask info = mInfoList.get(index);
                String task = info.getTasks();
                LogUtil.i(TAG, "i: " + index + " taskString: " + task);
                try {
                    JSONObject taskObject = new JSONObject(task);
                    String eventId = JsonUtil.getString("event_id", taskObject);
                    // Rows stored before an id was blacklisted are caught here and removed from
                    // the database without being sent.
                    if (config.isBlackEventId(eventId)) {
                        LogUtil.e(TAG, "eventID: " + eventId + " is black eventID.....");
                        cacheStore.deleteEvent(appId, info.getId());
                    } else {
                        cacheTasks.put(taskObject);
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "eventID: " + task, e);
                    cacheStore.deleteEvent(appId, info.getId());

                    sendUploadFailed(appId);
                    e.printStackTrace();
                }
            }
            
            // Every fetched row was dropped above, so there is nothing to send and only the flag
            // is released.
            if (cacheTasks.length() <= 0) {
                LogUtil.i(TAG, "reportMonitorDataFromDB(), mInfoList is null.... ");
                sendUploadFailed(appId);
                return;
            }

            LogUtil.i(TAG, "info: " + cacheTasks);
            String url = config.getMonitorUrl();
            JSONObject data = new JSONObject();
            try {
                data.put("tasks", cacheTasks);
              
                final Map<String, String> publicParams = new HashMap<String, String>(commonParams);
                publicParams.put("appId", appId);
                publicParams.put("app_version_name", AppIdManager.getVersion(appId));
                LogUtil.i(TAG, "publicParams:" + publicParams);
                JSONObject common = mapToJson(publicParams);
                LogUtil.i(TAG, "common: " + common);
                data.put("common", common);
            } catch (JSONException e) {
                LogUtil.e(TAG, "put json error", e);
                sendUploadFailed(appId);
                e.printStackTrace();
            }

            LogUtil.i(TAG, "data: " + data.toString());
            
            // An empty id set is passed. BatchUploadCallback gets the full fetched list and, on
            // success, sends it back to the worker for deletion by row id.
            HashSet<String> set = new HashSet<String>();
            RequestDispatcher.requestWithIds(appId, context, url, data.toString(), set,
            		                         new BatchUploadCallback(this, appId, mInfoList), 1);

        } else {
            LogUtil.i(TAG, "reportMonitorDataFromDB(), mInfoList is null.... ");
            sendUploadFailed(appId);
            return;
        }

    }

    /**
     * Builds the same delete message that BatchUploadCallback posts on success.
     */
    private void sendDeleteEvents(final String appId, final ArrayList<SingleTask> mInfoList) {
        Message msg = Message.obtain();
        msg.what = MonitorWorker.MSG_DELETE_EVENTS;
        msg.obj = mInfoList;
        msg.arg1 = Integer.valueOf(appId);
        worker.send(msg);

    }

    /**
     * Clears the app's in-flight flag on the worker; stored rows stay for the next upload.
     */
    public final void sendUploadFailed(String appId) {
        Message msg = Message.obtain();
        msg.what = MonitorWorker.MSG_UPLOAD_FAILED;
        msg.obj = appId;
        worker.send(msg);
    }

    /**
     * Routes an event by its configured type, defaulting to 1. Type 0 posts MSG_ADD_EVENT, which
     * stores the event and uploads at once if no upload is in flight. Any other type posts
     * MSG_ADD_AND_UPLOAD, which stores it and uploads only once the stored count reaches the up
     * size, otherwise after a delay.
     */
    public final void sendSingleEvent(String appId, SingleEvent singleEvent) {
    	String from = "MONITOR";
        LogUtil.logSingleEvent(from, context, singleEvent, appId);
        
        final int eventType = MonitorConfigManager.getInstance().getConfig(appId).getEventType(singleEvent.getEventId(), 1);
        if (eventType == 0) {
            Message msg = Message.obtain();
            msg.what = MonitorWorker.MSG_ADD_EVENT;
            msg.obj = singleEvent;
            msg.arg1 = Integer.valueOf(appId);
            worker.send(msg);
        } else {
            Message msg = Message.obtain();
            msg.what = MonitorWorker.MSG_ADD_AND_UPLOAD;
            msg.obj = singleEvent;
            msg.arg1 = Integer.valueOf(appId);
            worker.send(msg);
        }
    }

    /**
     * Posts MSG_UPLOAD_DB; the worker ignores it while an upload for the app is already in flight.
     */
    public final void requestDbUpload(String appId) {
        LogUtil.i(TAG, "uploadMonitorFromDB:" + appId);

        Message msg = Message.obtain();
        msg.what = MonitorWorker.MSG_UPLOAD_DB;
        msg.obj = appId;
        worker.send(msg);
    }

    /**
     * True once stored rows reach the up size. With the default of 50, 49 rows give false and 50
     * give true.
     */
    final boolean shouldUpload(String appId) {
        MonitorConfig config = MonitorConfigManager.getInstance().getConfig(appId);
        long count = cacheStore.countEvents(appId);
        if (count >= config.getUpSize()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A one-item list uses the single-row delete and longer lists the batch delete; the count the
     * store returns is reported as deleted. The worker calls this only with non-empty lists.
     */
    public final void deleteEvents(String appId, ArrayList<SingleTask> mInfoList) {
        LogUtil.i(TAG, "deleteMonitorEvent");
        int outerId = 301;
        int deleted = 0;
        if (mInfoList.size() == 1) {
            deleted = cacheStore.deleteEvent(appId, mInfoList.get(0).getId());
        } else {
            deleted = cacheStore.deleteEvents(appId, mInfoList);
        }
        SelfDataReporter.getInstance().reportDeleted(appId, outerId, deleted);
    }

    /**
     * Same effect as requestDbUpload, routed through the worker and back.
     */
    public final void uploadDbNow(String appId) {
        worker.requestDbUpload(appId);
    }
    
    /**
     * Debounces delayed uploads: any pending runnable for the app is cancelled and a new one is
     * posted, so the upload runs getDelayReportTime ms (60,000 by default) after the last call.
     * For example, events at 0 s and 40 s with nothing after them upload at 100 s.
     */
    public final void scheduleDelayedReport(String appId) {
        // Only logs the apps that have a pending delayed report.
        Iterator<Map.Entry<String, DelayRunnable>> iterator = delayRunnables.entrySet().iterator();
        while(iterator.hasNext()) {
            LogUtil.i(TAG, "startDelay current runnableMap:" + iterator.next().getKey());
        }

        if (delayRunnables.containsKey(appId)) {
            LogUtil.i(TAG, "===========remove last delay runnable===========:" + appId);
            handler.removeCallbacks(delayRunnables.get(appId));
            delayRunnables.remove(appId);
        } 

        LogUtil.i(TAG, "startDelay:" + appId);
        DelayRunnable runnable = new DelayRunnable(appId);
        long reportTime = MonitorConfigManager.getInstance().getConfig(appId).getDelayReportTime();
        handler.postDelayed(runnable, reportTime);
        delayRunnables.put(appId, runnable);
    }
    
    /**
     * Runs on the private HandlerThread. It posts an upload request instead of uploading directly,
     * so the worker's in-flight check still applies, and then removes its own map entry.
     */
    private final class DelayRunnable implements Runnable {
        private String appId;
        
        private DelayRunnable(String appId) {
            this.appId = appId;
        }
        
        @Override
        public final void run() {
            LogUtil.e(TAG, "DelayRunnable running");
            requestDbUpload(appId);
            delayRunnables.remove(appId);
        }
    }
}
