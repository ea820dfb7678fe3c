/*
 * History screen that hosts the list and detail fragments through a FragmentSwitcher and drives a
 * title bar whose button text doubles as the screen's mode. The left button shows the back string
 * in normal and detail modes and a select-all label in multi-select mode. isLeftButtonBack
 * compares that text, and the result decides what back presses, the back key and toggleSelectAll
 * do. updateTitleBar builds either the normal or the multi-select title, and in the normal case it
 * queries the database so that an empty history disables the right button and shows the empty
 * prompt. Fragments restored by the system are handed to the switcher before the list is shown.
 */
package com.vivo.arruler.ui.history.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.vivo.arruler.R;
import com.vivo.arruler.data.db.dbhelp.MeasurementDbHelper;
import com.vivo.arruler.data.db.entity.MeasurementEntity;
import com.vivo.arruler.ui.base.BaseActivity;
import com.vivo.arruler.ui.history.history_detail.HistoryDetailFragment;
import com.vivo.arruler.ui.history.history_list.HistoryFragment;
import com.vivo.common.BbkTitleView;

public class HistoryActivity extends BaseActivity implements HistoryContract.HistoryView {

    private FragmentSwitcher fragmentSwitcher;
    private BbkTitleView titleView;
    private FragmentManager fragmentManager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_history;
    }

    @Override
    protected void initViews() {
        titleView = findViewById(R.id.bbkTitleView);
        titleView.showLeftButton();
        titleView.showRightButton();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        commonTitleEnabled = false;
        fragmentManager = getFragmentManager();
        fragmentSwitcher = new FragmentSwitcher(this, fragmentManager);
        // Restoring must come before resetToNormal, so that showList reuses restored fragments
        // instead of creating new ones next to them.
        restoreFragments(savedInstanceState);
        attachView();
        resetToNormal();
        fragmentSwitcher.adjustTitleMargin(titleView);
        // 设置左按钮的点击事件
        titleView.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentSwitcher.onBackPressed();
            }
        });
        // 设置右按钮的点击事件
        titleView.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentSwitcher.onRightButtonClick();
            }
        });
    }

    // 恢复fragment
    private void restoreFragments(Bundle savedInstanceState) {
        // The fragments are looked up by the class-name tags that FragmentSwitcher adds them with.
        if (savedInstanceState != null) {
            HistoryDetailFragment detailFragment = (HistoryDetailFragment) fragmentManager
                    .findFragmentByTag(HistoryDetailFragment.class.getSimpleName());
            if (detailFragment != null) {
                fragmentSwitcher.setDetailFragment(detailFragment);
            }
            HistoryFragment listFragment = (HistoryFragment) fragmentManager
                    .findFragmentByTag(HistoryFragment.class.getSimpleName());
            if (listFragment != null) {
                fragmentSwitcher.setListFragment(listFragment);
            }
        }
    }

    /**
     * Shows the list with the normal title, even when a restored detail was current, because
     * showList hides that detail.
     */
    public void resetToNormal() {
        fragmentSwitcher.showList();
        updateTitleBar(false);
    }

    @Override
    public void exitEditMode() {
        updateTitleBar(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, this reapplies the status bar style and refocuses the
        // detail's name field if the detail is showing.
        attachView();
        fragmentSwitcher.refreshDetail();
    }

    public void attachView() {
        fragmentSwitcher.setStatusBarStyle(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release removes the fragments, the field is cleared so that onKeyDown's null check
        // skips any later back key.
        if (fragmentSwitcher != null) {
            fragmentSwitcher.release(this);
            fragmentSwitcher = null;
        }
    }


    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void toggleSelectAll() {
        // Selection mode 1 shows the checkboxes under the multi-select title, and mode 0 returns
        // to plain rows under the normal title.
        if (isLeftButtonBack()) {
            fragmentSwitcher.getListFragment().updateSelection(1);
            updateTitleBar(true);
        } else {
            fragmentSwitcher.getListFragment().updateSelection(0);
            updateTitleBar(false);
        }
    }

    @Override
    public boolean isLeftButtonBack() {
        // The mode is read from the displayed text, so it depends on updateTitleBar,
        // setSelectAllState and showCompleteTitle setting exactly these strings.
        return titleView.getLeftButton().getText().toString().equals(getString(R.string.back));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. Where the left button shows back it acts like that
        // button; in multi-select mode it acts like the right button, which leaves multi-select
        // mode.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fragmentSwitcher != null) {
                if (isLeftButtonBack()) {
                    fragmentSwitcher.onBackPressed();
                } else {
                    fragmentSwitcher.onRightButtonClick();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When toOperate is true this builds the multi-select title. When it is false it builds the
     * normal title and checks the database again to decide whether the right button is enabled.
     */
    private void updateTitleBar(boolean toOperate) {
        if (toOperate) {
            titleView.setLeftButtonText(getString(R.string.selectedAll));
            titleView.setRightButtonText(getString(R.string.cancle));
            titleView.setCenterText(getString(R.string.selectProject));
        } else {
            titleView.setLeftButtonText(getString(R.string.back));
            titleView.setRightButtonText(getString(R.string.edit));
            titleView.setCenterText(getString(R.string.historyRecord));
            // 如果没有数据，禁用右边按钮
            if (MeasurementDbHelper.queryAll().size() == 0) {
                if (titleView.getRightButton().isEnabled()) {
                    titleView.setRightButtonEnable(false);
                }
                // The list is asked for its empty prompt here because this is where an empty
                // history is detected.
                fragmentSwitcher.getListFragment().showEmptyPrompt();
            } else {
                if (!titleView.getRightButton().isEnabled()) {
                    titleView.setRightButtonEnable(true);
                }
            }
            // The left button is enabled again here because setSelectAllState disables it when the
            // history is empty.
            if (!titleView.getLeftButton().isEnabled()) {
                titleView.setLeftButtonEnable(true);
            }
        }
    }

    @Override
    public void setSelectAllState(boolean isAllSelected) {
        // Receives the toggle result from FragmentSwitcher. When everything is selected the button
        // offers to unselect all; otherwise it offers select all and is disabled if no records
        // remain.
        if (isAllSelected) {
            titleView.setLeftButtonText(getString(R.string.unselectedAll));
        } else {
            titleView.setLeftButtonText(getString(R.string.selectedAll));
            if (MeasurementDbHelper.queryAll().size() == 0) {
                titleView.setLeftButtonEnable(false);
            } else {
                titleView.setLeftButtonEnable(true);
            }
            titleView.setCenterText(getString(R.string.selectProject));
        }
    }

    public void setCenterTitle(String name) {
        titleView.setCenterText(name);
    }

    public void onEntityClicked(MeasurementEntity selectedEntity) {
        // The title changes only when the switcher actually opened the detail, so a tap rejected
        // by the lock leaves the title as it was.
        if (fragmentSwitcher.showDetail(selectedEntity)) {
            showCompleteTitle();
        }
    }

    private void showCompleteTitle() {
        titleView.setLeftButtonText(getString(R.string.back));
        titleView.setRightButtonText(getString(R.string.complete));
        titleView.setCenterText("");
        // The right button starts disabled and stays that way until setRightButtonState enables
        // it.
        if (titleView.getRightButton().isEnabled()) {
            titleView.setRightButtonEnable(false);
        }
    }

    public void setRightButtonState(boolean enable) {
        if (enable) {
            if (!titleView.getRightButton().isEnabled()) {
                titleView.setRightButtonEnable(true);
            }
        } else {
            if (titleView.getRightButton().isEnabled()) {
                titleView.setRightButtonEnable(false);
            }
        }
    }

    @Override
    public void showToast(String message) {
        super.showToast(message);
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
    }

    public void releaseLock() {
        // Clears the switcher's transition lock so that another detail can be opened.
        fragmentSwitcher.unlock();
    }

}
