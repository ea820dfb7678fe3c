/*
 * isMainThread compares this thread's Looper with the main one and is false on a thread without a
 * Looper; hasCameraPermission needs MyApplication.onCreate to have run.
 */
package com.vivo.arruler.core.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.vivo.arruler.data.application.MyApplication;

public class ThreadUtils {
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean hasCameraPermission() {
        return MyApplication.getContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
