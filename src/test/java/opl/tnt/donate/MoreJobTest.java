/*
 * Checks that every row of the More tab's list opens its screen. The list holds one row per subway
 * station from the subway_stations array, followed by four fixed rows: the subway map, service
 * alerts, a new stop and the rebuild announcement. awaitTask and awaitAlertsDialog poll with
 * bounded loops for work that finishes on other threads; awaitTask is public so that other test
 * classes can call it.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import opl.textc.R;
import opl.tnt.donate.announce.RebuildAnnouncementActivity;
import opl.tnt.donate.subway.SubwayStationActivity;

@RunWith(RobolectricTestRunner.class)
public class MoreJobTest {

    /** Waits for a task of the Firebase libraries (they complete on their own threads). */
    public static void awaitTask(Task<?> task) throws InterruptedException {
        // Up to 500 settle rounds are allowed; a task still pending after them fails the
        // assertion, because an incomplete task does not count as successful.
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            AppHost.settle();
        }
        assertTrue(task.isSuccessful());
    }

    /** Waits for the alerts dialog that GetAlerts shows once its fetch is done. */
    static Dialog awaitAlertsDialog(Dialog previous) throws InterruptedException {
        // Each round settles and then checks whether the latest dialog is a new one holding the
        // alerts text. Sleeping 20 ms between rounds lets the fetch thread progress, giving a wait
        // of about 10 seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            AppHost.settle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != previous && d != null && d.findViewById(R.id.txtAlerts) != null) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no alerts dialog");
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        TextTCApp app = AppHost.launch().get();
        MoreActivity more = AppHost.startTab(app, MoreActivity.class).get();
        ListView list = more.getListView();
        String[] stations = more.getResources().getStringArray(R.array.subway_stations);
        // Station rows come first, in array order, followed by the four fixed rows.
        assertEquals(stations.length + 4, list.getAdapter().getCount());
        for (int i = 0; i < stations.length; i++) {
            list.performItemClick(null, i, 0);
            Intent station = shadowOf(more).getNextStartedActivity();
            assertEquals(SubwayStationActivity.class.getName(), station.getComponent().getClassName());
            assertEquals(stations[i], station.getStringExtra(SubwayStationActivity.KEY_SUBWAY_NAME));
        }
        list.performItemClick(null, stations.length, 0);
        assertEquals(SubwayMap.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, stations.length + 1, 0);
        // The alerts row shows its dialog only after a fetch, so it is awaited rather than read at
        // once.
        assertTrue(awaitAlertsDialog(null).isShowing());
        list.performItemClick(null, stations.length + 2, 0);
        assertEquals(NewStop.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, stations.length + 3, 0);
        assertEquals(RebuildAnnouncementActivity.class.getName(),
                shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }
}
