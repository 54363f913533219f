/*
 * Shows each of three map tips only while its own boolean flag in the default shared preferences
 * is unset, and sets that flag as soon as the tip appears. All three public methods go through
 * showOnce, and only showUpgradeMapsTip passes its result on.
 */
package opl.tnt.donate.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The map tips. Each one is shown once; a preference flag remembers that it was.
 */
public class AlertDialogTips {
    /**
     * Separate keys let each tip be shown once, whatever happens to the others.
     */
    private static final String PREF_UPGRADE_MAPS_TIP = "shownUpgradeMapsTip";
    private static final String PREF_VEHICLE_MAP_TIP = "shownVehicleMapTip";
    private static final String PREF_VEHICLE_MAP_AGAIN_TIP = "shownVehicleMapAgainTip";

    /**
     * True if the tip was shown now.
     */
    public static boolean showUpgradeMapsTip(Activity activity) {
        return showOnce(activity, PREF_UPGRADE_MAPS_TIP, "New Maps",
                "A newer map with nearby stops and live vehicles is available. Turn on 'New maps' under Settings, then restart the app.");
    }

    public static void showVehicleMapTip(Activity activity) {
        showOnce(activity, PREF_VEHICLE_MAP_TIP, "Map Tip",
                "Tap a stop to see its arrivals. Move the map and tap 'Search here' for the stops around it. "
                        + "'View vehicles' shows the live vehicles of the last stop you opened.");
    }

    public static void showVehicleMapAgainTip(Activity activity) {
        showOnce(activity, PREF_VEHICLE_MAP_AGAIN_TIP, "Vehicle Map",
                "You can come back to the vehicles of your last stop at any time with the 'View vehicles' button on this map.");
    }

    private static boolean showOnce(Activity activity, String key, String title, String message) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key reads as false, so on a fresh install every tip is shown once.
        if (preferences.getBoolean(key, false)) {
            return false;
        }
        GeneralAlertDialogUtil.createAlertDialog(title, message, activity);
        // The flag is set as soon as the dialog appears, not when it is closed, so a tip dismissed
        // unread still counts as shown.
        preferences.edit().putBoolean(key, true).apply();
        return true;
    }
}
