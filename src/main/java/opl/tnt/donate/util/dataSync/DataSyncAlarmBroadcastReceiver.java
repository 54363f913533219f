/*
 * Receives the alarm broadcast and starts the data sync service through DataSyncService.start. A
 * failure to start only produces a debug notification and an analytics event, and the broadcast
 * result is set to OK in either case.
 */
package opl.tnt.donate.util.dataSync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.GoogleAnalyticsHelper;

public class DataSyncAlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG =  "DataSyncAlarmReceiver";

    /**
     * This method is called when the BroadcastReceiver is receiving
     * an Intent broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received broadcast to start data sync service");
        DebuggerTools.showGenericNotification("Received broadcast to start data sync service", context);

        // Catching every exception keeps onReceive from throwing back to the system.
        try {
            DataSyncService.start(context, true, false);
        } catch (Exception e) {
            DebuggerTools.showGenericNotification("Error receiving broadcast to start data sync job.", context);
            GoogleAnalyticsHelper.trackEvent("sync_start_rcvr_job_fail");
        }

        setResultCode(Activity.RESULT_OK);
    }
}
