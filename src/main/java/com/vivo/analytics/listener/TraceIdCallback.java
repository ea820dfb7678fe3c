/*
 * Single-method callback that receives a trace id string.
 */
package com.vivo.analytics.listener;

import com.vivo.analytics.NoPorGuard;

@NoPorGuard
public interface TraceIdCallback {
    void onTraceId(String traceId);
}
