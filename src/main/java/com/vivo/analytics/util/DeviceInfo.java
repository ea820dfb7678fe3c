/*
 * Resolves the device's firmware version and model once, when the class is loaded, by reading
 * system properties through PhoneUtils.getSystemProperty. Each lookup tries the BBK property
 * before the vivo one and falls back to "unknown".
 */
package com.vivo.analytics.util;

import android.os.Build;

public final class DeviceInfo {
    public static final String VERSION_BBK_PROP = "ro.build.version.bbk";
    public static final String VERSION_VIVO_PROP = "ro.vivo.product.version";

    public static final String MODEL_BBK_PROP = "ro.product.model.bbk";
    public static final String MODEL_VIVO_PROP = "ro.vivo.product.model";

    /**
     * Computed during static initialization, so each property is read only once per process and
     * later property changes are not picked up.
     */
    public static final String VERSION = getVersion();
    public static final String MODEL = getModel();

    private DeviceInfo() {

    }

    private static String getVersion() {
        String versionStr = PhoneUtils.getSystemProperty(DeviceInfo.VERSION_BBK_PROP, "");
        if ("".equals(versionStr)) {
            versionStr = PhoneUtils.getSystemProperty(DeviceInfo.VERSION_VIVO_PROP, "");
        }

        if ("".equals(versionStr)) {
            versionStr ="unknown";
        }

        return versionStr;
    }

    private static String getModel() {
        String modelVivo = PhoneUtils.getSystemProperty(DeviceInfo.MODEL_BBK_PROP, "");
        if ("".equals(modelVivo)) {
            // The vivo lookup defaults to Build.MODEL, so "unknown" below appears only when that
            // is empty too.
            modelVivo = PhoneUtils.getSystemProperty(DeviceInfo.MODEL_VIVO_PROP, android.os.Build.MODEL);
        }

        if ("".equals(modelVivo)) {
            modelVivo ="unknown";
        }

        // Spaces are stripped from the result, e.g. "X 9 Plus" becomes "X9Plus".
        return modelVivo.replace(" ", "");
    }
}
