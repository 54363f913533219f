/*
 * Runs when the broadcast arrives, posts a debug notification, then queues the bootstrap job that
 * sets the nightly data-sync alarm. If queueing throws, it builds the alarm manager itself and
 * sets the alarm directly. Each failure stage records its own analytics event, so a second failure
 * is logged instead of thrown out of the receiver.
 */
package opl.tnt.donate.util.dataSync.boot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.dataSync.DataSyncAlarmManager;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Boot event received, starting DataSyncBootStrapperService");
        DebuggerTools.showGenericNotification("Boot event received, starting DataSyncBootStrapperService", context);
        try {
            DataSyncBootStrapperService.start(context);
        } catch (Exception e) {
            // Fall back to setting the nightly alarm directly
            GoogleAnalyticsHelper.trackEvent("boot_sync_alarm_fail_1");
            try {
                DataSyncAlarmManager syncAlarmManager = new DataSyncAlarmManager(context, new RemoteAppConfig());
                syncAlarmManager.setNightlyAlarmForDataSync();
            } catch (Exception e2) {
                GoogleAnalyticsHelper.trackEvent("boot_sync_alarm_fail_2");
            }
        }
        // The result code is set on every path, including when both attempts failed.
        setResultCode(Activity.RESULT_OK);
    }
}
