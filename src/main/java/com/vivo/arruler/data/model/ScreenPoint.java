package com.vivo.arruler.data.model;

import java.util.Objects;

/**
 * A point on the screen in pixels (y down), with the depth of its projection.
 */
public class ScreenPoint {
    public float x;
    public float y;
    public float z;

    public ScreenPoint(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScreenPoint)) return false;
        ScreenPoint p = (ScreenPoint) o;
        // Exact float comparison that includes z, so the same pixel at two depths gives two
        // unequal points.
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares. The fields are public and mutable, so change no
        // point while it is a hash key.
        return Objects.hash(x, y, z);
    }
}
