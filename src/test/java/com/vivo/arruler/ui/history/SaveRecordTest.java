package com.vivo.arruler.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.arruler.MeasureHost;
import com.vivo.arruler.R;
import com.vivo.arruler.core.util.DateFormatter;
import com.vivo.arruler.data.db.dbhelp.DatabaseHolder;
import com.vivo.arruler.data.db.dbhelp.MeasurementDbHelper;
import com.vivo.arruler.data.db.entity.MeasurementEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A8's record: Save stores the measurement on the screen, the lengths of its lines, as a history record. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = MeasureHost.SCREEN)
public class SaveRecordTest {

    @Test
    public void saveStoresTheLinesLengths() throws InterruptedException {
        MeasureHost measure = new MeasureHost();
        measure.measureLine();
        // a second line, from the screen's centre (23.6 cm along the wall) back to the first line's end (50 cm)
        measure.press(R.id.homeAddPoint);
        // Half of atan(0.5), about 0.232 rad, points the centre tan(0.232) x 1 m = 23.6 cm along
        // the wall.
        measure.turn(0.5, Math.atan(0.5) / 2 / 0.5);
        measure.frames(MeasureHost.wall(Math.atan(0.5)), 3);
        measure.press(R.id.homeAddPoint);
        // Taken before Save, so the record's time cannot be earlier.
        long now = System.currentTimeMillis();
        measure.press(R.id.homeSave);
        // Save writes off the main thread.
        HistoryHost.await(() -> MeasurementDbHelper.queryAll().size() == 1);

        MeasurementEntity record = DatabaseHolder.getSession().getMeasurementEntityDao().loadAll().get(0);
        // The second line is 50 - 23.6 = 26.4 cm, stored without decimals as 26.
        assertEquals("50,26", record.getPointLength());
        assertTrue(record.getTime() >= now);
        assertEquals(DateFormatter.format(record.getTime(), "yyyyMMdd_HHmmss"), record.getName());
        assertEquals("", record.getScreenshotPath());
        // Opened from the same home without open(), so nothing is cleared and the database holds
        // only this record.
        HistoryHost history = new HistoryHost();
        history.openFrom(measure);
        assertEquals(record.getName(), history.rowText(0, R.id.history_name));
    }
}
