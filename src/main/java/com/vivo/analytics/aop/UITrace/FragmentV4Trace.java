/*
 * Handles support-library fragments inside a ViewPager, where visibility comes from
 * setUserVisibleHint rather than from view creation. Becoming visible pushes the page id onto
 * TraceStash and ViewPagerTraceStash, seeding the latter from the global trace list when it is
 * empty. Turning invisible while resumed caches pierce parameters and uploads under the global
 * trace id. onDetach uploads and clears the ViewPager stash only when this page is last there, and
 * always removes the id from TraceStash.
 */
package com.vivo.analytics.aop.UITrace;

import com.vivo.analytics.trace.TraceStash;
import com.vivo.analytics.trace.ViewPagerTraceStash;
import com.vivo.analytics.util.LogUtil;

import org.aspectj.lang.JoinPoint;

/**
 * android-support, viewpager中插桩
 */
public class FragmentV4Trace {

    private static final String TAG = "FragmentV4Trace";

    static void trace(JoinPoint joinPoint) {
        if (joinPoint.getSignature().getName().equals("setUserVisibleHint")) {
            traceFragmentUserVisible(joinPoint);
        } else if (joinPoint.getSignature().getName().equals("onDetach")) {
            traceFragmentV4Detach(joinPoint);
        }
    }

    private static void traceFragmentUserVisible(JoinPoint joinPoint) {
        android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) joinPoint.getThis();
        // The advised method's first argument is the new visibility flag; the cast unboxes it.
        boolean isVisible = (boolean) joinPoint.getArgs()[0];
        boolean isResumed = fragment.isResumed();
        String pageId = TraceUtil.getPageId(joinPoint);
        if (isVisible) {
            if (ViewPagerTraceStash.getInstance().isEmpty()) {
                ViewPagerTraceStash.getInstance().init(TraceStash.getInstance().getTraceList());
            }
            TraceStash.getInstance().add(pageId);
            ViewPagerTraceStash.getInstance().add(pageId);
            LogUtil.i(TAG, "traceFragmentUserVisible:page visible" +
                    joinPoint.getThis().getClass()
                            .getName
                                    () + "-pageId:" + pageId);
        }
        // A visible call never uploads, and hiding a fragment that is not resumed uploads nothing
        // either.
        if (isResumed && !isVisible) {// pause状态由viewpager的setuservisiblehint方法处理
            LogUtil.i(TAG, "traceFragmentUserVisible: page invisible");
            TraceStash.cachePierceParams(pageId, TraceUtil.getPierceParams(joinPoint));
            TraceUtil.uploadData(joinPoint, pageId, TraceStash.getInstance().getTraceId());
        }
    }

    private static void traceFragmentV4Detach(JoinPoint joinPoint) {
        String pageId = TraceUtil.getPageId(joinPoint);
        // Only the page last in the ViewPager stash reports on detach, using that stash's trace
        // id, and then the stash is cleared for the next cycle.
        if (ViewPagerTraceStash.getInstance().isLast(pageId)) {
            LogUtil.i(TAG, "traceFragmentV4Detach:" + joinPoint.getThis().getClass().getName() + "-pageId:" + pageId);
            TraceStash.cachePierceParams(pageId, TraceUtil.getPierceParams(joinPoint));
            TraceUtil.uploadData(joinPoint, pageId, ViewPagerTraceStash.getInstance().getTraceId());
            ViewPagerTraceStash.getInstance().clear();
        }
        TraceStash.getInstance().remove(pageId);
    }
}
