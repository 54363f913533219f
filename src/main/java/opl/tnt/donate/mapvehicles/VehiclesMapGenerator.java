/*
 * Turns fetched vehicle locations into markers with generated icons on the activity's map, keeping
 * a map from vehicle id to marker so each redraw first removes the previous markers and the
 * activity can reopen the selected vehicle's info window. The constructor inflates the marker
 * layouts once and configures IconGenerator instances, which are then reused for every icon; each
 * icon is rendered from the same view, so its arrow is rotated to the vehicle's heading just
 * before rendering. drawPaths draws one polyline through a list of stops in list order.
 */
package opl.tnt.donate.mapvehicles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opl.textc.R;
import opl.tnt.donate.common.map.StopMarkerGenerator;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.MetricConversion;
import opl.tnt.donate.util.Util;

class VehiclesMapGenerator {

    private static final String GREY_900 = "#212121";
    private final ImageView trainArrowImageView;
    private final ImageView busArrowImageView;
    private final View trainIdTextView;
    private final View busIdTextView;
    private final IconGenerator trainIconGenerator;
    private final IconGenerator busIconGenerator;

    /**
     * Multiplying by and adding the same grey turns dark pixels into that grey, so a black arrow
     * renders as #212121.
     */
    private static final ColorFilter GREY_900_FILTER = new LightingColorFilter(Color.parseColor(GREY_900), Color.parseColor(GREY_900));
    private final VehiclesMapActivity vehiclesMapActivity;
    /**
     * Keys are vehicle ids, which are also set as marker tags so the activity's click listener can
     * map a marker back to its entry here.
     */
    private final Map<String, Marker> vehicleIdToMarkers = new HashMap<>();
    private final float pathLineThicknessPx;
    private final int mapItemColor;

    VehiclesMapGenerator(VehiclesMapActivity vehiclesMapActivity) {
        this.vehiclesMapActivity = vehiclesMapActivity;
        Context applicationContext = vehiclesMapActivity.getApplicationContext();

        View trainView = View.inflate(applicationContext, R.layout.map_marker_streetcar, null);
        View busView = View.inflate(applicationContext, R.layout.map_marker_bus, null);
        trainArrowImageView = (ImageView) trainView.findViewById(R.id.directionImage);
        busArrowImageView = (ImageView) busView.findViewById(R.id.directionImage);
        // IconGenerator writes the text passed to makeIcon into the view with the amu_text id.
        busIdTextView = busView.findViewById(R.id.amu_text);
        trainIdTextView = trainView.findViewById(R.id.amu_text);


        busIconGenerator = new IconGenerator(applicationContext);
        busIconGenerator.setContentView(busView);

        trainIconGenerator = new IconGenerator(applicationContext);
        trainIconGenerator.setContentView(trainView);

        int style = IconGenerator.STYLE_DEFAULT;
        busIconGenerator.setStyle(style);
        busIconGenerator.setTextAppearance(R.style.vehicleIdTextStyle);
        trainIconGenerator.setStyle(style);
        trainIconGenerator.setTextAppearance(R.style.vehicleIdTextStyle);

        busArrowImageView.setColorFilter(GREY_900_FILTER);
        trainArrowImageView.setColorFilter(GREY_900_FILTER);

        // No background or padding, so the icon shows only the arrow and text.
        trainArrowImageView.setBackground(null);
        trainArrowImageView.setPadding(0, 0, 0, 0);

        busArrowImageView.setBackground(null);
        busArrowImageView.setPadding(0, 0, 0, 0);
        // Path width of 3 dp converted to pixels for this device.
        pathLineThicknessPx = MetricConversion.pxFromDp(applicationContext, 3);
        mapItemColor = ContextCompat.getColor(applicationContext, R.color.colorAccent);
    }

    void drawVehicles(List<VehicleLocation> vehicles, String stopDirection, boolean showSharedRoutes) {
        // Returns before the map is ready; an empty list also returns here, leaving the current
        // markers in place.
        if (vehiclesMapActivity == null || vehiclesMapActivity.map == null || vehicles == null || vehicles.isEmpty()) {
            return;
        }

        // All old markers are removed before the new set is added, so each vehicle appears once
        // per fetch.
        for (Marker marker : vehicleIdToMarkers.values()) {
            marker.remove();
        }

        vehicleIdToMarkers.clear();

        for (VehicleLocation v : vehicles) {
            MarkerOptions vehicleOption = createVehicleMarkerOption(v, stopDirection, showSharedRoutes);

            // Vehicles with missing or unparseable coordinates get no marker.
            if (vehicleOption == null) {
                continue;
            }

            Marker marker = vehiclesMapActivity.map.addMarker(vehicleOption);
            marker.setTag(v.getId());
            vehicleIdToMarkers.put(v.getId(), marker);
        }
    }

