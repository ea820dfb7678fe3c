/*
 * Draws the rounded length as a row of digit bitmaps, centred on the measurement's centre and
 * rotated to the label angle.
 */
package com.vivo.arruler.core.render.renderer;

import android.graphics.Bitmap;

import com.vivo.arruler.R;
import com.vivo.arruler.core.util.NumberBitmapCache;
import com.vivo.arruler.data.model.Measurement;

/**
 * A line's length in cm over its tag, from the digit bitmaps.
 */
public class OverlayRenderer extends GlRenderer {

    public OverlayRenderer() {
        super(R.raw.texture_vertex, R.raw.texture_fragment);
    }

    public void draw(Measurement measurement, int width, int height) {
        onSurfaceChanged(width, height);
        NumberBitmapCache numbers = NumberBitmapCache.getInstance();
        // Rounds half up in hundredths: a distance of 1.234 gives 123.4 + 0.5, truncated to
        // "123cm".
        char[] text = ((int) (measurement.distance * 100 + 0.5) + "cm").toCharArray();
        float offset = 0;
        for (char c : text) {
            // Starts at minus half the total glyph width so the row is centred on the point.
            offset -= numbers.getBitmap(c).getWidth() / 2f;
        }
        double angle = labelAngle(measurement);
        float cos = (float) Math.cos(Math.toRadians(angle));
        float sin = (float) Math.sin(Math.toRadians(angle));
        for (char c : text) {
            Bitmap bitmap = numbers.getBitmap(c);
            float middle = offset + bitmap.getWidth() / 2f;
            // Glyph centres step along the rotated direction: widths 10 and 20 give a start offset
            // of -15 and centres at -10 and +5.
            drawBitmap(bitmap, measurement.center.x + middle * cos, measurement.center.y + middle * sin,
                    bitmap.getWidth(), bitmap.getHeight(), angle);
            offset += bitmap.getWidth();
        }
    }
}
