package com.vivo.arruler.data.model;

/**
 * A tapped label shown as the result card: its length (cm), and the label's rotation, size and centre on the screen,
 * from which the card's animation starts.
 */
public class MeasureResult {
    private int rotation;
    private float length;
    private int width;
    private int height;
    private float centerX;
    private float centerY;
    private boolean selected;
    private boolean animating;
    private int duration = 300;

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public float getLength() {
        return length;
    }

    public void setLength(float length) {
        this.length = length;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    /**
     * Whether the card is shown (entry animation) rather than hidden.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public int getDuration() {
        return duration;
    }
}
