/*
 * Swaps a list fragment and a detail fragment inside one container by hiding the current fragment
 * and then adding or showing the other, and routes title-bar and back actions to whichever is
 * shown. Both fragments are created lazily, and loaded flags record which ones release must remove
 * and detach. showDetail sets a transition lock that blocks further opens until unlock is called,
 * so rapid taps open a single detail. Saving in detail mode writes the entity to the database,
 * refreshes it in the list, and then toasts the result through the view.
 */
package com.vivo.arruler.ui.history.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.widget.LinearLayout;

import com.vivo.arruler.R;
import com.vivo.arruler.core.util.ScreenUtils;
import com.vivo.arruler.data.application.MyApplication;
import com.vivo.arruler.data.db.dbhelp.MeasurementDbHelper;
import com.vivo.arruler.data.db.entity.MeasurementEntity;
import com.vivo.arruler.ui.base.BaseActivity;
import com.vivo.arruler.ui.base.BaseFragment;
import com.vivo.arruler.ui.history.history_detail.HistoryDetailFragment;
import com.vivo.arruler.ui.history.history_list.HistoryFragment;
import com.vivo.common.BbkTitleView;

public class FragmentSwitcher {

    private HistoryContract.HistoryView view;
    private FragmentManager fragmentManager;
    private HistoryFragment listFragment;
    private HistoryDetailFragment detailFragment;
    /**
     * Holds the fragment shown last. showFragment hides it before showing the next one, and the
     * back and right-button handlers branch on its type.
     */
    private BaseFragment currentFragment;
    /**
     * Set once the fragment has been shown or restored, so that removeFragments does not create a
     * fragment just to remove it.
     */
    private volatile boolean listLoaded = false;
    private volatile boolean detailLoaded = false;
    /**
     * Set by a successful showDetail and cleared only by unlock; while it is set, showDetail
     * returns false.
     */
    private volatile boolean transitionLocked = false;

    public FragmentSwitcher(HistoryContract.HistoryView view, FragmentManager fragmentManager) {
        this.view = view;
        this.fragmentManager = fragmentManager;
        listLoaded = false;
        detailLoaded = false;
    }

    /**
     * The fragments are removed before the manager is dropped, because removeFragment does nothing
     * once fragmentManager is null.
     */
    public void release(Context context) {
        removeFragments();
        view = null;
        currentFragment = null;
        fragmentManager = null;
        listLoaded = false;
        detailLoaded = false;
    }

    private void removeFragments() {
        if (listLoaded) {
            HistoryFragment fragment = getListFragment();
            removeFragment(fragment);
            // detach runs after the removal transaction is committed, and clears the fragment's
            // host references.
            fragment.detach();
            listFragment = null;
        }
        if (detailLoaded) {
            HistoryDetailFragment fragment = getDetailFragment();
            removeFragment(fragment);
            fragment.detach();
            detailFragment = null;
        }
    }

    private void removeFragment(BaseFragment fragment) {
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragment.isAdded()) {
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    public void setStatusBarStyle(BaseActivity activity) {
        ScreenUtils.setStatusBarStyle(true, activity);
    }

    public void showList() {
        showFragment(getListFragment());
        if (!listLoaded) {
            listLoaded = true;
        }
    }

    /**
     * Refuses while a transition is locked or a detail is already current. It returns true only
     * when it starts showing the detail, and HistoryActivity uses that result to switch the title.
     */
    public synchronized boolean showDetail(MeasurementEntity entity) {
        if (transitionLocked) {
            return false;
        }
        if (currentFragment != null && currentFragment instanceof HistoryDetailFragment) {
            return false;
        }
        transitionLocked = true;
        if (!detailLoaded) {
            detailLoaded = true;
        }
        HistoryDetailFragment detail = getDetailFragment();
        // The entity is set before showFragment, so the fragment already holds it when it is added
        // or shown.
        detail.setEntity(entity);
        showFragment(detail);
        return true;
    }

    public void unlock() {
        if (transitionLocked) transitionLocked = false;
    }

    private void showFragment(BaseFragment fragment) {
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (currentFragment != null && currentFragment.isAdded()) {
                transaction.hide(currentFragment);
            }
            // Tags are the class simple names, which HistoryActivity uses to find restored
            // fragments. A fragment that is already attached, or whose tag is already registered,
            // is shown instead of being added again.
            if (!fragment.isAdded() && fragmentManager
                    .findFragmentByTag(fragment.getClass().getSimpleName()) == null) {
                transaction.add(R.id.framelayout, fragment, fragment.getClass().getSimpleName());
            } else {
                transaction.show(fragment);
            }
            transaction.commitAllowingStateLoss();
            // currentFragment is updated right after the commit call, so a later call in the same
            // pass already sees the new fragment.
            currentFragment = fragment;
        }
    }

