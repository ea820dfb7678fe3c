/*
 * Callbacks the detail presenter uses to flag unsaved edits and to request image loading.
 */
package com.vivo.arruler.ui.history.history_detail;

public interface HistoryDetailCallbacks {

    interface Callback {
        void setActivityModified(boolean modify);
        void loadImage();
    }
}
