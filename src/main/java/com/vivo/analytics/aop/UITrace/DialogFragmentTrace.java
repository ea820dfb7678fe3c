/*
 * Records a DialogFragment's view lifetime on TraceStash. onCreateView pushes the page id.
 * onDestroyView caches the page's pierce parameters, uploads a jump event under the stash's
 * current trace id, then removes the id. Unlike the Activity path, the trace id is used as it
 * stands, without appending the page id.
 */
package com.vivo.analytics.aop.UITrace;

import com.vivo.analytics.trace.TraceStash;
import com.vivo.analytics.util.LogUtil;

import org.aspectj.lang.JoinPoint;

/**
 * DialogFragment中插桩
 */
public class DialogFragmentTrace {

    private static final String TAG = "DialogFragmentTrace";

    static void trace(JoinPoint joinPoint) {
        if (joinPoint.getSignature().getName().equals("onCreateView")) {
            traceOnCreateView(joinPoint);
        } else if (joinPoint.getSignature().getName().equals("onDestroyView")) {
            traceOnDestroyView(joinPoint);
        }
    }

    private static void traceOnCreateView(JoinPoint joinPoint) {
        String pageId = TraceUtil.getPageId(joinPoint);
        TraceStash.getInstance().add(pageId);
        LogUtil.i(TAG, "traceOnCreateView:" + joinPoint.getThis().getClass().getSimpleName()
                + "---traceId:" + pageId);
    }

    private static void traceOnDestroyView(JoinPoint joinPoint) {
        String pageId = TraceUtil.getPageId(joinPoint);
        LogUtil.i(TAG, "traceOnDestroyView :" + joinPoint.getThis().getClass().getSimpleName()
                + "--pageId:" + pageId);
        // Caching comes before the upload so this page's own pierce parameters are already in
        // TraceStash's cache when uploadData reads that cache.
        TraceStash.cachePierceParams(pageId, TraceUtil.getPierceParams(joinPoint));
        TraceUtil.uploadData(joinPoint, pageId, TraceStash.getInstance().getTraceId());
        TraceStash.getInstance().remove(pageId);
    }
}
