/*
 * Reports device memory and storage figures in bytes. RAM figures come from
 * ActivityManager.MemoryInfo and are returned as decimal strings, while internal and external
 * storage sizes are StatFs block counts multiplied by block size and returned as longs. The
 * external-storage methods first check the mount state and return -1 when the card is not mounted.
 * formatFileSize turns a byte count into text ending in "B". The only state shared between methods
 * is the two static formatters.
 */
package com.vivo.security.identity.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

public class MemoryUtils {

  /**
   * Shared by formatFileSize: "#0" prints no fraction digits and "#0.#" prints at most one.
   */
  private static DecimalFormat fileIntegerFormat = new DecimalFormat("#0");
  private static DecimalFormat fileDecimalFormat = new DecimalFormat("#0.#");

  /**
   * 获取Android总ram(byte)
   *
   * @param context 传入应用上下文
   * @return Total RAM, or "-1" below API 16
   */
  public static String getAllMemory(Context context) {
    String totalMemory = "-1";
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    // The totalMem field is read only from API 16 on, so older levels keep the "-1" result set
    // above.
    if (Build.VERSION.SDK_INT >= 16) {
      totalMemory = String.valueOf(mi.totalMem);
    }
    return totalMemory;

  }

  /**
   * 获取当前可用内存，返回数据以Byte为单位。
   */
  public static String getAvailMemory(Context cx) {
    ActivityManager am = (ActivityManager) cx.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    // availMem is already in bytes, so 2147483648 free bytes come back as the string "2147483648".
    long size = mi.availMem;
    return String.valueOf(size);
  }


  /**
   * 判断手机的SD卡是否挂载
   */
  public static boolean isSDCardMounted() {
    // Only the exact MEDIA_MOUNTED state counts, so a card mounted read-only reports false.
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  /**
   * 获取内部存储可用空间大小
   */
  public static long getAvailableInternalMemorySize() {
    File path = Environment.getDataDirectory();
    StatFs stat = new StatFs(path.getPath());
    long blockSize = stat.getBlockSize();
    long availableBlocks = stat.getAvailableBlocks();
    // Both factors are longs, so the product does not wrap: 1,000,000 free blocks of 4096 bytes
    // gives 4,096,000,000, which is above the int range.
    return availableBlocks * blockSize;
  }

  /**
   * 获取内部存储总空间大小
   */
  public static long getTotalInternalMemorySize() {
    File path = Environment.getDataDirectory();
    StatFs stat = new StatFs(path.getPath());
    long blockSize = stat.getBlockSize();
    long totalBlocks = stat.getBlockCount();
    return totalBlocks * blockSize;
  }

  /**
   * 获取SDCard可用空间大小
   */
  public static long getAvailableExternalMemorySize() {
    // -1 means not mounted, which keeps it apart from a mounted card with 0 bytes free.
    if (isSDCardMounted()) {
      File path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long availableBlocks = stat.getAvailableBlocks();
      return availableBlocks * blockSize;
    } else {
      return -1;
    }
  }

  /**
   * 获取SDCard总空间大小
   */
  public static long getTotalExternalMemorySize() {
    if (isSDCardMounted()) {
      File path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long totalBlocks = stat.getBlockCount();
      return totalBlocks * blockSize;
    } else {
      return -1;
    }
  }

  public static String formatFileSize(long size, boolean integer) {
    // The size is not scaled to larger units, and a long has no fraction, so 1536 gives "1536B"
    // with either format.
    DecimalFormat df = integer ? fileIntegerFormat : fileDecimalFormat;
    return df.format((double) size) + "B";
  }
}
