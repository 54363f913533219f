/*
 * Opens SimilarStops in two ways: from a stop and route tag through Util.startSimilarStopActivity,
 * and from a stop id typed into Find's dialog. It then checks the list, clock-time mode, periodic
 * refresh, the favourite toggle and the map button. Fetches complete off the main thread, so each
 * check waits with await until the progress bar hides or the header text changes. Rows are built
 * directly from the adapter with row(), since no layout pass is run. The order of the two route
 * rows is not fixed, so the south-bound row is located first and the other is taken as its
 * partner.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import opl.textc.R;
import opl.tnt.donate.mapvehicles.VehiclesMapActivity;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * All routes at a stop, by stop and route tag or by stop id from Find. Routes 29 and 40 run all day and night
 * and share Dufferin Station (tag 5105, id 15105), so it always has arrivals on both; the buses report crowding.
 */
@RunWith(RobolectricTestRunner.class)
public class SimilarStopsJobTest {

    @Test
    public void allRoutesAtStopPollWithClockTimeCrowdingFavouriteAndMap() throws Exception {
        TextTCApp app = AppHost.launch().get();
        Util.startSimilarStopActivity(app, Util.dh.selectStopRouteTag("5105", "29"));
        SimilarStops screen = Robolectric.buildActivity(SimilarStops.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The progress bar hiding marks the first fetch as done.
        await(() -> !shown(screen, R.id.similarStopsPB));
        assertEquals("Dufferin Station", text(screen, R.id.txtSimilarStopsHeader));
        String header = text(screen, R.id.txtFavedMsgWarning);
        // The header gives the fetch time to the second; the refresh check below relies on that
        // text changing.
        assertTrue(header, header.matches("Last Updated: \\d\\d:\\d\\d:\\d\\d for stop 15105"));
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // south is 0 or 1 depending on which row the adapter put first, and 1 - south is the other
        // row.
        int south = text(row(list, 0), R.id.txtDirDetailedSimilar).startsWith("South") ? 0 : 1;
        assertEquals("South - 29 Dufferin to Dufferin Gate", text(row(list, south), R.id.txtDirDetailedSimilar));
        assertEquals("East - 40 Junction-Dundas West to Ossington", text(row(list, 1 - south), R.id.txtDirDetailedSimilar));
        // (?s) lets .* cross newlines, so only the first line's countdown format is pinned.
        assertTrue(text(row(list, 1 - south), R.id.txtTimesS).matches("(?s)\\s*\\d+:\\d\\d min\n.*"));

        // clock time: each arrival with its clock time, vehicle, run and the crowd service's load
        screen.findViewById(R.id.btnPredSwitcher).performClick();
        await(() -> !shown(screen, R.id.similarStopsPB));
        // After the switch the button offers countdown mode, which means the list is now showing
        // clock times.
        assertEquals(SimilarStops.COUNTDOWN_MODE, text(screen, R.id.btnPredSwitcher));
        String times = text(row(list, south), R.id.txtTimesS);
        assertTrue(times, times.matches("(?s)\\s*\\d+:\\d\\d min \\(\\d+:\\d\\d [AP]M, V#86\\d\\d, R#29_\\S+, Load \\d+\\).*"));

        // polled again 15 s on: the header shows the new fetch's time
        Thread.sleep(1000);
        // The one-second real sleep makes the next fetch time differ from the header's at second
        // precision; idling the main looper for refreshTime fires the scheduled poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SimilarStops.refreshTime));
        // header still holds the first fetch's text, so any change proves a new poll finished.
        await(() -> !text(screen, R.id.txtFavedMsgWarning).equals(header));

        Stop dufferin = Util.dh.selectStopRouteTag("5105", "29");
        dufferin.setDirectionDetailedNet("South - 29 Dufferin towards Dufferin Gate");
        // The first press asks for confirmation and adds the favourite; a second press on the
        // favourited row deletes it at once and shows a toast.
        row(list, south).findViewById(R.id.btnFavSimilarS).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Util.dh.isFavourited(dufferin));
        row(list, south).findViewById(R.id.btnFavSimilarS).performClick();
        assertEquals("Favourite deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(Util.dh.isFavourited(dufferin));

        row(list, south).findViewById(R.id.btnMapVehicle).performClick();
        assertEquals(VehiclesMapActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stopIdFromFindListsEveryRouteAndAnUnknownIdEndsInAMessage() {
        TextTCApp app = AppHost.launch().get();
        Find find = AppHost.startTab(app, Find.class).get();
        SimilarStops screen = startByStopId(app, find, "15105");
        await(() -> !shown(screen, R.id.similarStopsPB));
        assertEquals(2, screen.getListView().getAdapter().getCount());
        assertTrue(text(screen, R.id.txtFavedMsgWarning).endsWith("for stop 15105"));

        // An id that matches no stop shows the toast and finishes the activity instead of listing
        // routes.
        SimilarStops unknown = startByStopId(app, find, "99999");
        assertEquals("99999 is not a valid stop ID, please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());
    }

    private static SimilarStops startByStopId(TextTCApp app, Find find, String id) {
        find.onOptionsItemSelected(new RoboMenuItem(R.id.menuStopByID));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(id);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's handler so the started intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(SimilarStops.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row on each call, reflecting its data
        // at that moment.
        return list.getAdapter().getView(i, null, list);
    }

    private static boolean shown(SimilarStops screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Object parent, int id) {
        // Takes either a row view or the activity, since both offer findViewById.
        View v = parent instanceof View ? ((View) parent).findViewById(id) : ((SimilarStops) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The fetch runs on the async thread pool: let the main thread run what it posts until the condition holds. */
    private static void await(BooleanSupplier done) {
        // Thirty seconds of wall time bound the wait; the final assert fails the test if the
        // condition never held.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // settle is repeated so that work the background threads post later is also run.
            AppHost.settle();
        }
        assertTrue(done.getAsBoolean());
    }
}
