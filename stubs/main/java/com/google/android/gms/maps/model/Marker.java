// Stand-in for Google Maps' Marker (play-services-maps): the served library needs Google Play
// services, which this host lacks. A marker kept in its map's list until removed.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public void remove() {
        infoWindowShown = false;
        map.getMarkers().remove(this);
    }

    /** Only one info window is open at a time: opening this one closes the others. */
    public void showInfoWindow() {
        for (Marker marker : map.getMarkers()) {
            marker.infoWindowShown = marker == this;
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
