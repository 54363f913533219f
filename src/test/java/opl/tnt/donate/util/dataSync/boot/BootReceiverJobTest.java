/*
 * Checks that a BOOT_COMPLETED broadcast re-arms the nightly data-sync alarm unless remote config
 * turns nightly sync off. The test clears the alarm the app set at launch, then boots twice, first
 * with sync disabled and then with default config. The boot helper drains the main looper so the
 * receiver runs, checks that the bootstrapper job is pending under id 59489, and then calls the
 * service's onHandleWork by hand. The alarm is set by that handled work.
 */
package opl.tnt.donate.util.dataSync.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.Collections;

import opl.tnt.donate.AppHost;
import opl.tnt.donate.SyncHelper;
import opl.tnt.donate.util.dataSync.DataSyncAlarmBroadcastReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverJobTest {

    /**
     * Restores the default remote config so a "false" flag cannot leak into other tests.
     */
    @After
    public void defaults() {
        SyncHelper.remoteConfig(Collections.emptyMap());
    }

    /** A reboot drops the nightly alarm the app had set; BOOT_COMPLETED sets it again, if remote config allows. */
    @Test
    public void bootReArmsTheNightlyAlarm() {
        SyncHelper.clearJobQueues();
        AppHost.launch();
        Context context = AppHost.context();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Cancels the alarm set at launch. This means any alarm found later must come from boot.
        // It requires that launch scheduled one.
        context.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // With the flag set to "false", a boot must leave the alarm list empty.
        SyncHelper.remoteConfig(Collections.singletonMap("NIGHTLY_DATA_SYNC_ENABLED", "false"));
        boot(context);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // An empty map gives the default config, which leaves nightly sync enabled.
        SyncHelper.remoteConfig(Collections.emptyMap());
        boot(context);

        ShadowAlarmManager.ScheduledAlarm nightly = alarms.peekNextScheduledAlarm();
        assertEquals(DataSyncAlarmBroadcastReceiver.class.getName(),
                shadowOf(nightly.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        // The trigger time is read in the default time zone, so the hour check expects 5.
        at.setTimeInMillis(nightly.triggerAtTime);
        assertEquals(5, at.get(Calendar.HOUR_OF_DAY));
    }

    /** BOOT_COMPLETED enqueues the bootstrapper, and JobScheduler runs the work enqueued. */
    private static void boot(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSyncBootStrapperService.class.getName(),
                context.getSystemService(JobScheduler.class).getPendingJob(59489).getService().getClassName());
        Robolectric.buildService(DataSyncBootStrapperService.class).create().get()
                .onHandleWork(new Intent(context, DataSyncBootStrapperService.class));
    }
}
