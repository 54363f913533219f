/*
 * Mirrors settings and one-time flags from the default shared preferences into static fields, so
 * any code can read them through static getters without a context. setupPrefs fills the fields.
 * Until it runs, each getter returns its field's initial value, which equals the default load
 * uses. Each edit method writes its key with apply and then sets the matching field, so a read
 * right after an edit sees the new value, while editPrefGeneral instead reloads every field.
 * Values written through other code paths appear only after the next load.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

/**
 * Reads the app's settings and one-time tip flags from the default shared preferences.
 * setupPrefs loads them into static fields, so the static getters answer without a context;
 * each edit writes its key and updates its field. The settings' keys and defaults are the ones
 * the preferences screen (R.layout.preferences) declares.
 */
public class PreferencesUtil {
    // Settings declared in the preferences screen.
    private static final String KEY_SHORTCUTS = "shortcuts";
    /**
     * Keys must match the preference screen entries exactly: a key that matches nothing always
     * reads back its default, since a missing key returns the fallback.
     */
    private static final String KEY_SORT_STOPS = "lstPrefSortStops";
    private static final String KEY_GPS_ALERT = "gpsAlert";
    private static final String KEY_NUM_ROUTES = "numRoutes";
    private static final String KEY_DISTANCE_BETWEEN = "distanceBetween";
    private static final String KEY_GROUP_BY_ROUTE_NEARBY = "prefGroupByRouteNearby";
    private static final String KEY_CLOCK_TIME = "clockTime";
    private static final String KEY_SIMPLE_INTERFACE = "simpleInterface";
    private static final String KEY_MAP_CHOICE = "mapChoice";
    private static final String KEY_DIRECTION_MODE = "lstDirectionMode";
    private static final String KEY_ROUTE_INPUT_NUMBER = "routeInputNumber";
    private static final String KEY_AUTO_KEY = "chkboxAutoKey";
    private static final String KEY_SMS_CONFIRMATION = "chkboxPrefSMSConfirmation";
    private static final String KEY_ROBOT_VOICE = "robotVoice";
    private static final String KEY_VIBRATE_EACH_MINUTE = "vibrateOnEachMinute";
    private static final String KEY_VIB_DURATION = "lstVibDuration";
    private static final String KEY_VOLUME = "volume";
    private static final String KEY_VOLUME_SWITCHER = "volumeSwitcher";
    private static final String KEY_DING_DONG = "doDingDong";

    // State kept by the app itself.
    private static final String KEY_SHOWN_FAVS_BY_LOCATION = "shownFavsByLocation";
    /**
     * Keys for flags and counters the app sets itself; they live in the same default preferences
     * file as the settings, so load reads them together.
     */
    private static final String KEY_SHOWN_SORT_FAV_TIP = "shownSortFavTip";
    private static final String KEY_DIR_TIP = "dirTipPref";
    private static final String KEY_CACHE_TIP = "cacheTipPref";
    private static final String KEY_LONG_PRESS_MONITOR_TIP = "shownLongPressMonitorTip";
    private static final String KEY_UPLOAD_ROUTE_TIP = "shownUploadRouteTip";
    private static final String KEY_NEARBY_MSG = "shownNearbyMsg";
    private static final String KEY_THERE_YET_TIP = "shownThereYetTip";
    private static final String KEY_ADVANCED_TIP = "advancedTipShown";
    /**
     * Read with getInt, so the stored value must be an int; editNumTimerUsed writes it that way.
     */
    private static final String KEY_NUM_TIMER_USED = "numTimerUsed";
    private static final String KEY_CURR_STOP_FOR_TIMER = "currStopForTimer";

