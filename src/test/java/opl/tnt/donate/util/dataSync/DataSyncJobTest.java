/*
 * Robolectric tests of the nightly data sync. Each test launches the app offline so its own sync
 * is refused, then goes online. nightlySync fires the next scheduled alarm, checks that the queued
 * job names DataSyncService, and runs the service's work directly with forced validation. Job
 * queues are cleared before each test, and the offline flag and remote config are restored after
 * each, because these are shared across tests. The tests cover the plain delta sync, the fallbacks
 * to light and heavy validation when deltas are incomplete, and database writes refused by SQLite
 * triggers.
 */
package opl.tnt.donate.util.dataSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Collections;

import opl.tnt.donate.AppHost;
import opl.tnt.donate.SyncHelper;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.PreferenceAccess;
import opl.tnt.donate.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DataSyncJobTest {

    @Before
    public void freshJobs() {
        // Clearing the queues keeps a job left by an earlier test from being taken as this test's
        // job.
        SyncHelper.clearJobQueues();
    }

    @After
    public void online() {
        // Both calls undo what the tests change, so the next test starts online with an empty
        // remote config.
        SyncHelper.offline(false);
        SyncHelper.remoteConfig(Collections.emptyMap());
    }

    /** Installed and started offline (its own sync refused), the app catches up with the deltas when the nightly alarm goes off. */
    @Test
    public void nightlyAlarmRunsTheDeltaSync() {
        SyncHelper.offline(true);
        ActivityController<TextTCApp> app = AppHost.launch();
        Context context = AppHost.context();
        // The bundled database has route 142 and lacks 96. The sync is expected to reverse both.
        assertTrue(SyncHelper.routes().contains("142"));
        assertFalse(SyncHelper.routes().contains("96"));
        // The refused sync leaves the stored date at the bundled database's value.
        assertEquals(DataSyncSettings.ORIGINAL_DATABASE_SYNC_DATE, new DataSyncSettings(context).getDateLastSynced());

        SyncHelper.offline(false);
        app.pause().stop();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm nightly = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(nightly.triggerAtTime);
        // The hour is read in the default time zone, so the alarm is expected at 5 a.m. local
        // time.
        assertEquals(5, at.get(Calendar.HOUR_OF_DAY));
        nightlySync(alarms);

        assertTrue(SyncHelper.routes().contains("96"));
        assertFalse(SyncHelper.routes().contains("142"));
        // After the delta, route 504 has 20 stops, against 18 in the bundled data.
        assertEquals(20, Util.dh.getStopCount("504"));
        assertEquals(DataSyncSettings.getToday(), new DataSyncSettings(context).getDateLastSynced());
        // Exactly one alarm remains scheduled after the sync.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /**
     * Deltas that miss more days than remote config allows: no fallback for sync type DELTA_ONLY, else a light
     * validation, or a heavy one when due.
     */
    @Test
    public void incompleteDeltasFallBackToLightThenHeavyValidation() {
        SyncHelper.offline(true);
        AppHost.launch();
        SyncHelper.offline(false);
        Context context = AppHost.context();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // A favourite is added first, so the heavy validation later must keep it.
        Util.dh.insertFavStop(Util.dh.selectStopRouteTag("3101", "504"));
        // last synced before the deltas service's first day, heavy validation done yesterday
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A heavy validation only a day old is not yet due, so the first fallback is the light
        // one.
        prefs.edit().putLong("PROPERTY_DATE_LAST_SYNCED_HEAVY", System.currentTimeMillis() - Util.ONE_DAY_MS).commit();
        // The delta marker lives in the non-backed-up preferences, not in the default ones.
        PreferenceAccess.getNonBackedUpPreferences(context).edit().putInt("PROPERTY_DATE_LAST_SYNCED_DELTAS", 20260701).commit();

        // With DELTA_ONLY there is no fallback, and the bundled route 142 survives.
        SyncHelper.remoteConfig(Collections.singletonMap("DATA_SYNC_TYPE", "DELTA_ONLY"));
        nightlySync(alarms);
        assertTrue(SyncHelper.routes().contains("142"));

        SyncHelper.remoteConfig(Collections.emptyMap());
        // Under the default config the light validation adds 96 and drops 142, but route 504 keeps
        // its bundled 18 stops.
        nightlySync(alarms);
        assertTrue(SyncHelper.routes().contains("96"));
        assertFalse(SyncHelper.routes().contains("142"));
        assertEquals(18, Util.dh.getStopCount("504"));

        // The database goes back to its bundled copy and the delta marker is reset. This third run
        // ends in a heavy validation, which brings 504 to 20 stops, keeps favourite 3101 and
        // records its time at or after before.
        Util.copyPremadeDB();
        PreferenceAccess.getNonBackedUpPreferences(context).edit().putInt("PROPERTY_DATE_LAST_SYNCED_DELTAS", 20260701).commit();
        long before = System.currentTimeMillis();
        nightlySync(alarms);
        assertTrue(SyncHelper.routes().contains("96"));
        assertFalse(SyncHelper.routes().contains("142"));
        assertEquals(20, Util.dh.getStopCount("504"));
        assertEquals("3101", Util.dh.selectFavStops(null, null).get(0).getTag());
        assertTrue(new DataSyncSettings(context).getLastOccurrenceOfHeavyValidation() >= before);
    }

    /** The database refuses a write while a delta sync replaces route 504: the transaction ends and the route stays as it was. */
    @Test
    public void refusedWriteInDeltaSyncKeepsTheRoute() {
        SyncHelper.offline(true);
        AppHost.launch();
        SyncHelper.offline(false);
        // The trigger makes SQLite abort any delete from stopss whose stop_tag is '504', inside
        // the delta sync's transaction.
        DataHelper.db.execSQL("CREATE TRIGGER refused BEFORE DELETE ON stopss WHEN old.stop_tag = '504' BEGIN SELECT RAISE(ABORT, 'disk I/O error'); END");
        SyncHelper.remoteConfig(Collections.singletonMap("DATA_SYNC_TYPE", "DELTA_ONLY"));
        nightlySync(shadowOf(AppHost.context().getSystemService(AlarmManager.class)));

        // The refused write must not switch the helper to the old database method.
        assertFalse(DataHelper.USE_OLD_DB_METHOD);
        assertTrue(SyncHelper.routes().contains("504"));
        // Route 504 keeps the bundled 18 stops.
        assertEquals(18, Util.dh.getStopCount("504"));
    }

    /** The database refuses a write in the light validation's repair: the sync falls back to a heavy validation. */
    @Test
    public void refusedWriteInLightRepairFallsBackToHeavyValidation() {
        SyncHelper.offline(true);
        AppHost.launch();
        SyncHelper.offline(false);
        Context context = AppHost.context();
        // The heavy validation is not yet due, the delta marker is old, and the trigger blocks
        // deleting route 142's directions, so the light repair fails.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("PROPERTY_DATE_LAST_SYNCED_HEAVY", System.currentTimeMillis() - Util.ONE_DAY_MS).commit();
        PreferenceAccess.getNonBackedUpPreferences(context).edit().putInt("PROPERTY_DATE_LAST_SYNCED_DELTAS", 20260701).commit();
        DataHelper.db.execSQL("CREATE TRIGGER refused BEFORE DELETE ON directions WHEN old.routeTag = '142' BEGIN SELECT RAISE(ABORT, 'disk I/O error'); END");
        nightlySync(shadowOf(context.getSystemService(AlarmManager.class)));

        // The end state matches a full sync, which shows that the heavy validation ran after the
        // light repair failed.
        assertTrue(SyncHelper.routes().contains("96"));
        assertFalse(SyncHelper.routes().contains("142"));
        assertEquals(20, Util.dh.getStopCount("504"));
    }

    /** The nightly alarm goes off: its broadcast enqueues DataSyncService, and JobScheduler runs the work enqueued (a forced sync). */
    private static void nightlySync(ShadowAlarmManager alarms) {
        Context context = AppHost.context();
        // Idling after firing lets the alarm's broadcast be handled and the job be queued.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(643);
        assertEquals(DataSyncService.class.getName(), job.getService().getClassName());
        // The service is created and its work handled on the test thread, with forced validation
        // requested through the intent extra.
        Robolectric.buildService(DataSyncService.class).create().get().onHandleWork(
                new Intent(context, DataSyncService.class).putExtra(DataSyncService.PARAM_FORCE_VALIDATION, true));
    }
}
