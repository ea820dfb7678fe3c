/*
 * Single-method callback that receives a map of string keys to string values.
 */
package com.vivo.analytics.listener;

import com.vivo.analytics.NoPorGuard;

import java.util.Map;

@NoPorGuard
public interface PierceParamsCallback {
    void onPierceParams(Map<String, String> pierceParams);
}
