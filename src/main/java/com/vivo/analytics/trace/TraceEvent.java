/*
 * Models one tracked event as a TraceRecord row holding its ID, type, time, trace ID, account,
 * network type, parameters and two pierce-parameter maps. getData and setData turn it into and out
 * of a JSON string for storage using the same keys, and TraceSession also calls toJson when
 * building uploads. Events can be chained with setChildEvent, which links both directions. The
 * report_type key is only written and read when ReportConfig.IS_TEST_ENV is set, and
 * intercept_pierce is only written then.
 */
package com.vivo.analytics.trace;

import android.text.TextUtils;

import com.vivo.analytics.NoPorGuard;
import com.vivo.analytics.util.ErrorLogger;
import com.vivo.analytics.util.JsonUtil;
import com.vivo.analytics.util.ReportConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an event data data. Moreover, there are the event ID, the
 * parameters, the time stamp, the trace ID, all of which are used to describe
 * the event.
 *
 */
@NoPorGuard
public class TraceEvent extends TraceRecord {

    /**
     * Values for mTaskType; setPierceParams accepts maps only for TYPE_JUMP.
     */
    public static final int TYPE_UNKNOW = -1;
    public static final int TYPE_COMMON = 1;
    public static final int TYPE_JUMP = 2;

    private String mAccountName;
    private String mEventId;
    private Map<String, String> mParams;
    private Map<String, String> mPierceParams;
    private Map<String, String> mCommitPierceParams;
    /**
     * Starts empty so that the first setTraceId call can fill it.
     */
    private String mTraceId = "";
    /**
     * -1 marks an unset time, in which case toJson omits event_time and logs an error.
     */
    private long mTime = -1;
    private int mTaskType = -1;
    private int mReportType = -1;
    private boolean isStandardMode = false;
    private String mNetType;
    private boolean mIsInterceptPierce;

    TraceEvent() {
    }

    TraceEvent(String eventId) {
        this();
        mEventId = eventId;
    }

    /**
     * Sets the trace ID directly, so a later setTraceId call has no effect unless this value was
     * empty.
     */
    TraceEvent(String eventId, Map<String, String> value, String traceId) {
        this();
        mEventId = eventId;
        assignmentParams(value);
        mTraceId = traceId;
    }

    public TraceEvent(String eventId, int taskType, Map<String, String> params) {
        this();
        mEventId = eventId;
        assignmentParams(params);
        mTaskType = taskType;
    }

    /**
     * Stores a copy, so the caller can change its map afterwards. A null or empty map leaves
     * mParams null rather than empty.
     */
    private void assignmentParams(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        mParams = new HashMap<String, String>(params);
    }

    public int getReportType() {
        return mReportType;
    }

    public void setReportType(int reportType) {
        this.mReportType = reportType;
    }

    Map<String, String> getPierceParams() {
        return mPierceParams;
    }

    /**
     * 采集模式是否标准
     */
    public void setStandardMode(boolean isStandardMode){
        this.isStandardMode = isStandardMode;
    }

    public boolean isStandardMode(){
        return this.isStandardMode;
    }

    /**
     * 目前仅仅针对跳转事件做穿透参数
     */
    public void setPierceParams(Map<String, String> params) {
        // A map given to an event that is not a jump is dropped with a logged error, so the task
        // type must be set first, either by the constructor or by setTaskType.
        if (mTaskType != TYPE_JUMP) {
            ErrorLogger.log("透传参数只能在跳转事件中使用");
            return;
        }
        mPierceParams = params;
    }

    public boolean isInterceptPierce() {
        return mIsInterceptPierce;
    }

    public void setInterceptPierce(boolean interceptPierce) {
        mIsInterceptPierce = interceptPierce;
    }

    public void setCommitPierceParams(Map<String, String> params) {
        // Stored by reference. Only its presence, not its contents, is checked by
        // containsCommitPierceParams and by the test-mode intercept_pierce output.
        mCommitPierceParams = params;
    }

    boolean containsCommitPierceParams() {
        return mCommitPierceParams != null;
    }

    public String getAccountName() {
        return mAccountName;
    }

    void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public int getEventType() {
        return mTaskType;
    }

    public void setTaskType(int taskType) {
        mTaskType = taskType;
    }

    public void setNetType(String netType) {
        mNetType = netType;
    }

    @Override
    public long getTime() {
        return mTime;
    }

    @Override
    public void setTime(long time) {
        mTime = time;
    }

