// Stand-in for Google Maps' GoogleMapOptions (play-services-maps): the served library needs Google
// Play services, which this host lacks. Holds the map's starting camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    private CameraPosition camera;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }
}
