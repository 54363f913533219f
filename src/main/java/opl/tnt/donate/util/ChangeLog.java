package opl.tnt.donate.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Knows whether this is the first run after an install or an update, by comparing the installed
 * version code with the one stored at the previous run, and shows the change log.
 */
public class ChangeLog {
    private static final String PREF_LAST_VERSION_CODE = "changeLogLastVersionCode";

    private static final String FULL_LOG =
            "\u2022 Quick Sync keeps route and stop data up to date in the background.\n"
            + "\u2022 Favourites can be exported to a file and imported again.\n"
            + "\u2022 Nearby map: stops around you or around any spot on the map.\n"
            + "\u2022 Vehicle map: live vehicles of a stop's route with their heading.\n"
            + "\u2022 Subway arrivals with first and last trains.\n"
            + "\u2022 Service alerts and crowding information.";

    private final Context context;
    private final boolean firstRun;

    /**
     * Stores the installed version code at once, so only the first instance after an install or
     * an update sees a first run.
     */
    public ChangeLog(Context context) {
        this.context = context;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int lastVersionCode = preferences.getInt(PREF_LAST_VERSION_CODE, -1);
        int versionCode = getVersionCode(context);
        firstRun = lastVersionCode != versionCode;
        if (firstRun) {
            preferences.edit().putInt(PREF_LAST_VERSION_CODE, versionCode).apply();
        }
    }

    public boolean firstRun() {
        return firstRun;
    }

    public AlertDialog getFullLogDialog() {
        return new AlertDialog.Builder(context)
                .setTitle("What's New")
                .setMessage(FULL_LOG)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CrashReporter.report(e);
            return 0;
        }
    }
}
