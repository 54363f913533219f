/*
 * Runs data sync as a queued background job. start packs the two force flags into an intent and
 * enqueues it under a fixed job id. onHandleWork reads the flags back, initialises the Nextbus API
 * manager and hands off to DataSyncController.perform, unless the run is unforced while the app is
 * active. Any Exception or Error thrown during the run is reported through CrashReporter instead
 * of escaping the job.
 */
package opl.tnt.donate.util.dataSync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.NextbusApiManager;
import opl.tnt.donate.util.RemoteAppConfig;

public class DataSyncService extends JobIntentService {
    private static final String TAG = "DataSyncJobService";
    /**
     * JobIntentService requires the same job id for every enqueueWork call to this service class.
     */
    private static final int JOB_ID = 643;
    public static final String PARAM_FORCE_VALIDATION = "DataSyncService.force_validation";
    public static final String PARAM_FORCE_HEAVY_VALIDATION = "DataSyncService.force_heavy_validation";

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "Handling DataSync intent...");

        try {
            handleIntent(intent);
        } catch (Exception ex) {
            CrashReporter.log("Exception to run DataSyncJobService.");
            CrashReporter.report(ex);
        } catch (Error error) {
            CrashReporter.log("Error to run DataSyncJobService.");
            CrashReporter.report(error);
        } finally {
            Log.i(TAG, "Exiting");
        }
    }

    private void handleIntent(Intent intent) {
        // need to set it up incase it's not already
        NextbusApiManager.initialize(new RemoteAppConfig(), getApplicationContext());

        Bundle extras = intent.getExtras();

        boolean forceRun;
        boolean forceHeavyValidation = false;

        // Missing extras mean an unforced run, and both flags stay false.
        if (extras != null) {
            forceRun = extras.getBoolean(PARAM_FORCE_VALIDATION, false);
            forceHeavyValidation = extras.getBoolean(PARAM_FORCE_HEAVY_VALIDATION, false);
        } else {
            forceRun = false;
        }

        // This is the same background test as in DataSyncProcessor.sync, and forcing skips it in
        // both places.
        if (!forceRun && TextTCApp.active) {
            DebuggerTools.showGenericNotification("App is in bg, will retry later", this);
        } else {
            Log.d(TAG, "DataSyncService::handleIntent");
            DebuggerTools.showGenericNotification("DataSyncService::handleIntent", this);

            DataSyncController dataSyncController = new DataSyncController(this);
            dataSyncController.perform(forceRun, forceHeavyValidation);
        }
    }

    public static void start(Context context, boolean forceValidation, boolean forceHeavyValidation) {
        Intent intent = new Intent(context, DataSyncService.class);
        intent.putExtra(PARAM_FORCE_VALIDATION, forceValidation);
        intent.putExtra(PARAM_FORCE_HEAVY_VALIDATION, forceHeavyValidation);

        enqueueWork(context, DataSyncService.class, JOB_ID, intent);

        DebuggerTools.showGenericNotification("Enqueued DataSyncService, forceRun: " + forceValidation + " forceHeavyValidation: " + forceHeavyValidation, context);
    }
}
