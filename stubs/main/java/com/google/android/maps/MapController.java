// Stand-in for the old Google Maps add-on (com.google.android.maps), which is not served.
// Moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setZoom(int zoomLevel) {
        mapView.zoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
        mapView.invalidate();
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    /** Nothing is drawn, so the animation ends at once. */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }
}
