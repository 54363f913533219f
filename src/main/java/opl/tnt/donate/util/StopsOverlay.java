package opl.tnt.donate.util;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;
import java.util.List;

import opl.tnt.donate.MapsActivity;
import opl.tnt.donate.TextTCApp;

/**
 * The stops, vehicles or target stops drawn on the old map with one marker. Items are taken in as
 * they are added, so getItem sees them at once; populateNow and deleteAllStops take in the list
 * again.
 */
public class StopsOverlay extends ItemizedOverlay<StopOverlayItem> {
    private final List<StopOverlayItem> items = new ArrayList<StopOverlayItem>();
    private boolean drawTextTitle = false;

    /**
     * isVehicles is true for the overlays of vehicle arrows. The activity, the tab host and that
     * flag are for acting on taps, which the stand-in map does not hand to items.
     */
    public StopsOverlay(Drawable defaultMarker, MapsActivity mapsActivity, TextTCApp ttcApp,
                        boolean isVehicles) {
        super(defaultMarker);
    }

    /**
     * Whether the items' titles are drawn beside their markers: on for nearby stops, off for a
     * route.
     */
    public void setDrawTextTitle(boolean drawTextTitle) {
        this.drawTextTitle = drawTextTitle;
    }

    public void addOverlay(StopOverlayItem item) {
        items.add(item);
        populate();
    }

    public void populateNow() {
        populate();
    }

    public void deleteAllStops() {
        items.clear();
        populate();
    }

    @Override
    protected StopOverlayItem createItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }
}
