/*
 * Rebuilds the local route database from scratch, either from the UI or from a background sync.
 * Both paths keep the favourite stops in the static savedFavStops list, clear the tables, delete
 * the textc.db file and create a new DataHelper in Util.dh with USE_OLD_DB_METHOD set. They then
 * refill the data, broadcast sync completion and stamp both sync dates. The UI path also backs
 * favourites up to preferences and hands the download to Util.executeAsyncTask. The background
 * path downloads and checks the route data first, inserts it inside one transaction and restores
 * favourites itself through loadFavouritesFromMemory.
 */
package opl.tnt.donate.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import opl.tnt.donate.FatalCrashActivity;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.util.dataSync.DataSyncProcessor;
import opl.tnt.donate.util.dataSync.DataSyncSettings;

public class DatabaseManager {

    private static ArrayList<Stop> savedFavStops;

    public static void deleteAndReDownloadNextBusDBForUI(Context __context) {
        // Nothing is deleted when offline or when NextBus is marked dark or in blackout, so the
        // existing data stays usable.
        if (!Util.isOnline(__context)) {
            Toast.makeText(__context, "Please go online so you can download route data.", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextTCApp.NEXTBUS_DARK || Util.isNextBusBlackout()) {
            Toast.makeText(__context, "NextBus routes are temporarily unavailable. Please try again later.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            DataHelper.initIfRequired(__context);
            // Favourites are kept twice, in memory here and in shared preferences next, because
            // the tables are cleared and the file deleted just below.
            saveFavouritesInMemory();
            FavouritePreferencesManager.saveFavs(__context);
            Util.dh.deleteAll();
            __context.deleteDatabase("textc.db");

            DataHelper.USE_OLD_DB_METHOD = true;
            Util.dh = new DataHelper(__context);
            Util.executeAsyncTask(Util.UTIL_INSTANCE.new GetStopData(__context, null, false, true, null));
            // The broadcast and the sync-date stamps follow straight after the task is passed to
            // executeAsyncTask; they do not wait on any result from it.
            DataSyncProcessor.broadcastDataSyncComplete(__context);
            DataSyncSettings dataSyncSettings = new DataSyncSettings(__context);
            dataSyncSettings.updateDateLastSyncedHeavy();
            dataSyncSettings.updateDateLastSyncedDeltas();
        } catch (SQLiteDatabaseCorruptException sdce) {
            CrashReporter.report(sdce);
            Toast.makeText(__context, "Database is corrupt. Please try restarting/reinstall app. If issue persists, contact support or upgrade to the new app", Toast.LENGTH_LONG).show();
            // FatalCrashActivity is started only from an Activity context; other contexts get just
            // the toast.
            if (__context instanceof Activity) {
                __context.startActivity(new Intent(__context, FatalCrashActivity.class));
            }
        }
    }

    private static void saveFavouritesInMemory() {
        Log.i("TNT", "saving favourites in memory");
        try {
            // On failure savedFavStops keeps whatever it held before, which may be null.
            savedFavStops = Util.dh.selectFavStops(null, null);
        } catch (Exception exc) {
            Log.e("TNT", exc.getMessage() == null? "unable to save fav in memory" : exc.getMessage(), exc);
        }
    }
    static void loadFavouritesFromMemory() {
        Log.i("TNT", "loading favourites from memory");
        try {
            if (savedFavStops == null || savedFavStops.size() <= 0) {
                return;
            }
            // Each stop is inserted in its own try, so one failing insert skips only that stop;
            // clearing the field after the loop stops a later call from inserting the same stops
            // again.
            for (int x = 0; x < savedFavStops.size(); x++) {
                try {
                    Util.dh.insertFavStop(savedFavStops.get(x));
                } catch (Exception exc) {
                    Log.e("TNT", exc.getMessage() == null ? "unable to load specific fav in memory" : exc.getMessage(), exc);
                }
            }
            // reset field
            savedFavStops = null;
        } catch (Exception exc) {
            Log.e("TNT", exc.getMessage() == null? "unable to load fav in memory" : exc.getMessage(), exc);
        }
    }

    public static void deleteAndReDownloadNextBusDBForBackground(Context __context) {
        ArrayList<String> routeList = Util.getRoutesFromNet();
        // All route data is downloaded and checked before anything is deleted, so an empty list, a
        // null config or a count mismatch returns with the old database untouched; for example,
        // 120 routes listed but 118 configs parsed aborts the sync.
        if (routeList != null && !routeList.isEmpty()) {
            RouteConfigValue routeConfigValue = Util.getRoutesFromXML(routeList);
            if (routeConfigValue == null) {
                CrashReporter.report(new IllegalStateException("Unable to perform heavy sync: route config value was null"));
                return;
            }
            ArrayList<Route> routeConfigs = routeConfigValue.getRouteConfigs();
            if (routeConfigs == null || routeConfigs.size() != routeList.size()) {
                CrashReporter.report(new IllegalStateException("Unable to perform heavy sync: route config list was null or route list size did not match route list index."));
                return;
            }
            DataHelper.initIfRequired(__context);
            saveFavouritesInMemory();
            Util.dh.deleteAll();
            boolean result = __context.deleteDatabase("textc.db");
            CrashReporter.log("Deleting database result " + result);

            DataHelper.USE_OLD_DB_METHOD = true;
            Util.dh = new DataHelper(__context);
            // All inserts go in one transaction. setTransactionSuccessful must come before
            // endTransaction for the writes to commit.
            // The transaction ends and locking comes back also when an insert throws.
            Util.dh.db.setLockingEnabled(false);
            Util.dh.db.beginTransaction();
            try {
                ArrayList<Direction> dirList = routeConfigValue.getDirections();
                for (Direction curDir: dirList) {
                    Util.dh.insertDirection(curDir);
                }
                boolean useSelect = true; // heavy sync
                Util.updateDBWithRoutes(routeConfigs, __context, useSelect);
                Util.dh.updateVersion(DataHelper.MY_DB_VERSION);
                Util.dh.db.setTransactionSuccessful();
            } finally {
                Util.dh.db.endTransaction();
                Util.dh.db.setLockingEnabled(true);
                // Reset only once the transaction has ended.
                DataHelper.USE_OLD_DB_METHOD = false;
            }
            DataSyncProcessor.broadcastDataSyncComplete(__context);
            DataSyncSettings dataSyncSettings = new DataSyncSettings(__context);
            dataSyncSettings.updateDateLastSyncedHeavy();
            dataSyncSettings.updateDateLastSyncedDeltas();
            // Favourites are reinserted only after the new rows are committed and the transaction
            // has ended.
            loadFavouritesFromMemory();
        } else {
            CrashReporter.report(new IllegalStateException("Simple route list was null or empty during re-download db in bg."));
        }
    }
}
