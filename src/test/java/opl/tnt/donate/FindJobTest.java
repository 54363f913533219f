/*
 * Drives the Find tab through its route, direction and stop pickers, and checks what the chosen
 * stop enables. It covers live predictions and their timed refresh, the remembered last stop,
 * favourites, SMS, the map, the timer, the options menu and the data-sync broadcast. The static
 * helpers dialogWith, pick, text and findAtDufferinStation are also used, through static imports,
 * by FindQuickActionsJobTest and MapsActivityJobTest. A picker dialog must already be showing when
 * pick is called, since pick looks the list up in the latest open dialog.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import opl.textc.R;
import opl.tnt.donate.mapvehicles.VehiclesMapActivity;
import opl.tnt.donate.util.StopHistoryController;
import opl.tnt.donate.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindJobTest {

    /** The latest shown dialog holding the view. */
    static Dialog dialogWith(int viewId) {
        // Scans from the newest shown dialog back to the oldest, so that when several dialogs hold
        // the same view id the most recent one still showing wins; dismissed dialogs are skipped
        // through isShowing.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
        }
        throw new AssertionError("no dialog");
    }

    /** Taps the row of the open picker that starts with the label, after typing the filter if any. */
    static void pick(String filter, String label) {
        ListView list = dialogWith(R.id.list_selections).findViewById(R.id.list_selections);
        ListAdapter rows = list.getAdapter();
        // Filtering may finish after setText returns, so the loop settles up to 200 times until
        // the row count changes. A filter that leaves the count unchanged simply uses all 200
        // rounds and then carries on with the rows as they are.
        if (filter != null) {
            int before = rows.getCount();
            ((EditText) dialogWith(R.id.list_selections).findViewById(R.id.search_box)).setText(filter);
            for (int i = 0; i < 200 && rows.getCount() == before; i++) {
                AppHost.settle();
            }
        }
        // The first row whose text starts with the label is tapped, so a label like "South" still
        // matches a row with more text after it. If no row matches, the test fails with the label
        // in the message.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).toString().startsWith(label)) {
                // A null view is passed because the list's click handling here needs only the
                // position; the position is also used as the row id.
                list.performItemClick(null, i, i);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    static String text(Find find, int id) {
        return ((TextView) find.findViewById(id)).getText().toString();
    }

    /** The Find tab of the launched app with route 29, direction South and Dufferin Station chosen. */
    static ActivityController<Find> findAtDufferinStation() {
        // The pickers are opened in this order: route first, then direction, then stop, and each
        // pick settles before the next button is pressed.
        ActivityController<Find> tab = AppHost.startTab(AppHost.launch().get(), Find.class);
        Find find = tab.get();
        find.findViewById(R.id.btnChoseRoute).performClick();
        pick(null, "29-Dufferin");
        find.findViewById(R.id.btnChoseDirections).performClick();
        pick(null, "South");
        find.findViewById(R.id.btnChoseStopss).performClick();
        pick(null, "Dufferin Station");
        return tab;
    }

    @Test
    public void pickersShowLiveArrivalsRefreshedAndTheStopComesBack() {
        Find find = findAtDufferinStation().get();
        assertEquals("29-Dufferin", text(find, R.id.btnChoseRoute));
        assertTrue(text(find, R.id.btnChoseDirections), text(find, R.id.btnChoseDirections).startsWith("South"));
        assertEquals("Dufferin Station", text(find, R.id.btnChoseStopss));
        // (?s) lets the trailing .* cross line breaks, so text such as "7 min" or "12:05 min"
        // followed by more lines matches, while text not starting with a number does not.
        assertTrue(text(find, R.id.txtPrediction_Find), text(find, R.id.txtPrediction_Find).matches("(?s)\\d+(:\\d\\d)? min.*"));
        // The chosen stop is stored as the last stop as soon as it is picked, before any further
        // action.
        assertEquals("5105", StopHistoryController.openLastStop(find).getTag());
        find.findViewById(R.id.txtPrediction_Find).performClick();
        assertEquals("5105", shadowOf(find).getNextStartedActivity().getStringExtra("stopTag"));

        ((TextView) find.findViewById(R.id.txtPrediction_Find)).setText("old");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppHost.settle();
        assertTrue(text(find, R.id.txtPrediction_Find).contains("min"));

        // A second Find tab on the same host must restore the route and stop chosen in the first
        // one.
        Find next = AppHost.startTab((TextTCApp) find.getParent(), Find.class).get();
        assertEquals("29-Dufferin", text(next, R.id.btnChoseRoute));
        assertEquals("Dufferin Station", text(next, R.id.btnChoseStopss));
    }

    @Test
    public void advancedModeTakesTheDirectionTypedInTheFilter() {
        Find find = AppHost.startTab(AppHost.launch().get(), Find.class).get();
        find.findViewById(R.id.btnChoseRoute).performClick();
        pick(null, "29-Dufferin");
        find.findViewById(R.id.btnChoseDirections).performClick();
        // Advanced mode is switched on in the open direction picker, and the direction is then
        // chosen by typing "South" into its filter.
        dialogWith(R.id.btnAdvanced).findViewById(R.id.btnAdvanced).performClick();
        pick("South", "South");
        find.findViewById(R.id.btnChoseStopss).performClick();
        ListAdapter stops = ((ListView) dialogWith(R.id.list_selections).findViewById(R.id.list_selections)).getAdapter();
        assertTrue(text(find, R.id.btnChoseDirections), text(find, R.id.btnChoseDirections).startsWith("South"));
        // The stop list follows the chosen direction: for South it runs from Wilson Station first
        // down to Dufferin Gate Loop last.
        assertEquals("Wilson Station", stops.getItem(0));
        assertEquals("Dufferin Gate Loop", stops.getItem(stops.getCount() - 1));
    }

    @Test
    public void favouriteSmsMapAndTimerActOnTheStop() {
        // The stored timer intent is cleared first, so that the second timer tap below depends
        // only on the timer started in this test.
        Util.UTIL_INSTANCE.setIntent(null);
        Find find = findAtDufferinStation().get();
        find.findViewById(R.id.button_add_to_favs).performClick();
        // Adding a favourite asks for confirmation; the positive button confirms it, and idling
        // the main looper runs the work it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5105", Util.dh.selectFavStops(null, null).get(0).getTag());
        // A second tap on the same button removes the favourite rather than adding a copy.
        find.findViewById(R.id.button_add_to_favs).performClick();
        assertEquals("Favourite deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(Util.dh.selectFavStops(null, null).isEmpty());

        find.findViewById(R.id.button_find_send_data).performClick();
        Intent sms = shadowOf(find).getNextStartedActivity();
        assertEquals("sms:898882", sms.getDataString());
        assertEquals("15105", sms.getStringExtra("sms_body"));
        find.findViewById(R.id.button_find_plot_map).performClick();
        assertEquals(VehiclesMapActivity.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());

        // The notification permission and exact-alarm scheduling are both allowed, so the timer
        // path reaches the point of starting TimerService.
        shadowOf(find.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        find.findViewById(R.id.button_find_timer).performClick();
        dialogWith(R.id.okPicker).findViewById(R.id.okPicker).performClick();
        assertEquals(TimerService.class.getName(), shadowOf(find.getApplication()).getNextStartedService().getComponent().getClassName());
        // Tapping the timer while one runs stops the service and clears the stored intent.
        find.findViewById(R.id.button_find_timer).performClick();
        assertNull(Util.UTIL_INSTANCE.getIntent());
        assertEquals(TimerService.class.getName(), shadowOf(find.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void menuHelpStopByIdAndClearStop() {
        Find find = findAtDufferinStation().get();
        shadowOf(find).clickMenuItem(R.id.menuHelp);
        assertEquals("https://www.bussupport.example/support/faq/#findstop", shadowOf(find).getNextStartedActivity().getDataString());
        shadowOf(find).clickMenuItem(R.id.menuStopByID);
        assertEquals("Search by stop ID", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Clearing the stop resets both buttons to their prompts and forgets the last stop.
        shadowOf(find).clickMenuItem(R.id.menuClearStopFind);
        assertEquals("Select Route", text(find, R.id.btnChoseRoute));
        assertEquals("Select Stop", text(find, R.id.btnChoseStopss));
        assertNull(StopHistoryController.openLastStop(find));
    }

    @Test
    public void dataSyncCompleteBroadcastClearsTheStopAndAStopHandedOverLaterShows() {
        ActivityController<Find> tab = findAtDufferinStation();
        Find find = tab.get();
        // The sync-complete broadcast drops the current stop, since the stop data it was read from
        // may have changed.
        find.sendBroadcast(new Intent(Find.DATA_SYNC_COMPLETE_BROADCAST_ACTION));
        AppHost.settle();
        assertEquals("Select Stop", text(find, R.id.btnChoseStopss));
        assertNull(StopHistoryController.openLastStop(find));

        // The stop is handed over while the tab is paused, and the checks after resume show the
        // tab picked it up, including its North direction.
        tab.pause();
        Util.ShowStopInFind(Util.dh.selectStopByTag("5114"), (TextTCApp) find.getParent());
        tab.resume();
        assertEquals("Dufferin Station", text(find, R.id.btnChoseStopss));
        assertTrue(text(find, R.id.btnChoseDirections), text(find, R.id.btnChoseDirections).startsWith("North"));
    }
}
