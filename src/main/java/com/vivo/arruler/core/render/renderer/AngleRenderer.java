package com.vivo.arruler.core.render.renderer;

import com.vivo.arruler.R;
import com.vivo.arruler.data.model.Point2D2;

/**
 * The finished lines.
 */
public class AngleRenderer extends GlRenderer {

    public AngleRenderer() {
        super(R.raw.color_vertex, R.raw.color_fragment);
    }

    public void draw(Point2D2 start, Point2D2 end) {
        drawLine(start, end, WHITE, 1f);
    }
}
