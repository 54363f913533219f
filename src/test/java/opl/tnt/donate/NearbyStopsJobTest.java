/*
 * Drives the Nearby tab end to end under Robolectric. Each test simulates a location fix, launches
 * the app host and starts the tab inside it. It then checks the grouped stop list, the actions in
 * its context menu, the grouping preference, and the branches for missing permission and location
 * turned off. Each test calls AppHost.settle after starting or refreshing, so posted main-thread
 * work and background fetches finish before the assertions run. locate has to run before the app
 * launches so the tab finds a fix on its first lookup.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import opl.textc.R;
import opl.tnt.donate.mapvehicles.VehiclesMapActivity;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.stoplist.SectionItem;
import opl.tnt.donate.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The Nearby tab: the stops closest to the device, grouped by route, with their arrivals. */
@RunWith(RobolectricTestRunner.class)
public class NearbyStopsJobTest {

    /** The shared lists and flags the tabs hand each other live in statics: each test starts clean. */
    @Before
    public void clearSharedState() {
        NearbyStops.setListOfStops(new ArrayList<Item>());
        Util.UTIL_INSTANCE.getNearestStops().clear();
        // The flag is reset to false because the first test asserts it becomes true after
        // mapNearby; a leftover true would let that assertion pass without the tab doing anything.
        Util.UTIL_INSTANCE.setSwitchedTonearestStops(false);
    }