    /**
     * Initial values equal the defaults that load passes, so getters called before setupPrefs give
     * the same answers as for an empty preferences file.
     */
    private static String shortcut = "bothEnabled";
    private static String lstPrefSortStops = "stop_tag, direction";
    private static boolean gpsAlert = true;
    private static String numRoutes = "10";
    private static String distanceBetween = "4";
    private static boolean prefGroupByRouteNearby = true;
    private static boolean clockTime = false;
    private static boolean simpleInterface = false;
    private static String mapChoice = "letMeChoose";
    private static String lstDirectionMode = "simple";
    private static boolean routeInputNumber = false;
    private static boolean chkboxAutoKey = true;
    private static boolean chkboxPrefSMSConfirmation = true;
    private static boolean robotVoiceEnabled = true;
    private static boolean vibrateOnEachMinute = false;
    private static String lstVibDuration = "2";
    /**
     * Held as the decimal text of an AudioManager stream constant; getVolumeNotificationSource
     * parses it back to an int.
     */
    private static String volume = String.valueOf(AudioManager.STREAM_RING);
    private static boolean volumeSwitcherEnabled = false;
    private static boolean doDingDong = true;

    private static boolean shownFavsByLocation = false;
    private static boolean shownSortFavTip = false;
    private static boolean dirTipShown = false;
    private static boolean shownCacheTip = false;
    private static boolean shownLongPressMonitorTip = false;
    private static boolean shownUploadRouteTip = false;
    private static boolean shownNearbyMsg = false;
    private static boolean shownThereYetTip = false;
    private static boolean advancedTipShown = false;
    /**
     * Stays 0 until load reads the stored count.
     */
    private static int numTimerUsed = 0;
    private static String currStopForTimer = "";

    /**
     * The default preferences of the context given to instance; every edit method writes to this
     * file.
     */
    private final SharedPreferences preferences;

