/*
 * Handles the server's answer for one event posted at once by SingleManager.reportImmediately. On
 * failure the event is passed back to AnalyticsMessages and the url is logged. On success one
 * created event, one successful event and the data cost are recorded under type 102.
 */
package com.vivo.analytics.single;

import com.vivo.analytics.dispatch.AnalyticsMessages;
import com.vivo.analytics.request.RequestError;
import com.vivo.analytics.request.RequestListener;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.util.LogUtil;

import org.json.JSONObject;

final class SingleEventCallback implements RequestListener {
    final SingleManager manager;
    final String appId;
    final SingleEvent event;
    final String url;

    SingleEventCallback(SingleManager manager, String appId, SingleEvent event, String url) {
        this.manager = manager;
        this.appId = appId;
        this.event = event;
        this.url = url;
    }

    @Override
    public final void onError(RequestError requestError) {
        // The event is not dropped on a failed request; it is handed back to AnalyticsMessages as
        // an immediate event.
        AnalyticsMessages.getInstance().sendSingleImmediateEvent(appId, event);
        LogUtil.i("SingleManager", "response " + url + " fail " + event.getEventId());
    }

    @Override
    public final void onSuccess(JSONObject jsonObject, long dataCost) {
        LogUtil.i("SingleManager", "response success");
        SelfDataReporter.getInstance().
                reportCreated(appId, 102, 1);
        SelfDataReporter.getInstance().reportSuccess(appId, 102, 1);
        SelfDataReporter.getInstance().reportDataCost(appId, 102, dataCost);
    }
}
