/*
 * transform returns the very string it is given, null included.
 */
package com.vivo.analytics.util;

/**
 * 请求参数中 data 的转换，明文上送
 */
public final class DataTransformer {
    private DataTransformer() {
    }

    public static String transform(String data) {
        return data;
    }
}
