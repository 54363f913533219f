/*
 * Shows a map centred on one stop, draws that stop and others from the stop's direction list, and
 * overlays live vehicle markers that are refetched every 20 seconds while the activity is started.
 * onCreate resolves the stop, falling back to the last stop opened in history, and closes the
 * activity if neither is usable; only then are the map fragment and refresher built. The refresher
 * calls onRefresh, which starts VehiclesAsyncTask; its result comes back through onVehiclesFetched
 * and is drawn by VehiclesMapGenerator, which reads this activity's map field directly. The stop,
 * showSharedRoutes and selectedVehicleId fields are shared by fetching, drawing and the click
 * handlers, and the toggle and direction buttons change them and then trigger an immediate fetch.
 */
package opl.tnt.donate.mapvehicles;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collections;
import java.util.List;

import opl.textc.R;
import opl.tnt.donate.common.map.CustomInfoWindowAdapter;
import opl.tnt.donate.common.map.StopMarkerGenerator;
import opl.tnt.donate.location.LocationSettingsHelper;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.StopHistoryController;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.refresher.Refreshable;
import opl.tnt.donate.util.refresher.Refresher;
import opl.tnt.donate.util.refresher.RepeatedRunnable;

public class VehiclesMapActivity extends FragmentActivity implements
        OnMapReadyCallback, VehiclesAsyncTask.VehiclesAsyncTaskListener, Refreshable {
    /**
     * Zoom of the initial camera built in initializeMapFragment.
     */
    public static final float DEFAULT_ZOOM_NEARBY = 15;

    private static final String TAG = "VehicleMapActivityL";
    /**
     * 20000 ms, so one vehicle fetch every 20 seconds while the refresher is running.
     */
    private static final int REFRESH_RATE_IN_MS = 20000;
    private VehiclesMapGenerator vehiclesMapGenerator;
    private StopMarkerGenerator stopMarkerGenerator;
    /**
     * False limits fetching and icon text to the stop's own route; the toggle button flips it, and
     * both VehiclesAsyncTask and drawVehicles receive it.
     */
    private boolean showSharedRoutes = false;
    private Button toggleRouteModeButton;
    /**
     * Vehicle id of the last tapped vehicle marker; each redraw removes and recreates every
     * marker, so this id is used afterwards to reopen that vehicle's info window.
     */
    private String selectedVehicleId;
    private View vehicleProgressBar;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicles_map);

        toggleRouteModeButton = (Button) findViewById(R.id.toggle_route_mode);
        vehicleProgressBar = findViewById(R.id.vehicle_progress_bar);

        stopMarkerGenerator = new StopMarkerGenerator(getApplicationContext());
        vehiclesMapGenerator = new VehiclesMapGenerator(this);

        stop = SharedResources.getStopToDisplayVehicles();

        // A stop that fails invalidStop is reported and replaced by the last stop opened from
        // history.
        if (invalidStop()) {
            CrashReporter.report(new IllegalStateException("Stop was null - using backup"));
            Toast.makeText(this, "Warning, unable to find current stop, using last stop in Find tab.", Toast.LENGTH_LONG).show();
            stop = StopHistoryController.openLastStop(this);
        }

        // Second check after the fallback; finishing and returning here means the map, refresher
        // and ads are never set up, and Android then skips onStart, so the unset refresher is not
        // touched.
        if (invalidStop()) {
            CrashReporter.report(new IllegalStateException("Stop was null - closing activity"));
            Toast.makeText(this, "Could not find stop, please try again or contact support", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        initializeMapFragment();
        initRefresher();
        Util.MaybeShowAdmobAd(this);
        loadAdView();
    }

    private void loadAdView() {
        // Pro builds add no banner, leaving adView null, which onDestroy checks for.
        if (Constants.IS_PRO) {
            return;
        }

        LinearLayout viewWrapper = (LinearLayout) findViewById(R.id.view_wrapper_vehicles);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);
        // Index 0 puts the banner first in the wrapper layout.
        viewWrapper.addView(adView, 0);
        // Ad failures are only reported, so the map still opens without a banner.
        try {
            AdRequest request = ((SharedResources) getApplicationContext()).getAdRequest();
            adView.loadAd(request);
        } catch (Exception e) {
            CrashReporter.report(e);
        }

        try {
            adView.getLayoutParams().height = AdSize.SMART_BANNER.getHeightInPixels(this);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    private boolean invalidStop() {
        // Rejects a null stop, a null direction or latitude, or a blank direction; for example a
        // direction of "  " trims to empty and fails. Longitude is not checked here, but a bad one
        // is caught when parsed in initializeMapFragment.
        return stop == null || stop.getDirection() == null || stop.getLat() == null || stop.getDirection().trim().isEmpty();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs a fetch at once and restarts the periodic refresh; onStop pauses it again.
        vehicleRefresher.resumeAndRunRefresher();
        invalidateToggleRouteModeButton();
    }

    private void invalidateToggleRouteModeButton() {
        // With shared routes shown, the button offers a return to the stop's route; a route tag of
        // "504" gives "View 504 only".
        @SuppressLint("DefaultLocale") String toggleText = showSharedRoutes
                ? String.format("View %s only", stop.getRouteTag())
                : "View other vehicles";
        toggleRouteModeButton.setText(toggleText);
    }

    private Refresher vehicleRefresher;
    private Stop stop;

    private void initializeMapFragment() {
        try {
            // Latitude and longitude are stored as strings; a null or unparseable value throws and
            // lands in the catch, which shows a toast and leaves the activity without a map.
            LatLng myLatLng = new LatLng(Double.parseDouble(stop.getLat()), Double.parseDouble(stop.getLon()));
            CameraPosition cameraPosition = new CameraPosition.Builder().target(myLatLng).zoom(DEFAULT_ZOOM_NEARBY).build();
            GoogleMapOptions mapOptions = new GoogleMapOptions().camera(cameraPosition);
            SupportMapFragment mapFragment = SupportMapFragment.newInstance(mapOptions);
            getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
            // onMapReady runs later, after the fragment is attached; until then map stays null.
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            Toast.makeText(this, "Please contact support if you see this issue.", Toast.LENGTH_LONG).show();
            CrashReporter.report(e);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        vehicleRefresher.pauseRefresher();
    }

    @Override
    protected void onDestroy() {
        // The banner's web view holds this activity until it is destroyed.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    protected GoogleMap map;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored where VehiclesMapGenerator reads it; its drawVehicles does nothing while this is
        // still null.
        map = googleMap;

        enableMyLocation();
        configureUiSettings();
        drawStop();
        drawOtherStops();

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Vehicle markers carry their id as a String tag; any other marker, such as the
                // untagged stop marker from drawStop, clears the selection.
                if (marker.getTag() instanceof String) {
                    selectedVehicleId = (String) marker.getTag();
                } else {
                    selectedVehicleId = null;
                }


                // Returning false keeps the map's default tap behaviour of showing the info window
                // and moving the camera to the marker.
                return false;
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map clears the selection, so the next refresh does not reopen an
                // info window.
                selectedVehicleId = null;
            }
        });
    }

    private void drawOtherStops() {
        // Stops come from selectStopsOnDirection with this stop's direction and route tag, and are
        // drawn relative to the current stop.
        List<Stop> otherStops = Util.dh.selectStopsOnDirection(stop.getDirection(), stop.getRouteTag());
        stopMarkerGenerator.drawStops(stop, map, otherStops);
    }

    private void drawStop() {
        MarkerOptions stopMarkerOptions = stopMarkerGenerator.createStopMarkerOption(Collections.singletonList(stop), false);
        map.addMarker(stopMarkerOptions);
    }

    private void initRefresher() {
        vehicleRefresher = new Refresher(TAG, REFRESH_RATE_IN_MS);
        // The runnable calls back onRefresh on this activity through the Refreshable interface.
        vehicleRefresher.setRunnable(new RepeatedRunnable(vehicleRefresher, this));
    }

    private void enableMyLocation() {
        if (map == null) {
            return;
        }

        enableLocation(true);
    }

    private void enableLocation(boolean locationEnabled) {
        // Without location permission the my-location layer stays off, since the Maps API rejects
        // setMyLocationEnabled without it.
        if (!LocationSettingsHelper.isLocationPermissionsGranted(this)) {
            return;
        }

        map.setMyLocationEnabled(locationEnabled);
    }


    private void configureUiSettings() {
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        map.setTrafficEnabled(false);
        map.setBuildingsEnabled(false);
        // Info windows show the title and snippet that VehiclesMapGenerator sets on each vehicle
        // marker.
        map.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));
    }


    public void onBackButtonPressed(View view) {
        finish();
    }

    @Override
    public void onVehiclesFetched(List<VehicleLocation> vehicles) {
        // A null or empty result only hides the spinner and shows a toast; drawVehicles is not
        // called, so markers from the previous fetch stay on the map.
        if (vehicles == null || vehicles.isEmpty()) {
            vehicleProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(this, "There were no vehicles to show.", Toast.LENGTH_SHORT).show();
            return;
        }

        vehicleProgressBar.setVisibility(View.INVISIBLE);
        Log.d(TAG, "Drawing vehicles...");
        vehiclesMapGenerator.drawVehicles(vehicles, stop.getDirection(), showSharedRoutes);
        // Runs after drawing because the old selected marker was just removed and a new one put in
        // its place.
        refreshCurrentInfoWindow();
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Fetching vehicles...");
        // The task runs asynchronously; the progress bar stays visible until onVehiclesFetched
        // hides it.
        VehiclesAsyncTask.run(stop, showSharedRoutes, this);
        vehicleProgressBar.setVisibility(View.VISIBLE);
    }

    private void refreshCurrentInfoWindow() {
        Marker markerForCurrentInfoWindow = vehiclesMapGenerator.getVehicleIdToMarkers().get(selectedVehicleId);
        // The lookup can run with a null id, which the HashMap accepts and answers with no marker;
        // this check then requires both a non-empty id and a found marker.
        if (!Util.IsNullOrEmpty(selectedVehicleId) && markerForCurrentInfoWindow != null) {
            markerForCurrentInfoWindow.showInfoWindow();
        }
    }

    public void onToggleRouteModeClicked(View view) {
        // Flipping the mode fetches immediately rather than waiting up to 20 seconds for the next
        // cycle.
        showSharedRoutes = !showSharedRoutes;
        invalidateToggleRouteModeButton();
        vehicleRefresher.resumeAndRunRefresher();
    }

    public void onSwitchDirectionClicked(View view) {
        // Only the four compass names are swapped, ignoring case, so "east" becomes "West"; any
        // other direction string is left as it is but a fetch still runs. The change is made on
        // the stop object itself.
        if (stop.getDirection().equalsIgnoreCase("North")) {
            stop.setDirection("South");
        } else if (stop.getDirection().equalsIgnoreCase("East")) {
            stop.setDirection("West");
        } else if (stop.getDirection().equalsIgnoreCase("West")) {
            stop.setDirection("East");
        } else if (stop.getDirection().equalsIgnoreCase("South")) {
            stop.setDirection("North");
        }

        vehicleRefresher.resumeAndRunRefresher();
    }
}
