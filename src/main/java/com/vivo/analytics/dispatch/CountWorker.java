/*
 * Keeps a per-app upload count that callers set directly and that queued WHAT_COUNT messages
 * lower. setUploadCount writes the map at once, while sendCountUpdate leaves the subtraction to
 * handleCommand.
 */
package com.vivo.analytics.dispatch;

import android.content.Context;
import android.os.Message;

import com.vivo.analytics.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public final class CountWorker extends HandlerWorker {
    private static final int WHAT_COUNT = 100;
    private static final String LOG_TAG = "CountWorker";

    private Map<String, Integer> uploadCounts = new HashMap<String, Integer>();

    public CountWorker(Context context) {
        super.attachContext(context);
    }

    @Override
    public final void attachContext(Context context) {
        super.attachContext(context);
    }

    /**
     * An app id with no entry reads as 0.
     */
    public final int getUploadCount(String appid) {
        if (uploadCounts.get(appid) == null) {
            return 0;
        } else {
            return uploadCounts.get(appid);
        }
    }

    public final void setUploadCount(String appid, int count) {
        uploadCounts.put(appid, count);
    }

    public final void sendCountUpdate(String appId, int count) {
        Message msg = new Message();
        msg.what = WHAT_COUNT;
        msg.arg1 = count;
        msg.obj = appId;
        send(msg);
    }

    /**
     * Subtracts the message's count from the stored one: a stored 10 and a count of 3 give 7, and
     * an app with no entry starts at 0 and goes to -3. Other message codes are ignored.
     */
    @Override
    protected final void handleCommand(Message msg) {
        if (msg.what == WHAT_COUNT) {
            int count = msg.arg1;
            String appId = (String) msg.obj;
            int oldCount = getUploadCount(appId);
            LogUtil.i(LOG_TAG, "handleMessage: SingleManager uploadCount:" + oldCount);
            oldCount = oldCount - count;
            LogUtil.i(LOG_TAG, "handleMessage: SingleManager uploadCount:" + oldCount);
            uploadCounts.put(appId, oldCount);
        }
    }
}
