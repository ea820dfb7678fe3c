/*
 * Tracks an annotated Activity's life on the shared TraceStash. onResume pushes its page id and
 * onPause caches its pierce parameters. onDestroy reports a jump event and then removes the id.
 * Dispatch goes by the advised method's name, so other woven methods of the Activity pass through
 * with no effect.
 */
package com.vivo.analytics.aop.UITrace;

import com.vivo.analytics.trace.TraceStash;
import com.vivo.analytics.util.LogUtil;

import org.aspectj.lang.JoinPoint;

public class ActivityTrace {

    private static final String TAG = "ActivityTrace";

    static void trace(JoinPoint joinPoint) {
        if (joinPoint.getSignature().getName().equals("onResume")) {
            traceOnResume(joinPoint);
        } else if (joinPoint.getSignature().getName().equals("onPause")) {
            traceOnPause(joinPoint);
        } else if (joinPoint.getSignature().getName().equals("onDestroy")) {
            traceOnDestroy(joinPoint);
        }
    }

    private static void traceOnResume(JoinPoint joinPoint) {
        String pageId = TraceUtil.getPageId(joinPoint);
        TraceStash.getInstance().add(pageId);
        LogUtil.i(TAG, "traceOnResume:" + joinPoint.getThis().getClass().getName() + "-traceId:" +
                pageId);
    }

    private static void traceOnPause(JoinPoint joinPoint) {
        LogUtil.i(TAG, "traceOnPause: ");
        TraceStash.cachePierceParams(TraceUtil.getPageId(joinPoint), TraceUtil.getPierceParams
                (joinPoint));
    }

    private static void traceOnDestroy(JoinPoint joinPoint) {
        String pageId = TraceUtil.getPageId(joinPoint);
        LogUtil.i(TAG, "traceOnDestroy:" + joinPoint.getThis().getClass().getSimpleName() +
                "--pageId:" + pageId);
        String traceId = TraceStash.getInstance().getTraceId();
        // If the page is not the last entry in the stash, "-" and its id are appended so the trace
        // id ends with this page; e.g. "x" with page "p" gives "x-p".
        if (!TraceStash.getInstance().isLast(pageId)) {
            traceId += "-" + pageId;
        }
        TraceUtil.uploadData(joinPoint, pageId, traceId);
        // The id is removed only after the upload, so the trace id above was read while this page
        // was still stashed.
        TraceStash.getInstance().remove(pageId);
    }
}
