/*
 * Decides how the app's offline route data is brought up to date and carries it out. sync chooses
 * between a light validation through DataSyncLightValidator and a heavy one that deletes and
 * redownloads the whole route database. If the light validation fails and heavy sync is enabled,
 * it falls back to the heavy one. syncWithDeltas takes a list of per-day route changes and
 * compacts it into one change per route with compactDeltas. It then deletes removed routes and
 * rewrites added or updated ones in a single database transaction through
 * persistNewOrUpdatedRoutes. Dates pass through the code as yyyyMMdd integers, converted with the
 * shared format in DataSyncSettings.
 */
package opl.tnt.donate.util.dataSync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.DatabaseManager;
import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.FavouritePreferencesManager;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.RouteConfigValue;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.models.NextbusDelta;
import opl.tnt.donate.util.dataSync.models.NextbusDeltaList;

@SuppressWarnings("WeakerAccess")
public class DataSyncProcessor {
    private static final String TAG = "DataSyncProcessor";

    private final Context context;
    private final DataSyncSettings dataSyncSettings;
    private final DataSyncLightValidator dataSyncLightValidator;
    /**
     * Compared with the compacted count, not the raw list: 300 routes still sync, while 301 throw
     * TooManyDeltasException.
     */
    private static final int MAX_DELTAS_BEFORE_EXCEPTION = 300;

    DataSyncProcessor(DataSyncSettings dataSyncSettings, Context context) {
        this.dataSyncSettings = dataSyncSettings;
        this.context = context;

        this.dataSyncLightValidator = new DataSyncLightValidator(context);
    }

    /**
     * forceRun skips the online, elapsed-time and background checks. forceHeavyValidation only
     * takes effect once the run goes ahead, and unlike the scheduled case it does not need heavy
     * sync to be enabled remotely.
     */
    void sync(boolean forceRun, boolean forceHeavyValidation) {
        final boolean heavySyncEnabled = new RemoteAppConfig().isHeavySyncEnabled();
        final boolean heavyValidationRequired = dataSyncSettings.isHeavyValidationDue() && heavySyncEnabled;
        // Needs the app to be inactive (TextTCApp.active false), online, and at least 20 hours
        // past the last heavy validation, as checked in
        // DataSyncSettings.isOnlineAndEnoughTimePassed.
        final boolean systemOkayToPerformCheck = dataSyncSettings.isOnlineAndEnoughTimePassed() && !TextTCApp.active;

        // Favourites are saved before any branch runs, so a heavy validation that replaces the
        // database can restore them afterwards.
        FavouritePreferencesManager.saveFavs(context);

        Log.d(TAG, "forceValidation: " + forceRun);
        Log.d(TAG, "forceHeavyValidation: " + forceHeavyValidation);
        Log.d(TAG, "systemOkayToPerformCheck: " + systemOkayToPerformCheck);
        Log.d(TAG, "isHeavyValidationDue: " + heavyValidationRequired);
        Log.d(TAG, "heavySyncEnabled: " + heavySyncEnabled);

        if (forceRun || systemOkayToPerformCheck) {
            boolean isHeavySync = forceHeavyValidation || heavyValidationRequired;

            if (isHeavySync) {
                validateHeavily();
            } else {
                boolean success = validateLightly();

                if (!success && heavySyncEnabled) { // if this fails and heavy sync is enabled, try doing a heavy sync
                    validateHeavily();
                }
            }
        } else {
            // Both conditions can hold at once, so the reasons are appended and the notification
            // may show both sentences back to back.
            String reason = "";

            if (!dataSyncSettings.isOnlineAndEnoughTimePassed()) {
                reason += "Not online or not enough time has passed.";
            }

            if (TextTCApp.active) {
                reason += "App is not in background state.";
            }

            DebuggerTools.showGenericNotification("Cannot perform data sync.", reason, context);
            GoogleAnalyticsHelper.trackEvent("sync_regular_skipped");
            Log.w(TAG, "Skipped checking data");
        }
    }

    /**
     * Returns the validator's result so that sync can fall back to a heavy validation; the
     * notification and analytics event only report the outcome.
     */
    private boolean validateLightly() {
        boolean success = dataSyncLightValidator.validateLightly();

        if (success) {
            DebuggerTools.showGenericNotification("SUCCESS: Validated all routes (light)", context);
            GoogleAnalyticsHelper.trackEvent("sync_reg_light_success");
        } else {
            DebuggerTools.showGenericNotification("FAILED: Failed route validation (light)", "FAILED: Failed route validation (light)", context);
            GoogleAnalyticsHelper.trackEvent("sync_reg_light_fail");
        }

        return success;
    }

