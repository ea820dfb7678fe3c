/*
 * Traces a custom View annotated for tracing, from window attach to detach. Attaching pushes the
 * page id onto TraceStash. Detaching caches the page's pierce parameters, uploads a jump event
 * under the current trace id, and then removes the id. Advised methods with other names are
 * ignored.
 */
package com.vivo.analytics.aop.UITrace;

import com.vivo.analytics.trace.TraceStash;
import com.vivo.analytics.util.LogUtil;

import org.aspectj.lang.JoinPoint;

/**
 * 自定义View
 */
public class ViewTrace {

    private static final String TAG = "ViewTrace";

    static void trace(JoinPoint joinPoint) {
        if (joinPoint.getSignature().getName().equals("onAttachedToWindow")) {
            traceOnAttached(joinPoint);
        } else if (joinPoint.getSignature().getName().equals("onDetachedFromWindow")) {
            traceOnDetached(joinPoint);
        }
    }

    private static void traceOnAttached(JoinPoint joinPoint) {
        String pageId = TraceUtil.getPageId(joinPoint);
        TraceStash.getInstance().add(pageId);
        LogUtil.i(TAG, "traceOnAttached:" + joinPoint.getThis().getClass().getName() +
                "---traceId:" + pageId);
    }

    private static void traceOnDetached(JoinPoint joinPoint) {
        String pageId = TraceUtil.getPageId(joinPoint);
        LogUtil.i(TAG, "traceOnDetached:" + joinPoint.getThis().getClass().getSimpleName() +
                "--pageId:" + pageId);
        // The cache is filled first so uploadData's merge for an intercepting page already sees
        // this view's parameters.
        TraceStash.cachePierceParams(pageId, TraceUtil.getPierceParams(joinPoint));
        TraceUtil.uploadData(joinPoint, pageId, TraceStash.getInstance().getTraceId());
        TraceStash.getInstance().remove(pageId);
        TraceStash.getInstance().remove(pageId);
    }
}
