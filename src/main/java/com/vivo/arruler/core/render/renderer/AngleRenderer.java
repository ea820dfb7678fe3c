/*
 * Draws a finished measurement line as a white, fully opaque quad between two screen points, using
 * the colour shader program.
 */
package com.vivo.arruler.core.render.renderer;

import com.vivo.arruler.R;
import com.vivo.arruler.data.model.ScreenPoint;

/**
 * The finished lines.
 */
public class AngleRenderer extends GlRenderer {

    public AngleRenderer() {
        super(R.raw.color_vertex, R.raw.color_fragment);
    }

    public void draw(ScreenPoint start, ScreenPoint end) {
        // drawLine returns without drawing when both points coincide.
        drawLine(start, end, WHITE, 1f);
    }
}