    /**
     * Order matters here. An empty list fails fast, compaction can throw for undefined operations
     * or too many missing days, and the size cap applies only after compaction. The last-synced
     * date is written only at the very end, so any exception, including an IllegalStateException
     * from persistNewOrUpdatedRoutes, leaves it unchanged.
     */
    void syncWithDeltas(NextbusDeltaList deltaList, boolean forceSync) throws NoDeltasException, TooManyDeltasException, UndefinedOperationException, IncompleteDeltasException {
        final List<NextbusDelta> deltas = deltaList.getNextbusDeltas();

        if (deltas == null || deltas.isEmpty()) {
            throw new NoDeltasException("There are no deltas");
        }

        final Set<NextbusDelta> compactedDeltas = compactDeltas(deltaList, dataSyncSettings.getMaxMissingDeltaDays());

        if (compactedDeltas.size() > MAX_DELTAS_BEFORE_EXCEPTION) {
            throw new TooManyDeltasException("There are too many deltas: " + deltas.size());
        }

        final String deltaSyncStartMessage = String.format("Performing sync with %s/%s deltas (un/compacted)", deltas.size(), compactedDeltas.size());
        Log.i(TAG, deltaSyncStartMessage);
        DebuggerTools.showGenericNotification(deltaSyncStartMessage, context);

        // This can happen despite the earlier non-empty check, because compaction drops NONE
        // operations and only reads dates from start to end. A list of only NONE deltas lands here
        // and still counts as a successful sync.
        if (compactedDeltas.isEmpty()) {
            Log.i(TAG, "There were no deltas to sync");
            DebuggerTools.showGenericNotification("There were no deltas to sync", context);
        } else {
            ArrayList<String> routesToDownload = new ArrayList<>();

            boolean anyRoutesNeedRefresh = false;

            for (NextbusDelta delta: compactedDeltas) {
                String tag = delta.getTag();

                NextbusDelta.Operation operation = delta.getOperation();

                if (operation == NextbusDelta.Operation.ADD) { // add
                    routesToDownload.add(tag);
                } else if (operation == NextbusDelta.Operation.UPDATE) {
                    // An UPDATE with no changes is applied only when forceSync is set; otherwise
                    // it is logged and skipped.
                    if (forceSync || delta.hasDeltas()) {
                        routesToDownload.add(tag);
                    } else {
                        CrashReporter.log(tag + " had an update that was ignored because it had no deltas.");
                    }
                } else if (operation == NextbusDelta.Operation.DELETE) { // delete
                    // Deletions are applied right away, one route at a time, before the batched
                    // download of added and updated routes.
                    deleteRoute(tag);
                }

                // Only ADD and DELETE change which routes exist, so only they trigger the
                // re-validation and broadcast below; updates alone do not.
                if (operation == NextbusDelta.Operation.ADD || operation == NextbusDelta.Operation.DELETE) {
                    anyRoutesNeedRefresh = true;
                }
            }

            persistNewOrUpdatedRoutes(routesToDownload, context);

            if (anyRoutesNeedRefresh) {
                try {
                    // A failure in this light validation is swallowed, so the broadcast and the
                    // last-synced update still happen.
                    validateLightly();
                } catch (Exception ignored) {}

                broadcastDataSyncComplete(context);
            }
        }

        GoogleAnalyticsHelper.trackEvent("sync_deltas_success");

        dataSyncSettings.updateDateLastSyncedDeltas();
    }

