/*
 * Runs one data sync. Each run first re-arms the nightly alarm, then checks remote permission and
 * connectivity, and picks a path from the remote sync type. The delta path asks
 * DataSyncDeltaFetcher for changes since the last sync and hands them to DataSyncProcessor. The
 * backup path runs the processor's full sync with the validation flags. The flags from perform are
 * kept in fields because the backup path reads them later, and HEAVY_ONLY may override one first.
 * Any exception that escapes ends in perform's catch, which reports it and returns false.
 */
package opl.tnt.donate.util.dataSync;

import android.content.Context;

import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.models.NextbusDeltaList;

public class DataSyncController {
    public static final boolean FORCE_STRESS_TESTING = false;
    private final Context context;
    private final RemoteAppConfig remoteAppConfig;
    private final DataSyncSettings dataSyncSettings;
    private final DataSyncDeltaFetcher dataSyncDeltaFetcher;
    private final DataSyncProcessor dataSyncProcessor;
    /**
     * These hold the arguments of the latest perform call. useBackupSyncMethodAndLog reads the
     * validation flags from here, so they must be set before _perform runs.
     */
    private boolean forceValidation;
    private boolean forceHeavyValidation;
    private boolean userInitiated;

    /**
     * DataSyncController controls all logic of data syncing.
     * You can run a full sync by using perform(). This method controls the respective sync scenario to use,
     * e.g. should a delta sync be used, or a full sync.
     */
    public DataSyncController(Context context) {
        this.context = context;
        this.remoteAppConfig = new RemoteAppConfig();
        // One DataSyncSettings instance is handed to both the fetcher and the processor.
        this.dataSyncSettings = new DataSyncSettings(context);
        this.dataSyncDeltaFetcher = new DataSyncDeltaFetcher(context, dataSyncSettings);
        this.dataSyncProcessor = new DataSyncProcessor(dataSyncSettings, context);
    }

    /**
     * Performs the sync, with or without validation, as a sync that was not initiated by the user.
     * @return True if the sync ran without an exception, false otherwise.
     */
    public boolean perform(boolean forceValidation, boolean forceHeavyValidation) {
        return perform(forceValidation, forceHeavyValidation, false);
    }

    /**
     * Stores the flags before calling _perform. A false result means an exception reached this
     * method, including one thrown by the backup sync that runs inside syncWithDeltas's catch.
     */
    public boolean perform(boolean forceValidation, boolean forceHeavyValidation, boolean userInitiated) {
        this.forceValidation = forceValidation;
        this.forceHeavyValidation = forceHeavyValidation;
        this.userInitiated = userInitiated;

        try {
            _perform();
            return true;
        }
        catch (Exception e) {
            CrashReporter.log("Failed to run data sync.");
            CrashReporter.report(e);

            String msg = "Exception when trying to perform sync";
            if (e.getMessage() != null) {
                msg = e.getMessage();
            }

            DebuggerTools.showGenericNotification("ERROR in performing data sync", msg, context);
            GoogleAnalyticsHelper.trackEvent("sync_process_fail");
            return false;
        }
    }

    private void _perform() {
        // Rescheduling comes before every early return below, so a skipped, offline or failing run
        // still re-arms the one-shot nightly alarm.
        rescheduleDataSync(remoteAppConfig);

        // Do not allow syncs that were not initiated by the user to run unless remote config says its ok.
        if (!userInitiated && !remoteAppConfig.isDataSyncServiceAllowed()) {
            DebuggerTools.showGenericNotification("Cannot perform data sync because it is disabled remotely.", context);
            GoogleAnalyticsHelper.trackEvent("sync_process_skip_disabled");
            return;
        }

        // The remote gate is checked first, so a remotely disabled run reports that reason and not
        // the offline one.
        if (isOffline())
            return;

        DataHelper.initIfRequired(context);

        RemoteAppConfig.SyncType syncType = remoteAppConfig.getDataSyncType();
        boolean alwaysPersistDeltas = remoteAppConfig.isAlwaysPersistInertDeltasEnabled();

        // NORMAL tries deltas and falls back to the full sync. DELTA_ONLY tries deltas with no
        // fallback. LIGHT_ONLY and HEAVY_ONLY go straight to the full sync. Any other value,
        // including null, does nothing beyond the steps above.
        if (syncType == RemoteAppConfig.SyncType.NORMAL) {
            syncDeltas(true, alwaysPersistDeltas);
        }
        else if (syncType == RemoteAppConfig.SyncType.DELTA_ONLY) {
            syncDeltas(false, alwaysPersistDeltas);
        }
        else if (syncType == RemoteAppConfig.SyncType.LIGHT_ONLY) {
            useBackupSyncMethodAndLog(RemoteAppConfig.SyncType.LIGHT_ONLY.name());
        }
        else if (syncType == RemoteAppConfig.SyncType.HEAVY_ONLY) {
            // Overwrites the field that perform set, so the processor runs heavy validation
            // whatever the caller asked for.
            forceHeavyValidation = true;
            useBackupSyncMethodAndLog(RemoteAppConfig.SyncType.HEAVY_ONLY.name());
        }
    }

