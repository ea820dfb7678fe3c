/*
 * Front end for recording pipeline outcomes: each report call becomes Handler messages carrying a
 * SelfDataMessage, passed to SelfDataWorker through worker.send and written to the database there.
 * init must run before any report or check, since the worker is created there. Calls for the
 * reporter's own app id are dropped, and checkForUpload sends at most one check message until init
 * runs again.
 */
package com.vivo.analytics.selfdata;

import android.content.Context;
import android.os.Message;

import com.vivo.analytics.util.LogUtil;

/**
 * 框架数据上报
 *
 * 支持上报的事件：
 * 00001|065	数据上报成功
 * 00002|065	数据被删除除
 * 00003|065	数据未创建成功
 * 00004|065	数据已创建
 * 00005|065	网络流量消耗统计
 */
public final class SelfDataReporter {
	private static final String TAG = "SelfDataReport";

	/**
	 * App id the worker sends summary events under, and the id whose own reports are ignored.
	 */
	public static final String SELF_DATA_APP_ID = "65";

    private SelfDataWorker worker;
	/**
	 * Set by checkForUpload and cleared only by init and the constructor.
	 */
	private boolean uploadChecking;

	/* ****** 构造函数，初始化 ****** */
	private SelfDataReporter() {
		uploadChecking = false;
	}

	private static final class InstanceHolder {
		private static final SelfDataReporter INSTANCE = new SelfDataReporter();
	}

	/**
	 * Single instance
	 *
	 * @return Returns the SelfDataReporter object
	 */
	public static SelfDataReporter getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Initialization method
	 */
	public void init(Context context) {
		uploadChecking = false;
		SelfDataPreferences.getInstance().init(context);
		// Each init builds a new worker, but every worker gets the same adapter singleton and so
		// the same database.
		worker = new SelfDataWorker(context);
	}

	/* ****** 数据上报成功 ****** */
	public void reportSuccess(String appId, final int type, final int count) {
		if(isSelfDataApp(appId)) return;
		// One message per counted item, so count 3 stores three rows that later summarize to
		// event_count 3; a count of 0 or less sends nothing.
		for (int i = 0; i < count; i++) {
			Message message = new Message();
			message.obj = new SelfDataMessage.Builder().setAppId(appId).setEventType(type).build();
			message.what = SelfDataWorker.WHAT_SUCCESS;
			worker.send(message);
		}
	}

	/* ****** 数据被删除 ****** */
	public void reportDeleted(String appId, final int type, final int count) {
        if(isSelfDataApp(appId)) return;
        for (int i = 0; i < count; i++) {
            Message message = new Message();
            message.obj = new SelfDataMessage.Builder().setAppId(appId).setEventType(type).build();
            message.what = SelfDataWorker.WHAT_DELETED;
            worker.send(message);
        }
	}

	/* ****** 数据未创建成功 ****** */
	public void reportWriteFailed(String appId, final int type, final int count) {
        if(isSelfDataApp(appId)) return;
        for (int i = 0; i < count; i++) {
            Message message = new Message();
            message.obj = new SelfDataMessage.Builder().setAppId(appId).setEventType(type).build();
            message.what = SelfDataWorker.WHAT_WRITE_FAILED;
            worker.send(message);
        }
	}

	/* ****** 数据已创建 ****** */
	public void reportCreated(String appId, final int type, final int count) {
        if(isSelfDataApp(appId)) return;
        LogUtil.i(TAG, "onDataCreate: " + appId + ",type:" + type + ",count:" + count);
        for (int i = 0; i < count; i++) {
            Message message = new Message();
            message.obj = new SelfDataMessage.Builder().setAppId(appId).setEventType(type).build();
            message.what = SelfDataWorker.WHAT_CREATED;
            worker.send(message);
        }
	}

	/* ****** 网络流量消费 ****** */
	public void reportDataCost(String appId, final int type, final long dataCost) {
        if(isSelfDataApp(appId)) return;
        // Only exactly zero is skipped; the full cost goes in one message rather than one per
        // item.
        if(dataCost == 0) return;
        Message message = new Message();
        message.obj = new SelfDataMessage.Builder().setAppId(appId).setEventType(type).setDataCost(dataCost).build();
        message.what = SelfDataWorker.WHAT_DATA_COST;
        worker.send(message);
	}

	/* ****** 隔天上报数据 ****** */
	private static final long UPLOAD_DELAY_MS = 2000;

	public void checkForUpload() {
		if(uploadChecking) return;
		uploadChecking = true;
		LogUtil.i(TAG, "checkForUpload");
		Message message = new Message();
		message.what = SelfDataWorker.WHAT_SUCCESS_CHECK;
		// The message has no obj; the worker's check branch does not read it.
		worker.sendDelayed(message);
	}

	/**
	 * 判断是否为框架数据上报自身使用的app id
	 * @param appId 待验证app id
	 * @return 若是为true
	 */
	private static boolean isSelfDataApp(String appId) {
		// appId must be non-null, since equals is called on it.
		return appId.equals(getSelfAppId());
	}

	/**
	 * 获取框架数据上报自身使用的APP_ID
	 * @return APP_ID
	 */
	private static String getSelfAppId() {
		return SELF_DATA_APP_ID;
	}
}