    /**
     * Add hard-coded fake deltas for debugging changes in code.
     *
     * @param compactedDeltas - the set of compacted deltas to mutate.
     */
    @SuppressWarnings("unused")
    private void addFakeDeltasForDebugging(Set<NextbusDelta> compactedDeltas) {
        DebuggerTools.showGenericNotification("Adding fake deltas", context);

        String[] fakeUpdates = new String[] {
                "7", "32", "501", "504", "505", "506", "510"
        };

        for (String update: fakeUpdates) {
            NextbusDelta nextbusDelta = new NextbusDelta();
            nextbusDelta.date = 20190306;
            nextbusDelta.op = "UPDATE";
            nextbusDelta.tag = update;

            compactedDeltas.add(nextbusDelta);
        }

        String[] fakeDeletions = new String[] {
                "5", "6"
        };

        for (String deletion: fakeDeletions) {
            NextbusDelta nextbusDelta = new NextbusDelta();
            nextbusDelta.date = 20190301;
            nextbusDelta.op = "DELETE";
            nextbusDelta.tag = deletion;

            compactedDeltas.add(nextbusDelta);
        }

        String[] fakeAdditions = new String[] {
                "8"
        };

        for (String addition: fakeAdditions) {
            NextbusDelta nextbusDelta = new NextbusDelta();
            nextbusDelta.date = 20190302;
            nextbusDelta.op = "ADD";
            nextbusDelta.tag = addition;

            compactedDeltas.add(nextbusDelta);
        }

        String[] fakeStopUpdates = new String[] {
                "509"
        };

        for (String update: fakeStopUpdates) {
            NextbusDelta nextbusDelta = new NextbusDelta();
            nextbusDelta.date = 20190302;
            nextbusDelta.op = "UPDATE";
            nextbusDelta.tag = update;
            nextbusDelta.deltaStops = 1;
            nextbusDelta.deltaDirections = 0;

            compactedDeltas.add(nextbusDelta);
        }
    }

    /**
     * Sends an implicit broadcast that carries only the action string and no extras; a receiver
     * must register for that exact action to get it.
     */
    public static void broadcastDataSyncComplete(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.opl.transitnow.DATA_SYNC_COMPLETE");
        context.sendBroadcast(intent);
    }

    private void deleteRoute(String tag) {
        // Makes sure the database helper exists before Util.purgeRoute touches the database.
        DataHelper.initIfRequired(context);
        Util.purgeRoute(tag);
    }

    /**
     * Null or empty input does nothing. Otherwise the configs for all tags are fetched in one call
     * and must come back with exactly one route per tag, each with a non-blank tag. If not, an
     * IllegalStateException is thrown before the database is touched.
     */
    static void persistNewOrUpdatedRoutes(ArrayList<String> tagsToSync, Context context) {
        if (tagsToSync == null
                || tagsToSync.isEmpty()) {
            return;
        }

        final RouteConfigValue routeConfigValue = Util.getRoutesFromXML(tagsToSync);

        if (routeConfigValue == null) {
            throw new IllegalStateException("Route config could not be parsed for persisting new/update routes.");
        }

        ArrayList<Route> routeConfigs = routeConfigValue.getRouteConfigs();

        if (routeConfigs == null
                || routeConfigs.size() != tagsToSync.size()) {
            throw new IllegalStateException("Route config was null or size does not match predefined order.");
        }

        if (!routesAreLegit(routeConfigs)) {
            throw new IllegalStateException("Route config was corrupt.");
        }

        // The flag is set before the DataHelper is constructed and cleared in the finally block,
        // so it covers only this write.
        DataHelper.USE_OLD_DB_METHOD = true;

        Util.dh = new DataHelper(context);

        // Locking is disabled only for the duration of the transaction and restored after it ends,
        // also when an insert throws; the purge is in the transaction, so a failure keeps the routes.
        DataHelper.db.setLockingEnabled(false);
        DataHelper.db.beginTransaction();
        try {
            // Purge existing routes so they will be overwritten
            for (String tag: tagsToSync) {
                Util.purgeRoute(tag);
            }

            for (Direction direction: routeConfigValue.getDirections()) {
                Util.dh.insertDirection(direction);
            }

            Util.updateDBWithRoutes(routeConfigs, context, false);

            DataHelper.db.setTransactionSuccessful();
        } finally {
            DataHelper.db.endTransaction();
            DataHelper.db.setLockingEnabled(true);

            DataHelper.USE_OLD_DB_METHOD = false;
        }
    }

