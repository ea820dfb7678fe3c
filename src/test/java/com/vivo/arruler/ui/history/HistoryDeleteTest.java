/*
 * Tests the history list's edit mode through HistoryHost. Three records are stored and the list is
 * opened, and the title's right button enters edit mode. The left button then switches between
 * select all and unselect all, and clicking a row selects it. The delete button must remove just
 * the selected record, from the database and from the list. HistoryHost.idle runs pending work
 * between steps.
 */
package com.vivo.arruler.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.vivo.arruler.MeasureHost;
import com.vivo.arruler.R;
import com.vivo.arruler.data.db.dbhelp.DatabaseHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A11: edit mode, select and unselect all, delete the selected records. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = MeasureHost.SCREEN)
public class HistoryDeleteTest {
    private final HistoryHost host = new HistoryHost();

    /**
     * A row counts as checked only when its checkbox is both visible and checked, so rows outside
     * edit mode read as unchecked. The position indexes the list's child views, so it holds only
     * for rows that are laid out.
     */
    private boolean checked(int position) {
        CheckBox box = host.list().getChildAt(position).findViewById(R.id.history_checkbox);
        return box.getVisibility() == View.VISIBLE && box.isChecked();
    }

    @Test
    public void selectAllUnselectAllThenDeleteTheSelectedOne() throws InterruptedException {
        host.store("50", "12,30", "80");
        host.open();
        Button left = host.title().getLeftButton();
        Button delete = host.activity.findViewById(R.id.history_delete);
        // Entering edit mode shows the bottom bar and turns the left button into select all;
        // delete stays disabled while nothing is selected.
        host.title().getRightButton().performClick();
        HistoryHost.idle();
        assertEquals(host.activity.getString(R.string.selectedAll), left.getText().toString());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.history_delete_rl).getVisibility());
        assertFalse("nothing selected yet", delete.isEnabled());

        left.performClick();
        HistoryHost.idle();
        assertTrue(checked(0) && checked(1) && checked(2));
        assertEquals(host.activity.getString(R.string.unselectedAll), left.getText().toString());
        // A second click on the same left button clears every checkbox and disables delete again.
        left.performClick();
        HistoryHost.idle();
        assertFalse(checked(0) || checked(1) || checked(2));
        assertFalse(delete.isEnabled());

        // Row 1 is the record keyed HistoryHost.TIME + 60_000L, as the load after the delete
        // shows.
        host.list().getChildAt(1).performClick();
        assertTrue(checked(1));
        assertTrue(delete.isEnabled());
        delete.performClick();
        // The database and the list are checked only after HistoryHost.await has seen the
        // deleteSuccess toast.
        HistoryHost.await(() -> ShadowToast.showedToast(host.activity.getString(R.string.deleteSuccess)));
        assertEquals(2, HistoryHost.stored());
        // Three records stored and one deleted leaves two, and loading the deleted key gives null.
        // Row 1 then shows r2, the next record moved up, and delete is disabled because the
        // selection is cleared.
        assertEquals(null, DatabaseHolder.getSession().getMeasurementEntityDao().load(HistoryHost.TIME + 60_000L));
        assertEquals(2, host.list().getAdapter().getCount());
        HistoryHost.idle();
        assertEquals("r2", host.rowText(1, R.id.history_name));
        assertFalse(delete.isEnabled());
    }
}
