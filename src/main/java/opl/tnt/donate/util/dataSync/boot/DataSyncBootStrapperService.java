/*
 * Background job, queued through start by the boot receiver, that sets the nightly data-sync alarm
 * on each run. The alarm manager's boolean only picks the title of a debug notification, which is
 * posted from a finally block so it also appears when setting the alarm throws.
 */
package opl.tnt.donate.util.dataSync.boot;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.dataSync.DataSyncAlarmManager;

public class DataSyncBootStrapperService extends JobIntentService {

    /**
     * Fixed job id that every enqueue for this service reuses, since JobIntentService ties an id
     * to one service class.
     */
    private static final int JOB_ID = 59489;

    private static final String TAG = "DataSyncBootStrapper"; // restrict under 23 chars

    public static final boolean ENABLE_DATA_SYNC_NOTIF_LOGS = true;

    public static void start(Context context) {
        Intent intent = new Intent(context, DataSyncBootStrapperService.class);
        enqueueWork(context, DataSyncBootStrapperService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String notificationBody = "";
        String title = "";
        Log.i(TAG, "Heartbeat for DataSyncBootStrapperService");
        DataSyncAlarmManager syncAlarmManager =
                new DataSyncAlarmManager(getApplicationContext(), new RemoteAppConfig());
        try {
            // True is read as the alarm having existed already; false as this run having set it.
            if (syncAlarmManager.setNightlyAlarmForDataSync()) {
                title = "Alarm already exists";
            } else {
                title = "Set recurring check for nextbus data";
            }
        } finally {
            if (ENABLE_DATA_SYNC_NOTIF_LOGS) {
                DebuggerTools.showGenericNotification(title, notificationBody, DataSyncBootStrapperService.this);
            }
        }
    }
}
