/*
 * Checks and requests the exact-alarm permission used for background bus tracking. hasPermission
 * answers yes below Android 12 (S); otherwise, when exact alarms are refused, it shows a rationale
 * dialog whose button opens this app's system settings page under a fixed request code. The
 * activity must forward onActivityResult here so the outcome is reported in a toast.
 */
package opl.tnt.donate.util.permissions;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

public class AlarmPermissionUtil {

    /**
     * Must be forwarded from the activity's onActivityResult, and other request codes are ignored.
     * The settings screen returns no result code, so the toast depends on the alarm manager.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == PermissionConstants.REQUEST_SCHEDULE_EXACT_ALARM_PERMISSION) {
            // canScheduleExactAlarms exists only from Android 12; this request code is sent only
            // by requestScheduleExactAlarmPermission, which returns early below that version.
            if (((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
                Toast.makeText(activity, "Permission granted, thanks! Try tracking your bus again.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, "Permission denied. You won't be able to track your bus in the background.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static boolean hasPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // A false answer also shows the dialog, so callers should ask only when they are ready to
        // prompt the user.
        if (!alarmManager.canScheduleExactAlarms()) {
            showRationaleAndRequestPermission(activity);
            return false;
        }
        return true;
    }

    private static void showRationaleAndRequestPermission(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog has only a positive button; closing it any other way leaves the permission
        // unrequested until the next check.
        builder.setTitle("Bus tracking needs alarm permission")
                .setMessage("The app uses the ability to schedule exact alarms to accurately track your bus prediction in the background.\n" +
                        "\n" +
                        "This feature only runs when bus tracking is active, so it won't impact your battery otherwise.")
                .setPositiveButton("Enable in settings", (dialog, id) -> {
                    requestScheduleExactAlarmPermission(activity);
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void requestScheduleExactAlarmPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        // The package URI makes settings open this app's own entry.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, PermissionConstants.REQUEST_SCHEDULE_EXACT_ALARM_PERMISSION);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Please contact support", Toast.LENGTH_LONG).show();
        }
    }
}
