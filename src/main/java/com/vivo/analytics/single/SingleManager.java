/*
 * Sends single events to the analytics server, either at once or by storing them and uploading
 * them later in size-limited batches. reportImmediately checks the per-app config, then either
 * posts one event to the immediate URL with SingleEventCallback or hands it to AnalyticsMessages
 * for delayed handling. addEvent writes an event's JSON into SingleEventDbAdapter. reportFromDb
 * reads an app's stored tasks, packs them into batches and sends each through reportDataList with
 * SingleBatchCallback. countWorker holds the per-app upload count that makes reportFromDb back off
 * while it is nonzero.
 */
package com.vivo.analytics.single;

import android.content.Context;
import android.net.ConnectivityManager;

import com.vivo.analytics.db.SingleEventDbAdapter;
import com.vivo.analytics.dispatch.AnalyticsMessages;
import com.vivo.analytics.dispatch.CountWorker;
import com.vivo.analytics.request.RequestDispatcher;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.util.AppIdManager;
import com.vivo.analytics.util.CommonParams;
import com.vivo.analytics.util.JsonUtil;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.NetworkUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;
import com.vivo.analytics.util.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SingleManager {
    private static final String TAG = "SingleManager";

    private static final Object LOCK = new Object();

    private static SingleManager instance;
    private final Context context;
    /**
     * Byte limit used twice: once for one event's params, and once for the summed sizes of one
     * upload batch.
     */
    private final int maxParamsBytes = 20000;

    /**
     * Shared parameters copied into each request's "common" object, with appId and
     * app_version_name added per call.
     */
    private final HashMap<String, String> publicParams;

    /**
     * Written into every event as "userid"; not synchronized, so it holds whatever value was last
     * set.
     */
    private String userId;

    /**
     * Package-visible so SingleBatchCallback can report finished or failed batch sizes to it.
     */
    CountWorker countWorker;

    /**
     * Creates the instance lazily under LOCK, and only the first caller's context is kept;
     * contexts passed later are ignored.
     */
    public static SingleManager getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new SingleManager(context);
            }
            return instance;
        }
    }

    private SingleManager(Context context) {
        this.context = context;
        this.publicParams = CommonParams.getCommonParams();
        this.countWorker = new CountWorker(context);
    }

    public final void clearAppData(String appId) {
        SingleEventDbAdapter.getInstance(context).initTableData(appId);
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Checks run in a fixed order: a forbidden config, then a blacklisted event id, then the
     * params size limit. Each of these returns before anything is sent.
     */
    public final void reportImmediately(String appId, SingleEvent event) {
        if (event == null) {
            LogUtil.e(TAG, "SingleEvent is null....");
            return;
        }
        LogUtil.logSingleEvent("SINGLE", context, event, appId);
        ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);
        if (config.isForbid()) {
            LogUtil.i(TAG, "report data is forbid");
            return;
        }
        if (config.isBlackListed(event.getEventId())) {
            LogUtil.e(TAG, "eventID is black eventID......");
            return;
        }
        // Only the params map is measured, not the whole event JSON. A null params map is what
        // reaches MapUtils when the event has none.
        int dataSize = MapUtils.getByteSize(event.getParams());
        if (dataSize > maxParamsBytes) {
            LogUtil.e(TAG, "params length limit " + maxParamsBytes + " byte,event id:" + event.getEventId());
            AnalyticsMessages.getInstance().notifyDroppedSingle(event);
            return;
        }

        // The config's type for this event id, falling back to 0, picks the route: 0 posts now,
        // and any other value goes to AnalyticsMessages as a delayed event.
        int reportType = config.getEventType(event.getEventId(), 0);
        LogUtil.i(TAG, "reportSingleImmeData eventID : " + event.getEventId() + " eventType: " + reportType);
        if (reportType == 0) {
            // immediately report
            String url = config.getSingleImdUrl();
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            array.put(eventToJson(event));
            // A failure here is only printed, and the request is still sent with whatever parts of
            // the body were built.
            try {
                jsonObject.put("tasks", array);
                Map<String, String> params = new HashMap<String, String>(publicParams);
                params.put("appId", appId);
                params.put("app_version_name", AppIdManager.getVersion(appId));
                JSONObject paramsObject = mapToJson(params);
                LogUtil.i(TAG, "publicParams:" + params);
                jsonObject.put("common", paramsObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.i(TAG, "dataObject:" + jsonObject.toString());
            // The id set holds just this one event id, passed to the dispatcher together with the
            // body.
            Set<String> ids = new HashSet<String>();
            ids.add(event.getEventId());
            RequestDispatcher.requestWithIds(appId, context, url, jsonObject.toString(), ids, new SingleEventCallback(this, appId, event, url), 3);
        } else {
            // delay report
            AnalyticsMessages.getInstance().sendSingleDelayEvent(appId, event);
        }
    }

    /**
     * Unlike reportImmediately, this does no null or config check. The params byte size is stored
     * with the row, and reportFromDb later reads it as SingleTask.getSize.
     */
    public final void addEvent(String appId, SingleEvent event, int reportType) {
        int dataSize = MapUtils.getByteSize(event.getParams());
        if (dataSize > maxParamsBytes) {
            LogUtil.e(TAG, "params length limit " + maxParamsBytes + " byte,event id:" + event.getEventId());
            AnalyticsMessages.getInstance().notifyDroppedSingle(event);
            return;
        }
        SingleEventDbAdapter dbAdapter = SingleEventDbAdapter.getInstance(context);
        JSONObject json = eventToJson(event);
        LogUtil.i(TAG, "addEvent() enter , event:" + event.getEventId());
        dbAdapter.addReportTask(appId, json.toString(), reportType, dataSize);
    }

    /**
     * Builds the payload shared by immediate sends and stored rows. event_time is the clock when
     * this JSON is built, not the event's start_time. A JSONException stops filling fields but
     * still returns the partial object.
     */
    private JSONObject eventToJson(SingleEvent event) {
        JSONObject eventObj = new JSONObject();
        try {
            eventObj.put("userid", userId);
            eventObj.put("nt", NetworkUtil.getNetworkType(context));
            eventObj.put("event_time", String.valueOf(System.currentTimeMillis()));
            eventObj.put("duration", event.getDuration());
            eventObj.put("start_time", event.getStartTime());
            eventObj.put("event_id", event.getEventId());

            if (event.getParams() != null) {
                JSONObject paramObj = mapToJson(event.getParams());
                LogUtil.i(TAG, "paramsObject is not null");
                eventObj.put("params", paramObj);
            }
            if (ReportConfig.IS_TEST_ENV) {
                eventObj.put("report_type", event.getReportType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventObj;
    }

    /**
     * Null values are written as the string "null" so each key survives. Any JSONException
     * discards the whole object and returns null.
     */
    private static JSONObject mapToJson(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        JSONObject paramObj = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramObj.put(entry.getKey(), entry.getValue() == null ? "null" : entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            paramObj = null;
        }
        return paramObj;
    }

    /**
     * Stored rows are uploaded only when no earlier upload is counted, the config allows it and
     * the network matches the delay limit. Every early exit calls resetSingleRequest so a later
     * pass can be scheduled.
     */
    public final void reportFromDb(String appId) {
        LogUtil.i(TAG, "reportSingleDataFromDB appId: " + appId);
        // A nonzero count means batches from an earlier pass have not yet reported back through
        // countWorker.
        if (countWorker.getUploadCount(appId) != 0) {
            LogUtil.i(TAG, "reportSingleDataFromDB: db is busy...");
            AnalyticsMessages.getInstance().resetSingleRequest(appId);
            return;
        }
        ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);
        if (config.isForbid()) {
            LogUtil.i(TAG, "reportSingleDataFromDB() is forbid");
            // When reporting is forbidden, stored rows are cleared through clearAll instead of
            // being kept for later.
            SingleEventDbAdapter.getInstance(context).clearAll();
            AnalyticsMessages.getInstance().resetSingleRequest(appId);
            return;
        }
        // With the Wi-Fi-only limit, any other network state skips this pass without touching the
        // stored rows.
        if (config.getNetLimitDelayType() == ReportConfig.LIMIT_WIFI) {
            int netType = NetworkUtil.getNetworkState(context);
            if (netType != ConnectivityManager.TYPE_WIFI) {
                LogUtil.i(TAG, "reportSingleDataFromDB() is forbid by delaytype-- ");
                AnalyticsMessages.getInstance().resetSingleRequest(appId);
                return;
            }
        }
        SingleEventDbAdapter dbAdapter = SingleEventDbAdapter.getInstance(context);
        ArrayList<SingleTask> infoList = dbAdapter.querySingleTasks(appId);
        if (infoList == null || infoList.size() <= 0) {
            LogUtil.i(TAG, "reportSingleDataFromDB(), mInfoList is null.... ");
            AnalyticsMessages.getInstance().resetSingleRequest(appId);
            return;
        }

        LogUtil.i(TAG, "mInfoList size: " + infoList.size());
        // The count covers all fetched rows, including oversized ones, and is later settled
        // through the callbacks and removeReported.
        countWorker.setUploadCount(appId, infoList.size());
        final ArrayList<SingleTask> sizeLargeInfoList = new ArrayList<SingleTask>();
        final ArrayList<SingleTask> batch = new ArrayList<SingleTask>();
        int totalSize = 0;
        // Greedy packing, e.g. sizes 8000, 9000, 5000, 25000, 4000. A and B reach 17000. C makes
        // 22000, so [A,B] is sent and the total restarts at 5000. D is oversized and is set aside.
        // E brings the total to 9000, and [C,E] is sent after the loop. Because a flush restarts
        // the total at a size no larger than the limit, a flush never sends an empty batch.
        for (int k = 0; k < infoList.size(); k++) {
            SingleTask singleTask = infoList.get(k);
            int dataSize = singleTask.getSize();
            if (dataSize == 0) {
                // version one data doesnot have the size,set to the string length directly.
                dataSize = singleTask.getTasks().getBytes().length;
                LogUtil.i(TAG, "DB version 1 dataSize: " + dataSize);
            }
            if (dataSize > maxParamsBytes) {
                sizeLargeInfoList.add(singleTask);
                continue;
            }
            totalSize += dataSize;
            if (totalSize > maxParamsBytes) {
                // The batch is copied because it is cleared right after, while the callback keeps
                // the list it was given.
                final ArrayList<SingleTask> tmpInfo = new ArrayList<SingleTask>(batch);
                LogUtil.e(TAG, "upload accumulated data count = :" + batch.size());
                reportDataList(appId, tmpInfo, dbAdapter);
                batch.clear();
                totalSize = dataSize;
            }
            batch.add(singleTask);
        }
        if (batch.size() != 0) {
            final ArrayList<SingleTask> tmpInfo = new ArrayList<SingleTask>(batch);
            LogUtil.i(TAG, "!!!upload un accumulated data:" + batch.size());
            reportDataList(appId, tmpInfo, dbAdapter);
            batch.clear();
        }
        // Oversized rows are removed only after every normal batch has been handed off.
        for (SingleTask task : sizeLargeInfoList) {
            LogUtil.i(TAG, "delete data:" + task.getTasks());
        }
        if (sizeLargeInfoList.size() != 0) {
            // delete events which do not have to report ,the report size is over 20000 bytes.
            // (one by one: normal events just sent may lie between them)
            for (SingleTask task : sizeLargeInfoList) {
                removeReported(appId, new ArrayList<SingleTask>(Collections.singletonList(task)));
            }
            // Oversized rows are never uploaded; their deletion is counted through removeReported,
            // and each is rebuilt as a SingleEvent to report the drop.
            AnalyticsMessages.getInstance().resetSingleRequest(appId);
            for (SingleTask info : sizeLargeInfoList) {
                LogUtil.e(TAG, "params length limit " + maxParamsBytes + " bytes,event id::" + info.toSingleEvent().getEventId());
                AnalyticsMessages.getInstance().notifyDroppedSingle(info.toSingleEvent());
            }
            sizeLargeInfoList.clear();
        }
    }

    /**
     * Sends one batch to the delay URL. Blacklisted or unparsable rows are deleted at once and
     * left out of the body, but they stay in the list given to SingleBatchCallback.
     */
    private void reportDataList(String appId, ArrayList<SingleTask> infoList, SingleEventDbAdapter dbAdapter) {
        LogUtil.i(TAG, "reportSingleDataList");
        Runtime r = Runtime.getRuntime();
        // Free memory in MiB is measured before and after building the body, and used only for
        // logging.
        float freeMemoryBefore = (float) (r.freeMemory() * 1.0 / (1024 * 1024));
        LogUtil.i(TAG, "freeMemory before read:" + freeMemoryBefore);

        ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);
        String url = config.getSingleDelayUrl();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < infoList.size(); i++) {
            SingleTask task = infoList.get(i);
            String data = task.getTasks();
            try {
                JSONObject obj = new JSONObject(data);
                String eventId = JsonUtil.getString("event_id", obj);
                if (config.isBlackListed(eventId)) {
                    LogUtil.e(TAG, "eventID: " + eventId + " is black eventID.....");
                    dbAdapter.deleteTask(appId, task.getId());
                } else {
                    jsonArray.put(obj);
                }
            } catch (JSONException e) {
                // data format error ,delete
                LogUtil.e(TAG, "eventID: " + data, e);
                dbAdapter.deleteTask(appId, task.getId());
                // A bad row also resets the pending request, and the rest of the batch is still
                // processed and sent.
                AnalyticsMessages.getInstance().resetSingleRequest(appId);
                e.printStackTrace();
            }
        }
        LogUtil.i(TAG, "info: " + jsonArray);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tasks", jsonArray);
            Map<String, String> params = new HashMap<String, String>(publicParams);
            params.put("appId", appId);
            params.put("app_version_name", AppIdManager.getVersion(appId));
            LogUtil.i(TAG, "publicParams:" + params);
            JSONObject paramsObject = mapToJson(params);
            jsonObject.put("common", paramsObject);
        } catch (JSONException e) {
            LogUtil.e(TAG, "put json error", e);
            AnalyticsMessages.getInstance().resetSingleRequest(appId);
            e.printStackTrace();
        }

        r = Runtime.getRuntime();
        float freeMemoryAfter = (float) (r.freeMemory() * 1.0 / (1024 * 1024));
        LogUtil.i(TAG, "cost memory:" + (freeMemoryBefore - freeMemoryAfter));
        // Only tasks of type 10 contribute their event id to the id set; the default type 11
        // contributes none.
        Set<String> ids = new HashSet<String>();
        for (SingleTask task : infoList) {
            if (task.getType() == 10) {
                ids.add(task.getEventId());
            }
        }
        RequestDispatcher.requestWithIds(appId, context, url, jsonObject.toString(), ids, new SingleBatchCallback(this, appId, infoList), 3);
    }

    /**
     * One task is deleted by row id. Several tasks are deleted by the time range from the first to
     * the last task, which needs the list in stored time order with no other rows of that app
     * between them.
     */
    public final void removeReported(String appId, ArrayList<SingleTask> reportedIds) {
        if (reportedIds.size() == 0) {
            return;
        }

        boolean isSuccessed = false;
        if (reportedIds.size() == 1) {
            final SingleTask task = reportedIds.get(0);
            isSuccessed = SingleEventDbAdapter.getInstance(context).deleteTask(appId, task.getId());
        } else {
            // getTime must hold a decimal long; otherwise parseLong throws.
            final long start = Long.parseLong(reportedIds.get(0).getTime());
            final long last = Long.parseLong(reportedIds.get(reportedIds.size() - 1).getTime());
            isSuccessed = SingleEventDbAdapter.getInstance(context).deleteTasksInRange(appId, start, last);
        }

        // The count is passed on whether or not the delete succeeded, but the deletion is only
        // reported to SelfDataReporter when it did.
        countWorker.sendCountUpdate(appId, reportedIds.size());
        if (isSuccessed) {
            SelfDataReporter.getInstance().reportDeleted(appId, 101, reportedIds.size());
        }
    }
}
