/*
 * Delayed task that tells DataReportManager's listeners the delay has ended, then clears scheduled
 * so another report can be scheduled.
 */
package com.vivo.analytics.dispatch;

import com.vivo.analytics.util.LogUtil;

final class DataReportRunnable implements Runnable {
    final DataReportManager dataReportManager;

    DataReportRunnable(DataReportManager dataReportManager) {
        this.dataReportManager = dataReportManager;
    }

    @Override
    public final void run() {
        LogUtil.i("DataReportManager", "mDelayRunnable");
        dataReportManager.notifyListeners(DataReportManager.REASON_DELAY_END);
        dataReportManager.scheduled = false;
    }

}
