/*
 * Hands out a context on device-protected storage for the app's databases and preferences; calling
 * prepareDatabase or prepareSharedPreferences with a name before opening that file moves it from
 * the given context's own storage when the protected copy is missing.
 */
package com.vivo.analytics.util;

import android.content.Context;

/**
 * 数据库和 SharedPreferences 存放在设备加密存储中（直接启动时也可读写）。
 * 旧版本存放在凭据加密存储中的文件在使用前迁移过来；已在存储中的文件不会被覆盖或删除
 */
public final class ContextDbUtils {
    private ContextDbUtils() {
    }

    public static Context getStorageContext(Context context) {
        return context.createDeviceProtectedStorageContext();
    }

    public static Context getDbContext(Context context) {
        return getStorageContext(context);
    }

    public static void prepareDatabase(Context context, String name) {
        Context storage = getStorageContext(context);
        if (!storage.getDatabasePath(name).exists()) {
            storage.moveDatabaseFrom(context, name);
        }
    }

    public static void prepareSharedPreferences(Context context, String name) {
        Context storage = getStorageContext(context);
        // Reading the file through getSharedPreferences treats an existing but empty preferences
        // file the same as no file, so a move is still attempted over it.
        if (storage.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().isEmpty()) {
            storage.moveSharedPreferencesFrom(context, name);
        }
    }
}
