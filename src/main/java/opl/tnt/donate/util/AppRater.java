/*
 * Counts launches in the default shared preferences and, from the tenth call on, shows a rating
 * prompt at every call until the user picks Rate or No, thanks. Remind me later resets the count
 * to zero.
 */
package opl.tnt.donate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Counts launches and, after enough of them, asks the user to rate the app on its store page.
 */
public class AppRater {
    private static final String PREF_LAUNCH_COUNT = "appRaterLaunchCount";
    private static final String PREF_DONT_SHOW_AGAIN = "appRaterDontShowAgain";
    private static final int LAUNCHES_UNTIL_PROMPT = 10;

    public static void app_launched(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // After Rate or No, thanks, the counter is no longer touched.
        if (preferences.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        }
        int launchCount = preferences.getInt(PREF_LAUNCH_COUNT, 0) + 1;
        preferences.edit().putInt(PREF_LAUNCH_COUNT, launchCount).apply();
        // The current launch is counted before this check, so calls 1 to 9 return here and the
        // tenth shows the prompt.
        if (launchCount < LAUNCHES_UNTIL_PROMPT) {
            return;
        }

        // Cancelling the dialog sets nothing, so the count stays at ten or more and the prompt
        // returns at the next call.
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setCancelable(true)
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        preferences.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                        // The cast needs the context passed to app_launched to be an Activity.
                        NewAppSuggester.goToAppSore((Activity) context);
                    }
                })
                .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Counting starts again, so the next prompt comes after as many launches.
                        preferences.edit().putInt(PREF_LAUNCH_COUNT, 0).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        preferences.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
