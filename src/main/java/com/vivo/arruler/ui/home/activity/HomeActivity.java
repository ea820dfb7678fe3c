/*
 * Hosts the ruler's main screen and picks between a measuring fragment and a prompt fragment by
 * the display the window is on: display 0 gets the measuring view, any other id gets the prompt.
 * The choice is made at start-up, when the focused display changes and when the frame layout
 * resizes, each time through HomePresenter, which owns the fragments and loads saved measurements.
 * Launch time, session length and two point flags are kept in the "launch" preferences, so a later
 * start can report the session before it. Staying in the background for five seconds finishes the
 * screen, and destroying it ends the whole process.
 */
package com.vivo.arruler.ui.home.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.multidisplay.MultiDisplayManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Process;
import android.view.WindowManager;

import com.vivo.analytics.VivoDataReport;
import com.vivo.arruler.R;
import com.vivo.arruler.core.executor.ExecutorHelper;
import com.vivo.arruler.core.util.AnalyticsReporter;
import com.vivo.arruler.core.util.Logger;
import com.vivo.arruler.core.util.ScreenUtils;
import com.vivo.arruler.data.db.dbhelp.MeasurementDbHelper;
import com.vivo.arruler.receiver.StateChangedBroadcastReceiver;
import com.vivo.arruler.ui.base.BaseActivity;
import com.vivo.arruler.ui.custom.ChangeSizeFrameLayout;
import com.vivo.arruler.ui.home.measure.MeasureFragment;
import com.vivo.arruler.ui.home.prompt.PromptFragment;
import com.vivo.content.VivoContext;