    private void rescheduleDataSync(RemoteAppConfig appConfig) {
        DataSyncAlarmManager manager = new DataSyncAlarmManager(context, appConfig);
        manager.setNightlyAlarmForDataSync();
    }

    private void syncDeltas(boolean allowBackupSync, boolean alwaysPersistDeltas) {
        NextbusDeltaList list;

        try {
            list = dataSyncDeltaFetcher.fetchDeltas();
        }
        catch (DataSyncDeltaFetcher.BadClientStateException badClientStateEx) {
            DebuggerTools.showGenericNotification(badClientStateEx.getMessage(), context);
            GoogleAnalyticsHelper.trackEvent("fetch_deltas_bad_state");
            return;
        }

        // A null list also lands here, and the fetcher returns null on any request or parse
        // failure.
        if (deltasEmpty(list)) {
            // When the settings allow missing deltas, nothing is synced and only a warning is
            // sent. Otherwise the full sync runs if allowed. In DELTA_ONLY mode nothing happens at
            // all.
            if (dataSyncSettings.canIgnoreMissingDeltas()) {
                GoogleAnalyticsHelper.trackEvent("warning_delta_sync_missing");
                DebuggerTools.showGenericNotification("Delta for today was missing, will not use backup sync method, " +
                        "since client is not more than two days apart from last sync. Check delta service why it's missing a day."
                        , context);
            }
            else if (allowBackupSync) {
                GoogleAnalyticsHelper.trackEvent("fetch_deltas_empty_full");
                useBackupSyncMethodAndLog("Delta list was null or empty, starting DataSyncService with regular processing method.");
            }
        }
        else {
            syncWithDeltas(list, allowBackupSync, alwaysPersistDeltas);
        }
    }

    private boolean isOffline() {
        if (!Util.isOnlineAsyncStrict(context)) {
            DebuggerTools.showGenericNotification("Cannot perform data sync due to network offline state.", context);
            GoogleAnalyticsHelper.trackEvent("sync_process_skip_offline");
            return true;
        }

        return false;
    }

    /**
     * syncDeltas ignores the boolean result. If the processor throws, the error is reported and,
     * when allowed, the full sync runs with the exception's message as the notification text. An
     * exception from that full sync propagates up to perform.
     */
    private boolean syncWithDeltas(NextbusDeltaList list, boolean allowBackupSync, boolean alwaysPersistDeltas) {
        try {
            dataSyncProcessor.syncWithDeltas(list, alwaysPersistDeltas);
            GoogleAnalyticsHelper.trackEvent("sync_deltas_success");
            return true;
        } catch (Exception e) {
            CrashReporter.report(e);

            if (allowBackupSync)
                useBackupSyncMethodAndLog(e.getMessage());

            return false;
        }
    }

    /**
     * Return true only if list is null, its deltas are null or delta count in list is zero.
     */
    private boolean deltasEmpty(NextbusDeltaList list) {
        return (list == null || list.getNextbusDeltas() == null || list.getNextbusDeltas().isEmpty());
    }

    private void useBackupSyncMethodAndLog(String msg) {
        CrashReporter.log("Using backup sync method.");
        GoogleAnalyticsHelper.trackEvent("sync_regular_as_backup");
        DebuggerTools.showGenericNotification(msg, context);
        // Reads the fields, so the values stored by perform, or the HEAVY_ONLY override, decide
        // the validation level.
        dataSyncProcessor.sync(forceValidation, forceHeavyValidation);
    }

}
