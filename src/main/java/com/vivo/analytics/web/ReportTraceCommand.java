/*
 * Command that builds a TraceEvent from its JSON parameters and, on the main thread, passes it to
 * the VivoDataReport instance as a delayed trace event. Besides the id, type and params, it
 * carries optional pass-through parameters and an interception flag.
 */
package com.vivo.analytics.web;

import android.content.Context;

import com.vivo.analytics.VivoDataReport;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.analytics.util.JsonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ReportTraceCommand extends BaseReportCommand {
    protected TraceEvent mTraceEvent;

    public ReportTraceCommand(Context context, OnCommandExcuteCallback onCommandExcuteCallback) {
        super(context, onCommandExcuteCallback);
    }

    @Override
    public void doParser(JSONObject obj) {
        String eventId = JsonUtil.getString("event_id", obj);
        int eventType = JsonUtil.getInt("event_type", obj);
        Map<String, String> params = parseParams(obj, "params");
        Map<String, String> preParams = parseParams(obj, "preparams");
        mTraceEvent = new TraceEvent(eventId, eventType, params);
        // Pass-through parameters are applied only when "preparams" held at least one key; an
        // absent or empty object leaves the event untouched.
        if (preParams != null && preParams.size() > 0) {
            mTraceEvent.setPierceParams(preParams);
        }

        boolean isIntercept = JsonUtil.getBoolean("isIntercept", obj);
        mTraceEvent.setInterceptPierce(isIntercept);
    }

    /**
     * Returns null, not an empty map, when the key yields no JSON object; otherwise every key is
     * copied with its value read as a string.
     */
    private static Map<String, String> parseParams(JSONObject obj, String key) {
        JSONObject paramsObj = JsonUtil.getJSONObject(key, obj);
        if (paramsObj == null) {
            return null;
        }
        Iterator<String> iterator = paramsObj.keys();
        if (iterator != null) {
            Map<String, String> params = new HashMap<String, String>();
            while (iterator.hasNext()) {
                String paramsKey = iterator.next();
                params.put(paramsKey, JsonUtil.getString(paramsKey, paramsObj));
            }
            return params;
        } else {
            return null;
        }
    }

    @Override
    public void doExcute() {
        VivoDataReport.getInstance().onTraceDelayEvent(mTraceEvent);
    }
}
