package com.vivo.arruler.core.render.renderer;

import com.vivo.arruler.R;
import com.vivo.arruler.data.model.Measurement;
import com.vivo.arruler.data.model.ScreenPoint;

/**
 * The line being measured, and the finished lines while it is pending.
 */
public class MeasureRenderer extends GlRenderer {

    public MeasureRenderer() {
        super(R.raw.color_vertex, R.raw.color_fragment);
    }

    /**
     * The current line yellow; a finished one faint white.
     */
    public void draw(ScreenPoint start, ScreenPoint end, boolean current, boolean singleLine, Measurement measurement, float size) {
        // Full opacity for the current line and 0.6 for a finished one, so the pending line stands
        // out over the rest.
        drawLine(start, end, current ? YELLOW : WHITE, current ? 1f : 0.6f);
    }
}
