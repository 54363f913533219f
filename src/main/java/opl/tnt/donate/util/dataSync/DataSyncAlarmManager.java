/*
 * Schedules one-shot wake-up alarms that broadcast to DataSyncAlarmBroadcastReceiver. The nightly
 * alarm is gated by remote config and set at a random minute of the 5 o'clock hour. The test alarm
 * fires ten seconds out. The two use different request codes, so each has its own PendingIntent
 * and one never replaces the other. Each call arms a single alarm, so the nightly schedule
 * continues only while setNightlyAlarmForDataSync is called again, as DataSyncController does on
 * every run.
 */
package opl.tnt.donate.util.dataSync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Random;

import opl.tnt.donate.util.RemoteAppConfig;

public class DataSyncAlarmManager {
    private static final int NIGHTLY_REQUEST_CODE = 0;
    private static final int TEST_REQUEST_CODE    = 1;
    private static final String TAG = DataSyncAlarmManager.class.getSimpleName();
    private final Context context;
    private final RemoteAppConfig remoteAppConfig;

    public DataSyncAlarmManager(Context context, RemoteAppConfig remoteAppConfig) {
        this.context = context;
        this.remoteAppConfig = remoteAppConfig;
    }

    public boolean setNightlyAlarmForDataSync() {
        // When nightly sync is disabled remotely, no alarm is set and none is cancelled. False is
        // returned, the same value as "no alarm existed".
        if (!remoteAppConfig.isNightlyDataSyncEnabled())
            return false;

        Intent intent = new Intent(context, DataSyncAlarmBroadcastReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only checks
        // whether a matching one is already registered.
        boolean alarmExists = PendingIntent.getBroadcast(context, NIGHTLY_REQUEST_CODE,
                intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null;

        if (!alarmExists) {
            Log.i(TAG, "Created repeating alarm");
        }
        else {
            Log.i(TAG, "Alarm already exists to update Nextbus data.");
        }

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so the alarm set below replaces an
        // earlier nightly alarm rather than adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NIGHTLY_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        long startTime = getTimeOfDayToRecur();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am != null) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
        }

        // Reports whether an alarm existed before this call, not whether scheduling succeeded. A
        // null AlarmManager still returns this value.
        return alarmExists;
    }

    /**
     * Uses request code 1, so it neither detects nor replaces the nightly alarm. Unlike the
     * nightly alarm, it uses plain set.
     */
    public void testSetAlarmForDataSync() {
        Intent intent = new Intent(context, DataSyncAlarmBroadcastReceiver.class);
        boolean alarmExists = (PendingIntent.getBroadcast(context, TEST_REQUEST_CODE,
                intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null);

        if (alarmExists) {
            Log.i(TAG, "Alarm already exists to update Nextbus data.");
        }
        else {
            Log.i(TAG, "Created repeating alarm");
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, TEST_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 10);
        Toast.makeText(context, "Set alarm for DataSync at :" + cal.toString(), Toast.LENGTH_SHORT).show();
        long startTime = cal.getTimeInMillis();
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
        }
    }

    private static long getTimeOfDayToRecur() {
        Calendar cal = Calendar.getInstance();

        Calendar calNowAsObject = Calendar.getInstance();
        int hour_now = calNowAsObject.get(Calendar.HOUR_OF_DAY);

        // At 04:59 the result is later today at 5:mm. At 05:00 or later it moves to tomorrow, so
        // the result lies after the current time.
        if (hour_now >= 5) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        cal.set(Calendar.HOUR_OF_DAY, 5);
        int minuteRandomized = getRandomMinute();
        cal.set(Calendar.MINUTE, minuteRandomized);
        cal.set(Calendar.SECOND, 0);

        Log.i(TAG, "Set alarm for DataSync at 5:" + minuteRandomized);
        return cal.getTimeInMillis();
    }

    /**
     * Returns 1 through 59, so minute 0 is never chosen.
     */
    private static int getRandomMinute() {
        Random r = new Random();
        // Note* nextInt() exclusive. so we add 1 to 0.
        return (r.nextInt(59) + 1);
    }
}
