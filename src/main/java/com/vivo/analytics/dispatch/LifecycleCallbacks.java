/*
 * Debounces leaving the foreground. Each pause schedules the manager's endSessionRunner on the
 * manager's handler 30 seconds later, and each resume cancels it, so the runner fires only after
 * 30 seconds in which no activity resumed. Other lifecycle events are ignored.
 */
package com.vivo.analytics.dispatch;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.vivo.analytics.util.LogUtil;

/**
 * 应用进入后台（onPause 后 30 秒内没有 onResume）时上报所有 appId 的数据
 */
final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "LifecycleCallbacks";
    private static final int SESSION_TIMEOUT_MS = 30000;
    private final DataReportManager.LifecycleManager manager;

    LifecycleCallbacks(DataReportManager.LifecycleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        manager.handler.removeCallbacks(manager.endSessionRunner);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogUtil.i(TAG, "onActivityPaused: " + activity);
        // Removing first leaves just this one run pending, so each pause restarts the timer:
        // pauses at 0 s and 10 s with no resume fire once, at 40 s.
        manager.handler.removeCallbacks(manager.endSessionRunner);
        manager.handler.postDelayed(manager.endSessionRunner, SESSION_TIMEOUT_MS);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
