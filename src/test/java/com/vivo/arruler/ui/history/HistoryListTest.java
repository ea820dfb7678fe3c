/*
 * Checks the history list opened from the front screen against records stored beforehand. Two
 * stored records give two rows with their names and times. An empty database shows the empty
 * prompt instead of the list and disables the title's right button.
 */
package com.vivo.arruler.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.vivo.arruler.MeasureHost;
import com.vivo.arruler.R;
import com.vivo.arruler.core.util.DateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A10: the history list, opened from home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = MeasureHost.SCREEN)
public class HistoryListTest {
    private final HistoryHost host = new HistoryHost();

    @Test
    public void listShowsTheStoredRecords() throws InterruptedException {
        // Two records: "r0" at TIME with length "50", and "r1" a minute later with lengths
        // "12,30".
        host.store("50", "12,30");
        host.open();
        assertEquals(2, host.list().getChildCount());
        assertEquals("r1", host.rowText(1, R.id.history_name));
        // The second row holds r1, so its time is TIME + 60 000 ms, formatted to the minute.
        assertEquals(DateFormatter.format(HistoryHost.TIME + 60_000L, "yyyy-MM-dd HH:mm"), host.rowText(1, R.id.history_time));
        assertEquals(View.GONE, host.activity.findViewById(R.id.history_RecordPrompt).getVisibility());
        assertEquals(View.VISIBLE, host.list().getVisibility());
    }

    @Test
    public void noRecordShowsTheEmptyPrompt() throws InterruptedException {
        host.open();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.history_RecordPrompt).getVisibility());
        assertEquals(View.GONE, host.list().getVisibility());
        assertFalse(host.title().getRightButton().isEnabled());
    }
}
