package com.fentaria.sdk.arplus;

import java.util.Arrays;

/**
 * Holds an int array by reference; unlike FloatArray, str keeps the square brackets from
 * Arrays.toString.
 */
class IntArray {
    protected int[] ele;

    protected IntArray(int[] ele) {
        this.ele = ele;
    }

    public String str() {
        return toString();
    }

    public int[] getEle() {
        return this.ele;
    }

    @Override
    public String toString() {
        return Arrays.toString(this.ele);
    }
}
