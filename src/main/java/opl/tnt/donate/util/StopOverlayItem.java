package opl.tnt.donate.util;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;

/**
 * A point of a StopsOverlay on the old map: a stop, a vehicle or a chosen location. Only the stop
 * is kept; the direction tag and vehicle that callers pass are not read back.
 */
public class StopOverlayItem extends OverlayItem {
    private final Stop stop;

    public StopOverlayItem(GeoPoint point, String title, String snippet, Stop stop, String dirTag,
                           VehicleLocation vehicle) {
        super(point, title, snippet);
        this.stop = stop;
    }

    /**
     * Null for vehicles and chosen locations.
     */
    public Stop getStop() {
        return stop;
    }
}
