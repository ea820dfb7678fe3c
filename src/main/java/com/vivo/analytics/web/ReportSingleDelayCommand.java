/*
 * Command that turns a JSON description of a single event into a SingleEvent during parsing and,
 * on the main thread, hands it to the VivoDataReport instance as a delayed single event.
 */
package com.vivo.analytics.web;

import android.content.Context;

import com.vivo.analytics.VivoDataReport;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.JsonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ReportSingleDelayCommand extends BaseReportCommand {
    private static final String TAG = "ReportSingleDelayCommand";

    private SingleEvent mSingleData;

    /**
     * Private, but reachable because CommandFactory opens the (Context, callback) constructor by
     * reflection.
     */
    private ReportSingleDelayCommand(Context context,
                                     OnCommandExcuteCallback onCommandExcuteCallback) {
        super(context, onCommandExcuteCallback);
        LogUtil.i(TAG, "ReportSingleDelayCommand() enter");
    }

    @Override
    public void doParser(JSONObject obj) {
        if (obj == null) return;

        String eventId = JsonUtil.getString("event_id", obj);
        String startTime = JsonUtil.getString("start_time", obj);
        String duration = JsonUtil.getString("duration", obj);

        Map<String, String> params = new HashMap<String, String>();
        JSONObject paramsObj = JsonUtil.getJSONObject("params", obj);
        // Each key under "params" is copied with its value read as a string; when "params" yields
        // no object the map stays empty rather than null.
        Iterator<String> iterator = null;
        if (paramsObj != null) {
            iterator = paramsObj.keys();
        }
        while (iterator != null && iterator.hasNext()) {
            String key = iterator.next();
            params.put(key, JsonUtil.getString(key, paramsObj));
        }

        mSingleData = new SingleEvent(eventId, startTime, duration, params);
    }

    @Override
    public void doExcute() {
        // Null when parameters were empty, because parse then skips doParser yet still posts this
        // method.
        if (mSingleData == null) {
            LogUtil.e(TAG, "doExcute(),mSingleData is null .....");
            return;
        }
        VivoDataReport.getInstance().onSingleDelayEvent(mSingleData);
    }
}
