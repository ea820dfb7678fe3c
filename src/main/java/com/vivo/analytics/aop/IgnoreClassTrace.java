/*
 * Declares a marker annotation, kept at runtime and carrying no elements, for classes and methods.
 */
package com.vivo.analytics.aop;

import com.vivo.analytics.NoPorGuard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@NoPorGuard
public @interface IgnoreClassTrace {
}
