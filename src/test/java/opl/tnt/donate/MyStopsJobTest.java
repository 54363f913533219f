/*
 * Covers the My Stops tab: favourites with live arrivals, every context-menu and options-menu
 * action, and sorting by distance with and without a location or the tab host. addFavourite goes
 * through the same confirmation prompt as the Find tab, and contextAction opens a row's menu by
 * long press. The order of steps within a test matters, since the list only changes when the tab
 * reloads or a menu action runs.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opl.textc.R;
import opl.tnt.donate.mapvehicles.VehiclesMapActivity;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyStopsJobTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a favourite as the Find tab does: the prompt, then "Yes" (all branches). */
    static Stop addFavourite(TextTCApp app, String stopTag, String route) {
        // The stop is looked up by both stop tag and route, because the same stop tag can belong
        // to more than one route.
        Stop stop = Util.dh.selectStopRouteTag(stopTag, route);
        Util.addFavouriteWithPrompt(true, app, stop, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return stop;
    }

    private static String rowText(ListView list, int position, int id) {
        // getChildAt indexes the views on screen, so a position only works while its row is
        // visible.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private static void contextAction(ListView list, int position, int action) {
        // The long press opens the context menu as an AlertDialog; its entry is tapped with a real
        // row view from the menu's own adapter.
        list.getChildAt(position).performLongClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(action, null, items), action, action);
        idle();
    }

    @Test
    public void favouritesShowLiveArrivalsAndTapShowsTheStopInFind() {
        TextTCApp app = AppHost.launch().get();
        addFavourite(app, "5105", "29");
        MyStops myStops = AppHost.startTab(app, MyStops.class).get();
        AppHost.settle();

        ListView list = myStops.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Dufferin Station", rowText(list, 0, R.id.txtStopName_StopListItem));
        assertTrue(rowText(list, 0, R.id.txtRoute_StopListItem).startsWith("29"));
        // route 29 runs every 8 minutes all day: the next two arrivals are 8 minutes apart
        Matcher arrivals = Pattern.compile("(\\d+) & (\\d+)").matcher(rowText(list, 0, R.id.txtPrediction_StopListItem));
        assertTrue(rowText(list, 0, R.id.txtPrediction_StopListItem), arrivals.matches());
        assertEquals(8, Integer.parseInt(arrivals.group(2)) - Integer.parseInt(arrivals.group(1)));

        // Tapping a favourite switches the host to tab 1 with that stop selected for Find.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(1, app.getTabHost().getCurrentTab());
        assertEquals("5105", Util.UTIL_INSTANCE.getSelectedStopToFind().getTag());
    }

    @Test
    public void contextMenuRunsEachAction() {
        TextTCApp app = AppHost.launch().get();
        addFavourite(app, "5105", "29");
        MyStops myStops = AppHost.startTab(app, MyStops.class).get();
        ListView list = myStops.getListView();

        // Context-menu entries by index: 0 opens the picker dialog, 1 the vehicles map, 2 similar
        // stops, 3 an SMS, 4 the Find tab, 5 the edit dialog and 6 delete.
        contextAction(list, 0, 0);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.picker));
        ShadowDialog.getLatestDialog().dismiss();

        contextAction(list, 0, 1);
        assertEquals(VehiclesMapActivity.class.getName(),
                shadowOf(myStops).getNextStartedActivity().getComponent().getClassName());

        contextAction(list, 0, 2);
        Intent similar = shadowOf(myStops).getNextStartedActivity();
        assertEquals(SimilarStops.class.getName(), similar.getComponent().getClassName());
        // Similar stops must receive both the stop tag and the route tag, not the stop alone.
        assertEquals("5105", similar.getStringExtra("stopTag"));
        assertEquals("29", similar.getStringExtra("routeTag"));

        contextAction(list, 0, 3);
        Intent sms = shadowOf(myStops).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:898882", sms.getDataString());
        assertEquals("15105", sms.getStringExtra("sms_body"));

        contextAction(list, 0, 4);
        assertEquals(1, app.getTabHost().getCurrentTab());

        contextAction(list, 0, 5);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_stop_add_name)).setText("Home");
        ((CheckBox) edit.findViewById(R.id.chkBxSetPrecise)).setChecked(true);
        edit.findViewById(R.id.edit_stop_save_button).performClick();
        Stop saved = Util.dh.selectFavStops(null, null).get(0);
        assertEquals("Home", saved.getCustomName());
        assertTrue(saved.isUsesPreciseStopCode());
        assertEquals("Successfully changed to Home", ShadowToast.getTextOfLatestToast());

        contextAction(list, 0, 6);
        // Delete asks for confirmation first; once the list is empty, a toast explains that there
        // are no favourites.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Util.dh.selectFavStops(null, null).isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have zero favourites."));
    }

    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void sortByDistanceUsesTheHostsLocation() {
        Application context = RuntimeEnvironment.getApplication();
        // Location permissions are granted on the application before launch, so the sort can read
        // the last known fix.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TextTCApp app = AppHost.launch().get();
        addFavourite(app, "5105", "29");
        addFavourite(app, "3104", "504");
        addFavourite(app, "7101", "97");
        addFavourite(app, "2101", "501");
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(43.6317, -79.4771)); // Humber Loop
        MyStops myStops = AppHost.startTab(app, MyStops.class).get();
        ListView list = myStops.getListView();
        // Before the tip is accepted, favourites keep their plain order, with the first one added
        // at the top.
        assertEquals("Dufferin Station", ((Stop) list.getAdapter().getItem(0)).getName());

        // more than three favourites: the tip offers to sort them by location
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Humber Loop", ((Stop) list.getAdapter().getItem(0)).getName());
        assertEquals("Davisville Station", ((Stop) list.getAdapter().getItem(3)).getName());

        // A new fix at Davisville, followed by a refresh, reverses the ends of the list.
        shadowOf(locationManager).simulateLocation(at(43.6978, -79.3972)); // Davisville
        idle();
        shadowOf(myStops).clickMenuItem(R.id.menuRefresh);
        idle();
        assertEquals("Davisville Station", ((Stop) list.getAdapter().getItem(0)).getName());
        assertEquals("Humber Loop", ((Stop) list.getAdapter().getItem(3)).getName());

        shadowOf(myStops).clickMenuItem(R.id.menuClearFavs);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void sortByDistanceWithoutTheTabHostOrALocationKeepsThePlainOrder() {
        TextTCApp app = AppHost.launch().get();
        addFavourite(app, "5105", "29");
        PreferencesUtil.instance(app).editSortFavChoice(Util.SORT_BY_DISTANCE);
        // Built outside the tab host and with no location set, the distance sort leaves the plain
        // order.
        MyStops myStops = Robolectric.buildActivity(MyStops.class).setup().get();
        assertEquals("Dufferin Station", ((Stop) myStops.getListView().getAdapter().getItem(0)).getName());
    }

    @Test
    public void sortByDistanceAsksForLocationWhenItIsOffOrNotGranted() {
        TextTCApp app = AppHost.launch().get();
        addFavourite(app, "5105", "29");
        PreferencesUtil.instance(app).editSortFavChoice(Util.SORT_BY_DISTANCE);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With location off, the prompt's positive button opens the system location settings.
        shadowOf(locationManager).setLocationEnabled(false);
        MyStops myStops = AppHost.startTab(app, MyStops.class).get();
        ListView list = myStops.getListView();
        assertEquals("Dufferin Station", ((Stop) list.getAdapter().getItem(0)).getName());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(myStops).getNextStartedActivity().getAction());

        // With location on but the permission not granted, the prompt leads to a permission
        // request that includes fine location.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(myStops).clickMenuItem(R.id.menuRefresh);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Arrays.asList(shadowOf(app).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void optionsMenuRunsEachAction() {
        TextTCApp app = AppHost.launch().get();
        // The stored timer intent is cleared so that the stop-timer action below finds no timer.
        Util.UTIL_INSTANCE.setIntent(null);
        addFavourite(app, "5105", "29");
        MyStops myStops = AppHost.startTab(app, MyStops.class).get();
        ListView list = myStops.getListView();

        shadowOf(myStops).clickMenuItem(R.id.menuSettings);
        assertEquals(Preferences.class.getName(), shadowOf(myStops).getNextStartedActivity().getComponent().getClassName());

        // A favourite added while the tab is open shows only after a refresh.
        addFavourite(app, "3104", "504");
        shadowOf(myStops).clickMenuItem(R.id.menuRefresh);
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(myStops).clickMenuItem(R.id.menuSavFavs);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(myStops).getNextStartedActivity().getAction());
        // Saving writes the backup preference with one line per favourite, two here, as well as
        // opening a document picker.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getString("favourites_backup", "").split("\n").length);

        shadowOf(myStops).clickMenuItem(R.id.menuStopTimer);
        assertEquals("No timers to stop", ShadowToast.getTextOfLatestToast());

        shadowOf(myStops).clickMenuItem(R.id.menuHelp);
        assertEquals("https://www.bussupport.example/support/faq/#mystops", shadowOf(myStops).getNextStartedActivity().getDataString());

        // cleared, the list is empty: the app loads the favourites saved above
        shadowOf(myStops).clickMenuItem(R.id.menuClearFavs);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Successfully loaded 2 stops from preferences."));
        assertEquals(2, list.getAdapter().getCount());
    }
}
