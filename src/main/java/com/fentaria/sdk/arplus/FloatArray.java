/*
 * Holds a float array by reference, so whatever getEle returns and later writes to it are shared
 * with this object.
 */
package com.fentaria.sdk.arplus;

import java.util.Arrays;

class FloatArray {
    protected float[] ele;

    protected FloatArray(float[] ele) {
        this.ele = ele;
    }

    public String str() {
        // Formats the values with braces, for example {1.0, 2.0}.
        return toString().replace("[", "{").replace("]", "}");
    }

    public float[] getEle() {
        return this.ele;
    }

    @Override
    public String toString() {
        return Arrays.toString(this.ele);
    }
}
