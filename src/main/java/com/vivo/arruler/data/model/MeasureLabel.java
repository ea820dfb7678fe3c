package com.vivo.arruler.data.model;

/**
 * The state of one length label: its length (cm), whether it is on the screen, whether it is still being measured.
 */
public class MeasureLabel {
    private final int length;
    private final boolean visible;
    private final boolean measuring;

    /**
     * Immutable, so a change of length, visibility or measuring state needs a new label.
     */
    public MeasureLabel(int length, boolean visible, boolean measuring) {
        this.length = length;
        this.visible = visible;
        this.measuring = measuring;
    }

    /**
     * The line is still being measured.
     */
    public boolean isMeasuring() {
        return measuring;
    }

    /**
     * The label is on the screen.
     */
    public boolean isVisible() {
        return visible;
    }
}
