/*
 * Shows a map of transit stops near the user or near a chosen map point, and lets the user search
 * again or jump to the vehicles for the last opened stop. onCreate builds the map fragment
 * centered on the best known location. onMapReady configures the map, draws stops through
 * NearbyMapGenerator and wires the info-window and camera-idle listeners. Searches go through
 * fetchNearbyStops, which records lastUsedLocation and starts a GenericGetNearbyStopsTask whose
 * callback redraws the markers. New locations arrive through the notifier registered in onResume
 * and unregistered in onPause, and two static flags let other screens force a refetch on the next
 * resume.
 */
package opl.tnt.donate.nearbymap;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import opl.textc.R;
import opl.tnt.donate.MyStops;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.common.map.CustomInfoWindowAdapter;
import opl.tnt.donate.location.LocationApplicationManager;
import opl.tnt.donate.location.LocationNotifier;
import opl.tnt.donate.location.LocationSettingsHelper;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.AlertDialogTips;
import opl.tnt.donate.util.PreferenceAccess;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.StopHistoryController;
import opl.tnt.donate.util.Util;

public class NearbyMapActivity extends FragmentActivity implements
        OnMapReadyCallback, LocationNotifier.LocationListener,  GenericGetNearbyStopsTask.NearbyStopsListener {

    public static final String TAG = "NearbyMapActivityTag";
    public static final float DEFAULT_ZOOM_NEARBY = 17f;


    protected GoogleMap map;
    private View target;
    private View searchNearby;
    private Button viewVehicles;
    /**
     * Static, so it is shared by every instance: invalidateStopMarkers sets it, and the next
     * onResume that has a lastUsedLocation clears it and refetches.
     */
    private static boolean invalidatedStopMarkers = false;
    /**
     * Set when an info window with several stops opens the similar-stops screen, and cleared by
     * invalidateStopMarkers.
     */
    private static boolean openedSimilarStopsActivity = false;
    /**
     * Point of the most recent search, or the manager's location taken in onMapReady; the search
     * buttons and the new-location checks measure against it.
     */
    private Location lastUsedLocation;

    private SharedResources sharedResources;

    private TextTCApp parent;

    private LocationSettingsHelper locationSettingsHelper;
    private NearbyMapGenerator nearbyMapGenerator;
    private PreferenceAccess prefAccess;

    private LocationApplicationManager locationApplicationManager;

    private Stop stopToViewVehicles;

    public static void invalidateStopMarkers() {
        invalidatedStopMarkers = true;
        openedSimilarStopsActivity = false;
    }

    public static boolean isOpenedSimilarStopsActivity() {
        return openedSimilarStopsActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_maps);


        this.sharedResources = (SharedResources) getApplicationContext();
        this.locationSettingsHelper = new LocationSettingsHelper(this);
        this.prefAccess = new PreferenceAccess(this);
        
        if (PreferencesUtil.isGpsAlert()) {
            this.locationSettingsHelper.checkLocationSettings();
        }

        parent = (TextTCApp) getParent();
        nearbyMapGenerator = new NearbyMapGenerator(this);

        this.target = findViewById(R.id.target);
        this.searchNearby = findViewById(R.id.search_nearby);
        this.viewVehicles = findViewById(R.id.view_vehicles);

        // Must run before initializeMapFragment, which reads this manager to pick the starting
        // camera position.
        if (getApplication() instanceof SharedResources) {
            this.locationApplicationManager = ((SharedResources) getApplication()).getLocationApplicationManager();
        }

        initializeMapFragment();

        Util.setVolumeStream(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (parent != null) {
            parent.getLocationUtil().getNotifier().register(this);
        }

        // Without a remembered location there is nothing to refetch, so the flag stays set until a
        // resume that has one.
        if (invalidatedStopMarkers && lastUsedLocation != null) {
            invalidatedStopMarkers = false;
            Log.w(TAG, "Stop map markers were invalidated.");
            fetchNearbyStops(lastUsedLocation);
        }

        // Recomputed on every resume, so the button names the route and direction of the stop the
        // user opened last.
        stopToViewVehicles = StopHistoryController.openLastStop(this);
        if (stopToViewVehicles != null) {
            this.viewVehicles.setText(String.format("View vehicles %s-%s", stopToViewVehicles.getRouteTag(), stopToViewVehicles.getDirection()));
            this.viewVehicles.setVisibility(View.VISIBLE);
        } else {
            this.viewVehicles.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (parent != null) {
            parent.getLocationUtil().getNotifier().unregister(this);
        }
    }

    private void initializeMapFragment() {
        // Center the map on the best location known right now: the current one if available,
        // otherwise the last one saved in preferences.
        Location lastUsedLocation = null;
        // This local shadows the field of the same name; the field itself is not set here.
        if (locationApplicationManager != null) {
            lastUsedLocation = locationApplicationManager.getLocation();
        }
        if (lastUsedLocation == null) {
            lastUsedLocation = prefAccess.getLastLocation();
        }

        SupportMapFragment mapFragment;

        // Create a GoogleMapOptions with initial setting.
        if (lastUsedLocation != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(LocationSettingsHelper.fromLocation(lastUsedLocation))
                    .zoom(DEFAULT_ZOOM_NEARBY)
                    .build();
            GoogleMapOptions options = new GoogleMapOptions().camera(cameraPosition);

            mapFragment = SupportMapFragment.newInstance(options);
        } else {
            // No location from the phone or from prefs, so fall back to a fixed default spot.
            LatLng location = new LatLng(43.667610, -79.399815);
            mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions()
                    .camera(new CameraPosition.Builder().target(location).zoom(DEFAULT_ZOOM_NEARBY).build()));
        }

        // Uses replace rather than add, so the map container ends up holding a single map
        // fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.map, mapFragment)
                .commit();

        // onMapReady runs later, once the map is ready; until then map stays null, which several
        // methods guard against.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onBackPressed() {
        try {
            // tabTracker acts as a stack of visited tabs: with [A, B, C], C is removed and the app
            // switches to B; with only [A], A is removed and default back handling runs. Any
            // exception, such as one from a null tracker or a missing parent, also falls back to
            // default back handling.
            int tabTrackerSize = sharedResources.tabTracker.size();

            if (sharedResources.tabTracker != null && tabTrackerSize >= 2) {
                TextTCApp parent = (TextTCApp) getParent();
                sharedResources.tabTracker.remove(tabTrackerSize - 1);
                parent.switchTab(sharedResources.tabTracker.get(sharedResources.tabTracker.size() - 1));
            } else {
                if (tabTrackerSize > 0) {
                    sharedResources.tabTracker.remove(tabTrackerSize - 1);
                }
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results so LocationSettingsHelper can react to the location-settings request it
        // may have started from onCreate.
        this.locationSettingsHelper.handleActivityResults(requestCode, resultCode, this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        enableMyLocation();
        configureUiSettings();
        // Draws right away, before any search this screen starts has finished.
        nearbyMapGenerator.drawNearbyStops();

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Object tag = marker.getTag();
                // Only markers tagged with a list of stops react here; markers with any other tag
                // do nothing.
                if (tag instanceof List) {
                    // This was an info window with multiple stops. Let's open a special activity to
                    // break them down.
                    List<Stop> stopsAtThisLocation = (List<Stop>) tag;
                    if (!stopsAtThisLocation.isEmpty() &&
                            stopsAtThisLocation.get(0) instanceof Stop) {
                        Stop stop = stopsAtThisLocation.get(0);
                        Util.startSimilarStopActivity(NearbyMapActivity.this, stop);
                        NearbyMapActivity.openedSimilarStopsActivity = true;
                    }
                }
            }
        });

        this.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                toggleSearchButtons();
            }
        });

        // Gives toggleSearchButtons a reference point even before the first search, while keeping
        // a location an earlier search already recorded.
        if (this.lastUsedLocation == null && locationApplicationManager != null) {
            this.lastUsedLocation = locationApplicationManager.getLocation();
        }

        AlertDialogTips.showVehicleMapTip(this);
    }

    void toggleSearchButtons() {
        if (lastUsedLocation == null) {
            // No location to compare the camera against yet.
            return;
        }

        Location cameraLocation =
                LocationSettingsHelper.fromLatLng(this.map.getCameraPosition().target);

        float distance = lastUsedLocation.distanceTo(cameraLocation);
        // distanceTo returns metres, so a camera 250 m away shows both the target and the
        // search-nearby views, while one 150 m away hides both.
        boolean isFarFromLocation = distance > 200;
        target.setVisibility(isFarFromLocation ? View.VISIBLE : View.INVISIBLE);
        searchNearby.setVisibility(!isFarFromLocation ? View.INVISIBLE : View.VISIBLE);
    }

    void requestLocationAndFetchNearbyStops() {
        Location myLocation = null;
        if (this.locationApplicationManager != null) {
            myLocation = this.locationApplicationManager.getLocation();
        }
        if (myLocation != null) {
            fetchNearbyStops(myLocation);
        } else {
            Log.d(TAG, "No location found, unable to fetch nearby stops.");
            // Without a location nothing is fetched now; a location request is made instead.
            parent.getLocationUtil().requestLocation();
        }
    }

    private void fetchNearbyStops(Location location) {
        // Recorded before the task runs, so the buttons and the new-location checks compare
        // against the searched point even while the search is still in progress.
        this.lastUsedLocation = location;
        Util.executeAsyncTask(new GenericGetNearbyStopsTask(this, location, this));
    }

    /**
     * Enables the My Location layer if location permissions have been granted.
     */
    private void enableMyLocation() {
        if (map == null) {
            return;
        }
        enableLocation(true);
    }

    private void enableLocation(boolean enabled) {
        // setMyLocationEnabled needs location permission, so it is called only once permission has
        // been granted.
        if (!LocationSettingsHelper.isLocationPermissionsGranted(this)) {
            // No permission granted, just bail on trying to enable.
            return;
        }
        map.setMyLocationEnabled(enabled);
    }

    private void configureUiSettings() {
        this.map.getUiSettings().setCompassEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.getUiSettings().setRotateGesturesEnabled(false);
        this.map.getUiSettings().setMapToolbarEnabled(false);
        map.setTrafficEnabled(false);
        map.setBuildingsEnabled(false);
        this.map.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));
    }
    
    @Override
    public void onNewLocationFound(Location location) {
        Log.d(TAG, "New location found.");
        // Locations are dropped while another tab is the parent's current activity.
        if (parent.getCurrentActivity() != this || location == null) {
            Log.d(TAG, "Ignoring new location or location was null.");
            return;
        }
        if (this.map == null) {
            Log.d(TAG, "Map was null.");
            return;
        }
        
        // A search at a chosen point, marked with the custom provider, is not overridden by the
        // device location while its markers are fresh.
        if (lastUsedLocation != null && LocationSettingsHelper.LOCATION_PROVIDER_CUSTOM.equalsIgnoreCase(lastUsedLocation.getProvider()) &&
                nearbyMapGenerator.hasFreshMapMarkers()) {
            Log.d(TAG, "Last location was custom, so let's not search nearby by current location.");
            return;
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
                location.getLatitude(), location.getLongitude()), DEFAULT_ZOOM_NEARBY);

        map.animateCamera(cameraUpdate);

        // The camera still follows the new location above; only the refetch is skipped, and only
        // when the markers are fresh and the point has moved less than 200 by areFarApart's
        // measure.
        if (nearbyMapGenerator.hasFreshMapMarkers() && lastUsedLocation != null && !MyStops.areFarApart(location, lastUsedLocation, 200)) {
            Log.i(TAG, "Ignoring new location b/c markers are not stale and new location is not much far part.");
            return;
        }

        fetchNearbyStops(location);
    }

    @Override
    public void onNearbyStopsFound(ArrayList<Item> nearbyStops) {
        // The passed list is not used here; the generator redraws without it.
        nearbyMapGenerator.drawNearbyStops();
    }

    public void searchNearby(View view) {
        if (map == null) {
            return;
        }

        Location mapCenterLocation =
                LocationSettingsHelper.fromLatLng(this.map.getCameraPosition().target);
        // Stores the map center through updateLastLocation; getLastLocation is the fallback that
        // initializeMapFragment reads when the manager has no location.
        if (!LocationSettingsHelper.isLocationPermissionsGranted(this)) {
            // Without location permission, save the map center as the last location.
            prefAccess.updateLastLocation(mapCenterLocation);
        }

        fetchNearbyStops(mapCenterLocation);
    }

    public void viewVehicles(View view) {
        // Set in onResume from the stop history; null means there is no stop to show vehicles for,
        // and in that case the button is invisible.
        if (stopToViewVehicles == null) {
            return;
        }
        AlertDialogTips.showVehicleMapAgainTip(this);
        Util.viewVehicleMapActivity(this, stopToViewVehicles);

    }
}
