/*
 * Builds a cancellable dialog with a title, a message and an OK button that only closes it, then
 * shows it and returns it.
 */
package opl.tnt.donate.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Plain message dialogs with an OK button.
 */
public class GeneralAlertDialogUtil {

    public static AlertDialog createAlertDialog(String title, String message, Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Callers get back a dialog that is already visible.
        dialog.show();
        return dialog;
    }
}
