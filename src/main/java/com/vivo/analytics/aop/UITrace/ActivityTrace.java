package com.vivo.analytics.aop.UITrace;

import com.vivo.analytics.trace.TraceStash;
import com.vivo.analytics.util.LogUtil;

import org.aspectj.lang.JoinPoint;

public class ActivityTrace {

    private static final String TAG = "ActivityTrace";

    static void trace(JoinPoint joinPoint) {
        if (joinPoint.d().a().equals("onResume")) {
            traceOnResume(joinPoint);
        } else if (joinPoint.d().a().equals("onPause")) {
            traceOnPause(joinPoint);
        } else if (joinPoint.d().a().equals("onDestroy")) {
            traceOnDestroy(joinPoint);
        }
    }

    private static void traceOnResume(JoinPoint joinPoint) {
        String pageId = TraceUtil.getPageId(joinPoint);
        TraceStash.getInstance().add(pageId);
        LogUtil.i(TAG, "traceOnResume:" + joinPoint.b().getClass().getName() + "-traceId:" +
                pageId);
    }

    private static void traceOnPause(JoinPoint joinPoint) {
        LogUtil.i(TAG, "traceOnPause: ");
        TraceStash.cachePierceParams(TraceUtil.getPageId(joinPoint), TraceUtil.getPierceParams
                (joinPoint));
    }

    private static void traceOnDestroy(JoinPoint joinPoint) {
        String pageId = TraceUtil.getPageId(joinPoint);
        LogUtil.i(TAG, "traceOnDestroy:" + joinPoint.b().getClass().getSimpleName() +
                "--pageId:" + pageId);
        String traceId = TraceStash.getInstance().getTraceId();
        if (!TraceStash.getInstance().isLast(pageId)) {
            traceId += "-" + pageId;
        }
        TraceUtil.uploadData(joinPoint, pageId, traceId);
        TraceStash.getInstance().remove(pageId);
    }
}
