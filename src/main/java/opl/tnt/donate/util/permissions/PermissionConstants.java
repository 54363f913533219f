package opl.tnt.donate.util.permissions;

/**
 * These codes must stay distinct so each result reaches the right handler.
 */
public class PermissionConstants {

    /**
     * Request code for our app's POST_NOTIFICATION permission request
     */
    public static final int PERMISSION_REQUEST_POST_NOTIFICATIONS = 2309;

    /**
     * Request code for REQUEST_SCHEDULE_EXACT_ALARM
     */
    public static final int REQUEST_SCHEDULE_EXACT_ALARM_PERMISSION = 2310;
}