    /**
     * Rejects a null or empty list and any route whose tag is null or only whitespace; for
     * example, a tag of "  " fails after trim.
     */
    public static boolean routesAreLegit(ArrayList<Route> routes) {
        if (routes == null || routes.isEmpty()) {
            return false;
        }

        for (Route route: routes) {
            if (route.getTag() == null || route.getTag().trim().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Favourites are saved before the database is deleted and redownloaded, then reloaded
     * afterwards, so they survive the replacement. The success notification and event follow once
     * the download call returns without throwing.
     */
    private void validateHeavily() {
        FavouritePreferencesManager.saveFavs(context);

        DebuggerTools.showGenericNotification("Starting heavy validation", context);

        DatabaseManager.deleteAndReDownloadNextBusDBForBackground(context);

        DebuggerTools.showGenericNotification("Validate heavily success.", context);
        FavouritePreferencesManager.loadFavs(context, true);
        GoogleAnalyticsHelper.trackEvent("sync_reg_heavy_success");
    }

    /**
     * Walks every calendar day from start to end inclusive rather than the raw list, so deltas
     * dated outside that range are never seen. An UNDEFINED operation aborts at once, and NONE is
     * skipped. Empty days are only counted, and the limit is checked after the whole range: with a
     * limit of 2, three empty days throw IncompleteDeltasException while two pass.
     */
    private static Set<NextbusDelta> compactDeltas(NextbusDeltaList nextbusDeltaList, int maxMissingDeltaDays) throws IncompleteDeltasException, UndefinedOperationException {
        // A later delta for the same route replaces the one already in the set.

        final Set<NextbusDelta> compactedDeltas = new HashSet<>(nextbusDeltaList.getNextbusDeltas().size());
        final int startDate = nextbusDeltaList.getStartDate();
        final int endDate = nextbusDeltaList.getEndDate();

        int daysWithMissingDeltas = 0;

        SparseArray<List<NextbusDelta>> dateToDeltasMap = nextbusDeltaList.getDateToDeltasMap();

        // addToDate rolls over month and year ends, so the loop visits only real calendar days. A
        // date that can't be parsed makes addToDate throw IllegalArgumentException, and a start
        // later than the end yields an empty set.
        for (int date = startDate; date <= endDate; date = addToDate(date, 1)) {
            final List<NextbusDelta> deltas = dateToDeltasMap.get(date);

            if (deltas == null || deltas.isEmpty()) {
                daysWithMissingDeltas++;

                Log.w(TAG, "Found day with no delta " + date);

                continue;
            }

            for (NextbusDelta delta: deltas) {
                if (delta.getOperation() == NextbusDelta.Operation.UNDEFINED) {
                    throw new UndefinedOperationException("Undefined operation " + date);
                }

                if (delta.getOperation() == NextbusDelta.Operation.NONE) {
                    continue;
                }

                Log.i(TAG, String.format("Added delta for route %s operation %s", delta.getTag(), delta.getOperation()));

                // HashSet.add keeps the element already present when an equal one is added, so the
                // remove-then-add is needed to swap in the later delta.
                if (!compactedDeltas.add(delta)) {
                    compactedDeltas.remove(delta);
                    compactedDeltas.add(delta);
                }
            }
        }

        if (daysWithMissingDeltas > maxMissingDeltaDays) {
            throw new IncompleteDeltasException("Missing days " + daysWithMissingDeltas);
        }

        return compactedDeltas;
    }

    /**
     * Round-trips through a Date: it parses the yyyyMMdd integer, adds days with Calendar in the
     * default time zone, and formats the result back. Adding 1 to the last day of a month gives
     * the first of the next month, and a negative numDays moves backwards.
     */
    public static int addToDate(int date, int numDays) {
        Date day = parseIntegerDate(date);

        if (day == null)
            throw new IllegalArgumentException("Unable to parse date " + date);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.add(Calendar.DATE, numDays);

        return convertDateToInteger(calendar.getTime());
    }

    /**
     * Returns null instead of throwing on a parse failure; addToDate turns that into an
     * IllegalArgumentException, and DataSyncSettings.canIgnoreMissingDeltas turns it into false.
     */
    static Date parseIntegerDate(int date) {
        try {
            return DataSyncSettings.DATA_SYNC_DATE_FORMAT.parse(Integer.toString(date));
        } catch (ParseException ignored) {
            return null;
        }
    }

    /**
     * The yyyyMMdd pattern gives eight digits for four-digit years, well inside int range, so
     * parseInt does not overflow.
     */
    static int convertDateToInteger(Date date) {
        return Integer.parseInt(DataSyncSettings.DATA_SYNC_DATE_FORMAT.format(date));
    }

    /**
     * This exception is thrown when there are missing deltas for more days than is acceptable.
     */
    static class IncompleteDeltasException extends Exception {
        IncompleteDeltasException(String message) {
            super(message);
        }
    }

    /**
     * This exception indicates an operation type is not implemented by the app.
     */
    static class UndefinedOperationException extends Exception {
        UndefinedOperationException(String message) {
            super(message);
        }
    }

    /**
     * This exception is thrown when trying to perform a sync with zero deltas.
     */
    static class NoDeltasException extends Exception {
        NoDeltasException(String message) {
            super(message);
        }
    }

    /**
     * This exception is thrown when there are too many deltas to sync.
     */
    static class TooManyDeltasException extends Exception {
        TooManyDeltasException(String message) {
            super(message);
        }
    }
}
