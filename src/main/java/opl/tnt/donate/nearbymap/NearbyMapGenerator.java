package opl.tnt.donate.nearbymap;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import opl.tnt.donate.NearbyStops;
import opl.tnt.donate.common.map.StopMarkerGenerator;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;

/**
 * Draws the shared list of nearby stops on NearbyMapActivity's map. Stops at the same place share
 * one marker, tagged with their List&lt;Stop&gt;. Each draw replaces the markers of the last one.
 */
class NearbyMapGenerator {
    private static final String TAG = "NearbyMapGenerator";

    private final NearbyMapActivity nearbyMapActivity;
    private final StopMarkerGenerator stopMarkerGenerator;
    private final List<Marker> stopMarkers = new ArrayList<>();
    private boolean requestedFetch = false;

    NearbyMapGenerator(NearbyMapActivity nearbyMapActivity) {
        this.nearbyMapActivity = nearbyMapActivity;
        this.stopMarkerGenerator = new StopMarkerGenerator(nearbyMapActivity);
    }

    /**
     * The markers are fresh when some are drawn and the nearby list they came from is not stale.
     */
    boolean hasFreshMapMarkers() {
        return !stopMarkers.isEmpty() && !NearbyStops.isListOfStopsStaleOrEmpty();
    }

    /**
     * Does nothing until the map is ready. The first draw with a stale or empty list also asks the
     * activity for the stops around the device; they come back through onNearbyStopsFound.
     */
    void drawNearbyStops() {
        if (nearbyMapActivity.map == null) {
            return;
        }
        if (!requestedFetch && NearbyStops.isListOfStopsStaleOrEmpty()) {
            requestedFetch = true;
            nearbyMapActivity.requestLocationAndFetchNearbyStops();
        }

        for (Marker marker : stopMarkers) {
            marker.remove();
        }
        stopMarkers.clear();

        Map<LatLng, List<Stop>> stopsByPlace = new LinkedHashMap<>();
        for (Item item : NearbyStops.getListOfStops()) {
            if (item.isRouteTitle()) {
                continue;
            }
            Stop stop = (Stop) item;
            LatLng place = stopMarkerGenerator.getLatLng(stop);
            if (place == null) {
                continue;
            }
            List<Stop> stopsHere = stopsByPlace.get(place);
            if (stopsHere == null) {
                stopsHere = new ArrayList<>();
                stopsByPlace.put(place, stopsHere);
            }
            stopsHere.add(stop);
        }

        for (List<Stop> stopsHere : stopsByPlace.values()) {
            Marker marker = nearbyMapActivity.map.addMarker(stopMarkerGenerator.createStopMarkerOption(stopsHere, false));
            marker.setTag(stopsHere);
            stopMarkers.add(marker);
        }
        Log.d(TAG, "Drew " + stopMarkers.size() + " stop markers.");
    }
}
