package com.vivo.security.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Files on the external storage ("SD card").
 */
public class SDCardUtils {

    /** writes data to [external storage]/dir/fileName; false when the storage is not mounted or the write fails */
    @SuppressWarnings("deprecation")
    public static boolean saveFileIntoSDCard(byte[] data, String dir, String fileName) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** the bytes of [external storage]/path, or null when there are none */
    @SuppressWarnings("deprecation")
    public static byte[] getFileFromSDCard(String path) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
