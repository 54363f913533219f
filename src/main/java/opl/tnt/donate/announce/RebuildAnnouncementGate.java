package opl.tnt.donate.announce;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.TimeUnit;

import opl.textc.R;
import opl.tnt.donate.util.CrashReporter;

/**
 * Decides whether to show the "ttc swift is on the way" announcement screen.
 *
 * To launch the message:
 * - The Remote config key REBUILD_ANNOUNCEMENT_ENABLED must be true
 * - Not dismissed with "Don't show this again", and no terminal action (beta / v2 / support) taken yet
 * - At least 7 days since app install
 * - Opened the app at least 5 times (using the iOS announcement's launch count)
 * - If the iOS announcement is enabled, it must have been seen, and shown at least 3 days ago
 * - Capped at 3 total times to be shown
 * - At least 3 days have passed since the last showing
 * - Will not be shown along with any other announcement in the same session
 *
 * Exposes launch() for a counted display, and launchOnDemand() for an uncounted display (e.g. from the More tab).
 */
public final class RebuildAnnouncementGate {

    // The Remote config key which determines whether the entire activity is enabled or disabled
    private static final String RC_ENABLED = "REBUILD_ANNOUNCEMENT_ENABLED";
    // The remote config key which holds the beta sign-up URL opened by the beta button
    private static final String RC_BETA_URL = "REBUILD_ANNOUNCEMENT_BETA_URL";

    // SEEN: has the user tapped a terminal action (join beta / get v2 / email support)
    private static final String PREF_SEEN = "REBUILD_ANNOUNCE_SEEN";
    // NEVER: has the user chosen "Don't show this again", or has the showing cap been reached
    private static final String PREF_NEVER = "REBUILD_ANNOUNCE_NEVER";

    // NEXT SHOW AT: time of the next eligible showing... Ensuring at least 3 days between dialog appearances if it hasn't been dismissed
    private static final String PREF_NEXT_SHOW_AT = "REBUILD_ANNOUNCE_NEXT_SHOW_AT";

    // SHOWN COUNT: the number of times the announcement has been shown so far
    private static final String PREF_SHOWN_COUNT = "REBUILD_ANNOUNCE_SHOWN_COUNT";

    // Installed at least 7 days ago, opened at least 5x, and at least 3 days past the iOS announcement
    private static final long DAY_MS = TimeUnit.DAYS.toMillis(1L);
    /**
     * All times are in milliseconds. One day is 86,400,000 ms, so this is 604,800,000 ms.
     */
    private static final long MIN_INSTALL_AGE_MS = 7 * DAY_MS;
    private static final int MIN_APP_LAUNCHES = 5;
    /**
     * 3 days is 259,200,000 ms. For example, an iOS announcement last shown 2 days ago
     * (172,800,000 ms) is not clear yet.
     */
    private static final long MIN_GAP_AFTER_IOS_MS = 3 * DAY_MS;

    // Once actually shown, allow the activity to be shown again 3 days later, to be shown up 3 total times.
    private static final long RESHOW_GAP_MS = 3 * DAY_MS;
    /**
     * The showing that brings the count to 3 still appears, and it sets NEVER so no automatic one
     * follows.
     */
    private static final int MAX_SHOWINGS = 3;

    // Memoised first-install time (via PackageInfo.firstInstallTime)
    private static long firstInstallMs = 0L;

    private RebuildAnnouncementGate() {}

    /**
     * Whether we should show this announcement.
     * From conditions above
     */
    public static boolean isEligible(final Context context) {
        // Any exception counts as ineligible, so a failure never shows the screen. The cheap
        // session and remote config checks run before preferences and package info are read.
        try {
            // Do not show if another announcement was already shown this session
            if (!AnnouncementSession.isClear()) return false;

            // Has the activity been turned off entirely via remote config?
            if (!isEnabledRemotely()) return false;

            // Has the user already dismissed this screen with "Don't show this again"?
            // Or, have they already seen the message by explicitly taking action (link)?
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // NEVER and SEEN both end automatic showings for good, and nothing in this class
            // clears them.
            if (prefs.getBoolean(PREF_NEVER, false)) return false;
            if (prefs.getBoolean(PREF_SEEN, false)) return false;
            // Do we need to wait for the spacing between times this announcement can be shown
            if (System.currentTimeMillis() < prefs.getLong(PREF_NEXT_SHOW_AT, 0L)) return false;
            // Have enough app opens passed?
            if (IosAnnouncementGate.appLaunchCount(context) < MIN_APP_LAUNCHES) return false;
            // Satisfied that the iOS announcement has had its turn?
            if (!iosAnnouncementIsClear(context)) return false;
            // Has the app been installed long enough?
            if (installAgeMs(context) < MIN_INSTALL_AGE_MS) return false;

            return true;
        } catch (final Exception e) {
            CrashReporter.report(e);
            return false;
        }
    }