    public String getEventId() {
        return mEventId;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public void setParams(Map<String, String> params) {
        mParams = params;
    }

    public void setTraceId(String traceId) {
        // Write-once: the value is taken only while the current ID is null or empty, so later
        // calls cannot overwrite an ID that is already set.
        if (TextUtils.isEmpty(mTraceId)) {
            mTraceId = traceId;
        }
    }

    public String getTraceId() {
        return mTraceId;
    }

    @Override
    public String toString() {
        return "TraceEvent [mEventId=" + mEventId + ", mParams size is "
                + (mParams == null ? 0 : mParams.size()) + ", mTraceId=" + mTraceId
                + ", mTime=" + mTime + "]";
    }

    private TraceEvent mChildEvent;
    private TraceEvent mParentEvent;

    public TraceEvent getChildEvent() {
        return mChildEvent;
    }

    /**
     * Also points the child back at this event, so the argument must be non-null.
     */
    public void setChildEvent(TraceEvent event) {
        mChildEvent = event;
        mChildEvent.setParentEvent(this);
    }

    public TraceEvent getParentEvent() {
        return mParentEvent;
    }

    private void setParentEvent(TraceEvent event) {
        mParentEvent = event;
    }

    @Override
    public String getData() {
        return toJson().toString();
    }

    /**
     * Reads back JSON written by toJson. Parse errors are printed, not thrown, and fields assigned
     * before an error keep their new values.
     */
    @Override
    public void setData(String data) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
            mTime = JsonUtil.getLong("event_time", jsonObject);
            mNetType = JsonUtil.getString("nt", jsonObject);
            mEventId = JsonUtil.getString("event_id", jsonObject);
            mTraceId = JsonUtil.getString("trace_id", jsonObject);
            mAccountName = JsonUtil.getString("userid", jsonObject);
            // Only read in test mode, matching toJson, which only writes the key there.
            if (ReportConfig.IS_TEST_ENV) {
                mReportType = JsonUtil.getInt("report_type", jsonObject);
            }
            //params
            if (jsonObject.has("params")) {
                JSONObject jsonParamsObj = JsonUtil.getJSONObject("params", jsonObject);
                JSONArray paramsNameArr = jsonParamsObj.names();
                // mParams is replaced only when the stored object has keys, so an empty params
                // object leaves the existing map as it was.
                int length = paramsNameArr == null ? 0 : paramsNameArr.length();
                if (length > 0) {
                    mParams = new HashMap<String, String>();
                }
                for (int i = 0; i < length; i++) {
                    String key = paramsNameArr.getString(i);
                    mParams.put(key, JsonUtil.getString(key, jsonParamsObj));
                }
            }

            if (jsonObject.has("preparams")) {
                JSONObject jsonParamsObj = JsonUtil.getJSONObject("preparams", jsonObject);
                JSONArray commitParamsNameArr = jsonParamsObj.names();
                int length = commitParamsNameArr == null ? 0 : commitParamsNameArr.length();
                if (length > 0) {
                    // Restored entries make containsCommitPierceParams true, which in test mode
                    // again writes intercept_pierce as "1" on output.
                    mCommitPierceParams = new HashMap<String, String>();
                }
                for (int i = 0; i < length; i++) {
                    String key = commitParamsNameArr.getString(i);
                    mCommitPierceParams.put(key, JsonUtil.getString(key, jsonParamsObj));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the event object, leaving out unset or empty fields instead of writing blanks.
     */
    public JSONObject toJson() {

        JSONObject root = new JSONObject();
        try {
            if (mTime != -1) {
                root.put("event_time", mTime);
            } else {
                ErrorLogger.log("获取时间异常");
            }

            if (!TextUtils.isEmpty(mNetType)) {
                root.put("nt", mNetType);
            }

            if (!TextUtils.isEmpty(mEventId)) {
                root.put("event_id", mEventId);
            }

            if (!TextUtils.isEmpty(mTraceId)) {
                root.put("trace_id", mTraceId);
            }
            if (!TextUtils.isEmpty(mAccountName)) {
                root.put("userid", mAccountName);
            }

            if (ReportConfig.IS_TEST_ENV) {
                root.put("report_type", mReportType);
                root.put("intercept_pierce", mIsInterceptPierce ? "1" : "0");
            }
            if (mParams != null) {
                Set<String> paramSet = mParams.keySet();
                JSONObject paramObj = new JSONObject();
                if (paramSet.size() > 0) {
                    for (String k : paramSet) {
                        // A null parameter value is written as the text "null" so its key
                        // survives. An empty map writes no params key at all.
                        paramObj.put(k, mParams.get(k) == null ? "null" : mParams.get(k));
                    }
                    root.put("params", paramObj);
                }
            }
            // In test mode this overrides the flag written above: with mIsInterceptPierce false
            // but commit params set, intercept_pierce ends up as "1".
            if (mCommitPierceParams != null) {
                if (ReportConfig.IS_TEST_ENV) {
                    root.put("intercept_pierce", "1");
                }
                Set<String> paramSet = mCommitPierceParams.keySet();
                if (paramSet.size() > 0) {
                    JSONObject pierceParamObj = new JSONObject();
                    for (String k : paramSet) {
                        // Unlike params, null values are passed straight to put, which in org.json
                        // removes the key, so those entries are left out.
                        pierceParamObj.put(k, mCommitPierceParams.get(k));
                    }
                    root.put("preparams", pierceParamObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    @Override
    public int getType() {
        return DB_TYPE_TRACE_EVENT;
    }


}
