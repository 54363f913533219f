/*
 * Robolectric tests of VehiclesMapActivity, opened the way the app opens it. open() turns the
 * start request from Util.viewVehicleMapActivity into a built activity and lets queued work finish
 * so the map already holds its markers. vehicleMarkers keeps only the vehicle markers, and the
 * tests read the stop's own marker separately at index 0. The first test covers titles, snippets,
 * a 20-second refresh, route mode and the direction switch. The others compare route mode with the
 * live feed and cover the fallback when no stop was handed over.
 */
package opl.tnt.donate.mapvehicles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import opl.textc.R;
import opl.tnt.donate.AppHost;
import opl.tnt.donate.NearbyStopsJobTest;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.StopHistoryController;
import opl.tnt.donate.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The vehicles of a stop's route on a map, refreshed every 20 s. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesMapJobTest {

    /** Opens the vehicle map for the stop as the app does, from the screen that shows the stop. */
    private static VehiclesMapActivity open(TextTCApp app, Stop stop) {
        // The shadow application records the started intent instead of launching anything, so
        // getNextStartedActivity can hand it to buildActivity below.
        Util.viewVehicleMapActivity(app, stop);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() drives the activity through its create, start and resume steps, so the map
        // exists before pending work is settled.
        VehiclesMapActivity map = Robolectric.buildActivity(VehiclesMapActivity.class, intent).setup().get();
        // Callers read markers as soon as this returns, so queued looper and background work is
        // run first.
        AppHost.settle();
        return map;
    }

    /** The vehicle markers: those tagged with a vehicle id. */
    private static List<Marker> vehicleMarkers(VehiclesMapActivity activity) {
        List<Marker> vehicles = new ArrayList<Marker>();
        for (Marker marker : activity.map.getMarkers()) {
            // Keeping only markers with a String tag is what separates vehicles from the other
            // markers on the map.
            if (marker.getTag() instanceof String) {
                vehicles.add(marker);
            }
        }
        return vehicles;
    }

    @Test
    public void showsTheRoutesVehiclesRefreshesAndSwitchesDirection() {
        TextTCApp app = AppHost.launch().get();
        // Index 2 is the third northbound stop of route 29.
        Stop stop = Util.dh.selectStopsOnDirection("North", "29").get(2);
        VehiclesMapActivity activity = open(app, stop);

        // The stop's own marker is expected to be first in the map's marker list.
        assertEquals(stop.getName(), activity.map.getMarkers().get(0).getTitle());
        List<Marker> north = vehicleMarkers(activity);
        assertFalse(north.isEmpty());
        for (Marker vehicle : north) {
            // 29's vehicles 8603-8605 run north (the second half of its list)
            assertTrue(vehicle.getTitle(), vehicle.getTitle().matches("29 North - 860[345]"));
            // The snippet gives the report's age in whole seconds, for example "Updated 5 sec
            // ago".
            assertTrue(vehicle.getSnippet(), vehicle.getSnippet().matches("Updated \\d+ sec ago"));
        }

        // Advancing the main looper's clock by 20 seconds runs the scheduled refresh without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        AppHost.settle();
        List<Marker> refreshed = vehicleMarkers(activity);
        assertFalse(refreshed.isEmpty());
        // At least one marker from before the refresh must be gone from the map, which shows that
        // the refresh redrew the vehicles rather than keeping the old markers.
        assertFalse(activity.map.getMarkers().containsAll(north));

        // After the click the label offers the way back to route 29 alone, which shows that route
        // mode is on.
        activity.findViewById(R.id.toggle_route_mode).performClick();
        AppHost.settle();
        assertEquals("View 29 only", ((TextView) activity.findViewById(R.id.toggle_route_mode)).getText().toString());
        // The handler is called with a null View, so it has to work without its argument.
        activity.onSwitchDirectionClicked(null);
        AppHost.settle();
        for (Marker vehicle : vehicleMarkers(activity)) {
            // After the switch, only southbound vehicles 8600 to 8602 may appear.
            assertTrue(vehicle.getTitle(), vehicle.getTitle().matches("29 South - 860[012]"));
        }

        // The back handler finishes the activity.
        activity.onBackButtonPressed(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void routeModeAddsTheVehiclesOfEveryRouteAtTheStop() throws Exception {
        TextTCApp app = AppHost.launch().get();
        // Index 6 of the eastbound 501 stops is a stop that route 504 also serves, so route mode
        // has a second route to add.
        Stop river = Util.dh.selectStopsOnDirection("East", "501").get(6);
        VehiclesMapActivity activity = open(app, river);
        assertEquals("View other vehicles", ((TextView) activity.findViewById(R.id.toggle_route_mode)).getText().toString());

        activity.onToggleRouteModeClicked(null);
        AppHost.settle();
        assertEquals("View 501 only", ((TextView) activity.findViewById(R.id.toggle_route_mode)).getText().toString());
        TreeSet<String> shown = new TreeSet<String>();
        for (Marker vehicle : vehicleMarkers(activity)) {
            // The route tag is the first space-separated word of a title such as "29 North -
            // 8603".
            shown.add(vehicle.getTitle().split(" ")[0]);
        }
        // What the feed has now for both routes at that stop (501 and 504 do not run all night)
        TreeSet<String> running = new TreeSet<String>();
        // Sets of route tags are compared instead of counts. The test therefore still holds at
        // hours when only one route, or neither, has vehicles in the feed.
        for (VehicleLocation vehicle : Util.getVehicleLocations(new Vector<String>(List.of("501", "504")), "East")) {
            running.add(vehicle.getRouteTag());
        }
        assertEquals(running, shown);
    }

    @Test
    public void withoutAStopItShowsTheLastStopOpenedInFindOrCloses() {
        TextTCApp app = AppHost.launch().get();
        // With no stop handed over and no last stop saved by this test yet, the activity has
        // nothing to show.
        SharedResources.setStopToDisplayVehicles(null);
        // Android runs no onStart after a finish() in onCreate
        assertTrue(Robolectric.buildActivity(VehiclesMapActivity.class).create().get().isFinishing());
        assertEquals("Could not find stop, please try again or contact support", ShadowToast.getTextOfLatestToast());

        Stop lastInFind = Util.dh.selectStopsOnDirection("South", "29").get(3);
        // The saved last stop is the fallback, because the shared stop is still null.
        StopHistoryController.saveLastStop(app, lastInFind);
        // The activity is built without an intent, so only the saved history can supply the stop.
        VehiclesMapActivity activity = Robolectric.buildActivity(VehiclesMapActivity.class).setup().get();
        AppHost.settle();
        assertTrue(ShadowToast.showedToast("Warning, unable to find current stop, using last stop in Find tab."));
        assertEquals(lastInFind.getName(), activity.map.getMarkers().get(0).getTitle());
    }
}
