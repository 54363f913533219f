package opl.tnt.donate.location;

import android.location.Location;
import android.util.Log;

/**
 * Responsible for updating and maintaining the current location of the user in order to minimize
 * requests.
 */
public class LocationApplicationManager {

    public static final String TAG = "LocationAppManager";

    // two minutes
    private static final int MIN_BEFORE_LOCATION_STALE = 2;
    private long locationTimestamp = 0;
    private Location location = null;

    public boolean isLocationStale() {
        if (location == null) {
            Log.d(TAG, "Location is null, therefore it is stale.");
            return true;
        }
        // Stale after 2 * 60 * 1000 = 120000 ms. A location set 119 s ago is fresh, and one set
        // 121 s ago is stale.
        return (System.currentTimeMillis() - locationTimestamp) > (MIN_BEFORE_LOCATION_STALE * 60 * 1000);
    }

    /**
     *
     * @return
     *  Returns the current location of the user, or null if the location is stale or
     *  has not been set yet.
     */
    public Location getLocation() {
        if(isLocationStale()){
            return null;
        }
        return location;
    }

    /**
     * Package-private, so only code in the location package can replace the location. The
     * timestamp is reset on each update.
     */
    void updateLocation(Location location){
        this.location = location;
        this.locationTimestamp = System.currentTimeMillis();
    }

}
