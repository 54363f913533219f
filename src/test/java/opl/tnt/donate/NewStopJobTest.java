/*
 * Adds custom stops through the NewStop screen and checks both the toast each add shows and the
 * rows written to the stops table, including the refusal of a second stop whose name is already
 * used.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import opl.textc.R;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.Util;

@RunWith(RobolectricTestRunner.class)
public class NewStopJobTest {

    @Test
    public void stopsWithNewNamesAreSavedAndARepeatedNameIsRefused() {
        // The flag is cleared and Util.dh rebuilt before the screen is created, so the screen
        // writes through a fresh DataHelper opened with that setting.
        DataHelper.USE_OLD_DB_METHOD = false;
        Util.dh = new DataHelper(AppHost.context());
        NewStop screen = Robolectric.buildActivity(NewStop.class).setup().get();
        // The add button is reached by position, as the third child of the parent that holds the
        // code field.
        View add = ((ViewGroup) screen.findViewById(R.id.new_stop_add_code).getParent()).getChildAt(2);
        assertEquals("Successfully inserted Home with code 1234", addStop(screen, add, "Home", "1234"));
        assertEquals("Successfully inserted Work with code 5678", addStop(screen, add, "Work", "5678"));
        assertEquals("ERROR (Duplicate name): Could not insert Home with code 9999", addStop(screen, add, "Home", "9999"));
        // ORDER BY name fixes the row order; the refused Home with code 9999 must be absent,
        // leaving two rows whose stop_id equals the name.
        try (Cursor rows = DataHelper.db.rawQuery("SELECT stop_id, name, code FROM stops ORDER BY name", null)) {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertEquals("Home|Home|1234", rows.getString(0) + "|" + rows.getString(1) + "|" + rows.getString(2));
            rows.moveToNext();
            assertEquals("Work|Work|5678", rows.getString(0) + "|" + rows.getString(1) + "|" + rows.getString(2));
        }
    }

    /**
     * Both fields are set before the click so each add reads the new values, and the latest toast
     * is returned as the outcome.
     */
    private static String addStop(NewStop screen, View add, String name, String code) {
        ((EditText) screen.findViewById(R.id.new_stop_add_name)).setText(name);
        ((EditText) screen.findViewById(R.id.new_stop_add_code)).setText(code);
        add.performClick();
        return ShadowToast.getTextOfLatestToast();
    }
}
