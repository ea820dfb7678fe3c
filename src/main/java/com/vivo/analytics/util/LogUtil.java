/*
 * Logging wrappers add LOG_TAG in front of every tag and write to logcat only when
 * ReportConfig.IS_TEST_ENV is set; otherwise they return -1. logTraceEvent and logSingleEvent
 * build '@'-separated lines from device and event fields, log them, and queue them for writing to
 * a per-package text file. The file writes go through one lazily started HandlerThread, so they
 * run off the caller's thread in the order they were posted.
 */
package com.vivo.analytics.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.analytics.NoPorGuard;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 日志输出统一封装
 */
@NoPorGuard
public final class LogUtil {
    /**
     * Added to the start of every tag, so the tag TraceManager is logged as LOG_TAG followed by
     * TraceManager.
     */
    private static final String LOG_TAG = "VivoData.";
    private static final String EVENT_TAG = "VivoData.EventLog";
    private static final String LOG_FILE_DIRECTORY = "log";
    /**
     * Path pattern with two %s placeholders under the log directory; package-private so other
     * classes in the package can share it.
     */
    static final String LOG_FILE = LOG_FILE_DIRECTORY + "/%s_%s.txt";
    /**
     * Field separator inside each event log line.
     */
    private static final String REG = "@";
    static final long LOG_MAX_LENGTH = 100000000L;
    /**
     * Guards only the creation of the handler thread in writeTotxt; file access uses the separate
     * FILE_LOCK.
     */
    private static final Object LOCK = new Object();
    static final Object FILE_LOCK = new Object();

    /**
     * Started the first time writeTotxt runs and reused for every later write.
     */
    private static HandlerThread sHandlerThread;
    private static Handler sHandler;
    static File sLogFile;

    private LogUtil() {

    }

    /**
     * Each wrapper returns Log's int result when enabled and -1 when disabled.
     */
    public static int e(String content, String logs) {
        if (ReportConfig.IS_TEST_ENV) {
            return Log.e(LOG_TAG + content, logs);
        }
        return -1;
    }

    public static int e(String tag, Throwable throwable) {
        if (ReportConfig.IS_TEST_ENV) {
            // Turns the stack trace into a string so it fits the two-argument Log.e.
            return Log.e(LOG_TAG + tag, getThrowable(throwable));
        }
        return -1;
    }

    public static int e(String tag, String msg, Throwable throwable) {
        if (ReportConfig.IS_TEST_ENV) {
            return Log.e(LOG_TAG + tag, msg, throwable);
        }
        return -1;
    }

    public static int w(String content, String logs) {
        if (ReportConfig.IS_TEST_ENV) {
            return Log.w(LOG_TAG + content, logs);
        }
        return -1;
    }

    public static int d(String content, String logs) {
        if (ReportConfig.IS_TEST_ENV) {
            return Log.d(LOG_TAG + content, logs);
        }
        return -1;
    }

    public static int i(String content, String logs) {
        if (ReportConfig.IS_TEST_ENV) {
            return Log.i(LOG_TAG + content, logs);
        }
        return -1;
    }

    public static int i(String tag, String msg, Throwable throwable) {
        if (ReportConfig.IS_TEST_ENV) {
            return Log.i(LOG_TAG + tag, msg, throwable);
        }
        return -1;
    }

    public static int v(String content, String logs) {
        if (ReportConfig.IS_TEST_ENV) {
            return Log.v(LOG_TAG + content, logs);
        }
        return -1;
    }

    public static int v(String tag, String msg, Throwable throwable) {
        if (ReportConfig.IS_TEST_ENV) {
            return Log.v(LOG_TAG + tag, msg, throwable);
        }
        return -1;
    }

    private static String getThrowable(Throwable e) {
        return Log.getStackTraceString(e);
    }


