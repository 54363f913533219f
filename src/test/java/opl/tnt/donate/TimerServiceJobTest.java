/*
 * Drives the arrival timer from its picker dialog through to TimerService and checks what the user
 * sees and hears. A launch step resets the shared pending intent and grants notification and
 * exact-alarm permission. It also records every sound the media player is asked to play. Each test
 * picks minutes in the dialog, starts the service with the intent the app emitted, and polls until
 * the intent is cleared or a foreground state changes. It then reads the posted notifications by
 * channel.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import opl.textc.R;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.picker.NumberPicker;
import opl.tnt.donate.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The arrival timer as Util.setTimerOuter starts it (its picker dialog, then TimerService through
 * WakefulIntentService), on route 29 (runs all day and night; stop 5105 sees a bus every 8 min).
 */
@RunWith(RobolectricTestRunner.class)
public class TimerServiceJobTest {
    /**
     * Indexed by minutes minus seven, so entry 0 is the sound for 7 minutes and the last entry
     * covers 15. For example, a title of "ETA 9 min" selects index 2.
     */
    private static final String[] MINUTES = {"seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifthteen"};
    /**
     * Filled by the media info provider in the same order the service plays sounds, so tests can
     * compare the exact sequence.
     */
    private final List<DataSource> played = new ArrayList<>();
    private TextTCApp app;
    private Stop stop;

    @Before
    public void launch() {
        // Tests wait on this shared intent becoming null, and pickTimer compares it with the
        // started intent. A value left by an earlier test would spoil both checks.
        Util.UTIL_INSTANCE.setIntent(null);
        app = AppHost.launch().get();
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Exact alarms are allowed by default; one test turns them off to exercise the permission
        // request.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Each source played is recorded and reported as 500 ms long with no preparation delay, so
        // playback completes quickly under the paused looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // Route 29 at stop 5105 is the stop every timer in these tests is set on.
        stop = Util.dh.selectStopRouteTag("5105", "29");
    }

    @Test
    public void followsTheChosenVehicleAndRaisesTheArrivalWithVoiceAndDingDong() {
        SubPrediction second = Util.findPredictionNet(stop, null).getSubPrediction().get(1); // 8 to 15 min away
        ServiceController<TimerService> timer = startTimer(second.getVehicle(), 49);
        // The service clears the shared intent when its check ends, so this waits for the arrival
        // to be raised.
        await(() -> Util.UTIL_INSTANCE.getIntent() == null);

        Notification arrival = notification("vehicle_tracking");
        String title = arrival.extras.getString(Notification.EXTRA_TITLE);
        assertTrue(title, title.matches("ETA \\d+ min"));
        assertEquals(stop.getQuickInfo(), arrival.extras.getString(Notification.EXTRA_TEXT));
        int minutes = Integer.parseInt(title.replaceAll("\\D", ""));
        // The spoken minutes come first, then the arrival chime. A title of "ETA 10 min" expects
        // the "ten" sound followed by the arrival sound.
        assertEquals(List.of(sound(MINUTES[minutes - 7]), sound("notification_sound_arrival")), played);
        // Once the arrival is raised the service no longer holds a foreground notification.
        assertNull(shadowOf(timer.get()).getLastForegroundNotification());
    }

