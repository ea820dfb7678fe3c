package com.vivo.arruler.core.render.renderer;

import android.opengl.GLES20;

import com.vivo.arruler.R;
import com.vivo.arruler.data.model.ScreenPoint;

/**
 * The points: round dots.
 */
public class LengthRenderer extends GlRenderer {

    public LengthRenderer() {
        super(R.raw.color_vertex, R.raw.color_fragment);
    }

    /**
     * A dot of size pixels: the start of the line being measured (type 2) yellow, the others white; faint for the
     * cursor with nothing to add (1) and for the points while a new line is pending (3).
     */
    public void draw(ScreenPoint point, int type, float size) {
        // Alpha is 0.6 for types 1 and 3 and 1 otherwise. Colour is yellow only for type 2, so any
        // other value, 0 included, draws white.
        drawColored(GLES20.GL_POINTS, new float[]{ndcX(point.x), ndcY(point.y)}, type == 2 ? YELLOW : WHITE,
                type == 1 || type == 3 ? 0.6f : 1f, size);
    }
}
