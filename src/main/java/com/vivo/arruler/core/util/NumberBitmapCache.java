/*
 * Holds a process-wide singleton map from characters to digit and unit glyph bitmaps read from the
 * numPic asset folder, so labels can be drawn glyph by glyph. All thirteen glyphs are loaded once,
 * eagerly, when the instance is first created.
 */
package com.vivo.arruler.core.util;

import android.graphics.Bitmap;

import com.vivo.arruler.data.application.MyApplication;

import java.util.HashMap;

public class NumberBitmapCache {
    HashMap<String, Bitmap> bitmaps;

    private static final String TAG = "e";
    private static volatile NumberBitmapCache instance;

    private NumberBitmapCache() {
        bitmaps = new HashMap<>();
    }

    public static NumberBitmapCache getInstance() {
        if (instance == null) {
            synchronized (NumberBitmapCache.class) {
                // Uses double-checked locking on a volatile field. The map is filled before the
                // reference is published, so no other thread sees an empty cache.
                if (instance == null) {
                    NumberBitmapCache cache = new NumberBitmapCache();
                    cache.loadBitmaps(); // before others can see it
                    instance = cache;
                }
            }
        }
        return instance;
    }

    void loadBitmaps() {
        bitmaps.clear();
        for (int i = 0; i < 10; i++) {
            Bitmap bitmap = AssetUtils.loadBitmap(MyApplication.getContext(), "numPic/" + i + ".png");
            bitmaps.put(i + "", bitmap);
        }

        Bitmap bitmapC = AssetUtils.loadBitmap(MyApplication.getContext(), "numPic/c.png");
        bitmaps.put("c", bitmapC);
        Bitmap bitmapM = AssetUtils.loadBitmap(MyApplication.getContext(), "numPic/m.png");
        bitmaps.put("m", bitmapM);
        Bitmap bitmapDot = AssetUtils.loadBitmap(MyApplication.getContext(), "numPic/dot.png");
        bitmaps.put(".", bitmapDot);
    }

    public Bitmap getBitmap(char c) {
        // Keys are "0" to "9", "c", "m" and ".". Other characters, or glyphs whose asset failed to
        // decode, return null.
        return bitmaps.get(c + "");
    }

}
