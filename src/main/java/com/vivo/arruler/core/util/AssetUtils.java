/*
 * Copies bundled APK assets onto the local file system, checks whether a copied asset folder is
 * already present, and decodes asset images into bitmaps. copyAssets walks the asset tree
 * recursively, creating directories with ensureDir and writing each file through writeStream.
 * copyAssetFile copies a single file under a new name. Errors are printed and swallowed, so
 * callers learn of failures only through missing files or a null bitmap.
 */
package com.vivo.arruler.core.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {

    public static boolean allFilesExist(Context context, String assetPath, String localDir) {
        AssetManager assetManager = context.getAssets();
        try {
            // Only the direct entries of assetPath are checked, each at localDir/assetPath/entry.
            // An empty listing or any exception yields false.
            String list[] = assetManager.list(assetPath);
            if(list.length > 0) {
                for (String relativeFilePath : list) {
                    String absoluteFilePath = localDir + File.separator + assetPath + File.separator + relativeFilePath;
                    File file = new File(absoluteFilePath);
                    long fileLength = file.exists() ? file.length() : 0;
                    // A missing file and a zero-length file both count as absent, so a partially
                    // written copy is reported as incomplete.
                    if(fileLength <= 0){
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //missing files may exist
        return false;
    }
    public static void copyAssets(Context context, String oldPath, String newPath) {
        // Trailing slashes are trimmed so joined paths get a single separator. An empty or "/"
        // source means the asset root.
        if (TextUtils.isEmpty(newPath)) return;
        if (newPath.endsWith("/")) newPath = newPath.substring(0, newPath.length() - 1);
        if (TextUtils.isEmpty(oldPath) || oldPath.equals("/")) {
            oldPath = "";
        } else {
            if (oldPath.endsWith("/")) oldPath = oldPath.substring(0, oldPath.length() - 1);
        }
        AssetManager assetManager = context.getAssets();
        try {
            String list[] = assetManager.list(oldPath);
            if (list.length > 0) {
                for (String relativeFilePath : list) {
                    // Example: copyAssets(ctx, "models/", "/data/x/") trims to "models" and
                    // "/data/x", so entry "a.obj" becomes asset path "models/a.obj" and is written
                    // to /data/x/models/a.obj.
                    String absoluteFilePath = oldPath;
                    if (!TextUtils.isEmpty(oldPath)) {
                        absoluteFilePath = oldPath + File.separator + relativeFilePath;
                    } else {
                        absoluteFilePath = relativeFilePath;
                    }
                    String newPathRecursive = newPath + File.separator + oldPath;
                    try {
                        final File newPathFile = new File(newPathRecursive);
                        if (!newPathFile.exists()) {
                            newPathFile.mkdirs();
                        }
                    } catch (Exception e) {
                        Log.i("error:", e + "");
                    }
                    // An entry with children is treated as a directory and recursed into with the
                    // same destination root, so the asset layout is mirrored. An entry with no
                    // children, including an empty asset directory, is opened as a file.
                    String childAssets[] = assetManager.list(absoluteFilePath);
                    if (!TextUtils.isEmpty(absoluteFilePath) && childAssets.length > 0) {
                        String fullChildPath = newPath + File.separator + absoluteFilePath;
                        ensureDir(fullChildPath);
                        copyAssets(context, absoluteFilePath, newPath);
                    } else {
                        InputStream assetInputStream = assetManager.open(absoluteFilePath);
                        writeStream(newPath + File.separator + absoluteFilePath, assetInputStream);
                    }
                }
            } else {
                // An empty listing means oldPath names a file rather than a folder, so it is
                // copied directly.
                InputStream assetInputStream = assetManager.open(oldPath);
                writeStream(newPath + File.separator + oldPath, assetInputStream);
            }
        } catch (Exception e) {
            // Any exception raised inside the loop lands here and stops the remaining entries from
            // being copied.
            e.printStackTrace();
        }
    }

    public static void copyAssetFile(Context context, String oldPathFile, String newPath, String newFileName) {
        AssetManager assetManager = context.getAssets();
        InputStream assetInputStream = null;
        try {
            assetInputStream = assetManager.open(oldPathFile);

            final File newPathFile = new File(newPath);
            if (!newPathFile.exists()) {
                newPathFile.mkdirs();
            }
            // newPath and newFileName are joined without a separator, so newPath must already end
            // with one.
            final File newFile = new File(newPath + newFileName);
            newFile.createNewFile();

            writeStream(newPath + newFileName, assetInputStream);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != assetInputStream) {
                try {
                    assetInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Copies in 4112-byte chunks until read returns -1. Returns false only when the output file
     * cannot be opened; other I/O errors propagate to the caller. The input stream is closed on
     * every path, so callers cannot reuse it.
     */
    private static boolean writeStream(String localPath, InputStream ins) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(localPath);

            final int BUFFER_SIZE = 4112;
            byte[] buf = new byte[BUFFER_SIZE];
            int len = 0;
            while ((len = ins.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            ins.close();
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (ins != null) {
                ins.close();
            }
            if (out != null) {
                out.close();
            }
        }
        return true;
    }

    private static void ensureDir(String localPath) {
        final File fFile = new File(localPath);
        // Creates the whole directory chain when the path is not already a directory.
        if (!fFile.exists() || (!fFile.isDirectory() && fFile.exists())) {
            fFile.mkdirs();
        }
    }

    /**
     * load bitmap from assets
     */
    public static Bitmap loadBitmap(Context context, String fileName) {
        // Returns null when the asset cannot be opened or its bytes cannot be decoded as an image.
        // The stream is closed either way.
        Bitmap img = null;
        InputStream assetStream = null;
        try
        {
            assetStream = context.getAssets().open(fileName);
            img = BitmapFactory.decodeStream(assetStream);
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (assetStream != null) {
                try {
                    assetStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return img;
    }
}
