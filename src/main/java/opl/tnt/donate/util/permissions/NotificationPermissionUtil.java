/*
 * Checks and requests the runtime notification permission on Android 13 (TIRAMISU) and later;
 * earlier versions report it as granted. When it is missing, hasPermission shows an explanation
 * dialog whose button triggers the system prompt. The activity must forward its permission results
 * here so a toast reports the outcome.
 */
package opl.tnt.donate.util.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public class NotificationPermissionUtil {
    /**
     * Returns false right after showing the dialog; the user's answer arrives later through
     * onRequestPermissionsResult, not from this call.
     */
    public static boolean hasPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            explainNotificationPermission(activity);
            return false;
        }
        return true;
    }

    private static void explainNotificationPermission(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Notification permission required")
                .setMessage("To track your bus in the background or receive urgent transit alerts, Transit Now requires permission to post notifications.")
                .setPositiveButton("Allow transit notifications", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestNotificationPermission(activity);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes belong to other callers and are ignored.
        if (requestCode != PermissionConstants.PERMISSION_REQUEST_POST_NOTIFICATIONS) {
            return;
        }
        // An empty result array, as when the prompt is cancelled, is reported as disabled.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "Notifications enabled. You can receive urgent alerts and track your bus.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "Notifications disabled. You won't receive urgent alerts or be able to track your bus.", Toast.LENGTH_LONG).show();
        }
    }

    private static void requestNotificationPermission(Activity activity) {
        // Guard so the runtime request is made only on versions where the permission exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                PermissionConstants.PERMISSION_REQUEST_POST_NOTIFICATIONS);
    }
}
