/*
 * Runs one bus-arrival timer per intent on a wakeful background worker. It rebuilds the stop from
 * the intent's extras, then polls predictions in a loop until a chosen vehicle is within the
 * user's minute threshold, sleeping between polls for a span that shrinks as the vehicle nears.
 * While waiting it keeps a foreground notification showing the ETA and may speak each minute count
 * once; on arrival it posts an alarm notification, vibrates and may play a sound. Stream volume
 * can be raised for the run and restored afterwards. The loop also watches the shared Util
 * singleton, whose intent and current timer key let the app cancel the run or let a newer timer
 * replace it.
 */
package opl.tnt.donate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import opl.textc.R;
import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.cwac.WakefulIntentService;

/**
 * Work arrives through doWakefulWork. Most fields are reassigned at the start of each run by
 * commence and the methods it calls; prevVol is only reassigned when the volume is actually
 * raised, and mpSet is emptied only by stop().
 */
public class TimerService extends WakefulIntentService {

    /**
     * Keys for the intent extras; PARAM_TIME is read as an int with default 1 and every other key
     * as a string, so callers must put them with those types.
     */
    public static final String PARAM_STOP_ID = "PARAM_STOP_ID";
    public static final String PARAM_NAME = "PARAM_NAME";
    public static final String PARAM_CODE = "PARAM_CODE";
    public static final String PARAM_LON = "PARAM_LON";
    public static final String PARAM_LAT = "PARAM_LAT";
    public static final String PARAM_TAG = "PARAM_TAG";
    public static final String PARAM_DIRECTION = "PARAM_DIRECTION";
    public static final String PARAM_STOP_TAG = "PARAM_STOP_TAG";
    public static final String PARAM_CUSTOM_NAME = "PARAM_CUSTOM_NAME";
    public static final String PARAM_V_ID = "PARAM_V_ID";

    public static final String PARAM_TIME = "PARAM_TIME";

    public static final String PARAM_USE_PRECISE = "PARAM_USE_PRECISE";
    public static final String PARAM_DIR_DETAILED_NET = "PARAM_DIR_DETAILED_NET";

    private static final String TAG = "TimerService";
    /**
     * Length in milliseconds of the short buzz given when a minute count is announced.
     */
    private static final long VIBRATE_MIN_TIME = 800L;

    private Stop stop = null;
    /**
     * Alarm threshold in minutes: the alarm fires once the tracked vehicle's ETA is at or below
     * this value.
     */
    private int userTimeMin = 1;
    /**
     * Accumulates the reasons the loop ended; commence checks it for the "(Msg ID: 3)" marker to
     * decide whether to tear down.
     */
    private String reasonForErr = "";
    private boolean voiceEnabled = false;
    private boolean vibrateOnMinute = false;

    private boolean doDingDong = false;

    /**
     * Notification id of the arrival alarm, taken from the stop key when that parses as an int;
     * error notifications use id + 1 so they never replace the alarm.
     */
    private int id = 546;

    private PreferencesUtil prefUtil;

    private boolean wasSuccessful;

    private int secondsToVibrate;

    /**
     * Stream used for volume changes and sound playback; -999 turns play() into a no-op and makes
     * soundZeeAlarm fall back to the notification's default sound.
     */
    private int volStream;
    boolean isVolumeSwitcherEnabled = false;

    private static final int RETRY_SEC = 5;

    /**
     * Volume of volStream before setVolToMax raised it, written back by restoreVolume.
     */
    private int prevVol;
    private AudioManager audioManager;

    /**
     * Maps minute counts 1 to 35 to spoken-number clips; playVoice removes an entry once used, so
     * each count is announced at most once per run.
     */
    private HashMap<Integer, Integer> mapHasPlayThis = new HashMap<>();
    /**
     * Loop limits: at most 80 polls, and the run ends once the failure score reaches 10. The
     * failure text in runIntervalChecks spells out 10, so keep it in step with MAX_FAILURES.
     */
    private static final int MAX_ATTEMPTS = 80;
    private static final int MAX_FAILURES = 10;
    /**
     * Players that have started and not yet completed, so stop() can halt and release them.
     */
    private HashSet<MediaPlayer> mpSet = new HashSet<>();

