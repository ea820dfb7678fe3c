package com.vivo.arruler.data.model;

/**
 * A point in normalized device coordinates (a corner of the cursor quad).
 */
public class Point2D {
    private float x;
    private float y;

    public Point2D(float x, float y) {
        set(x, y);
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
