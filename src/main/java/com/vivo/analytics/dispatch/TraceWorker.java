/*
 * Runs all trace-event commands on the HandlerWorker thread, dispatching on msg.what. Added events
 * are time-stamped, stripped of blacklisted IDs, size-checked and stored through TraceManager, and
 * an upload is requested when the stored count passes the app's ReportConfig thresholds.
 * MSG_UPLOAD_SESSION sends a stored batch with SessionUploadCallback, while MSG_IMMEDIATE_UPLOAD
 * sends its events at once with ImmediateUploadCallback. The requestStates map stops a second
 * session upload from starting for an app while one is pending: it is set before sending and
 * cleared by MSG_DELETE_SESSION, MSG_UPLOAD_FAILED or MSG_INIT_APP.
 */
package com.vivo.analytics.dispatch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Message;
import android.text.TextUtils;

import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;
import com.vivo.analytics.request.RequestDispatcher;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.analytics.trace.TraceManager;
import com.vivo.analytics.trace.TraceSession;
import com.vivo.analytics.util.AppIdManager;
import com.vivo.analytics.util.ErrorLogger;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.NetworkUtil;
import com.vivo.analytics.util.MapUtils;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TraceWorker extends HandlerWorker {
   private static final String TAG = "TraceWorker";
   /**
    * Splits the MSG_SET_PAIR payload; String.split treats it as a regex, which here matches the
    * two literal # characters.
    */
   static final String SEPARATOR = "##";
   public static final int MSG_INIT_APP = 1;
   public static final int MSG_ADD_TRACE_EVENTS = 2;
   public static final int MSG_IMMEDIATE_UPLOAD = 3;
   public static final int MSG_CLEAR_SESSION = 4;
   public static final int MSG_UPLOAD_SESSION = 5;
   public static final int MSG_DELETE_SESSION = 6;
   public static final int MSG_UPLOAD_FAILED = 7;
   public static final int MSG_SAVE_SESSION = 8;
   public static final int MSG_NOOP = 9;
   static final int MSG_POP_TRACE_EVENT = 10;
   static final int MSG_SET_PAIR = 11;
   static final int MSG_GET_TRACE_ID = 12;
   static final int MSG_GET_PIERCE_PARAMS = 13;
   private final int maxParamsBytes = 20000;
   /**
    * Per-app flag that is true while a session upload is pending; a missing entry counts as false.
    * It is read and written only inside handleCommand, so only the worker thread touches it.
    */
   private Map<String, Boolean> requestStates = new HashMap();

   TraceWorker() {
   }

   /**
    * Widens the inherited protected method to public, so code outside the class can supply the
    * Context that is later used for TraceManager init, network checks and requests.
    */
   @Override
   public final void attachContext(Context context) {
      super.attachContext(context);
   }

   @Override
   protected final void handleCommand(Message msg) {
      LogUtil.i(TAG, "RECEIVER COMMAND ID : " + msg.what);
      switch (msg.what) {
         case TraceWorker.MSG_NOOP:
            return;
         case TraceWorker.MSG_INIT_APP:
            // MSG_INIT_APP carries the appId as a String in obj, and initializing resets that
            // app's pending-upload flag to false.
            String appId = (String) msg.obj;
            this.requestStates.put(appId, false);
            LogUtil.i(TAG, "init appId: " + appId + "---currentRequestMap:" + this.requestStates.toString());
            TraceManager.getInstance().init(appId, this.context);
            return;
         case TraceWorker.MSG_ADD_TRACE_EVENTS:
            List<TraceEvent> events = (List) msg.obj;
            // Here the appId travels as the int arg1 and becomes its decimal string, so 1234 gives
            // 1234.
            String appID = String.valueOf(msg.arg1);
            if (events != null && events.size() > 0) {
               // Stamping runs before filtering, and filterBlacklist removes entries from the very
               // list in msg.obj, so the sender's list shrinks too.
               stampTime(events);
               filterBlacklist(appID, events);
               int dataLength = 0;

               TraceEvent event;
               // Adds up each event's data string as bytes in the platform default charset; the
               // total is only logged.
               for (Iterator iterator = events.iterator(); iterator.hasNext(); dataLength += event.getData().getBytes().length) {
                  event = (TraceEvent) iterator.next();
               }

               LogUtil.i(TAG, "data length :" + dataLength);
               // One event whose params exceed 20000 bytes drops the whole batch, not only that
               // event, and nothing is stored.
               if (!checkParamsSize(events)) {
                  LogUtil.e(TAG, "params length limit 20000 bytes,event id::" + events.size());
                  AnalyticsMessages.getInstance().notifyDroppedTrace(events);
                  return;
               }

               // Reported after filtering and the size check, so blacklisted or dropped events are
               // not counted as created.
               SelfDataReporter.getInstance().reportCreated(appID, 201, events.size());
               int eventsInDb = TraceManager.getInstance().addAndCheckEvents(appID, events);
               // A return of -1 only skips this log line; the threshold checks below still run.
               if (eventsInDb != -1) {
                  LogUtil.i(TAG, "current TraceEvent counts is " + eventsInDb);
               }

               ReportConfig config = ReportConfigManager.getInstance().getConfig(appID);
               // maxSize uses >= and upSize uses >. With maxSize 500 and upSize 50, 600 stored
               // events flush and upload, 80 only upload, and 50 do nothing.
               if (eventsInDb >= config.getMaxSize()) {
                  TraceManager.getInstance().flushTraces(appID);
                  AnalyticsMessages.getInstance().uploadTrace(appID);
               } else if (eventsInDb > config.getUpSize()) {
                  AnalyticsMessages.getInstance().uploadTrace(appID);
               }
               break;
            }

            ErrorLogger.log("上报task为空");
            return;
         // Immediate events go straight to the config's immediate URL rather than waiting for a
         // stored batch.
         case TraceWorker.MSG_IMMEDIATE_UPLOAD:
            List<TraceEvent> immediateEvents = (List) msg.obj;
            String appid = String.valueOf(msg.arg1);
            if (immediateEvents != null && immediateEvents.size() > 0) {
               stampTime(immediateEvents);
               filterBlacklist(appid, immediateEvents);
               // Unlike the add path, this rechecks emptiness after blacklist filtering, since
               // every event may have been removed.
               if (immediateEvents.size() <= 0) {
                  LogUtil.i(TAG, "imediateTasks is null");
                  return;
               }

               TraceSession session = TraceManager.getInstance().reportEvents(appid, immediateEvents);
               if (session == null) {
                  LogUtil.i(TAG, "imediateSession is null");
                  return;
               }

               String sessionStr = session.toJsonString(appid);
               if (TextUtils.isEmpty(sessionStr)) {
                  LogUtil.i(TAG, "imediateSessionStr is null");
                  return;
               }

               LogUtil.i(TAG, "data:" + sessionStr);
               // The size check runs on the session's events, but a failure reports the filtered
               // input list as dropped.
               if (!checkParamsSize(session.getEvents())) {
                  LogUtil.e(TAG, "params length limit 20000 bytes,event id::" + session.getData());
                  AnalyticsMessages.getInstance().notifyDroppedTrace(immediateEvents);
                  return;
               }

               ReportConfig config = ReportConfigManager.getInstance().getConfig(appid);
               // A set, so a repeated event ID is sent once; every event's ID goes in here, while
               // session uploads include only saved events.
               Set<String> eventIds = new HashSet();
               Iterator eventIterator = immediateEvents.iterator();

               while (eventIterator.hasNext()) {
                  TraceEvent event = (TraceEvent) eventIterator.next();
                  eventIds.add(event.getEventId());
               }

               RequestDispatcher.requestWithIds(appid, this.context, config.getTraceImdUrl(), sessionStr, eventIds, new ImmediateUploadCallback(this, appid, immediateEvents), 3);
               break;
            }

            ErrorLogger.log("上报task为空");
            return;
         case TraceWorker.MSG_CLEAR_SESSION:
            String clearAppId = (String) msg.obj;
            TraceManager.getInstance().clearTrace(clearAppId);
            return;
         case MSG_UPLOAD_SESSION:
            String uploadAppId = (String) msg.obj;
            // A missing entry, as for an app never initialized here, counts as not requesting.
            boolean isRequestIng = this.requestStates.get(uploadAppId) != null && this.requestStates.get(uploadAppId);
            ReportConfig uploadConfig = ReportConfigManager.getInstance().getConfig(uploadAppId);
            if (!isRequestIng) {
               // When the config forbids reporting, stored traces are cleared via clearAll and the
               // flag stays false.
               if (uploadConfig.isForbid()) {
                  TraceManager.getInstance().clearAll();
                  break;
               } else {
                  // Under the Wi-Fi-only delay type, any other network returns before the flag is
                  // set, so a later trigger can try again.
                  if (uploadConfig.getNetLimitDelayType() == ReportConfig.LIMIT_WIFI) {
                     int curNetWorkType = NetworkUtil.getNetworkType(this.context);
                     if (curNetWorkType != ConnectivityManager.TYPE_WIFI) {
                        LogUtil.i(TAG, "report trace event is forbid by delaytype-- ");
                        return;
                     }
                  }

                  // Set before querying. After a send it stays true until MSG_DELETE_SESSION or
                  // MSG_UPLOAD_FAILED, and meanwhile further upload messages for this app only log
                  // at the end of this case.
                  this.requestStates.put(uploadAppId, true);
                  LogUtil.i(TAG, "uploadTrace session upSize: " + uploadConfig.getUpSize());
                  TraceSession session = TraceManager.getInstance().queryTrace(uploadAppId, uploadConfig.getUpSize());
                  if (session != null && session.getEvents() != null && session.getEvents().size() > 0) {
                     String sessionStr = session.toJsonString(uploadAppId);
                     LogUtil.i(TAG, "uploadTrace sessionData : " + sessionStr);
                     Set<String> eventIds = new HashSet();
                     Iterator sessionIterator = session.getEvents().iterator();

                     while (sessionIterator.hasNext()) {
                        TraceEvent event = (TraceEvent) sessionIterator.next();
                        // Only events marked with origin type 10, which MSG_SAVE_SESSION sets,
                        // contribute their IDs.
                        if (event.getOriginType() == 10) {
                           eventIds.add(event.getEventId());
                        }
                     }

                     RequestDispatcher.requestWithIds(uploadAppId, this.context, uploadConfig.getTraceDelayUrl(), sessionStr, eventIds, new SessionUploadCallback(this, uploadAppId, session), 3);
                     return;
                  }

                  LogUtil.i(TAG, "session or event is null");
                  this.requestStates.put(uploadAppId, false);
                  return;
               }
            }

            LogUtil.e(TAG, "request ing: " + uploadAppId);
            return;
         case MSG_DELETE_SESSION:
            TraceSession sentSession = (TraceSession) msg.obj;
            String deleteAppId = String.valueOf(msg.arg1);
            // The flag is cleared whether or not a session arrives, so a null session cannot leave
            // uploads blocked.
            if (sentSession == null) {
               ErrorLogger.log("删除session为空");
               this.requestStates.put(deleteAppId, false);
               return;
            }

            TraceManager.getInstance().updateTrace(deleteAppId, sentSession);
            this.requestStates.put(deleteAppId, false);
            ReportConfig deleteConfig = ReportConfigManager.getInstance().getConfig(deleteAppId);
            // If more than upSize events remain after updating, another upload is requested, so a
            // backlog drains batch by batch: with upSize 50 and 120 left, a new upload starts.
            if (TraceManager.getInstance().countEvents(deleteAppId) > deleteConfig.getUpSize()) {
               AnalyticsMessages.getInstance().uploadTrace(deleteAppId);
               break;
            }
            break;
         case MSG_UPLOAD_FAILED:
            LogUtil.v(this.getClass().getSimpleName(), "upload failed (Thread " + Thread.currentThread().getId() + ")");
            String failedAppId = (String) msg.obj;
            // Only the flag is reset; no stored events are touched here.
            this.requestStates.put(failedAppId, false);
            break;
         case MSG_SAVE_SESSION:
            List<TraceEvent> traceEvents = (List) msg.obj;
            List<TraceEvent> savedEvents = new ArrayList();
            Iterator traceIterator = traceEvents.iterator();

            while (traceIterator.hasNext()) {
               TraceEvent event = (TraceEvent) traceIterator.next();
               // Marks each saved event with origin type 10 so that its ID is included when a
               // stored session is uploaded.
               event.setOriginType(10);
               savedEvents.add(event);
            }

            String saveAppId = String.valueOf(msg.arg1);
            TraceManager.getInstance().checkAndReportEvents(saveAppId, savedEvents);
            break;
         case MSG_POP_TRACE_EVENT:
            String traceKey = (String) msg.obj;
            // This case, MSG_GET_TRACE_ID and MSG_GET_PIERCE_PARAMS take the appId from
            // AppIdManager instead of the message.
            TraceManager.getInstance().popTraceEvent(AppIdManager.getAppId(), traceKey);
            break;
         case MSG_SET_PAIR:
            // The payload must be a key, then ##, then a non-empty event ID; k1##e9 gives key k1
            // and ID e9.
            String[] pairs = ((String) msg.obj).split(SEPARATOR);
            String cachedKey = pairs[0];
            String cachedEventId = pairs[1];
            TraceManager.getInstance().cacheTraceEvent(cachedKey, cachedEventId);
            break;
         case MSG_GET_TRACE_ID:
            TraceIdCallback traceIdCallback = (TraceIdCallback) msg.obj;
            String traceId = TraceManager.getInstance().getTraceId(AppIdManager.getAppId());
            // Callbacks are invoked on the worker thread, not on the caller's thread.
            traceIdCallback.onTraceId(traceId);
            break;
         case MSG_GET_PIERCE_PARAMS:
            PierceParamsCallback pierceParamsCallback = (PierceParamsCallback) msg.obj;
            Map<String, String> params = TraceManager.getInstance().getPierceParams(AppIdManager.getAppId());
            pierceParamsCallback.onPierceParams(params);
      }

   }

   /**
    * Removes blacklisted events in place through the iterator, reading the app's config once for
    * the whole list.
    */
   private static void filterBlacklist(String appId, List<TraceEvent> events) {
      Iterator<TraceEvent> iterator = events.iterator();

      ReportConfig reportConfig = ReportConfigManager.getInstance().getConfig(appId);

      while (iterator.hasNext()) {
         TraceEvent event = iterator.next();
         if (reportConfig.isBlackListed(event.getEventId())) {
            LogUtil.e(TAG, "eventID is black eventID......" + event.getEventId());
            iterator.remove();
         }
      }

   }

   /**
    * Each event gets its own currentTimeMillis call, so stamps within one batch can differ by a
    * few milliseconds; null or empty lists are left alone.
    */
   private static void stampTime(List<TraceEvent> events) {
      if (events != null && events.size() > 0) {
         for (TraceEvent event : events) {
            event.setTime(System.currentTimeMillis());
         }

      }
   }

   /**
    * Returns true for an empty list, and false at the first event whose params map measures over
    * 20000 bytes by MapUtils.getByteSize.
    */
   private static boolean checkParamsSize(List<TraceEvent> events) {
      for (TraceEvent report : events) {
         LogUtil.i(TAG, "checkParams" + report.getEventId());
         if (MapUtils.getByteSize(report.getParams()) > 20000) {
            return false;
         }
      }

      return true;
   }
}