    @Test
    public void aFarVehicleUpdatesTheForegroundNotificationUntilStopTimerEndsIt() {
        // With the robot voice off, no sound should play at all, which the last assertion checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("robotVoice", false).commit();
        // Two minutes less than the second arrival keeps the tracked vehicle farther away than the
        // timer. The service therefore stays in foreground, updating its status.
        int userMinutes = Util.findPredictionNet(stop, null).getSubPrediction().get(1).getMinutes() - 2;
        ServiceController<TimerService> timer = startTimer(null, userMinutes);
        await(() -> shadowOf(timer.get()).getLastForegroundNotification() != null);
        String title = shadowOf(timer.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
        assertTrue(title, title.matches("ETA: \\d+ min \\| Timer: " + userMinutes + " min \\| Try: 1/80"));

        // Stopping posts a toast at once, while the service ends its foreground state a little
        // later, hence the wait that follows.
        Util.StopTimer(app, null);
        assertEquals("Notification will be cancelled in a few seconds.", ShadowToast.getTextOfLatestToast());
        await(() -> shadowOf(timer.get()).isForegroundStopped());
        Notification stopped = notification("vehicle_tracking_error");
        assertEquals("Timer stopped. (Msg ID: 2)", stopped.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(played.isEmpty());
    }

    @Test
    public void aCheckWithNoVehicleFartherThanTheTimerPostsTheErrorNotification() {
        ServiceController<TimerService> timer = startTimer(null, 49); // the feed gives 5 arrivals, the last at most 39 min away
        await(() -> Util.UTIL_INSTANCE.getIntent() == null);
        Notification error = notification("vehicle_tracking_error");
        assertEquals("Couldn't find a vehicle to track", error.extras.getString(Notification.EXTRA_TITLE));

        // the same service takes the next timer: its error gives its own reason alone
        timer.withIntent(pickTimer(null, 49)).startCommand(0, 2);
        await(() -> Util.UTIL_INSTANCE.getIntent() == null);
        assertEquals("Couldn't find a vehicle to track", notification("vehicle_tracking_error").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void withoutTheExactAlarmPermissionTheTimerAsksForItAndDoesNotStart() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // The picker opens, but OK must not start the service while exact alarms are not
        // permitted.
        Util.setTimerOuter(stop, app, null, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.okPicker).performClick();
        assertNull(shadowOf(app.getApplication()).getNextStartedService());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bus tracking needs alarm permission", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals(Uri.parse("package:opl.textc"), settings.getData());
        // the settings screen gives no result code; the grant is read from the alarm manager
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The result code is cancelled, yet the toast reports a grant, because the code reads the
        // alarm manager state set just above.
        shadowOf(app).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("Permission granted, thanks! Try tracking your bus again.", ShadowToast.getTextOfLatestToast());
    }

    /** The timer dialog's minutes and OK, then the service the app starts, run on its own worker thread. */
    private ServiceController<TimerService> startTimer(String vehicle, int minutes) {
        // Flags 0 and start id 1 start the first command. The service then does its work on a
        // worker thread, which await polls.
        return Robolectric.buildService(TimerService.class, pickTimer(vehicle, minutes)).create().startCommand(0, 1);
    }

    /** The timer dialog's minutes and OK; returns the intent the app starts the service with. */
    private Intent pickTimer(String vehicle, int minutes) {
        Util.setTimerOuter(stop, app, null, vehicle);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker)).setCurrent(minutes);
        // The sound checkbox is expected checked by default; the sound assertions in other tests
        // rely on it.
        assertTrue(((CheckBox) picker.findViewById(R.id.checkBoxNotificationSound)).isChecked());
        picker.findViewById(R.id.okPicker).performClick();
        Intent started = shadowOf(app.getApplication()).getNextStartedService();
        // The app stores the intent it started the service with; the tests use its clearing as the
        // signal that a check finished.
        assertEquals(started, Util.UTIL_INSTANCE.getIntent());
        return started;
    }

    /**
     * Returns the first notification on the given channel; if there is none, an AssertionError
     * fails the test with the channel named.
     */
    private Notification notification(String channel) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (n.getChannelId().equals(channel)) {
                return n;
            }
        }
        throw new AssertionError("no notification on " + channel);
    }

    private static DataSource sound(String raw) {
        // Builds the same android.resource URI form the media player receives, from the raw
        // resource's numeric id, so entries in played compare equal.
        return DataSource.toDataSource("android.resource://opl.textc/" + AppHost.context().getResources().getIdentifier(raw, "raw", "opl.textc"));
    }

    /**
     * Settles the app repeatedly for up to 40 seconds, then asserts once more, so a condition
     * never reached fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.settle();
        }
        assertTrue(done.getAsBoolean());
    }
}
