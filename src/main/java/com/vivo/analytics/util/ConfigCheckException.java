/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.vivo.analytics.util;

import com.vivo.analytics.NoPorGuard;

/**
 * checkBasicConfiguration 发现配置缺失时抛出
 */
@NoPorGuard
public final class ConfigCheckException extends Exception {
    public ConfigCheckException(String message) {
        super(message);
    }
}