    public void adjustTitleMargin(BbkTitleView titleView) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        // The status bar height becomes the title's top margin, which keeps the title below the
        // status bar.
        params.topMargin = ScreenUtils.getStatusBarHeight(MyApplication.getContext());
        titleView.setLayoutParams(params);
    }

    public void onBackPressed() {
        if (currentFragment instanceof HistoryFragment) {           // 当前是列表
            if (view.isLeftButtonBack()) {                          // 左边按钮状态是返回
                view.finishActivity();
            } else {                                                // 左边按钮状态是全选或取消全选
                boolean isAllSelected = getListFragment().toggleSelectAll();
                view.setSelectAllState(isAllSelected);
            }
        } else if (currentFragment instanceof HistoryDetailFragment) {     // 当前是详情
            view.exitEditMode();
            showList();
            view.hideKeyboard();          // 切换到历史记录列表时隐藏键盘
        }
    }

    public void onRightButtonClick() {
        if (currentFragment instanceof HistoryFragment) {
            view.toggleSelectAll();                     // 切换多选模式
        } else if (currentFragment instanceof HistoryDetailFragment) {    // 保存详情
            // collectEntity may return null, and then nothing is saved, toasted or refocused.
            MeasurementEntity entity = getDetailFragment().collectEntity();
            if (entity != null) {
                boolean success = MeasurementDbHelper.update(entity);
                // The list row is refreshed with the edited entity before the toast, whatever the
                // update returned.
                getListFragment().refreshEntity(entity);
                if (success) {
                    view.showToast(MyApplication.getContext().getString(R.string.editSucess));
                } else {
                    view.showToast(MyApplication.getContext().getString(R.string.editFailed));
                }
                view.hideKeyboard();
                getDetailFragment().focusNameField();
                getDetailFragment().updateEntity(entity);
            }
        }
    }

    /**
     * HistoryActivity calls this from onRestart; the name field is refocused only while the detail
     * is current.
     */
    public void refreshDetail() {
        if (currentFragment instanceof HistoryDetailFragment) {
            getDetailFragment().focusNameField();
        }
    }

    public void setDetailFragment(HistoryDetailFragment fragment) {
        // A null argument leaves the switcher unchanged.
        if (fragment != null) {
            detailFragment = fragment;
            // restored as it was: shown until the list is shown over it
            detailLoaded = true;
            currentFragment = fragment;
        }
    }

    public void setListFragment(HistoryFragment fragment) {
        if (fragment != null) {
            listFragment = fragment;
        }
    }

    /**
     * Creates the fragment on first use, checking again inside a lock on the class object; a
     * fragment passed to setDetailFragment is returned as it is.
     */
    public HistoryDetailFragment getDetailFragment() {
        if (detailFragment == null) {
            synchronized (FragmentSwitcher.class) {
                if (detailFragment == null) {
                    detailFragment = new HistoryDetailFragment();
                }
            }
        }
        return detailFragment;
    }

    public HistoryFragment getListFragment() {
        if (listFragment == null) {
            synchronized (FragmentSwitcher.class) {
                if (listFragment == null) {
                    listFragment = new HistoryFragment();
                }
            }
        }
        return listFragment;
    }
}
