package com.vivo.content;

/**
 * Stand-in for vivo's framework class com.vivo.content.VivoContext: the name of vivo's multi-display system service.
 */
public class VivoContext {
    public static final String MULTI_DISPLAY_SERVICE = "multidisplay";
}
