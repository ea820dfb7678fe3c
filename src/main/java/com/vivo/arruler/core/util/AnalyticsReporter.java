/*
 * Sends measurement-session and button-tap events to the VivoDataReport analytics library as
 * delayed events. Each event is built from a fixed event id and a small string map of parameters.
 */
package com.vivo.arruler.core.util;

import com.vivo.analytics.VivoDataReport;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsReporter {
    public static boolean addPointEnabled;
    public static boolean savePointEnabled;

    public static void reportSingleEvent(long startTimestamp, long successTimestamp, String isAddPoint, String isSavePoint) {
        Map<String, String> params = new HashMap<>();
        params.put("is_add_point", isAddPoint);
        params.put("is_save_point", isSavePoint);
        // Timestamps are passed as decimal strings, and the two flags arrive already as strings,
        // so callers decide their encoding.
        SingleEvent singleEvent = new SingleEvent("00001|078", startTimestamp + "", successTimestamp + "", params);
        VivoDataReport.getInstance().onSingleDelayEvent(singleEvent);
    }


    public static void reportAddPoint() {
        Map<String, String> traceParams = new HashMap<>();
        traceParams.put("add_point", "1");
        // 发送数据
        TraceEvent event = new TraceEvent("001|001|01|078", 1, traceParams);
        // Pierce interception is turned off for each trace event sent here.
        event.setInterceptPierce(false);
        VivoDataReport.getInstance().onTraceDelayEvent(event);
    }

    public static void reportSave() {
        Map<String, String> traceParams = new HashMap<>();
        traceParams.put("save", "1");
        // 发送数据
        TraceEvent event = new TraceEvent("001|002|01|078", 1, traceParams);
        Map<String, String> map = new HashMap<>();
        map.put("save", "1");
        // Unlike the add-point event, the save event also carries its flag as pierce params.
        event.setPierceParams(map);
        event.setInterceptPierce(false);
        VivoDataReport.getInstance().onTraceDelayEvent(event);
    }
}
