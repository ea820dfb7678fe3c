/*
 * Passes each message to LogUtil at error level under one fixed tag.
 */
package com.vivo.analytics.util;

/**
 * 接入方使用错误的提示
 */
public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void log(String msg) {
        LogUtil.e(TAG, msg);
    }
}