    /**
     * Is this Rebuild launch message still enabled in remote config?
     */
    public static boolean isEnabledRemotely() {
        try {
            return FirebaseRemoteConfig.getInstance().getBoolean(RC_ENABLED);
        } catch (final Exception ignored) {
            // Remote config may not be available yet; treat as disabled
            return false;
        }
    }

    /**
     * Is the iOS announcement out of the way? If it is enabled, it must have been seen and last shown at least 3 days ago.
     */
    private static boolean iosAnnouncementIsClear(final Context context) {
        // When the iOS announcement is disabled remotely, it does not hold this one back at all.
        if (!IosAnnouncementGate.isEnabledRemotely()) return true;
        // An enabled iOS announcement that was never seen blocks this one.
        if (!IosAnnouncementGate.hasBeenSeen(context)) return false;
        final long lastIosShown = IosAnnouncementGate.lastShownAtMs(context);
        return System.currentTimeMillis() - lastIosShown >= MIN_GAP_AFTER_IOS_MS;
    }

    public static String betaUrl(final Context context) {
        try {
            // An empty or whitespace-only remote value falls through to the bundled string
            // resource, as does any remote config failure.
            final String url = FirebaseRemoteConfig.getInstance().getString(RC_BETA_URL).trim();
            if (!TextUtils.isEmpty(url)) return url;
        } catch (final Exception e) {
            CrashReporter.report(e);
        }
        return context.getString(R.string.rebuild_announce_beta_url);
    }

    /**
     * Counted display of the announcement: records the showing, then starts it
     */
    public static void launch(final Activity activity) {
        // Counted before starting, so a showing is recorded even if starting the activity then
        // throws.
        markShown(activity);
        startAnnouncement(activity);
    }

    /**
     * On-demand launch, not counted as a showing.
     */
    public static void launchOnDemand(final Activity activity) {
        startAnnouncement(activity);
    }

    private static void startAnnouncement(final Activity activity) {
        // Both launch paths mark the session, including the uncounted on-demand one.
        AnnouncementSession.markShown();
        activity.startActivity(new Intent(activity, RebuildAnnouncementActivity.class));
    }

    // A terminal action (join beta / get v2 / email support) means they acknowledged it
    static void markSeen(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SEEN, true).apply();
    }

    /**
     * Count show number, set the next eligible time, and stop showing after 3 times.
     */
    private static void markShown(final Context context) {
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing count reads as 0, so the first showing stores 1.
            final int shown = prefs.getInt(PREF_SHOWN_COUNT, 0) + 1;
            final SharedPreferences.Editor editor = prefs.edit()
                    .putInt(PREF_SHOWN_COUNT, shown)
                    .putLong(PREF_NEXT_SHOW_AT, System.currentTimeMillis() + RESHOW_GAP_MS);
            if (shown >= MAX_SHOWINGS) {
                editor.putBoolean(PREF_NEVER, true);
            }
            // apply() writes to disk asynchronously, but the in-memory preferences hold the new
            // values right away.
            editor.apply();
        } catch (final Exception e) {
            CrashReporter.report(e);
        }
    }

    // Record a "don't show this again" choice, which stops the automatic showings
    static void markNever(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_NEVER, true).apply();
    }

    // Time since the app was first installed, through PackageInfo.firstInstallTime. If no time available, the highest value, which passes the install age check.
    private static long installAgeMs(final Context context) {
        try {
            // 0 means not yet loaded, and the value is then kept in this static field for the life
            // of the process.
            if (firstInstallMs == 0L) {
                firstInstallMs = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .firstInstallTime;
            }
            // A clock set before the install time gives a negative age, which fails the 7-day
            // check.
            return System.currentTimeMillis() - firstInstallMs;
        } catch (final Exception e) {
            return Long.MAX_VALUE;
        }
    }

}
