/*
 * Supplies label background bitmaps for measurement tags, lazily loading each one from the tagPic
 * assets and keeping it in a static cache. The image is chosen by a style type and by how many
 * digits the length has. getTagWidth grows the width by the same digit count, so the drawn text
 * fits the chosen image.
 */
package com.vivo.arruler.core.util;

import android.graphics.Bitmap;

import com.vivo.arruler.data.application.MyApplication;

// 管理tag快的生成和缓存
public class TagBitmapCache {
    private static final Object lock1 = new Object();
    private static final Object lock2 = new Object();
    private static final Object lock3 = new Object();
    private static Bitmap sharedBitmap1;
    private static Bitmap sharedBitmap2;
    private static Bitmap sharedBitmap3;
    static private Bitmap[] whiteTagCache =  new Bitmap[5];
    static private Bitmap[] yellowTagCache =  new Bitmap[5];
    static private Bitmap[] white60TagCache =  new Bitmap[5];
    static private Bitmap[] yellow70TagCache =  new Bitmap[5];
    static private Bitmap[] whiteNoTagCache = new Bitmap[5];

    public static Bitmap getTagBitmap(int type, int length) {
        // Digit-count bucket: 0 for 0-9, 1 for 10-99, 2 for 100-999, 3 for 1000-9999 and 4 from
        // 10000 up. Negative lengths fall into 0. For example, 250 picks index 2 and a file name
        // ending in "2.png".
        int index = 0;
        if (length >= 10) index = 1;
        if (length >= 100) index = 2;
        if (length >= 1000) index = 3;
        if (length >= 10000) index = 4;
        if (type == 0) {
            // Each slot is loaded on first request and reused afterward. A failed decode leaves
            // the slot null, so the load is retried on the next call.
            if (whiteTagCache[index] == null) {
                Bitmap base = AssetUtils.loadBitmap(MyApplication.getContext(), "tagPic/white_tag" + index + ".png");
                whiteTagCache[index] = base;
            }
            return whiteTagCache[index];
        } else if (type == 1) {
            if (yellowTagCache[index] == null) {
                Bitmap base = AssetUtils.loadBitmap(MyApplication.getContext(), "tagPic/yellow_tag" + index + ".png");
                yellowTagCache[index] = base;
            }
            return yellowTagCache[index];
        } else if (type == 2) {
            if (white60TagCache[index] == null) {
                Bitmap base = AssetUtils.loadBitmap(MyApplication.getContext(), "tagPic/white_60_tag" + index + ".png");
                white60TagCache[index] = base;
            }
            return white60TagCache[index];
        } else if (type == 4) {
            if (whiteNoTagCache[index] == null) {
                Bitmap base = AssetUtils.loadBitmap(MyApplication.getContext(), "tagPic/white_no_tag" + index + ".png");
                whiteNoTagCache[index] = base;
            }
            return whiteNoTagCache[index];
        } else {
            // Type 3, and any other value not matched above, falls through to the yellow_70
            // images.
            if (yellow70TagCache[index] == null) {
                Bitmap base = AssetUtils.loadBitmap(MyApplication.getContext(), "tagPic/yellow_70_tag" + index + ".png");
                yellow70TagCache[index] = base;
            }
            return yellow70TagCache[index];
        }
    }

    public static int getTagWidth(int length) {
        int dataTextWidth = 23;
        int times = 0;
        if (length >= 10) times = 1;
        if (length >= 100) times = 2;
        if (length >= 1000) times = 3;
        if (length >= 10000) times = 4;
        // Width is 182 plus 23 per bucket step. For example, length 250 gives 182 + 23*2 = 228.
        int tagWidth = 182 + dataTextWidth * times;
        return tagWidth;
    }

    public static int getTagHeight() {
        return 72;
    }
}
