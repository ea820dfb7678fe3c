/*
 * Callback interface that hands a single untyped Object result back to its caller.
 */
package com.vivo.arruler.data.callback;

public interface ObjectCallback {
    void onResult(Object result);
}