    private PreferencesUtil(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each call builds a new object, but all of them share the static fields, so an edit made
     * through one is seen by every getter.
     */
    public static PreferencesUtil instance(Context context) {
        return new PreferencesUtil(context);
    }

    /**
     * Fills every static field from the default preferences of the given context; call it before
     * relying on the getters.
     */
    public void setupPrefs(Context context) {
        load(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Static so that editPrefGeneral can reuse it with the instance's preferences. Each read falls
     * back to the same default as the field's initial value. A key stored with a different type
     * makes its get call throw ClassCastException.
     */
    private static void load(SharedPreferences p) {
        shortcut = p.getString(KEY_SHORTCUTS, "bothEnabled");
        lstPrefSortStops = p.getString(KEY_SORT_STOPS, "stop_tag, direction");
        gpsAlert = p.getBoolean(KEY_GPS_ALERT, true);
        numRoutes = p.getString(KEY_NUM_ROUTES, "10");
        distanceBetween = p.getString(KEY_DISTANCE_BETWEEN, "4");
        prefGroupByRouteNearby = p.getBoolean(KEY_GROUP_BY_ROUTE_NEARBY, true);
        clockTime = p.getBoolean(KEY_CLOCK_TIME, false);
        simpleInterface = p.getBoolean(KEY_SIMPLE_INTERFACE, false);
        mapChoice = p.getString(KEY_MAP_CHOICE, "letMeChoose");
        lstDirectionMode = p.getString(KEY_DIRECTION_MODE, "simple");
        routeInputNumber = p.getBoolean(KEY_ROUTE_INPUT_NUMBER, false);
        chkboxAutoKey = p.getBoolean(KEY_AUTO_KEY, true);
        chkboxPrefSMSConfirmation = p.getBoolean(KEY_SMS_CONFIRMATION, true);
        robotVoiceEnabled = p.getBoolean(KEY_ROBOT_VOICE, true);
        vibrateOnEachMinute = p.getBoolean(KEY_VIBRATE_EACH_MINUTE, false);
        lstVibDuration = p.getString(KEY_VIB_DURATION, "2");
        volume = p.getString(KEY_VOLUME, String.valueOf(AudioManager.STREAM_RING));
        volumeSwitcherEnabled = p.getBoolean(KEY_VOLUME_SWITCHER, false);
        doDingDong = p.getBoolean(KEY_DING_DONG, true);

        // Tip flags default to false, meaning the tip has not been shown yet.
        shownFavsByLocation = p.getBoolean(KEY_SHOWN_FAVS_BY_LOCATION, false);
        shownSortFavTip = p.getBoolean(KEY_SHOWN_SORT_FAV_TIP, false);
        dirTipShown = p.getBoolean(KEY_DIR_TIP, false);
        shownCacheTip = p.getBoolean(KEY_CACHE_TIP, false);
        shownLongPressMonitorTip = p.getBoolean(KEY_LONG_PRESS_MONITOR_TIP, false);
        shownUploadRouteTip = p.getBoolean(KEY_UPLOAD_ROUTE_TIP, false);
        shownNearbyMsg = p.getBoolean(KEY_NEARBY_MSG, false);
        shownThereYetTip = p.getBoolean(KEY_THERE_YET_TIP, false);
        advancedTipShown = p.getBoolean(KEY_ADVANCED_TIP, false);
        numTimerUsed = p.getInt(KEY_NUM_TIMER_USED, 0);
        currStopForTimer = p.getString(KEY_CURR_STOP_FOR_TIMER, "");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background;
     * callers then set their static field, so reads in this process see the change immediately.
     */
    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Values "bothEnabled", "bothDisabled", "rightDisabled" or "leftDisabled".
     */
    public static String getShortcut() {
        // Returns the cached value, which changes only through setupPrefs or editPrefGeneral,
        // since no edit method writes this key.
        return shortcut;
    }

    /**
     * An ORDER BY term for the favourites query, or Util.SORT_BY_DISTANCE.
     */
    public static String getLstPrefSortStops() {
        return lstPrefSortStops;
    }

    /**
     * The file is written first and the field after, both on the caller's thread, so
     * getLstPrefSortStops returns the new order at once.
     */
    public void editSortFavChoice(String order) {
        putString(KEY_SORT_STOPS, order);
        lstPrefSortStops = order;
    }

    public static boolean isShownFavsByLocation() {
        return shownFavsByLocation;
    }

    public void editShownSortFavouritesByLocation(boolean shown) {
        putBoolean(KEY_SHOWN_FAVS_BY_LOCATION, shown);
        shownFavsByLocation = shown;
    }

    public static boolean isShownSortFavTip() {
        return shownSortFavTip;
    }

    public void editShownSortFavTip(boolean shown) {
        putBoolean(KEY_SHOWN_SORT_FAV_TIP, shown);
        shownSortFavTip = shown;
    }

    public static boolean isDirTipShown() {
        return dirTipShown;
    }

    public void editDirTip(boolean shown) {
        putBoolean(KEY_DIR_TIP, shown);
        dirTipShown = shown;
    }

    /**
     * No edit method here sets this flag; it changes only when cacheTipPref is stored and load
     * runs again, for example through editPrefGeneral("cacheTipPref", true).
     */
    public static boolean isShownCacheTip() {
        return shownCacheTip;
    }

    /**
     * Writes any boolean key, then reloads every field so the matching getter sees it.
     */
    public void editPrefGeneral(String key, boolean value) {
        // The value is always written as a boolean, so using a key that load reads as a String or
        // int makes the reload throw ClassCastException.
        putBoolean(key, value);
        // Reloading every field lets any boolean setting change without a dedicated edit method,
        // at the cost of one read per key.
        load(preferences);
    }

    public static boolean isGpsAlert() {
        return gpsAlert;
    }

    /**
     * The maximum number of nearby routes, as a String (DataHelper parses it).
     */
    public static String getNumRoutes() {
        // Kept as text, the form in which list preferences store their values; a caller that
        // parses it must handle a non-numeric string.
        return numRoutes;
    }

    /**
     * The stops kept per nearby route, as a String (DataHelper parses it).
     */
    public static String getDistanceBetween() {
        return distanceBetween;
    }

    public static boolean isPrefGroupByRouteNearby() {
        return prefGroupByRouteNearby;
    }

    public static boolean isClockTime() {
        return clockTime;
    }

    public void editClockTime(boolean clock) {
        putBoolean(KEY_CLOCK_TIME, clock);
        clockTime = clock;
    }

    public static boolean isSimpleInterface() {
        return simpleInterface;
    }

    /**
     * Values "letMeChoose", "realtime" or "allStops".
     */
    public static String getMapChoice() {
        return mapChoice;
    }

    public void editMapChoice(String choice) {
        putString(KEY_MAP_CHOICE, choice);
        mapChoice = choice;
    }

    public static int getNumTimerUsed() {
        return numTimerUsed;
    }

    /**
     * Example: with 4 stored and loaded, one call makes the count 5 in memory and in the file;
     * without a prior load the field starts at 0 and writes 1 over the stored count.
     */
    public void editNumTimerUsed() {
        numTimerUsed++;
        preferences.edit().putInt(KEY_NUM_TIMER_USED, numTimerUsed).apply();
    }

    /**
     * The AudioManager stream the timer speaks on, or -999 for vibration only.
     */
    public static int getVolumeNotificationSource() {
        // A stored string that does not parse falls back to the ring stream instead of failing;
        // -999 parses like any other number and is returned as is.
        try {
            return Integer.parseInt(volume);
        } catch (NumberFormatException e) {
            return AudioManager.STREAM_RING;
        }
    }

    /**
     * The same setting as getVolumeNotificationSource, as stored.
     */
    public static String getVolume() {
        return volume;
    }

    public static boolean isDoDingDong() {
        return doDingDong;
    }

    public void editDingdong(boolean dingDong) {
        putBoolean(KEY_DING_DONG, dingDong);
        doDingDong = dingDong;
    }

    public void editSMSConfirmation(boolean confirm) {
        putBoolean(KEY_SMS_CONFIRMATION, confirm);
        chkboxPrefSMSConfirmation = confirm;
    }

    public static boolean isChkboxPrefSMSConfirmation() {
        return chkboxPrefSMSConfirmation;
    }

    /**
     * Values "simple" or "advanced" ("normal" from older versions is migrated at launch).
     */
    public static String getLstDirectionMode() {
        return lstDirectionMode;
    }

    public void editDirectionMode(String mode) {
        putString(KEY_DIRECTION_MODE, mode);
        lstDirectionMode = mode;
    }

    /**
     * No serial key is accepted: this build has no licence server, so every key is refused and
     * nothing is stored.
     */
    public boolean editCdKey(String key) {
        return false;
    }

    public static boolean isShownLongPressMonitorTip() {
        return shownLongPressMonitorTip;
    }

    public void editShownLongPressMonitorTip(boolean shown) {
        putBoolean(KEY_LONG_PRESS_MONITOR_TIP, shown);
        shownLongPressMonitorTip = shown;
    }

    public static boolean isShownUploadRouteTip() {
        return shownUploadRouteTip;
    }

    public void editShownUploadRouteTip(boolean shown) {
        putBoolean(KEY_UPLOAD_ROUTE_TIP, shown);
        shownUploadRouteTip = shown;
    }

    public static boolean isShownNearbyMsg() {
        return shownNearbyMsg;
    }

    public void editShownNearbyMsg(boolean shown) {
        putBoolean(KEY_NEARBY_MSG, shown);
        shownNearbyMsg = shown;
    }

    public static boolean isShownThereYetTip() {
        return shownThereYetTip;
    }

    public void editShownThereYetTip(boolean shown) {
        putBoolean(KEY_THERE_YET_TIP, shown);
        shownThereYetTip = shown;
    }

    /**
     * The primitive field is autoboxed, so the Boolean returned is never null.
     */
    public static Boolean isAdvancedTipShown() {
        return advancedTipShown;
    }

    public void editAdvancedTip(boolean shown) {
        putBoolean(KEY_ADVANCED_TIP, shown);
        advancedTipShown = shown;
    }

    public static boolean isRouteInputNumber() {
        return routeInputNumber;
    }

    public static boolean isChkboxAutoKey() {
        return chkboxAutoKey;
    }

    public static boolean isRobotVoiceEnabled() {
        return robotVoiceEnabled;
    }

    public static boolean isVibrateOnEachMinute() {
        return vibrateOnEachMinute;
    }

    /**
     * Seconds of the final vibration, as a String.
     */
    public static String getLstVibDuration() {
        return lstVibDuration;
    }

    public static boolean isVolumeSwitcherEnabled() {
        return volumeSwitcherEnabled;
    }

    /**
     * Returns the value as of the last load, or empty when none was stored; no method in this
     * class writes it.
     */
    public static String getCurrStopForTimer() {
        return currStopForTimer;
    }
}
