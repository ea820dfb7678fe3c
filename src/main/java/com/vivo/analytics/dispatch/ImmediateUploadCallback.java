/*
 * Handles the result of one immediate trace upload for a given app. Success reports the batch to
 * SelfDataReporter as created and succeeded, plus its request cost, all under code 202 with the
 * task count. Failure passes the same task list to AnalyticsMessages.sendTraceBatch.
 */
package com.vivo.analytics.dispatch;

import com.vivo.analytics.request.RequestError;
import com.vivo.analytics.request.RequestListener;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.util.LogUtil;

import java.util.List;

import org.json.JSONObject;

final class ImmediateUploadCallback implements RequestListener {
   final TraceWorker owner;
   final String appId;
   final List tasks;

   ImmediateUploadCallback(TraceWorker owner, String appId, List tasks) {
      this.owner = owner;
      this.appId = appId;
      this.tasks = tasks;
   }

   @Override
   public final void onSuccess(JSONObject response, long cost) {
      LogUtil.i("TraceWorker", "imediate_trace_event upload success");
      // Created is counted only here, after success, so a failed immediate batch is not counted as
      // created at this point.
      SelfDataReporter.getInstance().reportCreated(this.appId, 202, this.tasks.size());
      SelfDataReporter.getInstance().reportSuccess(this.appId, 202, this.tasks.size());
      SelfDataReporter.getInstance().reportDataCost(this.appId, 202, cost);
   }

   @Override
   public final void onError(RequestError requestError) {
      LogUtil.i("TraceWorker", "imediate_trace_event upload fail");
      AnalyticsMessages.getInstance().sendTraceBatch(this.appId, this.tasks);
   }
}
