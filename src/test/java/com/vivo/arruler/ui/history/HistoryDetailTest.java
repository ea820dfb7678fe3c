/*
 * Tests a history record's detail through HistoryHost. openDetail stores two records, opens the
 * list, clicks row 1, and keeps the name field and the lengths layout. The tests check what the
 * detail shows, saving edits with the title's right button, and refusing an empty name or length.
 * They also check a failed save once the database is closed, and recreating the activity over the
 * detail. Each test calls openDetail first, because name and lengths stay null until then.
 */
package com.vivo.arruler.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vivo.arruler.MeasureHost;
import com.vivo.arruler.R;
import com.vivo.arruler.data.db.dbhelp.DatabaseHolder;
import com.vivo.arruler.data.db.entity.MeasurementEntity;
import com.vivo.arruler.ui.history.history_detail.HistoryDetailFragment;
import com.vivo.arruler.ui.history.history_list.HistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A12: a record's detail, its name and lengths edited and saved; the history recreated over it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = MeasureHost.SCREEN)
public class HistoryDetailTest {
    private final HistoryHost host = new HistoryHost();
    private EditText name;
    private LinearLayout lengths;

    /**
     * The second record, with lengths "12,30", shows as row 1 named r1, and its lengths are split
     * into one row each, 12 and 30.
     */
    private void openDetail() throws InterruptedException {
        host.store("50", "12,30");
        host.open();
        host.list().getChildAt(1).performClick();
        HistoryHost.idle();
        name = host.activity.findViewById(R.id.itemHistory_Name);
        lengths = host.activity.findViewById(R.id.detail_add_ll);
    }

    /**
     * The row indexes the children of detail_add_ll, starting at 0 for the first length.
     */
    private EditText length(int row) {
        return lengths.getChildAt(row).findViewById(R.id.historyDetail_nameDetail);
    }

    /**
     * The title's right button saves, and idle lets the save and its toast run before anything is
     * read.
     */
    private void complete() {
        host.title().getRightButton().performClick();
        HistoryHost.idle();
    }

    @Test
    public void detailShowsTheRecordAndSavesTheEdits() throws InterruptedException {
        openDetail();
        assertEquals("r1", name.getText().toString());
        assertEquals(2, lengths.getChildCount());
        TextView label = lengths.getChildAt(1).findViewById(R.id.historyDetail_name);
        // Each label is the length string followed by its 1-based number, so row index 1 reads as
        // the length string plus "2".
        assertEquals(host.activity.getString(R.string.length) + 2, label.getText().toString());
        assertEquals("30", length(1).getText().toString());
        ImageView picture = host.activity.findViewById(R.id.detail_imageview);
        assertEquals(R.mipmap.ic_launcher, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // Saving is disabled until something is edited; changing the name and a length enables it.
        assertFalse(host.title().getRightButton().isEnabled());

        name.setText("desk");
        length(1).setText("31");
        assertTrue(host.title().getRightButton().isEnabled());
        complete();
        assertEquals(host.activity.getString(R.string.editSucess), ShadowToast.getTextOfLatestToast());
        MeasurementEntity saved = DatabaseHolder.getSession().getMeasurementEntityDao().load(HistoryHost.TIME + 60_000L);
        assertEquals("desk", saved.getName());
        // The saved lengths are joined with a trailing comma, so 12 and the edited 31 are stored
        // as "12,31,".
        assertEquals("12,31,", saved.getPointLength());

        // The left button goes back to the list, and row 1 must show the new name.
        host.title().getLeftButton().performClick();
        HistoryHost.idle();
        assertEquals("desk", host.rowText(1, R.id.history_name));
    }

    @Test
    public void recreatedOverTheDetailShowsTheListAlone() throws InterruptedException {
        openDetail();
        // recreate gives a new activity, so the field is reassigned; without that, later lookups
        // would hit the destroyed one.
        host.activity = host.controller.recreate().get();
        HistoryHost.idle();
        // The detail fragment is restored under its class-name tag but must be hidden, and the
        // list fragment visible.
        Fragment detail = host.activity.getFragmentManager().findFragmentByTag(HistoryDetailFragment.class.getSimpleName());
        assertTrue("the restored detail is hidden", detail.isHidden());
        assertTrue(host.activity.getFragmentManager().findFragmentByTag(HistoryFragment.class.getSimpleName()).isVisible());
    }

    @Test
    public void emptyNameOrLengthIsNotSaved() throws InterruptedException {
        openDetail();
        name.setText("");
        // An empty name gives the name prompt; a valid name with an empty first length gives the
        // length prompt. Neither reaches the database, so the stored name stays r1.
        complete();
        assertEquals(host.activity.getString(R.string.prompt_projectName_null), ShadowToast.getTextOfLatestToast());
        name.setText("desk");
        length(0).setText("");
        complete();
        assertEquals(host.activity.getString(R.string.prompt_projectLength_null), ShadowToast.getTextOfLatestToast());
        assertEquals("r1", DatabaseHolder.getSession().getMeasurementEntityDao().load(HistoryHost.TIME + 60_000L).getName());
    }

    @Test
    public void failedSaveShowsEditFailed() throws InterruptedException {
        openDetail();
        name.setText("desk");
        // Closing the session's database makes the save fail, which must show the editFailed
        // toast.
        DatabaseHolder.getSession().getDatabase().close();
        complete();
        assertEquals(host.activity.getString(R.string.editFailed), ShadowToast.getTextOfLatestToast());
    }
}
