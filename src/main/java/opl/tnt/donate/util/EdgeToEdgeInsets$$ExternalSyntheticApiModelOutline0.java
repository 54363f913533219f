package opl.tnt.donate.util;

import android.app.NotificationChannel;

public final class EdgeToEdgeInsets$$ExternalSyntheticApiModelOutline0 {
    /**
     * Builds a NotificationChannel, a class that exists only from API 26.
     */
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
}
