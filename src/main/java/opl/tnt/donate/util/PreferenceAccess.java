package opl.tnt.donate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

/**
 * Small stored values that are not user settings: the last known location, the last version code
 * seen and the new-maps switch. Values that must not follow the user to another device through a
 * backup live in a separate preferences file.
 */
public class PreferenceAccess {

    private static final String NON_BACKED_UP_PREFERENCES = "non_backed_up_prefs";
    /**
     * A setting declared in the preferences screen.
     */
    private static final String PREF_NEW_MAPS_ENABLED = "newMapsEnabled";
    private static final String PREF_LAST_VERSION_CODE = "lastVersionCode";
    private static final String PREF_LAST_LOCATION_LAT = "lastLocationLat";
    private static final String PREF_LAST_LOCATION_LON = "lastLocationLon";
    private static final String PREF_LAST_LOCATION_TIME = "lastLocationTime";

    private final SharedPreferences preferences;

    public PreferenceAccess(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getNonBackedUpPreferences(Context context) {
        return context.getSharedPreferences(NON_BACKED_UP_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isNewMapsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_NEW_MAPS_ENABLED, false);
    }

    /**
     * 0 when no version code was saved yet.
     */
    public static int getLastVersionCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREF_LAST_VERSION_CODE, 0);
    }

    public static void setLastVersionCode(Context context, int versionCode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_LAST_VERSION_CODE, versionCode).apply();
    }

    /**
     * Null when no location was saved yet. Only the position and its time are kept.
     */
    public Location getLastLocation() {
        if (!preferences.contains(PREF_LAST_LOCATION_LAT) || !preferences.contains(PREF_LAST_LOCATION_LON)) {
            return null;
        }
        Location location = new Location("saved");
        location.setLatitude(Double.longBitsToDouble(preferences.getLong(PREF_LAST_LOCATION_LAT, 0)));
        location.setLongitude(Double.longBitsToDouble(preferences.getLong(PREF_LAST_LOCATION_LON, 0)));
        location.setTime(preferences.getLong(PREF_LAST_LOCATION_TIME, 0));
        return location;
    }

    public void updateLastLocation(Location location) {
        preferences.edit()
                .putLong(PREF_LAST_LOCATION_LAT, Double.doubleToRawLongBits(location.getLatitude()))
                .putLong(PREF_LAST_LOCATION_LON, Double.doubleToRawLongBits(location.getLongitude()))
                .putLong(PREF_LAST_LOCATION_TIME, location.getTime())
                .apply();
    }
}
