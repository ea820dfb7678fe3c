/*
 * Runtime annotation for constructors and methods that requires an explicit int value at every use
 * site.
 */
package com.vivo.analytics.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
public @interface TraceMethodDelay {
    int value();
}
