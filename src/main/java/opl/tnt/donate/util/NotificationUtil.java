/*
 * Registers the app's notification channels with the system on Android 8.0 (API 26) and later,
 * where notifications must be posted to a channel. Older versions return immediately, and both
 * methods also return when the NotificationManager is unavailable. The public ID constants are the
 * channel IDs that notification builders must use to post to these channels.
 */
package opl.tnt.donate.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtil {

    // Notification channel IDs
    public static final String NOTIFICATION_CHANNEL_VEHICLE_TRACKING_ID = "vehicle_tracking";
    /**
     * Posting with an ID that matches no created channel would not use the settings defined below.
     */
    public static final String NOTIFICATION_CHANNEL_VEHICLE_TRACKING_ERROR_ID = "vehicle_tracking_error";

    /**
     * Safe to call on every start: creating a channel whose ID already exists does not reset the
     * settings the user chose for it.
     */
    public static void createNotificationChannels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // No need to create notification channels
            return;
        }

        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager == null) {
            return;
        }

        // Vehicle Tracking
        NotificationChannel trackChannel = new NotificationChannel(NOTIFICATION_CHANNEL_VEHICLE_TRACKING_ID,
                "Vehicle tracking",
                NotificationManager.IMPORTANCE_DEFAULT);

        // No sound or vibrations on this channel
        trackChannel.setSound(null, null);
        // Tracking updates are silent: no sound and no vibration.
        trackChannel.enableVibration(false);
        mNotificationManager.createNotificationChannel(trackChannel);

        // Tracking error
        NotificationChannel errorChannel = new NotificationChannel(NOTIFICATION_CHANNEL_VEHICLE_TRACKING_ERROR_ID,
                "Tracking Error",
                NotificationManager.IMPORTANCE_DEFAULT);

        // Errors differ from tracking only by vibrating; both channels have their sound turned
        // off.
        errorChannel.enableVibration(true);
        errorChannel.setSound(null, null);
        mNotificationManager.createNotificationChannel(errorChannel);
    }

    // Channel for debug notifications
    public static final String NOTIFICATION_MISC_ID = "misc";

    /**
     * Creates only the "misc" channel, separately from createNotificationChannels, so debug
     * notifications have their own silent channel.
     */
    public static void createNotificationChannelsForDebug(Context c) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // No need to create notification channels
            return;
        }

        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager == null) {
            return;
        }

        // Misc
        NotificationChannel trackChannel = new NotificationChannel(NOTIFICATION_MISC_ID,
                "Misc",
                NotificationManager.IMPORTANCE_DEFAULT);

        // No sound or vibrations on this channel
        trackChannel.setSound(null, null);
        // Silent like the tracking channel, with no sound and no vibration.
        trackChannel.enableVibration(false);
        mNotificationManager.createNotificationChannel(trackChannel);
    }
}
