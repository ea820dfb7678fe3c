package com.vivo.arruler.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.vivo.arruler.MeasureHost;
import com.vivo.arruler.R;
import com.vivo.arruler.data.db.dbhelp.DatabaseHolder;
import com.vivo.arruler.data.db.dbhelp.MeasurementDbHelper;
import com.vivo.arruler.data.db.entity.MeasurementEntity;
import com.vivo.arruler.ui.history.activity.HistoryActivity;
import com.vivo.common.BbkTitleView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Opens the history as a user does: records already in the database, the app launched on the front screen
 * ({@link MeasureHost}), the history button pressed. Used with MeasureHost.SCREEN as qualifiers.
 */
public class HistoryHost {
    /**
     * A fixed base time keeps keys and formatted times the same on every run.
     */
    public static final long TIME = 1_700_000_000_000L;

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<HistoryActivity> controller;
    public HistoryActivity activity;

    /** Stores records named "r0", "r1", ... with these lengths, a minute apart. */
    public void store(String... lengths) {
        // Record i is keyed by its time, TIME + i minutes; the third record, for example, gets
        // TIME + 120_000.
        for (int i = 0; i < lengths.length; i++) {
            DatabaseHolder.getSession().getMeasurementEntityDao().insert(new MeasurementEntity(TIME + i * 60_000L, 0,
                    "r" + i, null, "", lengths[i], 0, 0, 0, 0, 0, 0, 0, 0, 0, false));
        }
    }

    public HistoryActivity open() throws InterruptedException {
        // Robolectric gives each test a new app and database, but keeps the helper's static list
        MeasurementDbHelper.getAll().clear();
        // Counted before home launches, so the wait below knows when home's load has read every
        // record.
        final int stored = (int) DatabaseHolder.getSession().getMeasurementEntityDao().count();
        MeasureHost home = new MeasureHost();
        // Without this wait the history could open on a partly loaded list.
        await(() -> MeasurementDbHelper.queryAll().size() == stored);
        return openFrom(home);
    }

    /** Presses home's history button. */
    public HistoryActivity openFrom(MeasureHost home) {
        home.press(R.id.homeHistory);
        // Under Robolectric the button only records the intent. The activity is built from it
        // here, after checking that it targets HistoryActivity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(HistoryActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Waits for the app's worker threads, then runs what they posted to the main thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 5 s, polling every 10 ms. Idling first lets results already posted count.
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    public static void idle() {
        // Runs only what is already due on the main looper and never waits for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public BbkTitleView title() {
        return activity.findViewById(R.id.bbkTitleView);
    }

    public ListView list() {
        return activity.findViewById(R.id.listView);
    }

    /** The row's text view with the id, from the row at the position. */
    public String rowText(int position, int id) {
        // position is a child index among laid-out rows. It matches the adapter position only
        // while the list sits at its top.
        return ((TextView) list().getChildAt(position).findViewById(id)).getText().toString();
    }

    public static long stored() {
        return DatabaseHolder.getSession().getMeasurementEntityDao().count();
    }
}
