/*
 * Handles the reply to a batch upload of stored monitor rows. On success it asks the worker to
 * delete the sent rows and records the count and cost; on failure it posts upload-failed, which
 * clears the app's in-flight flag so a later upload can start.
 */
package com.vivo.analytics.monitor;

import android.os.Message;

import com.vivo.analytics.request.RequestError;
import com.vivo.analytics.request.RequestListener;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.single.SingleTask;
import com.vivo.analytics.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONObject;

final class BatchUploadCallback implements RequestListener {
	final MonitorManager manager;
	final String appId;
	final ArrayList<SingleTask> mInfoList;
	
	BatchUploadCallback(MonitorManager manager, String appId, ArrayList<SingleTask> mInfoList) {
		this.manager = manager;
		this.appId = appId;
		this.mInfoList = mInfoList;
	}
	
	@Override
	public final void onError(RequestError error) {
		LogUtil.i("MonitorManager", "upload fail");
		manager.sendUploadFailed(appId);
	}

	@Override
	public final void onSuccess(JSONObject resultObj, long reportCost) {
		LogUtil.i("MonitorManager", "response success");
		Message msg = Message.obtain();
		msg.what = MonitorWorker.MSG_DELETE_EVENTS;
		msg.obj = mInfoList;
		// appId must parse as an int, because the worker turns arg1 back into a string with
		// String.valueOf; an id such as "007" therefore comes back as "7".
		msg.arg1 = Integer.valueOf(appId);
		manager.worker.send(msg);

		SelfDataReporter.getInstance().reportSuccess(appId, 301, mInfoList.size());
		
		SelfDataReporter.getInstance().reportDataCost(appId, 301, reportCost);
	}

}
