/*
 * Schedules report notifications to registered listeners on its own "DataReportManager" handler
 * thread. init must run before any scheduling, since it creates the handler, the LifecycleManager
 * and the DataReportRunnable; start also registers lifecycle callbacks. Each notification passes
 * one of the REASON_ codes, and the scheduled flag keeps at most one delayed report pending.
 */
package com.vivo.analytics.dispatch;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.vivo.analytics.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DataReportManager {
    public static final int REASON_START = 1;
    public static final int REASON_BACKGROUND = 2;
    public static final int REASON_FOREGROUND = 3;
    public static final int REASON_DELAY_END = 4;
    public static final int REASON_STOP = 5;

    private static final String LOG_TAG = "DataReportManager";
    private final List<ReportListener> listeners = new ArrayList<ReportListener>();
    private String appId;
    private Handler handler;
    private LifecycleManager lifecycleManager;
    private long delayMillis;
    private Runnable delayRunnable = null;
    /**
     * Package-private so DataReportRunnable can clear it once it has fired.
     */
    boolean scheduled = false;

    /**
     * Needs an Application because activity lifecycle callbacks are registered on it.
     */
    public final void start(Application application, long delayTime) {
        init(delayTime);
        lifecycleManager.registerCallbacks(application);
    }

    public final void init(long delayTime) {
        LogUtil.i(LOG_TAG, "reportDelayTime:" + delayTime);
        delayMillis = delayTime;

        HandlerThread defaultThread = new HandlerThread("DataReportManager");
        defaultThread.start();
        handler = new Handler(defaultThread.getLooper());

        lifecycleManager = new LifecycleManager();
        delayRunnable = new DataReportRunnable(this);
    }

    private void reportOnStart() {
        notifyListeners(REASON_START);
    }

    /**
     * The scheduled flag blocks re-arming, so repeated calls keep the first deadline instead of
     * pushing it back. Calling removeCallbacks just before posting keeps only one copy queued.
     */
    private void scheduleDelayReport() {
        if (!scheduled) {
            handler.removeCallbacks(delayRunnable);
            handler.postDelayed(delayRunnable, delayMillis);
            scheduled = true;
        }
    }

    /**
     * This method and reportOnBackground both drop any pending delayed report and clear scheduled,
     * so the next scheduleDelayReport posts again; they differ only in the reason sent.
     */
    private void cancelDelayReport() {
        handler.removeCallbacks(delayRunnable);
        notifyListeners(REASON_STOP);
        scheduled = false;
    }

    private void reportOnBackground() {
        handler.removeCallbacks(delayRunnable);
        notifyListeners(REASON_BACKGROUND);
        scheduled = false;
    }

    /**
     * A listener that is already present is not added twice, so it gets each reason once.
     */
    public final void addListener(ReportListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void removeListener(ReportListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls listeners in the order they were added, on the caller's thread.
     */
    void notifyListeners(int reason) {
        Iterator<ReportListener> it = this.listeners.iterator();

        while (it.hasNext()) {
            ReportListener listener = it.next();
            listener.onReport(reason);
        }

    }

    public interface ReportListener {
        void onReport(int reason);
    }

    /**
     * Owns a separate "LifecycleManager" thread and handler; its EndSessionRunner flushes every
     * app through the AnalyticsMessages singleton.
     */
    public final class LifecycleManager {
        private static final String LOG_TAG = "LifecycleManager";
        private static final int SESSION_TIMEOUT_MS = 30000;
        private HandlerThread thread = null;
        Handler handler = null;
        final EndSessionRunner endSessionRunner = new EndSessionRunner();
        private Application.ActivityLifecycleCallbacks callbacks;

        public LifecycleManager() {
            thread = new HandlerThread("LifecycleManager");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        final class EndSessionRunner implements Runnable {
            private EndSessionRunner() {

            }

            @Override
            public final void run() {
                LogUtil.i(LOG_TAG, "EndSessionRunner HOME EXIT");
                AnalyticsMessages.getInstance().reportAllApps();
            }

        }

        /**
         * Registers nothing below API level 14, where these callbacks do not exist.
         */
        public final void registerCallbacks(Application application) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                callbacks = new LifecycleCallbacks(this);
                application.registerActivityLifecycleCallbacks(callbacks);
            }

        }
    }
}
