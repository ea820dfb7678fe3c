/*
 * Holds a native pointer and, when this wrapper owns the memory, releases it through the
 * subclass's deleteCPtr on an explicit delete or on finalization, then zeroes the pointer so later
 * calls do nothing.
 */
package com.fentaria.sdk.arplus;

public abstract class imiCReference {
    protected transient boolean cMemOwn;
    private transient long cPtr;

    protected imiCReference(long cPtr, boolean cMemoryOwn) {
        this.cMemOwn = cMemoryOwn;
        this.cPtr = cPtr;
    }

    public static long getCPtr(imiCReference obj) {
        return obj == null ? 0 : obj.cPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    protected abstract void deleteCPtr(long ptr);

    public synchronized void delete() {
        if (this.cPtr != 0) {
            if (this.cMemOwn) {
                // Ownership is cleared before deleteCPtr runs, so a nested or later delete cannot
                // free the same pointer twice.
                this.cMemOwn = false;
                deleteCPtr(this.cPtr);
            }
            this.cPtr = 0;
        }
    }
}
