/*
 * Handles the reply to a single event sent straight to the server without being stored. On failure
 * the event goes back to sendSingleEvent to be queued for storage; on success only counts of one
 * and the request cost are recorded.
 */
package com.vivo.analytics.monitor;

import com.vivo.analytics.request.RequestError;
import com.vivo.analytics.request.RequestListener;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.util.LogUtil;

import org.json.JSONObject;

final class ImmediateUploadCallback implements RequestListener {
	final MonitorManager manager;
	final String appId;
	final SingleEvent singleEvent;
	
	ImmediateUploadCallback(MonitorManager manager, String appId, SingleEvent singleEvent) {
		this.manager = manager;
		this.appId = appId;
		this.singleEvent = singleEvent;
	}

	@Override
	public final void onError(RequestError error) {
		LogUtil.i("MonitorManager", "immediately monitor upload fail");
		// The request is not retried here; the event is routed by its type into one of the
		// worker's add-to-database paths.
		manager.sendSingleEvent(appId, singleEvent); 
	}

	@Override
	public final void onSuccess(JSONObject resultObj, long reportCost) {
        LogUtil.i("MonitorManager", "immediately monitor response success");
        SelfDataReporter.getInstance().reportCreated(appId, 301, 1);
        
        SelfDataReporter.getInstance().reportSuccess(appId, 301, 1);
        SelfDataReporter.getInstance().reportDataCost(appId, 301, reportCost);
	}

}