    private static final String MINUTE_INDICATOR = " min";
    private static final String SECOND_INDICATOR = " sec";
    /**
     * Vehicle chosen by the caller, or null when the service picks the first vehicle beyond the
     * threshold itself; a non-null value also allows longer sleeps and drops the detailed
     * direction tag from queries.
     */
    private String vID = null;

    public TimerService() {
        super(TAG);
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        commence(intent);
    }

    /**
     * Order matters: preferences are loaded before anything reads them, and currStopTimerID is
     * published before the loop, which compares against it on each pass to detect a newer timer.
     * Volume is raised before polling and restored only after it.
     */
    private void commence(final Intent intent) {
        prefUtil = PreferencesUtil.instance(getBaseContext());
        prefUtil.setupPrefs(this);
        voiceEnabled = PreferencesUtil.isRobotVoiceEnabled();
        vibrateOnMinute = PreferencesUtil.isVibrateOnEachMinute();
        doDingDong = PreferencesUtil.isDoDingDong();
        // Falls back to 2 seconds when the stored value is missing or not an integer.
        try {
            secondsToVibrate = Integer.parseInt(PreferencesUtil.getLstVibDuration());
        } catch (final Exception e) {
            secondsToVibrate = 2;
        }

        // A missing or non-numeric preference falls back to the ring stream.
        try {
            volStream = Integer.parseInt(PreferencesUtil.getVolume());
        } catch (final Exception e) {
            volStream = AudioManager.STREAM_RING;
        }

        stop = createStopFromIntent(intent);
        Util.getInstance().currStopTimerID = stop.getKey();
        // Stop keys that are not integers all share the fallback id 546.
        try {
            id = Integer.parseInt(stop.getKey());
        } catch (final Exception e) {
            id = 546;
        }

        userTimeMin = getNotificationTimeFromIntent(intent);
        initMap();

        setVolToMax();

        runIntervalChecks();

        // When a newer timer replaced this one, teardown is skipped, so the foreground
        // notification, raised volume and shared intent are left for the newer timer.
        if (!reasonForErr.contains("(Msg ID: 3)")) {
            stopForeground(false);
            restoreVolume();
            Util.UTIL_INSTANCE.setIntent(null);
        }
    }

    private void setVolToMax() {
        try {
            isVolumeSwitcherEnabled = PreferencesUtil.isVolumeSwitcherEnabled();
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Skipped when a wired headset is plugged in; any failure, such as a missing audio
            // service, is ignored and the volume stays as it was.
            if (isVolumeSwitcherEnabled && !audioManager.isWiredHeadsetOn() && prevVol != -999) {
                prevVol = audioManager.getStreamVolume(volStream);
                int max = audioManager.getStreamMaxVolume(volStream);
                audioManager.setStreamVolume(volStream, max,
                        AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_ALLOW_RINGER_MODES);
            }
        } catch (Exception e) {
            // Volume change is best-effort
        }
    }

