package opl.tnt.donate.common.map;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;

import opl.textc.R;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.MetricConversion;
import opl.tnt.donate.util.Util;

/**
 * Builds the map marker for a tapped stop and the small circle markers for other nearby stops.
 */
public class StopMarkerGenerator {

    private static final String TAG = "StopMarkerGenerator";
    private final IconGenerator iconGenerator;
    private final IconGenerator stopIconGenerator;
    private final View stopMarkerCircleView;

    public StopMarkerGenerator(Context context) {
        int iconMarkerPadding = (int) MetricConversion.dpToPx(context, 4);
        int textColor = ContextCompat.getColor(context, R.color.primaryText);

        // used to generate icons for stations
        iconGenerator = new IconGenerator(context);
        iconGenerator.setContentPadding(iconMarkerPadding, iconMarkerPadding, iconMarkerPadding, iconMarkerPadding);
        iconGenerator.setStyle(IconGenerator.STYLE_RED);
        iconGenerator.setColor(textColor);

        View markerView = View.inflate(context, R.layout.map_marker_stop_light, null);

        // used to generate a uniform icon for stops
        stopIconGenerator = new IconGenerator(context);
        stopIconGenerator.setContentView(markerView);
        // Without a background, the stop icon is just the inflated circle layout, not a bubble
        // around it.
        stopIconGenerator.setBackground(null);
        // This circle view is shared by every stop icon. Its alpha is changed before each makeIcon
        // call, so each rendered bitmap captures the alpha set for that stop.
        stopMarkerCircleView = markerView.findViewById(R.id.stop_marker_circle);

    }

    /**
     * stops must hold at least one element. The first stop supplies position, title and snippet,
     * and the icon text lists every stop that has both a route tag and a direction.
     */
    public MarkerOptions createStopMarkerOption(List<Stop> stops, boolean stationLookUpFailed) {
        Stop stop = stops.get(0);
        MarkerOptions options = new MarkerOptions();
        options.position(getLatLng(stop));
        if (stationLookUpFailed) {
            options.snippet("Tap to view predictions.");
        } else {
            options.snippet(stop.getDirection() + " " + stop.getRouteTag());
        }
        options.title(stop.getName());
        // For example, routes "504" East and "505" West give the icon text "504 E\n505 W".
        options.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(createIconTitle(stops))));
        return options;
    }

    /**
     * Each of the stops located near the device is drawn on map with an icon. Stops with the
     * same tag as [selectedStop] are skipped.
     *
     * @param selectedStop   -> The stop the user clicks on
     * @param map            -> The map to draw on
     * @param stopsNearDevice -> The stops near the device
     * @return A list of the markers representing the stops near the device drawn on map
     */
    public List<Marker> drawStops(Stop selectedStop, GoogleMap map, List<Stop> stopsNearDevice) {
        // Returns null rather than an empty list when map or selectedStop is missing.
        // stopsNearDevice must not be null.
        if (map == null || selectedStop == null) {
            return null;
        }
        List<Marker> markersDrawnOnMap = new ArrayList<>(stopsNearDevice.size());
        // set to true once the selected stop has been reached;
        // stops drawn after that are rendered opaque
        boolean mainStopHasBeenDrawn = false;
        for (Stop stop : stopsNearDevice) {
            // skip the stop with the same tag as the selected/tapped stop
            if (!selectedStop.getTag().equals(stop.getTag())) {
                Marker marker = drawStopCircleAsMarker(stop, map, mainStopHasBeenDrawn);
                if (marker == null) {
                    // stop cannot be drawn
                    continue;
                }

                markersDrawnOnMap.add(marker);
            } else {
                Log.v(TAG, "Stop was already drawn.");
                mainStopHasBeenDrawn = true;
            }
        }
        Log.d(TAG, "Drew all stops on map.");
        return markersDrawnOnMap;
    }


    private Marker drawStopCircleAsMarker(Stop stop, GoogleMap googleMap, boolean opaqueColor) {
        if (stop == null || googleMap == null) {
            return null;
        }

        // Empty coordinates give null here, but non-numeric ones throw instead of returning null.
        LatLng latLng = createLatLng(stop.getLat(), stop.getLon());
        if (latLng == null) {
            return null;
        }

        if (!opaqueColor) {
            // Set on every call because the shared view keeps whatever alpha the previous stop
            // left.
            stopMarkerCircleView.setAlpha(0.5f);
        } else {
            stopMarkerCircleView.setAlpha(1f);
        }
        Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng)
                .title(stop.getName())
                .snippet(stop.getDirection() + " " + stop.getRouteTag())
                .zIndex(0)
                .infoWindowAnchor(.5f, .4f)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(stopIconGenerator.makeIcon(null)))
        );

        marker.setTag(stop);
        return marker;
    }

    /**
     * Returns null for a null stop, missing coordinates, or coordinates that fail to parse. Parse
     * failures are reported rather than thrown.
     */
    public LatLng getLatLng(Stop stop) {
        if (stop == null ||
                stop.getLat() == null ||
                stop.getLon() == null) {
            return null;
        }
        try {
            double latitude = Double.parseDouble(stop.getLat());
            double longitude = Double.parseDouble(stop.getLon());
            return new LatLng(latitude, longitude);
        } catch (Exception e) {
            CrashReporter.report(e);
            return null;
        }
    }

    /**
     * Stops with no route tag or direction are left out. Only the first character of the direction
     * is kept.
     */
    private String createIconTitle(List<Stop> stops) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < stops.size(); i++) {
            Stop stop = stops.get(i);
            if (Util.IsNullOrEmpty(stop.getRouteTag()) || Util.IsNullOrEmpty(stop.getDirection())) {
                continue;
            }
            // Each entry after the first starts a new line, so no line is left blank at the end.
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(stop.getRouteTag()).append(" ");
            builder.append(stop.getDirection().substring(0, 1));
        }
        return builder.toString();
    }

    /**
     * Null or empty input gives null. Unparsable numbers throw NumberFormatException.
     */
    public static LatLng createLatLng(String lat, String lon) {
        if (Util.IsNullOrEmpty(lat) || Util.IsNullOrEmpty(lon)) {
            return null;
        }
        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);
        return new LatLng(latitude, longitude);
    }
}
