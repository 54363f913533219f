/*
 * Exercises the entries of the Find tab's More popup. It covers nearest stop from a simulated
 * location fix, search by stop ID with its validation, reloading a route, destination arrival in
 * its three modes, and the static schedule and share intents. The popup is reopened through
 * quickAction for every entry, and the pickers reuse the FindJobTest helpers.
 */
package opl.tnt.donate;

import static opl.tnt.donate.FindJobTest.dialogWith;
import static opl.tnt.donate.FindJobTest.findAtDufferinStation;
import static opl.tnt.donate.FindJobTest.pick;
import static opl.tnt.donate.FindJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import opl.textc.R;
import opl.tnt.donate.util.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindQuickActionsJobTest {

    /** Opens the popup from the More button and taps the action with the title. */
    static void quickAction(Find find, String title) {
        // Each call opens the popup afresh and compares every child's text exactly, so the title
        // must match an entry in full; an unknown title fails the test.
        find.findViewById(R.id.button_find_qaction).performClick();
        ViewGroup items = (ViewGroup) shadowOf(find.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
                items.getChildAt(i).performClick();
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    static void press(AlertDialog dialog, int button) {
        // After the click, the main looper is idled and then settled, so that both posted work and
        // slower work have run before the caller asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.settle();
    }

    /** A location fix at lat, lon, with the location permissions granted. */
    static void inFrontWithLocation(Find find, double lat, double lon) {
        // Permissions are granted before the fix is simulated so that the app may receive it; the
        // fix carries the current time rather than the default of zero.
        shadowOf(find.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) find.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void nearestStopFromTheLocationFillsThePickers() {
        Find find = AppHost.startTab(AppHost.launch().get(), Find.class).get();
        inFrontWithLocation(find, 43.67960, -79.44220);
        quickAction(find, "Nearest Stop");
        assertEquals("29-Dufferin", text(find, R.id.btnChoseRoute));
        // The stop button's label can contain line breaks, so they are stripped before comparing.
        assertEquals("Dufferin St At St Clair Ave West", text(find, R.id.btnChoseStopss).replace("\n", ""));
    }

    @Test
    public void searchByStopIdOpensAllRoutesAtTheStopAndRefusesOtherIds() {
        Find find = AppHost.startTab(AppHost.launch().get(), Find.class).get();
        quickAction(find, "Search by ID");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("15105");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        Intent similar = shadowOf(find).getNextStartedActivity();
        assertEquals(SimilarStops.class.getName(), similar.getComponent().getClassName());
        assertEquals("15105", similar.getStringExtra("stopID"));

        quickAction(find, "Search by ID");
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("151050");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid stop ID, please specify a 4 or 5 digit number.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(find).getNextStartedActivity());
    }

    @Test
    public void updateRouteReloadsTheRouteFromTheFeed() {
        Find find = findAtDufferinStation().get();
        // Deleting route 29's rows from the stopss table makes the reload observable: afterwards
        // exactly 16 rows for the route must be back, and the chosen stop must still be shown.
        DataHelper.db.delete("stopss", "stop_tag=?", new String[] {"29"});
        quickAction(find, "Update Route");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(16, DatabaseUtils.queryNumEntries(DataHelper.db, "stopss", "stop_tag=?", new String[] {"29"}));
        assertEquals("Dufferin Station", text(find, R.id.btnChoseStopss));
    }

    static String arrivalDialog(int id) {
        return ((TextView) dialogWith(R.id.txtMainWIA).findViewById(id)).getText().toString();
    }

    /**
     * Destination arrival is tried three ways from the same picked destination: the positive
     * button, the negative button followed by typing a vehicle ID, and the neutral button after a
     * location fix.
     */
    @Test
    public void destinationArrivalFollowsTheVehicleAtTheStopTypedOrNearestTheUser() {
        Find find = findAtDufferinStation().get();
        quickAction(find, "Destination Arrival");
        pick(null, "Dufferin Gate Loop");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(arrivalDialog(R.id.txtMainWIA).startsWith("You'll arrive in"));
        // Everything up to "Vehicle ID:" and its spaces is removed, leaving the ID alone; the
        // regex then accepts only 8600, 8601 or 8602.
        String vehicle = arrivalDialog(R.id.txtWIALastUpdate).replaceAll(".*Vehicle ID: *", "");
        assertTrue(vehicle, vehicle.matches("860[012]"));

        dialogWith(R.id.txtMainWIA).findViewById(R.id.btnResetWIA).performClick();
        pick(null, "Dufferin Gate Loop");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(vehicle);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(arrivalDialog(R.id.txtMainWIA).startsWith("You'll arrive in"));
        // A vehicle typed by hand must be the one the arrival dialog then follows.
        assertTrue(arrivalDialog(R.id.txtWIALastUpdate).endsWith("Vehicle ID: " + vehicle));

        inFrontWithLocation(find, 43.73448, -79.44999);
        dialogWith(R.id.txtMainWIA).findViewById(R.id.btnResetWIA).performClick();
        pick(null, "Dufferin Gate Loop");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(arrivalDialog(R.id.txtMainWIA).startsWith("You'll arrive in"));
        assertTrue(arrivalDialog(R.id.txtWIALastUpdate), arrivalDialog(R.id.txtWIALastUpdate).matches(".*Vehicle ID: 860[012]"));
    }

    @Test
    public void destinationArrivalTakesADestinationWithoutAStopId() {
        Find find = findAtDufferinStation().get();
        // The destination stop 5108 on route 29 is given a null stopId, which must lead to the
        // "Where are you?" prompt instead of an arrival estimate.
        ContentValues noId = new ContentValues();
        noId.putNull("stopId");
        DataHelper.db.update("stopss", noId, "tag=? and stop_tag=?", new String[] {"5108", "29"});
        find.findViewById(R.id.btnChoseDirections).performClick();
        pick(null, "South");
        quickAction(find, "Destination Arrival");
        pick(null, "Dufferin Gate Loop");
        assertEquals("Where are you?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void staticScheduleAndShareOpenTheirIntents() {
        Find find = findAtDufferinStation().get();
        TextTCApp app = (TextTCApp) find.getParent();
        quickAction(find, "Static Schedule");
        // The schedule link is built from the route, the direction and the stop's number.
        assertEquals("https://www.ttc.ca/routes-and-schedules/29?direction=South&stop=15105", shadowOf(app).getNextStartedActivity().getDataString());
        quickAction(find, "Share Prediction");
        // Sharing starts a chooser, so the shared text is read from the intent wrapped in its
        // EXTRA_INTENT.
        String text = ((Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.matches("Predictions for 29 S Dufferin Station: \\d+ min .* generated by Transit Now Toronto app"));
    }
}
