/*
 * Handles the result of uploading one stored trace session for an app. Success asks
 * AnalyticsMessages to delete the sent session, then reports the session's event count and request
 * cost to SelfDataReporter under code 201. Failure only tells AnalyticsMessages that the upload
 * failed and deletes nothing.
 */
package com.vivo.analytics.dispatch;

import com.vivo.analytics.request.RequestError;
import com.vivo.analytics.request.RequestListener;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.trace.TraceSession;
import com.vivo.analytics.util.LogUtil;

import org.json.JSONObject;

final class SessionUploadCallback implements RequestListener {
   final TraceWorker owner;
   final String appId;
   final TraceSession session;

   SessionUploadCallback(TraceWorker owner, String appId, TraceSession session) {
      this.owner = owner;
      this.appId = appId;
      this.session = session;
   }

   @Override
   public final void onError(RequestError requestError) {
      LogUtil.i("TraceWorker", "uploadTrace session fail ");
      AnalyticsMessages.getInstance().sendTraceUploadFailed(this.appId);
   }

   @Override
   public final void onSuccess(JSONObject response, long cost) {
      LogUtil.i("TraceWorker", "uploadTrace session success ");
      AnalyticsMessages.getInstance().deleteTraceSession(this.appId, this.session);
      // The created side of code 201 is reported when events are added in TraceWorker, so only
      // success is reported here.
      SelfDataReporter.getInstance().reportSuccess(this.appId, 201, this.session.getEvents().size());
      SelfDataReporter.getInstance().reportDataCost(this.appId, 201, cost);
   }

}
