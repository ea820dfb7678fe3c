package com.vivo.arruler.core.render.renderer;

import com.vivo.arruler.R;

/**
 * The ruler: set up with the other renderers; nothing draws it.
 */
public class RulerRenderer extends GlRenderer {

    public RulerRenderer() {
        super(R.raw.color_vertex, R.raw.color_fragment);
    }
}
