/*
 * Runs either a data sync alone or a copy of the bundled database followed by a sync when that
 * data is stale, on a background thread behind a non-cancelable progress dialog. The result goes
 * to a listener on the UI thread, which also clears the app-wide update-required flag on the paths
 * counted as done. Context and listener are held weakly, so a collected context skips the work and
 * a collected listener skips the callback.
 */
package opl.tnt.donate.util.dataSync.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.DataSyncController;
import opl.tnt.donate.util.dataSync.DataSyncProcessor;
import opl.tnt.donate.util.dataSync.DataSyncSettings;

public class CopyPremadeAndSyncAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "CopyPremadeAndSyncTask";

    private ProgressDialog dialog;
    private final WeakReference<Context> contextWeakReference;
    private final WeakReference<CopyPremadeAndSyncListener> copyPremadeAndSyncListenerWeakReference;
    private boolean syncOnly;
    public CopyPremadeAndSyncAsyncTask(Context context, CopyPremadeAndSyncListener copyPremadeAndSyncListener, boolean syncOnly) {
        contextWeakReference = new WeakReference<>(context);
        copyPremadeAndSyncListenerWeakReference = new WeakReference<>(copyPremadeAndSyncListener);
        // The dialog is built with the caller's context at construction, so the task must be
        // created where a dialog may be created, normally the UI thread.
        dialog = new ProgressDialog(context);
        this.syncOnly = syncOnly;
        dialog.setMessage("Updating route data. Please do not exit app.");
        dialog.setTitle("This will take a few seconds.");
        dialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        // run in background thread
        try {
            Context context = contextWeakReference.get();
            // The context was collected before the task ran, so it reports failure without
            // touching data.
            if (context == null) {
                return false;
            }

            DataSyncController dataSyncController = new DataSyncController(context);
            DataHelper.initIfRequired(context);

            if (syncOnly) {
                CrashReporter.log("Running sync only");
                // The sync's own result is not used, so this branch returns true whenever perform
                // does not throw.
                dataSyncController.perform(true, false);
            } else {
                Util.copyPremadeDB();
                // canRunCopyPremade always returns true. The sync then runs only when the original
                // sync date plus 15 days is before today; within those 15 days the freshly copied
                // data is kept as is.
                if (canRunCopyPremade()) {
                    // Sync when the premade data is more than 15 days old
                    if (DataSyncProcessor.addToDate(DataSyncSettings.ORIGINAL_DATABASE_SYNC_DATE, 15) < DataSyncSettings.getToday()) {
                        dataSyncController.perform(true, false);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            CrashReporter.report(e);
            Log.e(TAG, String.valueOf(e.getMessage()));
        } catch (Error e) {
            // Errors are caught too, so the task still ends in onPostExecute with a false result
            // and the dialog is dismissed.
            CrashReporter.log(e.getMessage());
            CrashReporter.report(new IllegalStateException("Error was thrown trying to copy premade async."));
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // ui task
        try {
            // Dismiss can throw when the dialog's window is already gone; it is only logged so the
            // listener still gets its callback.
            dialog.dismiss();
            dialog = null; // GC
        } catch (Exception e) {
            CrashReporter.log(e);
        }

        CopyPremadeAndSyncListener copyPremadeAndSyncListener = copyPremadeAndSyncListenerWeakReference.get();
        if (copyPremadeAndSyncListener != null) {
            // Sync-only runs always clear the update flag and pass the raw result; full runs clear
            // it only on success, and a null result counts as failure.
            if (syncOnly) {
                copyPremadeAndSyncListener.onFinishSyncOnly(success);
                GoogleAnalyticsHelper.trackEvent("copy_premade_sync_only", String.valueOf(success));
                TextTCApp.UPDATE_DB_REQUIRED = false;
            } else if (success != null && success) {
                copyPremadeAndSyncListener.onSuccess();
                TextTCApp.UPDATE_DB_REQUIRED = false;

                GoogleAnalyticsHelper.trackEvent("copy_premade_success");
            } else {
                copyPremadeAndSyncListener.onFailCopyPremadeInAsyncTask();
            }
        }
    }

    public static boolean canRunCopyPremade() {
        return true;
    }
}
