/*
 * Handles the monitor message codes posted by MonitorManager and its upload callbacks, and keeps a
 * per-app in-flight flag in requestState. MSG_ADD_EVENT and MSG_UPLOAD_DB set the flag before
 * calling reportFromDb and skip starting an upload while it is set; MSG_DELETE_EVENTS and
 * MSG_UPLOAD_FAILED clear it. A successful delete posts another upload request, so stored rows
 * drain batch by batch until a fetch comes back empty.
 */
package com.vivo.analytics.monitor;

import android.content.Context;
import android.os.Message;

import com.vivo.analytics.dispatch.HandlerWorker;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.single.SingleTask;
import com.vivo.analytics.util.AppIdManager;
import com.vivo.analytics.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MonitorWorker extends HandlerWorker {

    private static final String TAG = "MonitorWorker";

    public static final int MSG_INIT = 101;
    public static final int MSG_ADD_EVENT = 102;
    public static final int MSG_ADD_AND_UPLOAD = 103;
    public static final int MSG_UPLOAD_DB = 104;
    public static final int MSG_DELETE_EVENTS = 105;
    public static final int MSG_UPLOAD_FAILED = 106;

    private MonitorManager manager;
    /**
     * A missing key counts as not in flight. Keys come from message.obj for MSG_INIT,
     * MSG_UPLOAD_DB and MSG_UPLOAD_FAILED, but from String.valueOf(arg1) for add and delete
     * messages, so the two match only when the id is written in plain int form.
     */
    private Map<String, Boolean> requestState = new HashMap<String, Boolean>();
    
    public MonitorWorker() {
        
    }

    /**
     * Must be called before any message is handled, since every case goes through manager.
     */
    public final void init(Context context, MonitorManager manager) {
        super.attachContext(context);
        this.manager = manager;
    }

    /**
     * Unlike MSG_UPLOAD_DB, this neither checks nor sets requestState.
     */
    final void reportCurrentApp() {
        manager.reportFromDb(AppIdManager.getAppId());
    }

    @Override
    protected final void handleCommand(Message message) {
        LogUtil.i(TAG, "msg: " + message.what + " threadId:" + Thread.currentThread().getId());
        switch (message.what) {
        case MSG_INIT:
            final String appId = (String) message.obj;
            LogUtil.i(TAG, "handleMessage:" + appId);
            // 初始化map
            requestState.put(appId, false);
            manager.configureCache(appId);
            break;
        case MSG_ADD_EVENT:
            SingleEvent singleEvent = (SingleEvent) message.obj;
            final String appIdStr = String.valueOf(message.arg1);
            // (an upload in flight sends it after its delete: MSG_DELETE_EVENTS)
            if (manager.addEvent(appIdStr, singleEvent) && !Boolean.TRUE.equals(requestState.get(appIdStr))) {
            	// The flag is set before reportFromDb so that a later MSG_UPLOAD_DB for this app
            	// is skipped until a delete or upload-failed message clears it.
            	requestState.put(appIdStr, true);
            	manager.reportFromDb(appIdStr);
            }
            break;
        case MSG_ADD_AND_UPLOAD:
            SingleEvent singleEventTU = (SingleEvent) message.obj;
            final String appIdStrTU = String.valueOf(message.arg1);
            if (manager.addEvent(appIdStrTU, singleEventTU)) {
                // With an up size of 50, the 50th stored row uploads now; with fewer rows the
                // delay timer starts or restarts.
                if (manager.shouldUpload(appIdStrTU)) {
                    manager.requestDbUpload(appIdStrTU);
                } else {
                    // 未达到上报数目时延时上报
                    manager.scheduleDelayedReport(appIdStrTU);
                }
            }
            break;
        case MSG_UPLOAD_DB:
            final String appIdStrUD = (String) message.obj;
            boolean isOnRequest = false;
            if (requestState.get(appIdStrUD) != null) {
                isOnRequest = requestState.get(appIdStrUD);
            }
            if (isOnRequest) {
                LogUtil.e(TAG, "cancel request because isOnRequest is true!!! ");
                // Uses return instead of break; nothing follows the switch, so the effect is the
                // same.
                return;
            }

            requestState.put(appIdStrUD, true);
            manager.reportFromDb(appIdStrUD);
            break;
        case MSG_DELETE_EVENTS:
            final String appIdStrDel = String.valueOf(message.arg1);
            // The flag is cleared first so the requestDbUpload below is not skipped. With 120
            // stored rows and an up size of 50, this gives uploads of 50, 50 and 20, and then an
            // empty fetch posts upload-failed.
            requestState.put(appIdStrDel, false);
            ArrayList<SingleTask> mInfoList = (ArrayList<SingleTask>) message.obj;
            if (mInfoList != null && mInfoList.size() > 0) {
                manager.deleteEvents(appIdStrDel, mInfoList);
                manager.requestDbUpload(appIdStrDel);
            } else {
                LogUtil.e(TAG, "has no single event to delete...");
            }
            break;
        case MSG_UPLOAD_FAILED:
            final String appIdStrUploadFailed = (String) message.obj;
            requestState.put(appIdStrUploadFailed, false);
            break;
        }

    }

    /**
     * Goes back through MonitorManager, which posts MSG_UPLOAD_DB to this worker.
     */
    final void requestDbUpload(String appId) {
        manager.requestDbUpload(appId);
    }

}
