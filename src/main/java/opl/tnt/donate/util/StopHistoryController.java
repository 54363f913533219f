package opl.tnt.donate.util;

import android.content.Context;
import android.preference.PreferenceManager;

import opl.tnt.donate.model.Stop;

/**
 * Remembers the last stop opened in the Find tab, so the next launch and the map screens can
 * open it again.
 */
public class StopHistoryController {
    private static final String PREF_LAST_STOP = "lastStop";
    /**
     * A tab, which no stop field holds, unlike the comma of Util.DELIM.
     */
    private static final String DELIM = "\t";

    public static void saveLastStop(Context context, Stop stop) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_LAST_STOP, stop.getTextDelimitedFormat(DELIM)).apply();
    }

    /**
     * Null when no stop was saved, or the saved one cannot be read.
     */
    public static Stop openLastStop(Context context) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LAST_STOP, null);
        if (saved == null) {
            return null;
        }
        try {
            return Stop.arrayToStop(saved.split(DELIM, -1));
        } catch (Exception e) {
            CrashReporter.report(e);
            return null;
        }
    }

    public static void clearHistory(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_LAST_STOP).apply();
    }
}