    private void restoreVolume() {
        try {
            // The headset state is read again here, so plugging or unplugging a headset mid-run
            // changes whether the restore happens; a null audioManager throws and is swallowed by
            // the outer catch.
            if (isVolumeSwitcherEnabled && !audioManager.isWiredHeadsetOn() && volStream != -999) {
                try {
                    // Waits 3 s after a successful alarm and 1 s otherwise before dropping the
                    // volume, giving sounds started just before at least that long at full volume.
                    if (!wasSuccessful) {
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                audioManager.setStreamVolume(volStream, prevVol,
                        AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_ALLOW_RINGER_MODES);
            }
        } catch (Exception e) {
            // Volume restore is best-effort
        }
    }

    /**
     * A missing extra gives a threshold of 1 minute.
     */
    private int getNotificationTimeFromIntent(final Intent intent) {
        return intent.getIntExtra(PARAM_TIME, 1);
    }


    /**
     * Clamps the seconds component of the ETA between two bounds to get
     * the time to sleep between queries
     *
     * @param timeSec seconds component of the ETA
     * @param maxHang upper bound, returned when timeSec reaches it
     * @param minHang lower bound, returned when timeSec is below it
     * @return seconds to sleep
     */
    private int setHangTime(final int timeSec, final int maxHang, final int minHang) {
        // The result is timeSec clamped into [minHang, maxHang]. For example, (45, 10, 3) gives
        // 10, (7, 10, 3) gives 7, and (1, 10, 3) gives 3.
        int ret;
        if (timeSec < maxHang) {
            if (timeSec < minHang) {
                ret = minHang;
            } else {
                ret = timeSec;
            }
        } else {
            ret = maxHang;
        }

        return ret;
    }

    /**
     * Runs a limited amount of loop checking to see how soon
     * the bus is coming and when to wake up. Note that waking up too much
     * isn't too efficient either, so we try to sleep when it makes the most sense.
     * Will handle checking again when connection is unreliable
     */
    public void runIntervalChecks() {
        // Each pass polls once and then fires the alarm, sleeps until the next poll, or records a
        // failure and retries. The loop ends on success, on a break for a case it cannot recover
        // from, or when the while condition (attempt cap, failure cap, cancellation or a newer
        // timer) fails.
        final String lstDirectionMode = PreferencesUtil.getLstDirectionMode();
        boolean useSimpleDirection = lstDirectionMode.equals("simple");
        wasSuccessful = false;
        reasonForErr = "";
        String trackingID = null;
        int attempt = 0; // track attempts
        // Works as a score rather than a count: failed polls add one and completed sleeps subtract
        // one.
        int failures = 0; // consider this a failure when there is no data
        boolean isFirstCheck = true;
        boolean foundTrackingID = false;

        String dirTag = null;
        boolean hasRecentData = false;
        do {
            attempt++;

            dirTag = stop.getDirectionDetailedNet(false);
            // The detailed direction tag is sent only in precise mode, with a precise stop code
            // and no fixed vehicle; otherwise the query goes out without it.
            if (useSimpleDirection || !stop.isUsesPreciseStopCode() || vID != null) {
                dirTag = null;
            }

            Prediction pred = Util.findPredictionNet(stop, dirTag);

            if (pred.isHasData()) {
                int mins;
                int secs;
                // The vehicle is chosen once, on the first pass with data, and then followed by
                // its id for the rest of the run, even if others get closer.
                if (!foundTrackingID) {
                    trackingID = vID;
                    if (trackingID == null) {
                        trackingID = getTrackingID(pred, userTimeMin);
                    }
                    if (trackingID == null) {
                        reasonForErr += "Couldn't find a vehicle to track";
                        break;
                    }
                    foundTrackingID = true;
                }

                SubPrediction subPredByVehicleID = pred.getSubPredByVehicleID(trackingID);
                // If the tracked vehicle drops out of the prediction, the run ends rather than
                // switching to another vehicle.
                if (subPredByVehicleID == null) {
                    reasonForErr += "Couldn't find vehicle #" + trackingID + " anymore. Timer missed your vehicle because phone was sleeping.";
                    break;
                } else {
                    mins = subPredByVehicleID.getMinutes();
                    secs = subPredByVehicleID.getSecondsMod60();
                }
                hasRecentData = true;

                if (isFirstCheck) {
                    isFirstCheck = false;
                }

                // An ETA of 999999 minutes is handled like a failed poll: the failure score goes
                // up and the poll retries after the usual pause.
                if (mins != 999999) {
                    // Example: with a threshold of 5, an ETA of 5 or 4 fires the alarm at once;
                    // the voice plays before the alarm so the minute is announced first.
                    if (mins <= userTimeMin) {
                        playVoice(mins);
                        soundZeeAlarm(mins);
                        wasSuccessful = true;
                        break;
                    }

                    final String eta = mins + ":" + subPredByVehicleID.getSecondsComponentStringStringOnly();
                    int sleepTime = 0;

                    // Sleep tiers depend on how far the ETA is beyond the threshold, and each tier
                    // clamps the seconds part of the ETA. Example with a threshold of 5: ETA 8:20
                    // is three minutes beyond, so setHangTime(20, 26, 15) gives 20 s; ETA 7:50
                    // gives setHangTime(50, 14, 6) = 14 s.
                    if (mins <= userTimeMin + 1) {
                        sleepTime = setHangTime(secs, 10, 3);
                    } else if (mins == userTimeMin + 2) {
                        sleepTime = setHangTime(secs, 14, 6);
                    } else if (mins == userTimeMin + 3) {
                        sleepTime = setHangTime(secs, 26, 15);
                    } else if (mins == userTimeMin + 4) {
                        sleepTime = setHangTime(secs, 33, 27);
                    } else if (mins == userTimeMin + 5) {
                        sleepTime = setHangTime(secs, 45, 39);
                    } else if (vID == null) {
                        sleepTime = setHangTime(secs, 68, 45);
                    } else if (mins == userTimeMin + 6) {
                        sleepTime = setHangTime(secs, 150, 100);
                    } else if (mins == userTimeMin + 7) {
                        sleepTime = setHangTime(secs, 200, 150);
                    } else if (mins == userTimeMin + 8) {
                        sleepTime = setHangTime(secs, 200, 175);
                    } else if (mins == userTimeMin + 9) {
                        sleepTime = setHangTime(secs, 300, 250);
                    } else if (mins == userTimeMin + 10) {
                        sleepTime = setHangTime(secs, 400, 350);
                    } else {
                        sleepTime = setHangTime(secs, 500, 450);
                    }

                    showForeGroundNotification(eta, sleepTime, attempt, mins);

                    // Announces the current minute if it has not been spoken yet; playVoice
                    // ignores repeats.
                    playVoice(mins);

                    // Example: with vID null, the 27 to 45 s and 45 to 68 s tiers all become 24 s,
                    // while with a fixed vehicle sleeps of up to 500 s are kept.
                    if ((sleepTime > 25 || sleepTime < 0) && vID == null) {// Don't wait more than 24 seconds
                        // unless a specific vehicle is tracked
                        sleepTime = 24;
                    }

                    try {
                        Log.w("TNT-Timer", "Sleeping for " + sleepTime + " sec. Attempt #" + attempt);
                        Thread.sleep(sleepTime * 1000);
                        // Example: after three failures, three completed sleeps bring the score
                        // back to 0. With no failures the score alternates between -1 and 0, so
                        // good polls can offset at most one later failure.
                        failures--; // Consider this sleep as a successful query
                        if (failures < -1) {
                            // Reset negative fail count to prevent excessive negative values
                            failures = 0;
                        }
                    } catch (final Exception e) {
                        reasonForErr += "Was interrupted or cancelled.";
                        break;
                    }
                } else {
                    try {
                        failures = showFailureAndSleep(failures);
                    } catch (final Exception e) {
                        reasonForErr += "Was interrupted or cancelled.";
                        break;
                    }
                }
            } else { //Didn't get data, most likely I/O exception
                try {
                    failures = showFailureAndSleep(failures);
                } catch (final Exception e) {
                    reasonForErr += "Was interrupted or cancelled.";
                    break;
                }
            }

            // These checks mirror the while condition below and append a reason for each exit
            // condition that holds, so the final error notification can say why the run ended.
            if (attempt >= MAX_ATTEMPTS) { //Extra safety -- don't loop forever
                reasonForErr += "Went over " + MAX_ATTEMPTS + " attempts (took too long)";
            }

            if (failures >= MAX_FAILURES) {
                reasonForErr += "Went over 10 failures to connect to the internet.";
            }

            if (Util.UTIL_INSTANCE == null) {
                reasonForErr += "Timer stopped. (Msg ID: 1)";
            }

            if (Util.UTIL_INSTANCE.getIntent() == null) {
                reasonForErr += "Timer stopped. (Msg ID: 2)";
            }

            // Another timer writing a different key into currStopTimerID ends this run; the Msg ID
            // 3 marker tells commence to skip teardown.
            if (!stop.getKey().equals(Util.getInstance().currStopTimerID)) {
                reasonForErr += "New timer was set. (Msg ID: 3)";
                Log.w("TNT-Timer", "New timer introduced, current stop: " + stop.getKey() + " prev stop (pref) = " + PreferencesUtil.getCurrStopForTimer());
            }


        } while (attempt < MAX_ATTEMPTS && failures < MAX_FAILURES && Util.UTIL_INSTANCE != null && Util.getInstance().getIntent() != null && stop.getKey().equals(Util.getInstance().currStopTimerID));

        if (!wasSuccessful) {
            // Uses id + 1, the same slot as the retry notices, so this replaces the last retry
            // message instead of stacking another one.
            showErrorNotification("Cancelled or failed to set timer", reasonForErr, stop.getQuickInfo(), id + 1);
        }
    }

    private void initMap() {
        // Rebuilt on every run, so minutes removed during an earlier run can be announced again.
        mapHasPlayThis.clear();
        mapHasPlayThis.put(1, R.raw.one);
        mapHasPlayThis.put(2, R.raw.two);
        mapHasPlayThis.put(3, R.raw.three);
        mapHasPlayThis.put(4, R.raw.four);
        mapHasPlayThis.put(5, R.raw.five);
        mapHasPlayThis.put(6, R.raw.six);
        mapHasPlayThis.put(7, R.raw.seven);
        mapHasPlayThis.put(8, R.raw.eight);
        mapHasPlayThis.put(9, R.raw.nine);
        mapHasPlayThis.put(10, R.raw.ten);
        mapHasPlayThis.put(11, R.raw.eleven);
        mapHasPlayThis.put(12, R.raw.twelve);
        mapHasPlayThis.put(13, R.raw.thirteen);
        mapHasPlayThis.put(14, R.raw.fourteen);
        mapHasPlayThis.put(15, R.raw.fifthteen);
        mapHasPlayThis.put(16, R.raw.sixteen);
        mapHasPlayThis.put(17, R.raw.seventeen);
        mapHasPlayThis.put(18, R.raw.eighteen);
        mapHasPlayThis.put(19, R.raw.nineteen);

        mapHasPlayThis.put(20, R.raw.twenty);
        mapHasPlayThis.put(21, R.raw.twentyone);
        mapHasPlayThis.put(22, R.raw.twentytwo);
        mapHasPlayThis.put(23, R.raw.twentythree);
        mapHasPlayThis.put(24, R.raw.twentyfour);
        mapHasPlayThis.put(25, R.raw.twentyfive);
        mapHasPlayThis.put(26, R.raw.twentysix);
        mapHasPlayThis.put(27, R.raw.twentyseven);
        mapHasPlayThis.put(28, R.raw.twentyeight);
        mapHasPlayThis.put(29, R.raw.twentynine);

        mapHasPlayThis.put(30, R.raw.thirty);
        mapHasPlayThis.put(31, R.raw.thirtyone);
        mapHasPlayThis.put(32, R.raw.thirtytwo);
        mapHasPlayThis.put(33, R.raw.thirtythree);
        mapHasPlayThis.put(34, R.raw.thirtyfour);
        mapHasPlayThis.put(35, R.raw.thirtyfive);
    }

    private void playVoice(final int mins) {
        if (mapHasPlayThis != null) {
            // Counts outside 1 to 35 have no clip, so they get neither voice nor minute vibration.
            // The vibration happens even with voice off, and removing the entry limits each minute
            // to one announcement.
            Integer id = mapHasPlayThis.get(mins);

            if (id != null) {
                if (voiceEnabled) {
                    play(this, id);
                }
                vibrateOnMinute();
                mapHasPlayThis.remove(mins);
            }
        }
    }

    private void vibrateOnMinute() {
        if (vibrateOnMinute) {
            try {
                // The 1-second wait before the 800 ms buzz blocks the polling thread, which delays
                // the next step by that second.
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }

            final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(VIBRATE_MIN_TIME);
            }
        }
    }

    private int showFailureAndSleep(int failures) throws InterruptedException {
        // Returns the raised score and pauses 6.5 s; an InterruptedException from the sleep
        // propagates so the caller can end the run.
        failures++;

        final String err = "Couldn't get data, failed attempt #" + failures + "/" + MAX_FAILURES;
        showErrorNotification(err, err, "Retrying in " + RETRY_SEC + SECOND_INDICATOR,id+1);
        Thread.sleep(6500); //Sleep a little before trying again

        return failures;
    }

    /**
     * Get the first bus that has more than the user's time... for example, find the
     * first bus that's more than 12 min away
     *
     * @param pred     the prediction containing vehicles and how far away they are
     * @param userTime the user's time for their alarm
     * @return the vehicle ID to track
     */
    private String getTrackingID(Prediction pred, int userTime) {
        // Picks the first vehicle in list order whose ETA is strictly greater than the threshold.
        // For example, with a threshold of 5 and vehicles at 3, 5, 7 and 12 minutes it returns the
        // one at 7; it returns null when none qualify, which ends the run.
        String trackingID = null;
        for (SubPrediction sub : pred.getSubPrediction()) {
            if (sub.getMinutes() > userTime) {
                trackingID = sub.getVehicle();
                break;
            }
        }
        return trackingID;
    }

    private void showErrorNotification(final String extraDetails, final String msg, final String reason, final int id) {
        // Posts a notification on the error channel with the default sound, then vibrates for 1
        // second; nothing happens when the notification service is unavailable. extraDetails
        // becomes the ticker, msg the title and reason the body text.
        Context context = getApplicationContext();

        final NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNM != null) {
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, TextTCApp.class), PendingIntent.FLAG_MUTABLE);

