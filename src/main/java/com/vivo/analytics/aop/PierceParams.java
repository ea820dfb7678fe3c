package com.vivo.analytics.aop;

import com.vivo.analytics.NoPorGuard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 穿透埋点参数域, 使用Map<String,String>类型
 */
@NoPorGuard
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PierceParams {
}
