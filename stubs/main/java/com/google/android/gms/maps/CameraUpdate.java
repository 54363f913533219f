// Stand-in for Google Maps' CameraUpdate (play-services-maps): the served library needs Google
// Play services, which this host lacks. A move of the camera to a target at a zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition.Builder().target(target).zoom(zoom).build();
    }
}
