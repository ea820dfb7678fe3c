/*
 * Callback interface that hands a single int result back to its caller.
 */
package com.vivo.arruler.data.callback;

public interface IntCallback {
    void onResult(int result);
}
