/*
 * Backs up favourite stops to one string in the default shared preferences and restores them into
 * the database. saveFavs reads the favourites through Util.dh, turns them into text with
 * Util.transformFavsToText and stores the text under one key. loadFavs reads that string back line
 * by line, rebuilds each stop with Stop.arrayToStop and inserts it. The public methods wrap
 * private versions and turn any exception into a crash report and a false result.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import opl.tnt.donate.model.Stop;

public class FavouritePreferencesManager {

    private static final String PREF_KEY_FAVOURITES_BACKUP = "favourites_backup";

    public static boolean saveFavs(final Context __context) {
        try {
            return _saveFavs(__context);
        } catch(Exception exc) {
            CrashReporter.report(exc);
            return false;
        }
    }

    private static boolean _saveFavs(final Context __context) {
        GoogleAnalyticsHelper.trackEvent("save_favs_pref");
        String favsAsStr = getFavsAsString(__context);
        // Null, meaning no favourites, and the empty string of a failed read skip the write, so
        // the stored backup is kept.
        if (favsAsStr == null || favsAsStr.isEmpty()) return false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(__context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_KEY_FAVOURITES_BACKUP, favsAsStr);
        // apply writes in the background, so true means the value was handed to the editor, not
        // that it has reached disk.
        editor.apply();
        return true;
    }

    /**
     * Returns null when there are no favourites and an empty string when any step throws.
     */
    public static String getFavsAsString(final Context __context) {
        try {
            DataHelper.initIfRequired(__context);
            ArrayList<Stop> listOfSavedStops = Util.dh.selectFavStops(null, null);
            if (listOfSavedStops == null || listOfSavedStops.isEmpty()) {
                return null;
            }
            return Util.transformFavsToText(listOfSavedStops);
        } catch(Exception exc) {
            return "";
        }
    }

    public static boolean loadFavs(final Context __context, final boolean __isSilent) {
        try {
            return _loadFavs(__context, __isSilent);
        } catch(Exception exc) {
            CrashReporter.report(exc);
            return false;
        }
    }

    private static boolean _loadFavs(final Context __context, final boolean __isSilent) {
        GoogleAnalyticsHelper.trackEvent("load_favs_pref");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(__context);
        String favsBackupStr = pref.getString(PREF_KEY_FAVOURITES_BACKUP, null);
        if (favsBackupStr == null || favsBackupStr.isEmpty()) {
            return false;
        }
        List<Stop> favs = new ArrayList<>();
        Stop curStop = null;
        try {
            BufferedReader bReader = new BufferedReader(new StringReader(favsBackupStr));
            String curLine = null;
            String[] stopAsArr = null;
            while ((curLine = bReader.readLine()) != null) {
                stopAsArr = curLine.split(Util.DELIM);
                // A line with fewer than 9 fields is dropped without a report, so a partly damaged
                // backup still restores its good lines.
                if (stopAsArr.length < 9) {
                    // skip any lines that are not properly formed
                    continue;
                }
                curStop = Stop.arrayToStop(stopAsArr);
                favs.add(curStop);
            }
        } catch (Exception exs) {
            CrashReporter.log("Failed to read saved favourites in preferences.");
            CrashReporter.report(exs);
        }
        // Each insert is tried on its own, so a stop that fails is reported and skipped while the
        // rest go in.
        for(Stop curFav: favs) {
            try {
                Util.dh.insertFavStop(curFav);
            } catch (Exception exc) {
                CrashReporter.report(exc);
                if (!__isSilent)
                    Toast.makeText(__context, "Already have " + curFav.getRouteTag() + " " + curFav.getName() + ", skipping...", Toast.LENGTH_SHORT).show();
            }
        }
        if (!__isSilent) {
            // The count and the return value come from parsed stops, not from successful inserts:
            // three parsed stops that all fail to insert still report 3 and return true.
            Toast.makeText(__context, "Successfully loaded " + favs.size() + " stops from preferences.", Toast.LENGTH_SHORT).show();
        }
        return !favs.isEmpty();
    }
}
