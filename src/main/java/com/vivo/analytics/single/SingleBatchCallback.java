/*
 * Handles the server's answer for one batch of stored single events sent by
 * SingleManager.reportDataList. On success it removes those events through AnalyticsMessages and
 * records the count and data cost under type 101. When the app id is the self-data id, it also
 * stamps the report time. On failure it resets the app's pending single request and passes the
 * batch size to the manager's count worker.
 */
package com.vivo.analytics.single;

import com.vivo.analytics.dispatch.AnalyticsMessages;
import com.vivo.analytics.request.RequestError;
import com.vivo.analytics.request.RequestListener;
import com.vivo.analytics.selfdata.SelfDataPreferences;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONObject;

final class SingleBatchCallback implements RequestListener {
    final SingleManager manager;
    final String appId;
    /**
     * The same list that was uploaded, including any rows reportDataList already deleted as
     * blacklisted or unparsable, so every size taken here counts those too.
     */
    final ArrayList events;

    SingleBatchCallback(SingleManager manager, String appId, ArrayList eventList) {
        this.manager = manager;
        this.appId = appId;
        this.events = eventList;
    }

    @Override
    public final void onError(RequestError requestError) {
        LogUtil.i("SingleManager", "upload fail");
        AnalyticsMessages.getInstance().resetSingleRequest(appId);
        // The whole batch size is passed to the count worker even on failure, so the next
        // reportFromDb pass is not left seeing the upload as still in progress.
        manager.countWorker.sendCountUpdate(appId, events.size());
    }

    @Override
    public final void onSuccess(JSONObject jsonObject, long dataCost) {
        LogUtil.i("SingleManager", "response success");
        AnalyticsMessages.getInstance().deleteSingleEvents(appId, events);
        SelfDataReporter.getInstance().
                reportSuccess(appId, 101, events.size());
        SelfDataReporter.getInstance().reportDataCost(appId, 101, dataCost);
        // Only the self-data app's own reports update the stored report time.
        if (appId.equals(SelfDataReporter.SELF_DATA_APP_ID)) {
            SelfDataPreferences.getInstance().setReportTime(System.currentTimeMillis());
        }
    }
}
