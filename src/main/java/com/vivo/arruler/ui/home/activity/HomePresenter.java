/*
 * Owns the home screen's two fragments and switches which one is visible in the frame layout,
 * creating each lazily and tagging it with its simple class name. On construction it loads saved
 * measurements on ExecutorHelper and posts the result to the main handler, where the view is told
 * to show or hide its empty state. Flags record which fragments have been shown, so release can
 * remove those before the view reference is dropped.
 */
package com.vivo.arruler.ui.home.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Handler;

import com.vivo.arruler.R;
import com.vivo.arruler.core.executor.ExecutorHelper;
import com.vivo.arruler.core.util.ListUtils;
import com.vivo.arruler.core.util.ScreenUtils;
import com.vivo.arruler.data.application.MyApplication;
import com.vivo.arruler.data.db.dbhelp.MeasurementDbHelper;
import com.vivo.arruler.data.db.entity.MeasurementEntity;
import com.vivo.arruler.ui.base.BaseActivity;
import com.vivo.arruler.ui.base.BaseFragment;
import com.vivo.arruler.ui.home.measure.MeasureFragment;
import com.vivo.arruler.ui.home.prompt.PromptFragment;

import java.util.List;

public class HomePresenter {

    /**
     * Each flag becomes true once its fragment has been shown, and release reads them to decide
     * which fragments to remove.
     */
    private volatile boolean promptPending = false;
    private volatile boolean measurePending = false;

    private PromptFragment promptFragment;
    private MeasureFragment measureFragment;

    private FragmentManager fragmentManager;
    private BaseFragment currentFragment;

    private HomeContract.View view;

    /**
     * Written by loadRunnable on the executor thread and read on the main thread.
     */
    private List<MeasurementEntity> measurements;

    private final Handler handler;

    public HomePresenter(HomeContract.View view, FragmentManager fragmentManager) {
        this.view = view;
        this.fragmentManager = fragmentManager;
        handler = MyApplication.getMainHandler();
        promptPending = false;
        measurePending = false;

        ExecutorHelper.execute(loadRunnable);
    }

    /**
     * Called from the activity's onDestroy; after it, showMeasureFragment must not be called,
     * because checkHistory uses view without a null check.
     */
    public void release(Context context) {
        commitPending();


        ExecutorHelper.remove(loadRunnable);
        handler.removeCallbacks(updateRunnable);
        promptPending = false;
        measurePending = false;

        view = null;
    }

    public PromptFragment getPromptFragment() {
        if (promptFragment == null) {
            // Creates the fragment once under the class-wide lock; later calls return the same
            // instance until setPromptFragment replaces it.
            synchronized (HomePresenter.class) {
                if (promptFragment == null) {
                    promptFragment = new PromptFragment();
                }
            }
        }
        return promptFragment;
    }

    public MeasureFragment getMeasureFragment() {
        if (measureFragment == null) {
            synchronized (HomePresenter.class) {
                if (measureFragment == null) {
                    measureFragment = new MeasureFragment();
                }
            }
        }

        return measureFragment;
    }

    public void setPromptFragment(PromptFragment fragment) {
        promptFragment = fragment;
    }

    public void setMeasureFragment(MeasureFragment fragment) {
        measureFragment = fragment;
    }

    private void commitPending() {
        if (promptPending) {
            PromptFragment prompt = getPromptFragment();
            removeFragment(prompt);
            prompt.detach();
        }

        if (measurePending) {
            MeasureFragment measure = getMeasureFragment();
            removeFragment(measure);
            measure.detach();
        }
    }

    /**
     * commitAllowingStateLoss is used because commit throws IllegalStateException after the
     * activity's state has been saved, which can happen before onDestroy.
     */
    private void removeFragment(BaseFragment fragment) {
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragment.isAdded()) {
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    public void setDisplayMode(BaseActivity activity) {
        ScreenUtils.updateDisplayMode(false, activity);
    }

    public void setDisplayMode(BaseActivity activity, boolean immersive) {
        ScreenUtils.setDisplayMode(activity, immersive);
    }

    public void showPromptFragment() {
        switchFragment(getPromptFragment());
        promptPending = true;
    }

    public void showMeasureFragment() {
        switchFragment(getMeasureFragment());
        // measurements can still be unloaded here; updateRunnable runs the same check again once
        // the load completes.
        checkHistory(measurements);
        measurePending = true;
    }

    /**
     * Does nothing when the target is already current. Otherwise it hides the current fragment and
     * shows the target, or adds it under its simple class name so restoreFragments can find it
     * after recreation.
     */
    public synchronized void switchFragment(BaseFragment to) {
        if (to != currentFragment) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (currentFragment != null && currentFragment.isAdded()) {
                transaction.hide(currentFragment);
            }

            if (to.isAdded()) {
                transaction.show(to);
            } else {
                transaction.add(R.id.framelayout, to, to.getClass().getSimpleName());
            }

            transaction.commitAllowingStateLoss();
            currentFragment = to;
        }
    }

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the executor thread; the result is handed back through the main handler, so
            // view callbacks happen on the main thread.
            measurements = MeasurementDbHelper.queryAll();
            measurements = MeasurementDbHelper.queryHistory();
            handler.post(updateRunnable);
        }
    };

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // the load may post this after release
            if (view != null) {
                checkHistory(measurements);
            }
        }
    };

    /**
     * An empty list shows the empty state, and any other list hides it.
     */
    private void checkHistory(List<MeasurementEntity> measurements) {
        if (ListUtils.isEmpty(measurements)) {
            view.showEmptyState();
        } else {
            view.hideEmptyState();
        }
    }

    public void refreshPrompt() {
        getPromptFragment().schedulePromptTip();
    }
}