            final NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "vehicle_tracking_error")
                            .setSmallIcon(R.drawable.timer_fail)
                            .setContentTitle(msg)
                            .setDefaults(NotificationCompat.DEFAULT_SOUND)
                            .setContentText(reason)
                            .setTicker(extraDetails)
                            .setContentIntent(contentIntent);
            mNM.notify(id, mBuilder.build());

            final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(1000);
            }
        }
    }

    private void showForeGroundNotification(final String eta, final int timeRemaining, final int attemptNum, final int mins) {
        String time = "";
        // Example: 150 s shows as "2 min" because integer division drops the remainder, and 45 s
        // shows as "45 sec".
        if (timeRemaining > 59) {
            time = timeRemaining / 60 + MINUTE_INDICATOR;
        } else {
            time = timeRemaining + SECOND_INDICATOR;
        }
        String extraDetails = "ETA " + eta + " min. Next check in " + time;

        Intent notificationIntent = new Intent(this, TextTCApp.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // set intent so it does not start a new activity
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);

        final String msg = "ETA: " + mins + " min | " + "Timer: " + userTimeMin + " min | " + "Try: " + attemptNum + "/" + MAX_ATTEMPTS;
        String detailedMsg = stop.getQuickInfo() + "\n" + "To cancel, open app and press the X button located on the search tab (bottom right corner).";
        final NotificationCompat.Action cancelAction = getPendingCancelAction();
        // The fixed id 1337 makes each update replace the same ongoing notification, and
        // setOnlyAlertOnce keeps later updates silent.
        startForeground(1337, new NotificationCompat.Builder(this, "vehicle_tracking")
                .setSmallIcon(R.drawable.clock)
                .setContentTitle(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(detailedMsg))
                .setContentText(detailedMsg)
                .setTicker(extraDetails)
                .setContentIntent(contentIntent)
                .setAutoCancel(false)
                .setTicker("Your ride is approaching!")
                .setOnlyAlertOnce(true)
                .build());

    }

    private NotificationCompat.Action getPendingCancelAction() {
        Intent stopIntent = new Intent(this, TimerService.class);
        stopIntent.setAction("cancel_alarm");
        PendingIntent pendingNextIntent = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        return new NotificationCompat.Action.Builder(R.drawable.cancel_timer,
                "Cancel", pendingNextIntent).build();
    }

    /**
     * Shows the arrival notification, vibrates and optionally plays the arrival sound.
     *
     * @param mins minutes until the vehicle arrives
     */
    public void soundZeeAlarm(final int mins) {
        // Posted under the stop-derived id. The default sound is added only when volStream is
        // -999, because play() does nothing in that case.
        Context context = getApplicationContext();
        final NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNM != null) {
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, TextTCApp.class), PendingIntent.FLAG_MUTABLE);


            final String msg = "ETA " + mins + MINUTE_INDICATOR;
            final String extraDetails = stop.getQuickInfo();

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, "vehicle_tracking")
                            .setSmallIcon(android.R.drawable.ic_popup_reminder)
                            .setContentTitle(msg)
                            .setContentText(extraDetails)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(false)
                            .setTicker("Your ride is approaching!")
                            .setOnlyAlertOnce(true);
            if (volStream == -999) {
                mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            }
            mNM.notify(id, mBuilder.build());

            final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // Vibrates for the configured seconds, for example 2 gives 2000 ms.
                v.vibrate(secondsToVibrate * 1000);
            }

            if (doDingDong) {
                play(this, R.raw.notification_sound_arrival);
            }
        }
    }

    /**
     * Loads the raw resource by URI onto volStream and prepares it synchronously; start returns at
     * once while playback continues. On completion the player removes itself from mpSet and is
     * released. An IOException means no sound plays.
     */
    void play(Context context, int rid) {
        if (volStream != -999) {
            try {
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(context, Uri.parse("android.resource://" + Constants.APP_PACKAGE_CURRENT + "/" + rid));
                mp.setAudioStreamType(volStream);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mpSet.remove(mp);
                        mp.stop();
                        mp.release();
                    }
                });
                mp.prepare();
                mpSet.add(mp);
                mp.start();
            } catch (IOException e) {
            }
        }
    }

    void stop() {
        // Halts and releases every player still in mpSet, skipping null entries, then empties the
        // set.
        for (MediaPlayer mp : mpSet) {
            if (mp != null) {
                mp.stop();
                mp.release();
            }
        }
        mpSet.clear();
    }

    /**
     * Build the Stop object from the data passed in the intent
     *
     * @param myIntent intent carrying the stop parameters
     * @return the stop to track
     */
    public Stop createStopFromIntent(final Intent myIntent) {
        // Every stop field is read as a string extra and handed to the Stop constructor unchanged.
        final String stopID = myIntent.getStringExtra(PARAM_STOP_ID);
        final String name = myIntent.getStringExtra(PARAM_NAME);
        final String code = myIntent.getStringExtra(PARAM_CODE);
        final String lon = myIntent.getStringExtra(PARAM_LON);
        final String lat = myIntent.getStringExtra(PARAM_LAT);
        final String tag = myIntent.getStringExtra(PARAM_TAG);
        final String direction = myIntent.getStringExtra(PARAM_DIRECTION);
        final String dirStopTag = myIntent.getStringExtra(PARAM_STOP_TAG);
        final String customName = myIntent.getStringExtra(PARAM_CUSTOM_NAME);
        // PARAM_V_ID must be present; an empty string means no fixed vehicle and is stored as
        // null.
        vID = myIntent.getStringExtra(PARAM_V_ID);
        if (vID.equals("")) {
            vID = null;
        }

        // Only the string "true", in any letter case, turns on precise mode; an absent extra gives
        // false.
        final boolean usesPreciceCode = Boolean.parseBoolean(myIntent.getStringExtra(PARAM_USE_PRECISE));
        final String dirDetailNet = myIntent.getStringExtra(PARAM_DIR_DETAILED_NET);
        final Stop stop = new Stop(stopID, name, code, lon, lat, tag, direction, dirStopTag, customName);
        stop.setDirectionDetailedNet(dirDetailNet);
        stop.setUsesPreciseStopCode(usesPreciceCode);

        return stop;

    }
}
