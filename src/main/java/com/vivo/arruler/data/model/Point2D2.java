package com.vivo.arruler.data.model;

import java.util.Objects;

/**
 * A point on the screen in pixels (y down), with the depth of its projection.
 */
public class Point2D2 {
    public float x;
    public float y;
    public float z;

    public Point2D2(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Point2D2)) return false;
        Point2D2 p = (Point2D2) o;
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }
}
