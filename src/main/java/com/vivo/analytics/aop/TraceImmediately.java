/*
 * Class annotation whose string is the page id when TraceDelay is absent; such pages take the
 * immediate reporting path.
 */
package com.vivo.analytics.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 即时采集注解
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TraceImmediately {
    String value();
}
