/*
 * Shows an alert saying the route data is out of date and offers ways to fix it. A static flag
 * stops a second copy from opening while one is up. The text and button labels depend on whether
 * the newer database is already on the device. The first button backs up favourites and opens a
 * confirmation dialog, the optional middle button copies the bundled database in place, and the
 * last button backs up favourites and opens the store page. Each button handler that is set clears
 * the flag, as do the dismiss listener and a show that fails with BadTokenException.
 */
package opl.tnt.donate.util.corruptdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import opl.textc.R;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DatabaseManager;
import opl.tnt.donate.util.FavouritePreferencesManager;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.NewAppSuggester;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.DataSyncProcessor;
import opl.tnt.donate.util.dataSync.ui.CopyPremadeAndSyncAsyncTask;
import opl.tnt.donate.util.dataSync.ui.DeltaSyncAsyncTask;

public class CorruptDataDialog {

    /**
     * Shared by all calls and activities. It is true from the moment a dialog is being built until
     * a handler, a dismiss or a failed show resets it; while it is true, later calls return at
     * once without reporting.
     */
    private static boolean showingDialog;

    public static void buildAlertMessageRouteDataCorrupt(final Activity activity) {
        if (showingDialog) {
            return;
        }
        // The report is sent before the flag is set, so each call that gets past the guard is
        // counted once.
        reportNonFatalCrash();
        showingDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Routes Update Required");
        builder.setCancelable(true);

        String message = "";
        // The flag picks between a short text pointing to the quick sync and a longer text listing
        // three fixes. Both are HTML so they can carry links.
        if (TextTCApp.HAS_LATEST_DB_LOCALLY) {
            message= "Tap 'Quick Sync' to update route data." +
                    "<br><br>If that fails, please use 'Download' option instead and ensure you are on the <a href='https://play.google.com/store/apps/details?id=opl.textc'>latest app version</a>." +
                    "<br><br><small>By the way, we've built <a href='https://play.google.com/store/apps/details?id=com.opl.transitnow'>Transit Now 2.0</a> with all new modern design. " +
                    "We'll still support this app but we invite you to try the new app.</small>";
        } else {
            message = "Please ensure you are on latest app version on <a href='https://play.google.com/store/apps/details?id=opl.textc'>Google Play Store</a>.<br><br>" +
                        "<small>Fix by picking ONE of the following:<br></small>" +
                        "<b>- Download new routes (recommended)" + "<br><br></b>" +
                        "<b>- Restore original routes (not recommended)" + "<br><br></b>" +
                        "<b>- Switch to the modern <a href='https://play.google.com/store/apps/details?id=com.opl.transitnow'>Transit Now 2.0 app</a>" +
                        "<br><br></b>" +
                        "<small><b>Why is this happening?</b><br>Your route data is out of sync with Nextbus. The app caches route data for performance and offline use. " +
                        "Transit Now needs to be synced with Nextbus TTC route data for smooth operation.</small>";
        }
        // The links become tappable only once the movement method is set after show().
        Spanned messageSpanned = Html.fromHtml(message);
        builder.setMessage(messageSpanned)
                .setPositiveButton(TextTCApp.HAS_LATEST_DB_LOCALLY ? "Download Routes (Slower)": "Download New Routes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Cancelling the first dialog also fires its dismiss listener, which
                        // clears the flag. The flag is cleared again just below, in case that
                        // listener could not be registered.
                        dialog.cancel();
                        // The backup result only picks the wording of the confirmation: success
                        // recommends the quick sync, failure warns about quitting during the sync.
                        // The user can go on either way.
                        boolean saveFavsSuccessful = FavouritePreferencesManager.saveFavs(activity);
                        showingDialog = false;
                        GoogleAnalyticsHelper.trackEvent("corrupt_db_alert_sync_new");
                        // This second dialog has no dismiss listener. Its negative button only
                        // closes it, which is enough because the flag is already cleared.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setTitle("Sync Routes")
                                .setMessage(saveFavsSuccessful?
                                        "It's recommended to use 'Quick Sync' instead of the slower 'Download All' unless this warning keeps appearing.\n\nSyncing route data can take a couple minutes. Your favourites will be backed up to local storage. Would you like to proceed?" :
                                        "Saving your favourites prior to syncing route data is recommended in case you quit the app too early during the sync.\n\nDo you still want to continue with data sync?")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setNeutralButton("Download All (Slower)", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        showingDialog = false;
                                        dialog.dismiss();
                                        DatabaseManager.deleteAndReDownloadNextBusDBForUI(activity);
                                    }
                                }).setNegativeButton(android.R.string.no, null);
                        builder.setPositiveButton("Quick Sync", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingDialog = false;
                                // With the newer database on the device, the bundled database is
                                // copied. Otherwise a DeltaSyncAsyncTask is started instead.
                                if (TextTCApp.HAS_LATEST_DB_LOCALLY) {
                                    runQuickSync(dialog, activity);
                                } else {
                                    new DeltaSyncAsyncTask(activity, null, true).execute();
                                }

                            }
                        });
                        builder.show();
                    }
                });

        // The middle button is added only when canRunCopyPremade() allows it. Both of its labels
        // run the same copy of the bundled database.
        if (CopyPremadeAndSyncAsyncTask.canRunCopyPremade()) {
            builder.setNeutralButton(TextTCApp.HAS_LATEST_DB_LOCALLY? "Quick Sync": "Restore Original (Out of Date)",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingDialog = false;
                        runQuickSync(dialog, activity);
                    }
                });
        }
        // Favourites are saved before leaving for the store page, and the save result is ignored
        // here.
        builder.setNegativeButton("Update app",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        showingDialog = false;

                        FavouritePreferencesManager.saveFavs(activity);
                        NewAppSuggester.goToAppSore(activity);
                        dialog.dismiss();
                        GoogleAnalyticsHelper.trackEvent("corrupt_db_alert_update_app");
                    }
                });
        // Any Exception or Error while registering the dismiss listener is swallowed, so the
        // dialog is still created and shown.
        try {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    showingDialog = false;
                }
            });
        } catch (Exception | Error error) {}
        AlertDialog alert = builder.create();
        // The message view exists only after show(), so the movement method is set after it.
        // BadTokenException means the activity's window is gone: no dismiss will come, so the flag
        // is cleared and it is logged; any other failure is reported.
        try {
            alert.show();
            ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (WindowManager.BadTokenException e) {
            showingDialog = false;
            CrashReporter.log(e);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        // Tracked after every show attempt, including one whose failure was caught above.
        GoogleAnalyticsHelper.trackEvent("corrupt_db_alert_shown");
    }

    /**
     * Copies the bundled database and tells listeners the sync is done. The dialog is closed and
     * the event tracked only if nothing was thrown; on failure the dialog stays open and a toast
     * shows the copy error.
     */
    private static void runQuickSync(DialogInterface dialog, Activity activity) {
        try {
            Util.copyPremadeDB();
            DataSyncProcessor.broadcastDataSyncComplete(activity);
            Toast.makeText(activity, "For changes to take effect, you may need to restart this app.", Toast.LENGTH_LONG).show();
            dialog.cancel();
            GoogleAnalyticsHelper.trackEvent("corrupt_db_alert_restore_orig");

        } catch (Error error) {
            // The caught Error itself is not passed on; a new IllegalStateException is reported in
            // its place.
            Toast.makeText(activity, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
            CrashReporter.report(new IllegalStateException("Error thrown when copying premade."));
        } catch (Exception e) {
            CrashReporter.report(e);
            Toast.makeText(activity, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
        }
    }

    private static void reportNonFatalCrash() {
        CrashReporter.report(new IllegalStateException("Corrupt data dialog shown"));
    }


}
