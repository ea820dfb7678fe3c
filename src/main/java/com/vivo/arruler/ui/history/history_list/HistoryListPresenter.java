/*
 * Drives the history list: it loads measurements from MeasurementDbHelper, tracks their checkbox
 * flags, and reports selection text, select-all state and delete availability to its view through
 * the callback. The adapter's item listener is the entry point for user input and tells a checkbox
 * change apart from a row click. Deletion runs on ExecutorHelper and posts deleteTask to the main
 * handler for the toast and list refresh, while the deleting flag stops a second delete from
 * starting during a run. release removes a pending deleteTask and clears the callback.
 */
package com.vivo.arruler.ui.history.history_list;

import android.content.Context;
import android.os.Handler;
import android.widget.ListView;

import com.vivo.arruler.R;
import com.vivo.arruler.core.executor.ExecutorHelper;
import com.vivo.arruler.core.util.ListUtils;
import com.vivo.arruler.data.application.MyApplication;
import com.vivo.arruler.data.callback.IntCallback;
import com.vivo.arruler.data.db.dbhelp.MeasurementDbHelper;
import com.vivo.arruler.data.db.entity.MeasurementEntity;
import com.vivo.arruler.ui.adapter.HistoryAdapter;

import java.util.List;

public class HistoryListPresenter {
    private HistoryListCallbacks.Callback callback;
    /**
     * The application's main handler, so deleteTask runs on the UI thread.
     */
    private final Handler handler;
    private HistoryAdapter adapter;
    /**
     * volatile because it is set on the calling thread and cleared on the executor thread.
     */
    private volatile boolean deleting = false;

    public HistoryListPresenter(HistoryListCallbacks.Callback callback) {
        this.callback = callback;
        handler = MyApplication.getMainHandler();
    }

    public void release(Context context) {
        // Drops a pending refresh so it never runs after the callback is cleared.
        handler.removeCallbacks(deleteTask);
        callback = null;
    }

    public void bindAdapter(ListView listView, Context context) {
        final List<MeasurementEntity> entries = MeasurementDbHelper.getAll();
        //测量项目列表

        if (adapter == null) {
            // Built once; later calls leave the existing adapter and its listener in place.
            adapter = new HistoryAdapter(context, entries);
            listView.setAdapter(adapter);
            adapter.setItemSelectListener(new IntCallback() {
                @Override
                public void onResult(int arg) {
                    // -1 means a checkbox changed; any other value is a row position into the list
                    // loaded when the adapter was built.
                    if (arg == -1) {
                        callback.setSelectAllState(isAllSelected());
                        boolean deleteEnabled = refreshSelectionCount();
                        callback.setDeleteEnabled(deleteEnabled);
                    } else {
                        callback.onEntityClicked(entries.get(arg));
                    }
                }
            });
        }
    }

    /**
     * Counts checked entries, shows the count, and returns whether any are checked, e.g. 2 of 5
     * checked shows the selected-count text and returns true.
     */
    private boolean refreshSelectionCount() {
        List<MeasurementEntity> entries = MeasurementDbHelper.getAll();
        int selectCount = 0;
        if (!ListUtils.isEmpty(entries)) {
            for (MeasurementEntity entry : entries) {
                if (entry.getIsCheck()) {
                    selectCount++;
                }
            }
        }
        showSelectionCount(selectCount);
        return selectCount != 0;
    }

    private void showSelectionCount(int selectCount) {
        String showText;
        if (selectCount == 0) {
            showText = MyApplication.getContext().getString(R.string.selectProject);
        } else {
            // For example, 3 selected gives the hasSelect text, then "3", then the term text.
            showText = MyApplication.getContext().getString(R.string.hasSelect) +
                    selectCount + MyApplication.getContext().getString(R.string.term);
        }
        //显示项目的选择数目
        callback.showMessage(showText);
    }


    /**
     * 是否全选
     */
    private boolean isAllSelected() {
        // Stays false for an empty list and becomes true only if the loop ends without meeting an
        // unchecked entry, e.g. checked then unchecked returns false.
        boolean isAllSelected = false;
        List<MeasurementEntity> entries = MeasurementDbHelper.getAll();
        if (!ListUtils.isEmpty(entries)) {
            for (MeasurementEntity entry : entries) {
                if (!entry.getIsCheck()) {
                    //若有一个勾选框未被选中 表明未全选
                    isAllSelected = false;
                    break;
                }
                isAllSelected = true;
            }
        }
        return isAllSelected;
    }

    /**
     * 选中状态发生了变化
     */
    public void onSelectionChanged(int selectCount) {
        // A count of zero clears every check, which also refreshes the message and disables
        // delete.
        if (selectCount == 0) {
            setAllSelected(false);
        }
        if (adapter != null) {
            adapter.setSelectMode(selectCount);
        }
    }


    /**
     * 全选
     */
    public boolean toggleSelectAll() {
        // Returns the new state: true after selecting all, false after clearing all.
        if (isAllSelected()) {
            refreshAdapter(setAllSelected(false));
            return false;
        } else {
            refreshAdapter(setAllSelected(true));
            return true;
        }
    }

    /**
     * Sets every entry's flag, updates the selection text and delete button, and returns the list
     * for the adapter.
     */
    private List<MeasurementEntity> setAllSelected(boolean isSelected) {
        //set为selected
        List<MeasurementEntity> entityList = MeasurementDbHelper.getAll();
        if (!ListUtils.isEmpty(entityList)) {
            for (MeasurementEntity entity : entityList) {
                entity.setIsCheck(isSelected);
            }
        }
        boolean deleteEnabled = refreshSelectionCount();
        callback.setDeleteEnabled(deleteEnabled);
        return entityList;
    }

    /**
     * 删除选择测量项目
     */
    public void deleteSelected(final IntCallback listener) {
        final List<MeasurementEntity> entityList = MeasurementDbHelper.getAll();
        // Skips the background work when there is nothing loaded or a delete is already running,
        // but still calls the listener at once on the caller's thread.
        if (!ListUtils.isEmpty(entityList) && !deleting) {
            deleting = true;
            ExecutorHelper.execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < entityList.size(); i++) {
                        MeasurementEntity entity = entityList.get(i);
                        if (entity.getIsCheck()) {
                            MeasurementDbHelper.deleteById(entity.getTime());
                            i--;
                        }
                    }
                    //删除选中项
                    handler.post(deleteTask); //发送删除完成
                    // Cleared after the refresh is posted; the listener then runs on the executor
                    // thread, not the UI thread.
                    deleting = false;
                    if (listener != null) {
                        listener.onResult(0);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onResult(0);
            }
        }
    }

    private void refreshAdapter(List<MeasurementEntity> entries) {
        if (adapter != null) {
            adapter.setEntries(entries);
        }
    }

    /**
     * 删除后的刷新任务
     */
    private Runnable deleteTask = new Runnable() {

        @Override
        public void run() {
            // Reloads from the database so the adapter shows only the remaining records.
            List<MeasurementEntity> entries = MeasurementDbHelper.getAll();
            callback.showToast(MyApplication.getContext().getString(R.string.deleteSuccess));
            callback.setDeleteEnabled(false);
            refreshAdapter(entries);
        }
    };

    public void onEntityUpdated(MeasurementEntity entity) {
        if(adapter != null) {
            // Refreshes by reloading every entry rather than patching the one passed in.
            List<MeasurementEntity> entries = MeasurementDbHelper.getAll();
            adapter.setEntries(entries);
        }
    }
}
