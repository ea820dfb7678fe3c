/*
 * Lists saved measurements with checkboxes and a delete bar, relaying events between
 * HistoryListPresenter and the HistoryActivity host. The presenter reports clicks, selection text,
 * select-all state and delete availability through the callback methods here, which mostly forward
 * to the activity. A delete click runs in the background, and its completion can arrive on a
 * worker thread, so refreshList moves back to the UI thread before touching the activity. When the
 * database holds no records, the list is swapped for an empty prompt.
 */
package com.vivo.arruler.ui.history.history_list;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.arruler.R;
import com.vivo.arruler.core.util.ThreadUtils;
import com.vivo.arruler.data.callback.IntCallback;
import com.vivo.arruler.data.db.dbhelp.MeasurementDbHelper;
import com.vivo.arruler.data.db.entity.MeasurementEntity;
import com.vivo.arruler.ui.base.BaseFragment;
import com.vivo.arruler.ui.history.activity.HistoryActivity;

public class HistoryFragment extends BaseFragment implements View.OnClickListener, HistoryListCallbacks.Callback {

    private RelativeLayout deleteLayout;
    private Button deleteButton;
    private TextView emptyPrompt;
    private ListView listView;
    private HistoryListPresenter presenter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history;
    }

    @Override
    protected void initView(View view) {
        emptyPrompt = (TextView) view.findViewById(R.id.history_RecordPrompt);
        listView = (ListView) view.findViewById(R.id.listView);
        deleteButton = (Button) view.findViewById(R.id.history_delete);
        deleteButton.setOnClickListener(this);
        deleteLayout = (RelativeLayout) view.findViewById(R.id.history_delete_rl);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Attaches to the activity before the presenter is created.
        HistoryActivity activity = (HistoryActivity) context;
        activity.attachView();

        presenter = new HistoryListPresenter(this);
        presenter.bindAdapter(listView, context);
        // Starts from the list state; the empty prompt replaces the list below only if the
        // database has no records.
        if (emptyPrompt.getVisibility() == View.VISIBLE) {
            emptyPrompt.setVisibility(View.GONE);
        }
        if (listView.getVerticalFadingEdgeLength() != 0) {
            listView.setVisibility(View.VISIBLE);
        }
        if (MeasurementDbHelper.getAll().isEmpty()) {
            showEmptyPrompt();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.release(context);
            presenter = null;
        }
    }

    @Override
    public void onEntityClicked(MeasurementEntity entity) {
        HistoryActivity historyActivity = (HistoryActivity) context;
        historyActivity.onEntityClicked(entity);
    }

    /**
     * The presenter is told first, so a count of zero clears all checks before the bar hides; any
     * positive count shows the bar.
     */
    public void updateSelection(int count) {
        presenter.onSelectionChanged(count);
        if (count == 0) {
            deleteLayout.setVisibility(View.GONE);
        } else {
            deleteLayout.setVisibility(View.VISIBLE);
        }
    }

    public boolean toggleSelectAll() {
        return presenter.toggleSelectAll();
    }

    @Override
    public void setSelectAllState(boolean isSelectAll) {
        HistoryActivity historyActivity = (HistoryActivity) context;
        historyActivity.setSelectAllState(isSelectAll);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history_delete:
                //删除项目
                presenter.deleteSelected(new IntCallback() {
                    @Override
                    public void onResult(int result) {
                        // Called on the executor thread when a delete ran, or on the calling
                        // thread when there was nothing to delete or a delete was already running.
                        refreshList();
                    }
                });
                break;
        }
    }

    private void refreshList() {
        // Re-posts itself to the UI thread when needed, so the select-all state is reset to false
        // only on the main thread.
        if (ThreadUtils.isMainThread()) {
            ((HistoryActivity) context).setSelectAllState(false);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
        }
    }

    @Override
    public void showToast(String msg) {
        activity.showToast(msg);
    }

    @Override
    public void setDeleteEnabled(boolean deleteEnabled) {
        if (deleteEnabled) {
            deleteButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
        }
    }

    @Override
    public void showMessage(String msg) {
        // Selection text goes to the activity's center title, not to a toast.
        HistoryActivity historyActivity = (HistoryActivity) context;
        historyActivity.setCenterTitle(msg);
    }

    public void refreshEntity(MeasurementEntity entity) {
        // The presenter reloads every entry from the database.
        presenter.onEntityUpdated(entity);
    }

    public void showEmptyPrompt() {
        // listView is null until initView runs, so calls that arrive before that do nothing.
        if (listView == null) {
            return;
        }
        if (listView.getVisibility() == View.VISIBLE) {
            listView.setVisibility(View.GONE);
        }
        if (emptyPrompt.getVisibility() == View.GONE) {
            emptyPrompt.setVisibility(View.VISIBLE);
        }
    }
}
