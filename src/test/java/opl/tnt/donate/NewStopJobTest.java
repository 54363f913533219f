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
    public void stopIsSavedAndAnInsertTheTableRefusesIsReported() {
        DataHelper.USE_OLD_DB_METHOD = false;
        Util.dh = new DataHelper(AppHost.context());
        NewStop screen = Robolectric.buildActivity(NewStop.class).setup().get();
        ((EditText) screen.findViewById(R.id.new_stop_add_name)).setText("Home");
        ((EditText) screen.findViewById(R.id.new_stop_add_code)).setText("1234");
        View add = ((ViewGroup) screen.findViewById(R.id.new_stop_add_code).getParent()).getChildAt(2);
        add.performClick();
        assertEquals("Successfully inserted Home with code 1234", ShadowToast.getTextOfLatestToast());
        // stop_id is unique and a new stop has none: the table refuses a second one.
        add.performClick();
        assertEquals("ERROR (Duplicate name): Could not insert Home with code 1234", ShadowToast.getTextOfLatestToast());
        try (Cursor rows = DataHelper.db.rawQuery("SELECT stop_id, name, code FROM stops", null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("|Home|1234", rows.getString(0) + "|" + rows.getString(1) + "|" + rows.getString(2));
        }
    }
}
