package opl.tnt.donate.announce;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import opl.tnt.donate.util.CrashReporter;

/**
 * Decides whether to show the iPhone announcement.
 *
 * <ul>
 *   <li>Remote Config {@code IOS_ANNOUNCEMENT_ENABLED} is the worldwide on/off.</li>
 *   <li>A revision acknowledged by the user is not shown again until Remote Config
 *       {@code IOS_ANNOUNCEMENT_REVISION} is raised above it.</li>
 *   <li>It requires a minimum number of app launches and an install at least a
 *       week old.</li>
 *   <li>"Later" snoozes a few days and a third "Later" turns it fully off.</li>
 * </ul>
 */
public final class IosAnnouncementGate {

    private static final String RC_ENABLED = "IOS_ANNOUNCEMENT_ENABLED";
    private static final String RC_REVISION = "IOS_ANNOUNCEMENT_REVISION";

    /**
     * These keys live in the default shared preferences. Renaming one resets that part of every
     * user's state.
     */
    private static final String PREF_ACK_REVISION = "IOS_ANNOUNCE_ACK_REVISION";
    private static final String PREF_SEEN = "IOS_ANNOUNCE_SEEN";
    private static final String PREF_SEEN_AT = "IOS_ANNOUNCE_SEEN_AT";
    private static final String PREF_LAUNCHES = "IOS_ANNOUNCE_LAUNCHES";
    private static final String PREF_LATER_COUNT = "IOS_ANNOUNCE_LATER_COUNT";
    private static final String PREF_LATER_UNTIL = "IOS_ANNOUNCE_LATER_UNTIL";
    private static final String PREF_NEVER = "IOS_ANNOUNCE_NEVER";

    /** Don't show until at least this many app launches have been observed. */
    private static final int MIN_APP_LAUNCHES = 5;

    /** Don't show for the first week after install. */
    private static final long MIN_INSTALL_AGE_MS = 7L * 24 * 60 * 60 * 1000; // 7 days

    /** How long "Later" snoozes the next showing. */
    private static final long LATER_COOLDOWN_MS = 3L * 24 * 60 * 60 * 1000; // 3 days

    /** After this many "Later" dismissals, stop asking. */
    private static final int MAX_LATER_DISMISSALS = 3;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private IosAnnouncementGate() {}

