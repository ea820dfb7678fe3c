package com.vivo.arruler.core.render.renderer;

import android.opengl.GLES20;

import com.vivo.arruler.R;
import com.vivo.arruler.data.model.Point2D;

/**
 * The cursor: a 10 cm square lying on the surface hit at the screen centre.
 */
public class GridRenderer extends GlRenderer {

    public GridRenderer() {
        super(R.raw.color_vertex, R.raw.color_fragment);
    }

    /**
     * Corners in normalized device coordinates; faint while nothing is hit.
     */
    public void draw(Point2D a, Point2D b, Point2D c, Point2D d, boolean noHit) {
        float[] xy = {a.getX(), a.getY(), b.getX(), b.getY(), c.getX(), c.getY(), d.getX(), d.getY()};
        float alpha = noHit ? 0.4f : 1f;
        drawColored(GLES20.GL_TRIANGLE_FAN, xy, WHITE, alpha * 0.2f, 0);
        GLES20.glLineWidth(4f);
        drawColored(GLES20.GL_LINE_LOOP, xy, WHITE, alpha, 0);
    }
}
