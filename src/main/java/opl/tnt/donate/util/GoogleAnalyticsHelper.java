/*
 * Sends named analytics events and user properties to Firebase Analytics through one static
 * FirebaseAnalytics handle that initialize sets. Every trackEvent overload ends in the
 * four-argument version. That version drops names over 32 characters, returns quietly with a
 * warning until the handle exists, builds an optional parameter bundle and then logs the event.
 * trackEventSafe is the exception: it initializes the handle on demand from the given Context, and
 * it truncates and lowercases the name first, so a long name is shortened instead of dropped.
 * Event holds the name constants that callers pass in.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleAnalyticsHelper {

    // log output
    private final static String TAG = "GoogleAnalyticsHelper";

    private final static boolean OVERRIDE_DEBUG = false;

    /**
     * Shared by all static methods and null until initialize runs; every logging path checks it
     * before use, so events sent earlier are lost rather than queued.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    /**
     * Upper bound on event name length: trackEvent rejects longer names, and trackEventSafe cuts
     * names down to this length.
     */
    private static final int MAX_CHAR_EVENT_NAME = 32;
    /**
     * getBundle keeps a value only when it is strictly shorter than this, so at most 36 characters
     * are sent.
     */
    private static final int MAX_CHAR_VALUE = 37;

    /**
     * Event name constants in lower snake case; a constant's string can differ from its
     * identifier, and the string is what gets reported.
     */
    public static class Event {
        public static final String EVENT_SYNC_PROCESS_FAIL = "sync_process_fail";
        public static final String EVENT_SYNC_PROCESS_SKIP_OFFLINE = "sync_process_skip_offline";
        public static final String EVENT_SYNC_PROCESS_SKIP_DISABLED = "sync_process_skip_disabled";
        public static final String EVENT_SYNC_DELTAS_SUCCESS = "sync_deltas_success";
        public static final String EVENT_SYNC_REG_LIGHT_SUCCESS = "sync_reg_light_success";
        public static final String EVENT_SYNC_REG_LIGHT_FAIL = "sync_reg_light_fail";
        public static final String EVENT_SYNC_REG_HEAVY_SUCCESS = "sync_reg_heavy_success";
        public static final String EVENT_SYNC_REG_HEAVY_LOAD_FAVS_FAIL = "sync_reg_heavy_load_favs_fail";
        public static final String EVENT_SYNC_REG_HEAVY_SAVE_FAVS_FAIL = "sync_reg_heavy_save_favs_fail";
        public static final String EVENT_SYNC_REG_HEAVY_MANUAL = "sync_reg_heavy_manual";
        public static final String EVENT_SYNC_REGULAR_AS_BACKUP = "sync_regular_as_backup";
        public static final String EVENT_SYNC_REGULAR_SKIPPED = "sync_regular_skipped";
        public static final String EVENT_NON_NULL_EMPTY_VEHICLES_CACHED = "nonnull_empty_vhcl_cached";
        public static final String EVENT_NON_NULL_EMPTY_VEHICLES_NO_CACHE = "nonnull_empty_vhcl_nocache";
        public static final String EVENT_NON_NULL_EMPTY_PREDICTIONS_NO_CACHE = "nonnull_empty_prdtns_nocache";
        public static final String EVENT_FETCH_DELTAS_EMPTY_NULL = "fetch_deltas_empty_full";
        public static final String EVENT_FETCH_DELTAS_BAD_STATE = "fetch_deltas_bad_state";
        public static final String EVENT_WARNING_DELTA_SYNC_MISSING = "warning_delta_sync_missing";
        public static final String EVENT_BOOT_SYNC_ALARM_FAIL_1 = "boot_sync_alarm_fail_1";
        public static final String EVENT_BOOT_SYNC_ALARM_FAIL_2 = "boot_sync_alarm_fail_2";
        public static final String EVENT_SET_TIMER = "set_timer";
        public static final String EVENT_TRACK_VEHICLE = "track_vehicle";
        public static final String EVENT_LOAD_FAVS_PREF = "load_favs_pref";
        public static final String EVENT_SAVE_FAVS_PREF = "save_favs_pref";

        public static final String EVENT_COPY_PREMADE_FAIL = "copy_premade_fail";
        public static final String EVENT_COPY_PREMADE_SYNC_ONLY = "copy_premade_sync_only";
        public static final String EVENT_COPY_PREMADE_SUCCESS = "copy_premade_success";

        public static final String EVENT_CORRUPT_DB_ALERT_SHOWN = "corrupt_db_alert_shown";
        public static final String EVENT_CORRUPT_DB_ALERT_UPDATE_APP = "corrupt_db_alert_update_app";
        public static final String EVENT_CORRUPT_DB_ALERT_SYNC_NEW = "corrupt_db_alert_sync_new";
        public static final String EVENT_CORRUPT_DB_ALERT_RESTORE_ORIG = "corrupt_db_alert_restore_orig";

        public static final String EVENT_NOT_LATEST_DB_PROMPT = "notonlatestdb_prompt";
        public static final String EVENT_VIEW_UPGRADE_MAPS_ACTIVITY = "view_upgrade_maps_activity";
        public static final String EVENT_DOWNLOAD_NEW_TN_FROM_LEGACY_MAPS = "dl_new_tn_from_legacy_maps";
        public static final String EVENT_UPGRADE_APP = "upgrade_app";
        public static final String EVENT_DESTINATION_ARRIVAL_SHOWN = "destination_arrival_shown";
        public static final String EVENT_PROVIDER_MIGRATION_FAIL = "provider_migration_fail";
        public static final String EVENT_PROVIDER_MIGRATION_SUCCESS = "provider_migration_success";
        public static final String EVENT_PROVIDER_MIGRATION_IMMEDIATE = "provider_migration_immediate";
        public static final String EVENT_NEARBY_STOPS_CORRUPT = "nearby_stops_corrupt";
        public static final String EVENT_OREO_UPDATE_PROMPT = "oreo_update_prompt";
        public static final String EVENT_OREO_UPDATE_SYNC_NEW = "oreo_update_sync_new";
        public static final String EVENT_OREO_UPDATE_UPGRADE_APP = "oreo_update_upgrade_app";

        public static final String EVENT_ROUTE_OUT_OF_DATE_PROMPT_SHOWN = "route_outofdate_prompt_shown";
        public static final String EVENT_ROUTE_OUT_OF_DATE_PROMPT_ACCEPTED = "route_outofdate_prompt_accepted";
        public static final String EVENT_ROUTE_OUT_OF_DATE_PROMPT_IGNORED = "route_outofdate_prompt_ignored";
        public static final String EVENT_OREO_UPDATE_LATER = "oreo_update_later";
        public static final String EVENT_DATA_SYNC_START_RCVR_JOB_FAIL = "sync_start_rcvr_job_fail";
        public static final String EVENT_QUICK_SYNC_ON_BOOT_SUCCESS = "quick_sync_on_boot_success";
        public static final String EVENT_QUICK_SYNC_ON_BOOT_FAILED = "quick_sync_on_boot_failed";

        public static final String EVENT_VIEW_FATAL_CRASH_ACTIVITY = "view_fatal_crash_activity";

        public static final String EVENT_FATAL_CRASH_INIT_DB_STARTUP = "fatal_crash_init_db_startup";

    }

    /**
     * Calling this again replaces the handle with whatever getInstance returns for the given
     * Context.
     */
    public static void initialize(Context c) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(c);
    }

    /**
     * A null property or value is logged as an error and not sent; a non-null pair is still logged
     * at debug level but dropped if the handle is not yet set.
     */
    public static void setUserProperty(String property, String newValue) {
        if (property != null && newValue != null) {
            Log.d(TAG, "Setting user property " + property + " to " + newValue);
            if (firebaseAnalytics != null) {
                firebaseAnalytics.setUserProperty(property, newValue);
            }
        } else {
            Log.e(TAG, "Null property or value when setting user property.");
        }

    }

    private static boolean isInitialized() {
        return firebaseAnalytics != null;
    }

    /**
     * Delegates with a null value, so the bundle carries only the category when one is given.
     */
    public static void trackEvent(String category, String action, String eventName) {
        trackEvent(category, action, eventName, (String) null);
    }

    /**
     * Negative values are treated as "no value": -1 becomes null and is left out, while 0 becomes
     * "0" and 1234 becomes "1234".
     */
    public static void trackEvent(String category, String action, String eventName, long value) {
        trackEvent(category, action, eventName, value > -1 ? String.valueOf(value) : null);
    }

    /**
     * Sends the event with no parameters; getBundle then returns null.
     */
    public static void trackEvent(String eventName) {
        trackEvent(null, null, eventName, (String) null);
    }

    /**
     * Sends the value as the only parameter, subject to the 36-character limit in getBundle.
     */
    public static void trackEvent(String eventName, String value) {
        trackEvent(null, null, eventName, value);
    }

    /**
     * Unlike trackEvent, this can be called before initialize because it sets up the handle from
     * c, and any exception inside is caught and logged.
     */
    public static void trackEventSafe(String eventName, Context c) {
        try {
            // Initialize the tracker if it has not been initialized
            if (!isInitialized()) {
                initialize(c);
            }

            // Checked after initialization, so a null name still creates the handle but logs
            // nothing.
            if (eventName == null) {
                return;
            }

            // Truncate and format
            eventName = eventName
                .substring(0 , Math.min(eventName.length(), MAX_CHAR_EVENT_NAME))
                    .toLowerCase();

            // A 40-character name such as "SYNC_..." arrives here as its first 32 characters in
            // lower case, so it passes the length check in the four-argument trackEvent.
            trackEvent(null, null, eventName, (String) null);

        } catch (Exception e) {
            Log.e(TAG, "Unable to track event safely.");
        }
    }

    /**
     * Core of every overload: validates the name, checks the handle, builds the bundle and logs.
     * Exceptions from any step are caught and logged, so callers never see a failure.
     */
    public static void trackEvent(String category, String action, String eventName, String value) {

        try {
            // Over-long names are dropped without truncation or logging; only trackEventSafe
            // shortens them.
            if (eventName == null || eventName.length() > MAX_CHAR_EVENT_NAME) {
                // the name exceeds the max character count
                return;
            }

            // Logs a warning and skips the event when initialize has not run.
            if (isTrackerUninitialized()) {
                // tracker is uninitialized
                return;
            }


            Bundle bundle = getBundle(category, action, value);


            // Bundle may be null when category, action and value are all null.
            firebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e) {
            Log.e(TAG, "Problem tracking event");
        }
    }

    /**
     * Returns null only when all three inputs are null. If only action is given, an empty Bundle
     * is returned, so the event is sent with no parameters.
     */
    private static Bundle getBundle(String category, String action, String value) {
        if (category != null || action != null || value != null) {
            Bundle bundle = new Bundle();

            if (category != null) {
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            }

            // A value of 37 or more characters is dropped silently while the category is still
            // sent.
            if (value != null && value.length() < MAX_CHAR_VALUE) {
                bundle.putString(FirebaseAnalytics.Param.VALUE, value);
            }

            // action is not added to the bundle

            return bundle;
        }
        return null;
    }

    /**
     * Same test as isInitialized, plus a warning log used by the tracking path.
     */
    private static boolean isTrackerUninitialized() {
        if (firebaseAnalytics == null) {
            Log.w(TAG, "Unable to log event because tracker is not initialized.");
            return true;
        }
        return false;
    }
}