public class HomeActivity extends BaseActivity
        implements HomeContract.View {

    private static final String TAG = "HomeActivity";

    private WindowManager windowManager;
    private HomePresenter presenter;

    private MultiDisplayManager multiDisplayManager;

    private StateChangedBroadcastReceiver stateReceiver;

    private FragmentManager fragmentManager;

    private ChangeSizeFrameLayout frameLayout;

    /**
     * Static, so it reflects whichever HomeActivity last ran onResume or onPause; it is true
     * between those two calls.
     */
    public static boolean isForeground;

    private ChangeSizeFrameLayout.SizeChangeListener sizeChangeListener;

    /**
     * Start time of this session in milliseconds, stored in initData and subtracted from the
     * current time in onDestroy to get the duration.
     */
    private long startTime;
    private SharedPreferences launchPrefs;

    /**
     * Compared with ScreenUtils.getScreenHeight on each resize; only an exact match shows the
     * measuring fragment, and any other height shows the prompt.
     */
    private final  int designHeight = 2340;

    @Override
    protected void initViews() {
        frameLayout = findViewById(R.id.framelayout);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Analytics is initialised, and launch and manual reports are sent, only when the
        // "permission" flag was stored as true.
        SharedPreferences preferences = getSharedPreferences("permission", Context.MODE_PRIVATE);
        boolean isPermitted = preferences.getBoolean("permission", false);
        Logger.error(TAG, "initData: isPermitted: " + isPermitted);
        if (isPermitted) {
            VivoDataReport.getInstance().init(HomeActivity.this);
            Logger.error(TAG, "initData: init.");
        }
        launchPrefs = getSharedPreferences("launch", Context.MODE_PRIVATE);
        // The previous session's values are read before being overwritten. For example, if the
        // last run stored startTime 1000 and duration 60000, this launch reports those two, and
        // then the new startTime replaces 1000 while the duration stays until onDestroy writes it
        // again.
        startTime = launchPrefs.getLong("startTime", 0);
        long duration = launchPrefs.getLong("duration", 0);
        String addPoint = launchPrefs.getString("add_point", "false");
        String savePoint = launchPrefs.getString("save_point", "false");
        Logger.error(TAG, "starttime: " + startTime + "; duration: " + duration);
        // Zero is the default for a key never written, so the first launch reports nothing.
        if (isPermitted && startTime != 0 && duration != 0) {
            Logger.error(TAG, "initData: reportLaunch.");
            AnalyticsReporter.reportSingleEvent(startTime, duration, addPoint, savePoint);
        }
        startTime = System.currentTimeMillis();
        launchPrefs.edit().putLong("startTime", startTime).apply();
        fragmentManager = getFragmentManager();
        // The presenter must exist before restoreFragments and the show calls, because both go
        // through it.
        presenter = new HomePresenter(this, fragmentManager);
        restoreFragments(savedInstanceState);
        registerDisplayListener();

        // 0 is Android's default display id; the -1 that getCurrentDisplayId returns without a
        // WindowManager also leads to the prompt.
        if (getCurrentDisplayId() == 0) {
            showMeasure();
        } else {
            showPrompt();
        }

        registerStateReceiver();
        setupSizeListener();
        if (isPermitted) {
            Logger.error(TAG, "initData: manualReport.");
            VivoDataReport.getInstance().manualReport();
        }

    }

    /**
     * Builds the size listener once and attaches it to the frame layout. On each resize it asks
     * the measure fragment to resize its circular view, then picks the fragment again from the
     * screen height.
     */
    private void setupSizeListener() {
        if (sizeChangeListener == null) {
            sizeChangeListener = new ChangeSizeFrameLayout.SizeChangeListener() {
                @Override
                public void onViewSizeChanged(int width, int height) {
                    if (presenter != null) {
                        // getMeasureFragment creates the fragment if it does not exist yet, so
                        // this runs even while the prompt is shown.
                        presenter.getMeasureFragment().updateCircularViewSize();
                    }


                    int screenHeight = ScreenUtils.getScreenHeight(HomeActivity.this);
                    Logger.debug("TAG", "onViewSizeChanged height: " + screenHeight + "\n" +
                            "onViewSizeChanged DisplayId: " + getCurrentDisplayId());
                    if (screenHeight == designHeight) {

                        showMeasure();
                    } else {

                        showPrompt();
                    }
                }
            };
        }

        frameLayout.addSizeChangeListener(sizeChangeListener);
    }

    private void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        // The receiver is created and attached to this activity only once; onDestroy detaches and
        // unregisters it.
        filter.addAction("vivo.intent.action.UPSLIDE_PANEL_STATE_CHANGED");
        if (stateReceiver == null) {
            stateReceiver = new StateChangedBroadcastReceiver();
            stateReceiver.attach(this);
        }
        registerReceiver(stateReceiver, filter);
    }

    private void registerDisplayListener() {
        // On devices without the multi-display classes, NoClassDefFoundError is caught, the field
        // stays null and focus display changes are not followed.
        try {
            multiDisplayManager =
                    (MultiDisplayManager) getSystemService(VivoContext.MULTI_DISPLAY_SERVICE);
        } catch (NoClassDefFoundError error) {
            error.printStackTrace();
        }

        if (multiDisplayManager != null) {
            multiDisplayManager.registerFocusDisplayListener(focusListener);
        }
    }


    /**
     * Caches the WindowManager on the first call and returns -1 only when the service lookup gave
     * null.
     */
    public int getCurrentDisplayId() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }

        return windowManager != null ? windowManager.getDefaultDisplay().getDisplayId() : -1;
    }

    /**
     * After recreation the FragmentManager has already re-added the fragments under their simple
     * class names, the tags switchFragment uses. Handing them to the presenter keeps it from
     * creating a second copy of each.
     */
    private void restoreFragments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            MeasureFragment measureFragment = (MeasureFragment) fragmentManager.findFragmentByTag(MeasureFragment
                    .class.getSimpleName());
            if (measureFragment != null && presenter != null) {
                presenter.setMeasureFragment(measureFragment);
            }
            PromptFragment promptFragment =
                    (PromptFragment) fragmentManager.findFragmentByTag(PromptFragment.class
                            .getSimpleName());
            if (promptFragment != null && presenter != null) {
                presenter.setPromptFragment(promptFragment);
            }
        }
    }

    /**
     * Shows the prompt, applies the display mode and then posts the tip that may move the task to
     * display 0.
     */
    private void showPrompt() {
        presenter.showPromptFragment();
        updateFragments();
        presenter.refreshPrompt();
    }

    public void showMeasure() {
        presenter.showMeasureFragment();
        updateFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        isForeground = true;
        // Queries the database on the calling thread; an empty table puts the measuring view into
        // its idle state, and a non-empty one leaves it as it is.
        if (MeasurementDbHelper.queryAll().size() == 0) {
            showEmptyState();
        }
        // Returning within five seconds of onPause stops the pending finish.
        cancelExitTimer();
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
        isForeground = false;
        startExitTimer();
    }

    // Finishes the activity once it has stayed in the background for five seconds
    private CountDownTimer exitTimer = new CountDownTimer(5000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            finish();
        }
    };

    public void startExitTimer() {
        // Cancelling first makes each onPause restart the countdown from the full five seconds.
        exitTimer.cancel();

        exitTimer.start();
    }

    public void cancelExitTimer() {
        exitTimer.cancel();
    }

    @Override
    protected void onStop() {
        Logger.debug(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reapplies the non-immersive display mode when the activity comes back from being
        // stopped.
        updateFragments();
    }

    public void updateFragments() {
        presenter.setDisplayMode(this);
    }

    @Override
    protected void onDestroy() {
        // For example, a session that started at 1000 and is destroyed at 61000 stores a duration
        // of 60000.
        long duration = System.currentTimeMillis() - startTime;
        // commit writes synchronously, unlike the apply used in initData, so the three values are
        // stored before killProcess ends the process at the end of this method.
        boolean isCommitSuccess = launchPrefs.edit().putLong("duration", duration).commit();
        Logger.error(TAG, "isCommitSuccess: duration: " + isCommitSuccess);
        isCommitSuccess = launchPrefs.edit().putString("add_point", String.valueOf(AnalyticsReporter.addPointEnabled)).commit();
        Logger.error(TAG, "isCommitSuccess: add point: " + isCommitSuccess);
        isCommitSuccess = launchPrefs.edit().putString("save_point", String.valueOf(AnalyticsReporter.savePointEnabled)).commit();
        Logger.error(TAG, "isCommitSuccess: save point: " + isCommitSuccess);

        if (sizeChangeListener != null) {
            frameLayout.removeSizeChangeListener(sizeChangeListener);
        }

        if (multiDisplayManager != null) {
            multiDisplayManager.unregisterFocusDisplayListener(focusListener);
        }

        if (stateReceiver != null) {
            stateReceiver.detach();
            unregisterReceiver(stateReceiver);
        }

        // release removes the fragments that were shown and drops the presenter's view, so a load
        // that finishes later no longer touches this activity.
        if (presenter != null) {
            presenter.release(this);
            presenter = null;
        }

        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        // The process is killed right after the executor is shut down, so the next launch starts a
        // fresh process and the static isForeground starts over.
        ExecutorHelper.shutdown();
        Process.killProcess(Process.myPid());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    private MultiDisplayManager.FocusDisplayListener focusListener = new MultiDisplayManager
            .FocusDisplayListener() {

        // Uses the same rule as start-up: display 0 shows the measuring fragment and any other id
        // shows the prompt.
        public void onFocusDisplayChanged(int focusDisplayId) {
            if (focusDisplayId == 0) {
                showMeasure();
            } else {
                showPrompt();
            }
        }
    };

    @Override
    public void showToast(String text) {
        super.showToast(text);
    }

    @Override
    public void hideEmptyState() {
        // Both empty-state callbacks act on the measure fragment even while the prompt is visible;
        // getMeasureFragment creates it if it is absent.
        if (presenter != null) {
            MeasureFragment fragment = presenter.getMeasureFragment();
            fragment.resumeMeasure();
        }
    }

    @Override
    public void showEmptyState() {
        if (presenter != null) {
            MeasureFragment fragment = presenter.getMeasureFragment();
            fragment.onMeasureIdle();
        }
    }

    /**
     * Passes the immersive choice through, unlike updateFragments, which calls updateDisplayMode
     * with false.
     */
    public void applyDisplayMode(boolean immersive) {
        presenter.setDisplayMode(this, immersive);
    }

}
