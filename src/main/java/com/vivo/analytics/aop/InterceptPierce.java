/*
 * Read by TraceUtil at upload time: when the value is true, cached pierce parameters from pages in
 * the trace chain are attached.
 */
package com.vivo.analytics.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 当前页面需要拦截其他页面的穿透埋点参数
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface InterceptPierce {
    boolean value() default true;
}
