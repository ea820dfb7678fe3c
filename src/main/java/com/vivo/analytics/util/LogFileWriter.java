/*
 * Appends one log line to a file on external storage as a Runnable, sharing the file handle
 * LogUtil.sLogFile with other runs. The first run, under LogUtil.FILE_LOCK, builds the path from
 * LogUtil.LOG_FILE with "analytics" and the type, and creates the missing folders. When storage
 * isn't mounted, the message only goes to logcat.
 */
package com.vivo.analytics.util;

import android.os.Environment;
import android.util.Log;

import com.vivo.security.identity.utils.DateUtils;

import java.io.File;
import java.io.FileWriter;

final class LogFileWriter implements Runnable {

    final String type;
    final String message;

    LogFileWriter(String aType, String aMessage) {
        type = aType;
        message = aMessage;
    }

    @Override
    public final void run() {
        synchronized (LogUtil.FILE_LOCK) {
            if (LogUtil.sLogFile == null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sdFile = Environment.getExternalStorageDirectory();
                LogUtil.sLogFile = new File(sdFile, String.format(LogUtil.LOG_FILE, "analytics", type));
                if (!LogUtil.sLogFile.getParentFile().exists()) {
                    LogUtil.sLogFile.getParentFile().mkdirs();
                }
            }
        }
        if (LogUtil.sLogFile == null) {
            Log.i("VivoData.EventLog", "存储失败！！ " + message);
            return;
        }

        // 日志文件超过上限时删除，不再写入本条
        long size = LogUtil.sLogFile.length();
        Log.i("VivoData.EventLog", "current logfile size is " + LogUtil.sLogFile.length());
        if (size > LogUtil.LOG_MAX_LENGTH) {
            LogUtil.sLogFile.delete();
            Log.i("VivoData.EventLog", "logfile  is  delete by " + LogUtil.sLogFile.length());
            LogUtil.sLogFile = null;
            return;
        }

        FileWriter fw = null;
        try {
            // Opened in append mode so earlier lines are kept; each line starts with the current
            // time from DateUtils.
            fw = new FileWriter(LogUtil.sLogFile, true);
            fw.write(DateUtils.getCurrentTime() + " : " + message);
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the handle on failure makes the next run resolve the path again.
            LogUtil.sLogFile = null;
            Log.i("VivoData.EventLog", "存储失败！！ " + message);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.sLogFile = null;
                    Log.i("VivoData.EventLog", "存储关闭失败！！ " + message);
                }
            }
        }
    }

}
