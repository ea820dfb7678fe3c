package com.vivo.analytics.aop.UITrace;

import android.app.Activity;

import com.vivo.analytics.util.LogUtil;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

/**
 * Aspect that runs after every method executed on a class annotated with TraceDelay or
 * TraceImmediately. It hands the join point to a tracer chosen by the object's runtime type. Each
 * tracer then filters by method name, so unrelated methods of annotated classes do nothing beyond
 * that check.
 */
@Aspect
public class VivoDataTracker {

    // 对标注了TraceDelay的类的方法插桩
    @After("execution(* (@com.vivo.analytics.aop.TraceDelay *).*(..))")
    public void delayTrace(JoinPoint joinPoint) throws Throwable {
        // Runs after the advised method has returned or thrown, so lifecycle work such as onResume
        // has already happened when tracing starts.
        trace(joinPoint);
    }

    // 对标注了TraceImmediately的类的方法插桩
    @After("execution(* (@com.vivo.analytics.aop.TraceImmediately *).*(..))")
    public void ImmediateTrace(JoinPoint joinPoint) throws Throwable {
        trace(joinPoint);
    }

    private void trace(JoinPoint joinPoint) {
        Object object = joinPoint.getThis();
        // The order of checks matters: DialogFragment is tested before Fragment, so a framework
        // DialogFragment, which is also a Fragment, reaches DialogFragmentTrace and not
        // FragmentTrace.
        if (object instanceof Activity) {
            ActivityTrace.trace(joinPoint);
        } else if (object instanceof android.view.View) {
            ViewTrace.trace(joinPoint);
        } else if (object instanceof android.app.Dialog) {
            DialogTrace.trace(joinPoint);
        } else if (object instanceof android.app.DialogFragment || object instanceof android
                .support.v4.app.DialogFragment) {
            DialogFragmentTrace.trace(joinPoint);
        } else if (object instanceof android.app.Fragment) {
            FragmentTrace.trace(joinPoint);
        } else if (object instanceof android.support.v4.app.Fragment) {
            FragmentV4Trace.trace(joinPoint);
        } else {
            // Annotated objects of any other type are only logged, with no stash change or upload.
            LogUtil.i(TAG, "trace: " + joinPoint.getSignature().toShortString());
        }
    }

    private static final String TAG = "VivoDataTracker";
}
