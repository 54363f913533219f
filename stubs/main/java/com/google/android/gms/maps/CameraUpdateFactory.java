// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps): the served one throws "not
// initialized" without Google Play services, which this host lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
