/*
 * Holds one static HashMap. init lets UrlHelper.addCommonParams fill it in place, and all three
 * getters return that same object, so a change made through any of them is seen by every caller.
 */
package com.vivo.analytics.util;

import android.content.Context;

import com.vivo.analytics.request.UrlHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 上报的公共参数：一份 map，init 时原地填充，各 getter 返回同一份
 */
public final class CommonParams {
    private static final HashMap<String, String> PARAMS = new HashMap<String, String>();

    private CommonParams() {
    }

    public static void init(Context context) {
        UrlHelper.addCommonParams(context, PARAMS);
    }

    public static HashMap<String, String> getParams() {
        return PARAMS;
    }

    public static HashMap<String, String> getCommonParams() {
        return PARAMS;
    }

    public static Map<String, String> get() {
        return PARAMS;
    }
}