    /** Counts one app launch. */
    public static void recordAppLaunch(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The count starts at 0 when unset, so the fifth recorded launch is the first one that
            // passes the launch check.
            prefs.edit().putInt(PREF_LAUNCHES, prefs.getInt(PREF_LAUNCHES, 0) + 1).apply();
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /** App launches counted so far. */
    public static int appLaunchCount(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_LAUNCHES, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Whether the announcement is switched on worldwide via Remote Config. */
    public static boolean isEnabledRemotely() {
        try {
            return FirebaseRemoteConfig.getInstance().getBoolean(RC_ENABLED);
        } catch (Exception e) {
            return false; // Remote Config unavailable -> off
        }
    }

    /** Latest announcement revision from Remote Config; {@code 0} if unavailable. */
    public static long currentRevision() {
        try {
            // An unset key gives 0 here.
            return FirebaseRemoteConfig.getInstance().getLong(RC_REVISION);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Whether the announcement has been seen, declined, snoozed or acknowledged.
     */
    public static boolean hasBeenSeen(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Seen, declined-forever, snoozed, or acknowledged.
            return prefs.getBoolean(PREF_SEEN, false)
                    || prefs.getBoolean(PREF_NEVER, false)
                    || prefs.getInt(PREF_LATER_COUNT, 0) > 0
                    || prefs.getLong(PREF_ACK_REVISION, -1L) >= 0L;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When the announcement was last shown. If no time has been stored yet, the
     * current time is stored and returned; {@code 0} if the preferences can't be read.
     */
    public static long lastShownAtMs(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long seenAt = prefs.getLong(PREF_SEEN_AT, 0L);
            // 0 is treated as "never stored".
            if (seenAt != 0L) {
                return seenAt;
            }
            // The first query stores the current time, so later calls return the time of that
            // first query unless markSeen overwrites it.
            long now = System.currentTimeMillis();
            prefs.edit().putLong(PREF_SEEN_AT, now).apply();
            return now;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Returns true iff all hold: no announcement was shown yet this session; Remote
     * Config {@code IOS_ANNOUNCEMENT_ENABLED} is on; the user hasn't chosen "Never";
     * the "Later" snooze has expired; the current revision has not been
     * acknowledged; and {@link #MIN_APP_LAUNCHES} launches and
     * {@link #MIN_INSTALL_AGE_MS} install age have been reached.
     */
    public static boolean isEligible(Context context) {
        try {
            // Every check only returns false, so their order changes nothing but which preferences
            // get read.
            if (!AnnouncementSession.isClear()) return false;
            if (!isEnabledRemotely()) return false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean(PREF_NEVER, false)) return false;
            // The snooze end is an absolute wall-clock time. Setting the device clock back
            // lengthens the snooze.
            if (System.currentTimeMillis() < prefs.getLong(PREF_LATER_UNTIL, 0L)) return false;
            // With nothing acknowledged (-1), any revision of 0 or more passes. After revision 2
            // is acknowledged, nothing shows until the remote revision reaches 3.
            if (currentRevision() <= prefs.getLong(PREF_ACK_REVISION, -1L)) return false;
            if (prefs.getInt(PREF_LAUNCHES, 0) < MIN_APP_LAUNCHES) return false;
            // An unreadable install time comes back as Long.MAX_VALUE, so this check passes.
            return installAgeMs(context) >= MIN_INSTALL_AGE_MS;
        } catch (Exception e) {
            CrashReporter.report(e);
            return false;
        }
    }

    /**
     * Starts the announcement sheet at the given revision and marks it as seen.
     */
    public static void launch(Activity activity, long revision) {
        launch(activity, revision, /* onDemand= */ false);
    }

    /**
     * Starts the announcement sheet on demand, without marking it as seen.
     */
    public static void launchOnDemand(Activity activity, long revision) {
        launch(activity, revision, /* onDemand= */ true);
    }

    /** Claims the session's announcement slot and starts the sheet. */
    private static void launch(Activity activity, long revision, boolean onDemand) {
        // The slot is claimed even for on-demand launches, so an on-demand showing blocks the
        // automatic one for the rest of the session.
        AnnouncementSession.markShown();
        Intent intent = new Intent(activity, IosAnnouncementActivity.class);
        intent.putExtra(IosAnnouncementActivity.EXTRA_REVISION, revision);
        intent.putExtra(IosAnnouncementActivity.EXTRA_ON_DEMAND, onDemand);
        activity.startActivity(intent);
    }

    /** Mark the user as having seen it at all. Called when the sheet is shown. */
    static void markSeen(Context context) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(PREF_SEEN, true)
                    .putLong(PREF_SEEN_AT, System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /** Record that the user actually acted on the announcement. */
    static void markAcknowledged(Context context, long revision) {
        // Stores the revision passed to the sheet, not currentRevision(), so a sheet launched at
        // an older revision acknowledges only that revision.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_ACK_REVISION, revision)
                .apply();
    }

    /**
     * "Later" — not now, but ask again after the cooldown. A third "Later"
     * turns it fully off.
     */
    static void markLater(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // For example, the first Later stores 1 and snoozes until now plus 3 days. The third Later
        // also sets Never.
        int count = prefs.getInt(PREF_LATER_COUNT, 0) + 1;
        SharedPreferences.Editor edit = prefs.edit()
                .putInt(PREF_LATER_COUNT, count)
                .putLong(PREF_LATER_UNTIL, System.currentTimeMillis() + LATER_COOLDOWN_MS);
        // Using >= keeps Never set for any count past the limit.
        if (count >= MAX_LATER_DISMISSALS) {
            edit.putBoolean(PREF_NEVER, true);
        }
        edit.apply();
    }

    /** "Never" — stop showing the announcement. */
    static void markNever(Context context) {
        // Nothing in this class clears Never, and raising the remote revision does not override
        // it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_NEVER, true)
                .apply();
    }

    private static long installAgeMs(Context context) {
        try {
            long firstInstallTime = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // This is negative if the clock is earlier than the install time, and a negative age
            // fails the install-age check.
            return System.currentTimeMillis() - firstInstallTime;
        } catch (Exception e) {
            return Long.MAX_VALUE; // can't read it -> don't block on it
        }
    }
}
