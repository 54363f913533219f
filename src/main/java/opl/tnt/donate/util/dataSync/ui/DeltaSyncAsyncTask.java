/*
 * Runs one data sync in the background behind a non-cancelable progress dialog, passing through
 * whether the user started it, and returns the sync's own result. On completion it logs that
 * result to analytics, clears the app-wide update-required flag and calls the listener if one was
 * given and is still reachable.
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
import opl.tnt.donate.util.dataSync.DataSyncController;

public class DeltaSyncAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "DeltaSyncAsyncTask";

    private final WeakReference<Context> contextWeakReference;
    /**
     * Stays null when no listener is passed, so the callback step checks it before use.
     */
    private WeakReference<DeltaSyncListener> deltaSyncListenerWeakReference;

    private final boolean userInitiated;
    private ProgressDialog dialog;
    public DeltaSyncAsyncTask(Context context, DeltaSyncListener deltaSyncListener, boolean userInitiated) {
        contextWeakReference = new WeakReference<>(context);
        if (deltaSyncListener != null) {
            deltaSyncListenerWeakReference = new WeakReference<>(deltaSyncListener);
        }
        dialog = new ProgressDialog(context);

        this.userInitiated = userInitiated;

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
            if (context == null) {
                return false;
            }

            DataSyncController dataSyncController = new DataSyncController(context);
            DataHelper.initIfRequired(context);
            return dataSyncController.perform(true, false, userInitiated);
        } catch (Exception e) {
            CrashReporter.report(e);
            Log.e(TAG, String.valueOf(e.getMessage()));
        } catch (Error e) {
            // Errors are caught as well, so a failure still reaches onPostExecute as false.
            CrashReporter.log(e.getMessage());
            CrashReporter.report(new IllegalStateException("Error was thrown trying to copy premade async."));
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        GoogleAnalyticsHelper.trackEvent("delta_sync_manual", String.valueOf(success));
        // The flag is cleared whether or not the sync succeeded.
        TextTCApp.UPDATE_DB_REQUIRED = false;
        // ui task
        try {
            // Dismiss is guarded so a dialog whose window is gone cannot stop the listener
            // callback.
            dialog.dismiss();
            dialog = null; // GC
        } catch (Exception e) {
            CrashReporter.log(e);
        }

        DeltaSyncListener deltaSyncListener;
        if (deltaSyncListenerWeakReference != null
                && ((deltaSyncListener = deltaSyncListenerWeakReference.get()) != null)) {
            // False here can mean a collected context, a caught exception or a failed sync.
            deltaSyncListener.onFinishSync(success);
        }
    }
}