    /** The device's location through the host's LocationManager, with the permissions granted. */
    public static void locate(double lat, double lon) {
        // Permissions are granted on the Application shadow rather than on an activity, so any
        // component created afterwards sees them as held.
        shadowOf((Application) AppHost.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location, then the GPS provider, are enabled on the shadow before simulateLocation, so
        // the simulated fix comes from a provider reported as usable.
        ShadowLocationManager manager = shadowOf((LocationManager) AppHost.context().getSystemService(Context.LOCATION_SERVICE));
        manager.setLocationEnabled(true);
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // The fix carries the current time instead of the Location default time of zero.
        here.setTime(System.currentTimeMillis());
        manager.simulateLocation(here);
    }

    /** A long press on the list row at position, then the context menu's choice. */
    private static void longPressAndChoose(ListView list, int position, int choice) {
        // getChildAt returns a child only once the list has been measured and laid out, which is
        // why the test lays the list out before any long press.
        list.showContextMenuForChild(list.getChildAt(position));
        // Under Robolectric the context menu shows as an alert dialog, so items are picked by
        // index; the test uses 0 for the vehicle map, 1 for similar stops, 2 for SMS, 3 for Find
        // and 4 for favourite.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        // Idling runs the work the chosen item posts to the main thread, so the started activity
        // or dialog exists when the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsClosestStopsByRouteWithArrivalsAndActsOnThem() {
        // These coordinates put the Dufferin St At Queen St West stop first, which the assertions
        // below expect.
        locate(43.64250, -79.42930);
        TextTCApp app = AppHost.launch().get();
        NearbyStops nearby = AppHost.startTab(app, NearbyStops.class).get();
        AppHost.settle();

        ListView list = nearby.getListView();
        // A fixed 480x1600 size gives the ListView room to create child views for the first rows;
        // without it getChildAt(1) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        AppHost.settle();
        ListAdapter rows = list.getAdapter();
        // Row 0 is a section header for route 29 and row 1 is its first stop, which shows the list
        // is grouped by route with the closest stop first.
        assertEquals("29", ((SectionItem) rows.getItem(0)).getTitle());
        Stop closest = (Stop) rows.getItem(1);
        assertEquals("Dufferin St At Queen St West", closest.getName());
        assertEquals("29", closest.getRouteTag());
        // The prediction text must start with a digit, so an arrival time was loaded rather than a
        // placeholder.
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.txtPrediction_StopListItem)).getText().toString().matches("\\d+.*"));

        // Choice 1 opens SimilarStops and passes the stop's tag as the stopTag extra.
        longPressAndChoose(list, 1, 1);
        Intent similar = shadowOf(nearby).getNextStartedActivity();
        assertEquals(SimilarStops.class.getName(), similar.getComponent().getClassName());
        assertEquals(closest.getTag(), similar.getStringExtra("stopTag"));
        // Choice 2 starts an sms: intent whose body is the stop id.
        longPressAndChoose(list, 1, 2);
        Intent sms = shadowOf(nearby).getNextStartedActivity();
        assertEquals("sms", sms.getData().getScheme());
        assertEquals(closest.getStopId(), sms.getStringExtra("sms_body"));
        longPressAndChoose(list, 1, 0);
        assertEquals(VehiclesMapActivity.class.getName(), shadowOf(nearby).getNextStartedActivity().getComponent().getClassName());
        // Choice 4 asks for confirmation; pressing the positive button and idling stores the
        // favourite through Util.dh.
        longPressAndChoose(list, 1, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Util.dh.isFavourited(closest));
        // Choice 3 switches the tab host to tab 1 and leaves the stop in Util for that tab to pick
        // up.
        longPressAndChoose(list, 1, 3);
        assertEquals(1, app.getTabHost().getCurrentTab());
        assertEquals(closest, Util.UTIL_INSTANCE.getSelectedStopToFind());

        // mapNearby is given a null view, so it must not read its argument; it moves to tab 3 and
        // hands the nearby list to the map through Util, setting the switched flag.
        nearby.mapNearby(null);
        assertEquals(3, app.getTabHost().getCurrentTab());
        assertEquals(NearbyStops.getListOfStops(), Util.UTIL_INSTANCE.getNearestStops());
        assertTrue(Util.UTIL_INSTANCE.isSwitchedTonearestStops());
    }

    @Test
    public void refreshGroupsAsThePreferenceSays() {
        locate(43.64250, -79.42930);
        TextTCApp app = AppHost.launch().get();
        ActivityController<NearbyStops> tab = AppHost.startTab(app, NearbyStops.class);
        AppHost.settle();
        // commit writes synchronously, unlike apply, so the pause and resume that follow read the
        // new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefGroupByRouteNearby", false).commit();
        // The test relies on the tab picking up the preference across this pause and resume,
        // before refreshNearby is called.
        tab.pause().resume();

        tab.get().refreshNearby(null);
        AppHost.settle();
        ListAdapter rows = tab.get().getListView().getAdapter();
        assertEquals("Dufferin St At Queen St West", ((Stop) rows.getItem(0)).getName());
        // With grouping off no row is a route title, so row 0 is the closest stop itself.
        for (int i = 0; i < rows.getCount(); i++) {
            assertFalse(((Item) rows.getItem(i)).isRouteTitle());
        }
    }

    @Test
    public void withoutLocationPermissionAsksThroughTheTabHostAndExplains() {
        // Asking for a rationale while permission is still missing sends the tab into its
        // explain-first branch.
        shadowOf(AppHost.context().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        TextTCApp app = AppHost.launch().get();
        NearbyStops nearby = AppHost.startTab(app, NearbyStops.class).get();
        AppHost.settle();

        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Required", shadowOf(hint).getTitle().toString());
        // The permission request is made through the tab host activity, not the tab, with the
        // request code asserted here.
        assertEquals(1448, shadowOf(app).getLastRequestedPermission().requestCode);
        // No adapter is set while permission is missing, so the list stays empty.
        assertNull(nearby.getListView().getAdapter());
    }

    @Test
    public void locationOffOpensTheLocationSettingsAndACancelIsExplained() {
        shadowOf((Application) AppHost.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager manager = shadowOf((LocationManager) AppHost.context().getSystemService(Context.LOCATION_SERVICE));
        // GPS and network are both off, so no provider can give a fix and the tab opens the
        // location settings screen for a result.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TextTCApp app = AppHost.launch().get();
        NearbyStops nearby = AppHost.startTab(app, NearbyStops.class).get();
        AppHost.settle();

        Intent settings = shadowOf(nearby).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Returning RESULT_CANCELED from settings drives the tab's result handling, which shows a
        // toast pointing to the map alternative.
        shadowOf(nearby).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You can still pin a custom location on the map."));
    }
}