    /**
     * Builds one line per event, in this order: the literal TRACE, imei, model, version name,
     * appId, SDK code, current time, event id, params, pierce flag and report type. For example,
     * three events give three lines joined by newlines and logged as one message.
     */
    public static void logTraceEvent(Context context, List<TraceEvent> eventList, String appId) {
        if (ReportConfig.IS_TEST_ENV) {
            if (eventList != null && eventList.size() > 0) {
                HashMap<String, String> params = CommonParams.getParams();
                // Defaults used when the common params are null or empty; a non-empty map that
                // lacks a key yields null, which StringBuilder also prints as "null".
                String imei = "null";
                String model = "null";
                String versionName = "null";

                if (params != null && !params.isEmpty()) {
                    imei = params.get("imei");
                    model = params.get("model");
                    versionName = params.get("app_version_name");
                }

                StringBuilder sb = new StringBuilder();
                for (TraceEvent event : eventList) {
                    sb.append("TRACE");
                    sb.append(REG);
                    sb.append(imei);
                    sb.append(REG);
                    sb.append(model);
                    sb.append(REG);
                    sb.append(versionName);
                    sb.append(REG);
                    sb.append(appId);
                    sb.append(REG);
                    sb.append(ReportConfig.SDK_CODE);
                    sb.append(REG);
                    // The time of logging, not the event's own timestamp.
                    sb.append(System.currentTimeMillis());
                    sb.append(REG);
                    sb.append(event.getEventId());
                    sb.append(REG);
                    sb.append(event.getParams());
                    sb.append(REG);
                    sb.append(event.isInterceptPierce());
                    sb.append(REG);
                    sb.append(event.getReportType());
                    sb.append("\n");
                }
                // Without a context there is no package name to name the file, so the text goes
                // only to logcat.
                if (context != null) {
                    Log.i(EVENT_TAG, sb.toString());
                    writeTotxt(context.getPackageName(), sb.toString());
                } else {
                    Log.i(EVENT_TAG, "存储失败！！ " + sb.toString());
                }
            } else {
                i(EVENT_TAG, "event is null.......");
            }
        }
    }


    /**
     * Same layout as logTraceEvent for a single event, with the caller's from label in place of
     * the TRACE literal, the SDK version in place of its code, and the event's start time.
     */
    public static void logSingleEvent(String from, Context context, SingleEvent singleEvent, String appId) {
        if (ReportConfig.IS_TEST_ENV) {
            if (singleEvent != null) {
                HashMap<String, String> params = CommonParams.getParams();
                // Empty values become null and are printed as "null".
                String imei = TextUtils.isEmpty(params.get("imei")) ? null : params.get("imei");
                String model = TextUtils.isEmpty(params.get("model")) ? null : params.get("model");
                String versionName = TextUtils.isEmpty(params.get("app_version_name")) ? null : params.get("app_version_name");
                String sdk_version = TextUtils.isEmpty(ReportConfig.VERSION) ? null : ReportConfig.VERSION;
                // A missing start time is replaced by the time of logging.
                String starts_time = TextUtils.isEmpty(singleEvent.getStartTime()) ? String.valueOf(System.currentTimeMillis()) : singleEvent.getStartTime();
                String eventids = TextUtils.isEmpty(singleEvent.getEventId()) ? null : singleEvent.getEventId();
                Map<String, String> eventParams = singleEvent.getParams();


                final StringBuilder sb = new StringBuilder();
                sb.append(from);
                sb.append(REG);
                sb.append(imei);
                sb.append(REG);
                sb.append(model);
                sb.append(REG);
                sb.append(versionName);
                sb.append(REG);
                sb.append(appId);
                sb.append(REG);
                sb.append(sdk_version);
                sb.append(REG);
                sb.append(starts_time);
                sb.append(REG);
                sb.append(eventids);
                sb.append(REG);
                sb.append(eventParams);
                sb.append(REG);
                sb.append(singleEvent.getReportType());
                sb.append("\n");

                if (context != null) {
                    Log.i(EVENT_TAG, sb.toString());
                    writeTotxt(context.getPackageName(), sb.toString());
                } else {
                    Log.i(EVENT_TAG, "存储失败！！ " + sb.toString());
                }
            } else {
                i(EVENT_TAG, "single event is null.......");
            }
        }
    }

    private static void writeTotxt(String pkg, String msg) {
        // Double-checked creation: the outer test skips the lock once the handler exists, and the
        // inner test stops two racing threads from each starting a thread.
        if (sHandler == null) {
            synchronized (LOCK) {
                if (sHandler == null) {
                    sHandlerThread = new HandlerThread("analytics_log_thread");
                    sHandlerThread.start();
                    sHandler = new Handler(sHandlerThread.getLooper());
                }
            }
        }
        // Posts to a single looper thread, so file writes run one after another in posting order.
        sHandler.post(new LogFileWriter(pkg, msg));
    }

}