    private String formatVehicleIconText(VehicleLocation vehicle, String directionLetter, boolean showSharedRoutes) {
        // Example with route "504" and id "4123": letter "N" and shared routes gives "504N-4123";
        // letter "N" without shared routes gives "N-4123"; an empty letter with shared routes
        // gives "504-4123".
        String directionAndHyphen = Util.IsNullOrEmpty(directionLetter) ? directionLetter : directionLetter + "-";
        String routeAndHyphen = showSharedRoutes ? vehicle.getRouteTag() : "";

        if (showSharedRoutes && Util.IsNullOrEmpty(directionLetter)) {
            routeAndHyphen += "-";
        }

        return routeAndHyphen + directionAndHyphen + vehicle.getId();
    }

    private MarkerOptions createVehicleMarkerOption(VehicleLocation vehicle, String stopDirection, boolean showSharedRoutes) {
        LatLng latLng = getLatLng(vehicle);
        if (latLng == null) {
            return null;
        }

        // A null or unparseable heading leaves the rotation at 0.
        float heading = 0;
        try {
            heading = Float.parseFloat(vehicle.getHeading());
        } catch (Exception ignored) {

        }
        // The arrow view is shared by every icon, so the rotation must be set before makeIcon
        // below renders it.
        trainArrowImageView.setRotation(heading);

        String directionLetter = Direction.GetLetter(vehicle.getDirTag(), vehicle.getRouteTag());

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.snippet(createSnippet(vehicle));
        markerOptions.title(createTitle(vehicle, stopDirection, directionLetter));

        IconGenerator iconGenerator = trainIconGenerator;
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(formatVehicleIconText(vehicle, directionLetter, showSharedRoutes))));
        return markerOptions;
    }


    private String createSnippet(VehicleLocation vehicle) {
        // Example: 12 seconds since the last report gives "Updated 12 sec ago".
        return String.format("Updated %s sec ago", vehicle.getSecsSinceReport());
    }

    private String createTitle(VehicleLocation vehicle, String stopDirection, String dirLetter) {
        // Example: route "504", letter "N", stop direction "East" and id "4123" give "504N East -
        // 4123".
        return String.format("%s%s %s - %s", vehicle.getRouteTag(), dirLetter, stopDirection, vehicle.getId());
    }

    private LatLng getLatLng(VehicleLocation vehicle) {
        LatLng latLng;
        try {
            // Null coordinates return null without a report; parse failures are reported and also
            // return null.
            if (vehicle == null || vehicle.getLat() == null || vehicle.getLon() == null) {
                return null;
            }

            double latDouble = Double.parseDouble(vehicle.getLat());
            double lonDouble = Double.parseDouble(vehicle.getLon());

            latLng = new LatLng(latDouble, lonDouble);
        } catch (Exception e) {
            CrashReporter.report(e);
            return null;
        }
        return latLng;
    }

    /**
     * Returns the live map, so callers see markers from later redraws.
     */
    Map<String, Marker> getVehicleIdToMarkers() {
        return vehicleIdToMarkers;
    }

    /**
     * Returns false when there is no stop list or the map is not ready, and true once a line has
     * been added.
     */
    public boolean drawPaths(List<Stop> stops) {
        if (stops == null || vehiclesMapActivity.map == null) {
            return false;
        }

        int length = stops.size();
        // Sized for every stop and filled from the front; with 5 stops where 1 lacks coordinates,
        // count ends at 4 and copyOf passes a 4-point line.
        LatLng[] latLngs = new LatLng[length];
        // A stop without coordinates is left out, so the line has no null point.
        int count = 0;
        for (int i = 0; i < length; i++) {
            Stop stop = stops.get(i);
            LatLng latLng = StopMarkerGenerator.createLatLng(stop.getLat(), stop.getLon());
            if (latLng == null) {
                continue;
            }
            latLngs[count++] = latLng;
        }

        // Width and colour are the values computed once in the constructor.
        vehiclesMapActivity.map.addPolyline(new PolylineOptions()
                .add(Arrays.copyOf(latLngs, count))
                .width(pathLineThicknessPx)
                .color(mapItemColor));

        return true;
    }
}
