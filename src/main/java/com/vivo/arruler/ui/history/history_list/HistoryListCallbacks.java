/*
 * Methods the list presenter calls on its view to report item clicks, toasts, select-all state,
 * selection text and whether delete is available.
 */
package com.vivo.arruler.ui.history.history_list;

import com.vivo.arruler.data.db.entity.MeasurementEntity;

public interface HistoryListCallbacks {

    interface Callback {
        void onEntityClicked(MeasurementEntity entity);
        void showToast(String msg);
        void setSelectAllState(boolean isSelectAll);
        void showMessage(String msg);
        void setDeleteEnabled(boolean deleteEnabled);
    }
}
