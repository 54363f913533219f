// Stand-in for the old Google Maps add-on (com.google.android.maps), which is not served.
// Turns the MapView's pixels into points, on the Web Mercator world of 256 << zoom pixels.
package com.google.android.maps;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public GeoPoint fromPixels(int x, int y) {
        double world = 256.0 * (1L << mapView.getZoomLevel());
        GeoPoint center = mapView.getMapCenter();
        double centerLat = Math.toRadians(center.getLatitudeE6() / 1E6);
        double centerX = (center.getLongitudeE6() / 1E6 + 180) / 360 * world;
        double centerY = (1 - Math.log(Math.tan(centerLat) + 1 / Math.cos(centerLat)) / Math.PI) / 2 * world;
        double worldX = centerX + x - mapView.getWidth() / 2.0;
        double worldY = centerY + y - mapView.getHeight() / 2.0;
        double lon = worldX / world * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / world))));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }
}
