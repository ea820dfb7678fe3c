/*
 * Tracks a framework Fragment's view lifetime with two stashes: the global TraceStash, and
 * FragmentTraceStash, which is seeded from the global trace list when the first fragment appears
 * while it is empty. On onDestroyView the trace id comes from the fragment stash when the page is
 * not last in TraceStash, clearing that stash afterwards; otherwise it comes from the global
 * stash. The page is then uploaded and removed.
 */
package com.vivo.analytics.aop.UITrace;

import com.vivo.analytics.trace.FragmentTraceStash;
import com.vivo.analytics.trace.TraceStash;
import com.vivo.analytics.util.LogUtil;

import org.aspectj.lang.JoinPoint;

public class FragmentTrace {

    private static final String TAG = "FragmentTrace";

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
        // Seeding happens only while the fragment stash is empty, so later fragments add to the
        // same stash until a destroy clears it.
        if (FragmentTraceStash.getInstance().isEmpty()) {
            FragmentTraceStash.getInstance().init(TraceStash.getInstance().getTraceList());
        }
        FragmentTraceStash.getInstance().add(pageId);
        LogUtil.i(TAG, "traceOnCreateView:" + joinPoint.getThis().getClass().getSimpleName() +
                "---traceId:" + pageId);
    }

    private static void traceOnDestroyView(JoinPoint joinPoint) {
        LogUtil.i(TAG, "traceOnDestroyView: " + joinPoint.getThis().getClass().getSimpleName());
        String pageId = TraceUtil.getPageId(joinPoint);
        String traceId;
        // When this page is not last in TraceStash, the id comes from the fragment stash, which is
        // then cleared so the next onCreateView reseeds it from the global list.
        if (!TraceStash.getInstance().isLast(pageId)) {
            traceId = FragmentTraceStash.getInstance().getTraceId();
            FragmentTraceStash.getInstance().clear();
        } else {
            traceId = TraceStash.getInstance().getTraceId();
        }
        TraceStash.cachePierceParams(pageId, TraceUtil.getPierceParams(joinPoint));
        LogUtil.i(TAG, "traceOnDestroyView:" + joinPoint.getThis().getClass().getSimpleName() +
                "--pageId:" + pageId);
        TraceUtil.uploadData(joinPoint, pageId, traceId);
        TraceStash.getInstance().remove(pageId);
    }
}
