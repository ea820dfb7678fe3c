/*
 * Class annotation whose required string becomes the page id; VivoDataTracker weaves its methods
 * and TraceUtil reports them as delayed events.
 */
package com.vivo.analytics.aop;

import com.vivo.analytics.NoPorGuard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 延迟采集注解
 */
@NoPorGuard
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TraceDelay {
    String value();
}
