package com.vivo.arruler.core.render.renderer;

import com.vivo.arruler.R;
import com.vivo.arruler.core.util.TagBitmapCache;
import com.vivo.arruler.data.model.Measurement;

/**
 * The tag under a line's length, at the label centre along the line.
 */
public class LabelRenderer extends GlRenderer {

    public LabelRenderer() {
        super(R.raw.texture_vertex, R.raw.texture_fragment);
    }

    /**
     * Yellow for the line being measured, faded while another is pending, highlighted under the cursor, else white.
     */
    public void draw(Measurement measurement, int width, int height, boolean current, boolean pending) {
        onSurfaceChanged(width, height);
        int type = current ? 1 : pending ? 2 : measurement.isOverlapped() ? 3 : 0;
        drawBitmap(TagBitmapCache.getTagBitmap(type, (int) (measurement.distance * 100 + 0.5)), measurement.center.x,
                measurement.center.y, measurement.tagWidth, measurement.tagHeight, labelAngle(measurement));
    }
}
