// Stand-in for the old Google Maps add-on (com.google.android.maps), which is not served.
// Knows the device's location while enabled: the newest last known location of the enabled
// providers of the host's LocationManager.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
    private final LocationManager locationManager;
    private boolean enabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        enabled = true;
        return !locationManager.getProviders(true).isEmpty();
    }

    public void disableMyLocation() {
        enabled = false;
    }

    public GeoPoint getMyLocation() {
        if (!enabled) {
            return null;
        }
        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest == null ? null : new GeoPoint((int) (newest.getLatitude() * 1E6), (int) (newest.getLongitude() * 1E6));
    }
}
