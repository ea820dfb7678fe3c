/*
 * Consumes the messages from SelfDataReporter: each outcome code maps to one adapter insert, and
 * the check code runs the periodic sweep. When SelfDataPreferences allows a report, the sweep
 * drains all five tables for every saved app id into summary events. It hands each event to
 * AnalyticsMessages under the reporter's own app id, then asks it to upload that id's stored
 * single events.
 */
package com.vivo.analytics.selfdata;

import android.content.Context;
import android.os.Message;

import com.vivo.analytics.dispatch.AnalyticsMessages;
import com.vivo.analytics.dispatch.HandlerWorker;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件处理类
 */
public final class SelfDataWorker extends HandlerWorker {
    private static final String TAG = "SelfDataWorker";

    /**
     * Codes in msg.what chosen by SelfDataReporter; any code without a case, such as
     * WHAT_CHECK_UPLOAD, falls to the default and does nothing.
     */
    static final int WHAT_SUCCESS_CHECK = 101;// 检查
    static final int WHAT_CREATED = 102;// 已创建
    static final int WHAT_DELETED = 103;// 已删除
    static final int WHAT_WRITE_FAILED = 104;// 写入失败
    static final int WHAT_DATA_COST = 105;// 数据流量消耗
    static final int WHAT_SUCCESS = 106;// 成功
	static final int WHAT_CHECK_UPLOAD = 107;

    private SelfDataDbAdapter adapter;

    SelfDataWorker(Context context) {
        adapter = SelfDataDbAdapter.getInstance(context);
    }

    @Override
    protected void handleCommand(Message msg) {
        // For the check code msg.obj is null; the cast accepts null and that branch never uses
        // message.
        SelfDataMessage message = (SelfDataMessage) msg.obj;
        switch (msg.what) {
            case WHAT_CREATED:
                adapter.insertCreatedEvent(message.getAppId(), message.getEventType());
                break;
            case WHAT_DELETED:
                adapter.insertDeletedEvent(message.getAppId(), message.getEventType());
                break;
            case WHAT_WRITE_FAILED:
                adapter.insertWriteFailedEvent(message.getAppId(), message.getEventType());
                break;
            case WHAT_SUCCESS:
                adapter.insertSuccessEvent(message.getAppId(), message.getEventType());
                break;
            case WHAT_DATA_COST:
                adapter.insertDataCost(message.getAppId(), message.getEventType(), message.getDataCost());
                break;
            case WHAT_SUCCESS_CHECK:
				if(SelfDataPreferences.getInstance().isReportAllowed()) {
					List<SingleEvent> resultEvents = new ArrayList<>();
					List<String> appIds = SelfDataPreferences.getInstance().getAppIds();
					for (String appId: appIds) {
						// The query calls delete the rows they read, so the counts leave the
						// database before the upload is requested.
						resultEvents.addAll(adapter.querySuccessEvents(appId));
						resultEvents.addAll(adapter.queryDeletedEvents(appId));
						resultEvents.addAll(adapter.queryWriteFailedEvents(appId));
						resultEvents.addAll(adapter.queryCreatedEvents(appId));
						resultEvents.addAll(adapter.queryDataCostEvents(appId));
					}
					LogUtil.i(TAG, "checkForUpload: uploadSingleFromDBWithAppId");
					// The upload is requested only when at least one event was found.
					if (resultEvents.size() > 0) {
						for (SingleEvent event: resultEvents) {
							LogUtil.i(TAG, "checkForUpload: " + event.toString());
							AnalyticsMessages.getInstance().sendSingleDelayEvent(SelfDataReporter.SELF_DATA_APP_ID, event);
						}
						AnalyticsMessages.getInstance().uploadSingleFromDb(SelfDataReporter.SELF_DATA_APP_ID);
					} else {
						LogUtil.i(TAG, "checkForUpload: data size <= 0");
					}
				} else {
					LogUtil.i(TAG, "checkForUpload: upload self data less than one day");
				}
                break;
            default:
                break;
        }
    }
}
