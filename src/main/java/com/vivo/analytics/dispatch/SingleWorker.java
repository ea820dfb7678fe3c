/*
 * Handles single-event commands for AnalyticsMessages and keeps a per-app in-flight flag, so no
 * new database upload is requested for an app id while its flag is set. An upload sets the flag;
 * MSG_SINGLE_DELETE, MSG_SINGLE_RESET or a new MSG_SINGLE_ADD clears it. Codes not listed in the
 * switch are ignored.
 */
package com.vivo.analytics.dispatch;

import android.content.Context;
import android.os.Message;

import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.single.SingleManager;
import com.vivo.analytics.single.SingleTask;
import com.vivo.analytics.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class SingleWorker extends HandlerWorker {
    private static final String LOG_TAG = "SingleWorker";

    public static final int MSG_SINGLE_RESERVED   = 102;

    public static final int MSG_SINGLE_ADD        = 101;
    public static final int MSG_SINGLE_DELAY      = 103;   // 添加single事件
    public static final int MSG_SINGLE_UPLOAD_DB  = 104;   // 上传数据库已落盘事件
    public static final int MSG_SINGLE_DELETE     = 105;   // 删除已上传事件
    public static final int MSG_SINGLE_RESET      = 106;   // 重置请求状态

    /**
     * True while a database upload for that app id is in flight; a missing entry counts as false.
     */
    private Map<String,Boolean> requestStates = new HashMap<String,Boolean>();

    @Override
    public final void attachContext(Context context) {
        super.attachContext(context);
    }

    @Override
    protected final void handleCommand(Message msg) {
        LogUtil.i(LOG_TAG, "msg: " + msg.what + " threadId:" + Thread.currentThread().getId());
        String tempAppId;
        switch (msg.what) {
            // Registering an app resets its flag and clears its stored data in SingleManager.
            case MSG_SINGLE_ADD:
                tempAppId = (String) msg.obj;
                LogUtil.i(LOG_TAG, "handleMessage:" + tempAppId);
                requestStates.put(tempAppId, false);
                SingleManager.getInstance(context).clearAppData(tempAppId);
                break;
            case MSG_SINGLE_RESERVED:
                break;
            case MSG_SINGLE_DELAY:
                // The app id travels as an int in arg1 and is turned back into a string here; arg2
                // is the event type chosen by the sender.
                tempAppId = String.valueOf(msg.arg1);
                LogUtil.i(LOG_TAG, "handleMessage delayAppId:" + tempAppId);

                SingleEvent event = (SingleEvent) msg.obj;
                int eventType = msg.arg2;
                SingleManager.getInstance(context).addEvent(tempAppId, event, eventType);
                break;
            case MSG_SINGLE_UPLOAD_DB:
                tempAppId = (String)msg.obj;
                LogUtil.i(LOG_TAG, "handleMessage upload from DB:" + tempAppId);
                boolean onRequest = false;
                if(requestStates.get(tempAppId) != null) {
                    onRequest = requestStates.get(tempAppId);
                }
                // A second upload request made while one is in flight is dropped, not queued, so
                // the caller must send again after the delete or reset.
                if(onRequest) {
                    LogUtil.e(LOG_TAG, "cancel request because isOnRequest is true!!! ");
                    return;
                }
                // Set before reportFromDb runs so that overlapping requests see it.
                requestStates.put(tempAppId, true);
                LogUtil.i(LOG_TAG, "single delay message:" + tempAppId);
                SingleManager.getInstance(context).reportFromDb(tempAppId);
                break;
            case MSG_SINGLE_DELETE:
                ArrayList<SingleTask> reportedList = (ArrayList<SingleTask>) msg.obj;
                tempAppId = String.valueOf(msg.arg1);
                // Both branches clear the flag; the list decides only whether reported tasks are
                // removed.
                if (reportedList != null && reportedList.size() > 0) {
                    SingleManager.getInstance(context).removeReported(tempAppId, reportedList);
                    requestStates.put(tempAppId, false);
                } else {
                    LogUtil.e(LOG_TAG, "has no single event to delete...");
                    requestStates.put(tempAppId, false);
                }
                break;
            case MSG_SINGLE_RESET:
                tempAppId = (String)msg.obj;
                requestStates.put(tempAppId, false);
                break;
        }
    }
}
