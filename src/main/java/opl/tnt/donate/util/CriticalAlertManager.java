/*
 * show reads the remote alert flag, message and revision and compares the revision with the last
 * one saved in the default shared preferences. It shows a dialog only for a newer revision with a
 * non-blank message, and saves that revision right away.
 */
package opl.tnt.donate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import opl.tnt.donate.util.RemoteAppConfig.RemoteProperty;

/**
 * Shows the alert message set in remote config (ALERT_ENABLED, ALERT_MSG, ALERT_REVISION,
 * ALERT_IS_URGENT) once per revision: a revision that was shown is not shown again.
 */
public class CriticalAlertManager {
    private static final String TAG = "CriticalAlertManager";
    private static final String PREF_LAST_ALERT_REVISION = "lastCriticalAlertRevision";

    private final RemoteAppConfig remoteAppConfig;
    private final Activity activity;

    public CriticalAlertManager(RemoteAppConfig remoteAppConfig, Activity activity) {
        this.remoteAppConfig = remoteAppConfig;
        this.activity = activity;
    }

    public void show() {
        if (!remoteAppConfig.isServiceAlertEnabled()) {
            return;
        }
        String message = remoteAppConfig.getString(RemoteProperty.ALERT_MSG);
        long revision = remoteAppConfig.getLong(RemoteProperty.ALERT_REVISION);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The saved revision defaults to 0, so a revision of 0 or below never shows. Example: with
        // 3 saved, a remote 4 shows, while a remote 3 or 2 returns here. A blank message returns
        // without saving anything.
        if (message.trim().isEmpty() || revision <= preferences.getLong(PREF_LAST_ALERT_REVISION, 0)) {
            return;
        }
        boolean urgent = remoteAppConfig.getBoolean(RemoteProperty.ALERT_IS_URGENT);
        Log.i(TAG, "Showing alert revision " + revision);

        // Urgent notices are not cancellable, so only OK closes them.
        new AlertDialog.Builder(activity)
                .setTitle(urgent ? "Urgent Notice" : "Notice")
                .setIcon(urgent ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setCancelable(!urgent)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // The revision is saved as soon as the dialog is up, before the user reads it, so the same
        // revision is not shown again even if the activity goes away.
        preferences.edit().putLong(PREF_LAST_ALERT_REVISION, revision).apply();
    }
}
