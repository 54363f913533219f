/*
 * Robolectric tests of NearbyMapActivity, started as a tab on an empty static stop list, once
 * after a location fix and once without one. markerTitled finds a marker by title or fails.
 * searchHereAtQueenAndDufferin moves the camera, which makes the search button visible, taps it
 * and checks that route 29's stop is marked. The first test follows a combined two-route marker
 * into SimilarStops, checks that searching replaces the earlier markers, and checks that the
 * vehicles button opens the map for the last stop saved in history.
 */
package opl.tnt.donate.nearbymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import opl.textc.R;
import opl.tnt.donate.AppHost;
import opl.tnt.donate.NearbyStops;
import opl.tnt.donate.NearbyStopsJobTest;
import opl.tnt.donate.SimilarStops;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.mapvehicles.VehiclesMapActivity;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.StopHistoryController;
import opl.tnt.donate.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The map tab on SDK 29 and up: nearby stop markers, search here, all routes at a stop, vehicles. */
@RunWith(RobolectricTestRunner.class)
public class NearbyMapJobTest {

    /**
     * Scans in marker order and returns the first exact title match. The AssertionError names the
     * title, so a failure shows which stop was not marked.
     */
    private static Marker markerTitled(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** Moves the map to Queen St West at Dufferin St and taps "Search here": route 29's stop is marked there. */
    private static void searchHereAtQueenAndDufferin(NearbyMapActivity nearbyMap) {
        // Zoom level 17 is centred on the corner, away from the located position.
        nearbyMap.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.64250, -79.42930), 17));
        // Idling lets the camera move finish and its listeners run before the button's visibility
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        View searchHere = nearbyMap.findViewById(R.id.search_nearby);
        assertEquals(View.VISIBLE, searchHere.getVisibility());
        searchHere.performClick();
        AppHost.settle();
        // A marker's tag is the list of stops at its position, and the first entry must be on
        // route 29.
        assertEquals("29", ((Stop) ((List<?>) markerTitled(nearbyMap.map, "Dufferin St At Queen St West").getTag()).get(0)).getRouteTag());
    }

    @Test
    public void marksNearbyStopsSearchesHereAndOpensStopsAndVehicles() {
        // An empty static stop list keeps stops left over from an earlier test off the map.
        NearbyStops.setListOfStops(new ArrayList<Item>());
        // The fix is set before launch, so the tab starts with the camera on that position.
        NearbyStopsJobTest.locate(43.65757, -79.35647);
        TextTCApp app = AppHost.launch().get();
        Stop lastInFind = Util.dh.selectStopsOnDirection("North", "29").get(2);
        // The vehicles button later uses this saved stop.
        StopHistoryController.saveLastStop(app, lastInFind);
        ActivityController<NearbyMapActivity> tab = AppHost.startTab(app, NearbyMapActivity.class);
        NearbyMapActivity nearbyMap = tab.get();
        AppHost.settle();
        // The camera is at the searched location: nothing to search here yet.
        assertEquals(View.INVISIBLE, nearbyMap.findViewById(R.id.search_nearby).getVisibility());

        // 501 and 504 stop at the same place on Queen St East at River St: one marker holds both.
        Marker river = markerTitled(nearbyMap.map, "Queen St East At River St");
        List<?> stopsThere = (List<?>) river.getTag();
        assertEquals(2, stopsThere.size());
        assertEquals(new HashSet<String>(Arrays.asList("501", "504")), new HashSet<String>(Arrays.asList(
                ((Stop) stopsThere.get(0)).getRouteTag(), ((Stop) stopsThere.get(1)).getRouteTag())));
        // Calling the map's info-window listener directly has the same effect as tapping the
        // window.
        nearbyMap.map.getOnInfoWindowClickListener().onInfoWindowClick(river);
        Intent similar = shadowOf(nearbyMap).getNextStartedActivity();
        assertEquals(SimilarStops.class.getName(), similar.getComponent().getClassName());
        // Both routes share stop tag 3109, which SimilarStops receives.
        assertEquals("3109", similar.getStringExtra("stopTag"));

        searchHereAtQueenAndDufferin(nearbyMap);
        // A search clears the earlier markers before adding new ones.
        assertFalse(nearbyMap.map.getMarkers().contains(river));

        Button vehicles = nearbyMap.findViewById(R.id.view_vehicles);
        // The label is built from the saved stop's route and direction, 29 and North.
        assertEquals("View vehicles 29-North", vehicles.getText().toString());
        vehicles.performClick();
        assertEquals(VehiclesMapActivity.class.getName(), shadowOf(nearbyMap).getNextStartedActivity().getComponent().getClassName());
        // The vehicle map reads its stop from SharedResources, so the click must store the saved
        // stop there first.
        assertEquals(lastInFind.getTag(), SharedResources.getStopToDisplayVehicles().getTag());
        assertTrue(nearbyMap.map.isMyLocationEnabled());
    }

    @Test
    public void withoutALocationFixSearchHereListsTheStopsAroundThePinnedCentre() {
        // No locate() call is made here, so the search can only use the camera's centre.
        NearbyStops.setListOfStops(new ArrayList<Item>());
        TextTCApp app = AppHost.launch().get();
        NearbyMapActivity nearbyMap = AppHost.startTab(app, NearbyMapActivity.class).get();
        searchHereAtQueenAndDufferin(nearbyMap);
    }
}
