/*
 * Models a session as a TraceRecord row holding common parameters and a time, and that time
 * doubles as the session_id. getData and setData round-trip the parameters and the time through a
 * JSON "common" object for storage. toJsonString builds the upload form: the same object plus
 * appId and app version, with the session's events under "session". Events are attached with
 * setEvents, which also passes them to setChildTrace.
 */
package com.vivo.analytics.trace;

import com.vivo.analytics.util.AppIdManager;
import com.vivo.analytics.util.CommonParams;
import com.vivo.analytics.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a trace session data. Moreover, there are the default parameters
 * and the time stamp.
 *
 */
public final class TraceSession extends TraceRecord {
    /**
     * 全局公共参数
     */
    private Map<String, String> commonParams = new HashMap<String, String>();

    /**
     * The events in the session
     */
    private List<TraceEvent> events;

    /**
     * A session has no parent, which is marked by -1.
     */
    TraceSession() {
        setParentId(-1);
    }

    /**
     * Used for new sessions: stamps the current time and takes the map from CommonParams.get() in
     * place of the empty default.
     */
    public TraceSession(byte b) {
        this();
        mTime = System.currentTimeMillis();
        commonParams = CommonParams.get();
    }

    private Map<String, String> getCommonParams() {
        return commonParams;
    }

    private void setCommonParams(Map<String, String> params) {
        commonParams = params;
    }

    public final List<TraceEvent> getEvents() {
        return events;
    }

    /**
     * getTopSession and createSession in SessionManager fill a session's events through this call.
     */
    public final void setEvents(List<TraceEvent> list) {
        events = list;
        setChildTrace(list);
    }

    @Override
    public final void setTime(long time) {
        mTime = time;
    }

    /**
     * appId is written into the output and is used to look up the version through AppIdManager.
     */
    public final String toJsonString(String appId) {
        return toJsonWithSession(appId).toString();
    }

    @Override
    public final String getData() {
        return buildCommonJson().toString();
    }

    @Override
    public final void setData(String data) {
        JSONArray array;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(data);
            if (jsonObject.has("common")) {
                JSONObject jsonCommonObj = JsonUtil.getJSONObject("common", jsonObject);
                array = jsonCommonObj.names();
                int length = array == null ? 0 : array.length();
                for (int i = 0; i < length; i++) {
                    String key = array.getString(i);
                    if (key.equals("session_id")) {
                        mTime = JsonUtil.getLong(key, jsonCommonObj);
                    } else {
                        commonParams.put(key, JsonUtil.getString(key, jsonCommonObj));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject toJsonWithSession(String appId) {
        JSONObject jsonObject = buildAppJson(appId);
        JSONArray sessionArr = null;
        // When events are null or empty, no session key is written.
        if (events != null) {
            sessionArr = new JSONArray();
            for (TraceEvent event : events) {
                sessionArr.put(event.toJson());
            }
        }
        try {
            if (sessionArr != null && sessionArr.length() > 0) {
                jsonObject.put("session", sessionArr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    private JSONObject buildCommonJson() {
        JSONObject jsonObject = new JSONObject();
        JSONObject object = new JSONObject();
        for (String k : commonParams.keySet()) {
            try {
                object.put(k, commonParams.get(k));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // Written after the common parameters, so it overrides any common parameter that is
            // also named session_id.
            object.put("session_id", mTime);
            jsonObject.put("common", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private JSONObject buildAppJson(String appId) {
        JSONObject jsonObject = new JSONObject();
        JSONObject object = new JSONObject();
        Map<String, String> paramMap = new HashMap<String, String>(
                commonParams);
        // These keys override common parameters of the same name. Because they go into a copy,
        // commonParams itself stays unchanged.
        paramMap.put("appId", appId);
        paramMap.put("app_version_name", AppIdManager.getVersion(appId));
        for (String k : paramMap.keySet()) {
            try {
                object.put(k, paramMap.get(k));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            object.put("session_id", mTime);
            jsonObject.put("common", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public final String toString() {
        return "Session{"
                + "mParams size =" + (commonParams == null ? 0 : commonParams.size())
                + ", mEvents size =" + (events != null ? events.size() : 0) + '}';
    }

    @Override
    public final int getType() {
        // Marks this row as a session; refreshTraceData loads sessions by this type.
        return DB_TYPE_TRACE_SESSION;
    }
}
