package opl.tnt.donate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import opl.tnt.donate.Find;

/**
 * Opens store pages: the newer app, or this app's own page.
 */
public class NewAppSuggester {
    public static void goToNewAppPlayStore(Activity activity) {
        openStorePage(activity, Find.TRANSIT_NOW_2_APP_PACKAGE_NAME);
    }

    public static void goToAppSore(Activity activity) {
        openStorePage(activity, Constants.APP_PACKAGE_CURRENT);
    }

    /**
     * Shows the given HTML message with an offer to open the new app's store page.
     */
    public static void suggestNewApp(String html, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Try the new app")
                .setMessage(Html.fromHtml(html))
                .setCancelable(true)
                .setPositiveButton("Try new app", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        goToNewAppPlayStore(activity);
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * The market: scheme needs a store app; without one the same page opens over https.
     */
    private static void openStorePage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
