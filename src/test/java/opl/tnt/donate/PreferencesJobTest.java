/*
 * Opens the settings screen the way a user does, from Find's options menu, then clicks preferences
 * by key. For each one it checks the activity started, the dialog shown and any data change made.
 * open() confirms the menu launched Preferences and builds that activity from the started intent,
 * storing it in a field that every click helper reads. click and clickForResult consume
 * Robolectric's record of started activities one intent per call. The route data test switches
 * SyncHelper offline around launch, and the @After hook puts it back online so later tests see the
 * feed.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import opl.textc.R;
import opl.tnt.donate.announce.IosAnnouncementActivity;
import opl.tnt.donate.announce.RebuildAnnouncementActivity;
import opl.tnt.donate.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesJobTest {

    /**
     * Set by open(); every helper below needs open() to have run first.
     */
    private Preferences settings;

    @After
    public void online() {
        SyncHelper.offline(false);
    }

    /** Settings opened from Find's menu: each link, dialog and favourites entry does what its click says. */
    @Test
    public void eachPreferenceDoesItsJob() {
        open();
        // Each pair is a preference key and the exact data URI its click must start.
        String[][] links = {
                {"rateApp", "market://details?id=opl.textc"},
                {"goWebsite", "https://www.app-site.example"},
                {"prefPrivacyPolicy", "https://www.app-site.example/privacy-policy.html"},
                {"likeFacebook", "fb://page/000000000000000"},
                {"getWatchApp", "market://details?id=com.opl.transitnow"},
                {"getCycleNow", "market://details?id=com.opl.cyclenow"},
                {"buy", "market://details?id=opl.tnt.donate"}};
        for (String[] link : links) {
            assertEquals(link[1], click(link[0]).getDataString());
        }
        // Share wraps its send intent in a chooser, so the text is read from the intent inside
        // EXTRA_INTENT.
        Intent share = click("share").getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=opl.textc"));
        assertEquals(IosAnnouncementActivity.class.getName(), click("iosAnnouncePref").getComponent().getClassName());
        assertEquals(RebuildAnnouncementActivity.class.getName(), click("rebuildAnnouncePref").getComponent().getClassName());

        click("aboutPref");
        assertEquals("About", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        click("tipPref");
        assertEquals("What's New", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A favourite is added first so backup has something to write and clear-all has something
        // to remove.
        Util.dh.insertFavStop(Util.dh.selectStopRouteTag("3101", "504"));
        // Backup and load go through the document picker for a result, under distinct request
        // codes; for load, the open-document intent is wrapped in a chooser.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, clickForResult("backupFavsPref", 482).getAction());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT,
                clickForResult("loadFavsPref", 483).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        click("ClearAllFavsPref");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Util.dh.selectFavStops(null, null).isEmpty());
    }

    /** Without a store app, rate and buy open their store pages on the web. */
    @Test
    public void rateAndBuyWithoutAStoreAppOpenTheWebPage() {
        open();
        // checkActivities(true) makes Robolectric resolve intents only against registered
        // handlers, so with no store app the market: link has no handler and the web fallback is
        // taken.
        shadowOf(settings.getApplication()).checkActivities(true);
        String[][] links = {{"rateApp", "opl.textc"}, {"buy", "opl.tnt.donate"}};
        for (String[] link : links) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + link[1]));
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            // Only the https store page is given a handler, so its data string is what the click
            // must start.
            shadowOf(settings.getPackageManager()).addResolveInfoForIntent(web, browser);
            assertEquals(web.getDataString(), click(link[0]).getDataString());
        }
    }

    /** Quick Sync, Download All and Restore Original bring the route data to the feed's or the premade state; favourites stay. */
    @Test
    public void routeDataEntriesSyncDownloadAndRestoreKeepingFavourites() {
        // Launching offline keeps the first sync from loading feed data, so the database starts in
        // the premade state that the later assertions compare against.
        SyncHelper.offline(true);
        open();
        SyncHelper.offline(false);
        Util.dh.insertFavStop(Util.dh.selectStopRouteTag("3101", "504"));

        click("deltaSync");
        answer(DialogInterface.BUTTON_POSITIVE);
        AppHost.settle();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertRoutes(true);

        // Broadcasts are cleared so that get(0) below is the one sent by the restore, not an
        // earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // Restore Original copies the premade database back, dropping synced routes, and announces
        // completion with a broadcast.
        click("copyPremadeDB");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertRoutes(false);
        assertEquals(Find.DATA_SYNC_COMPLETE_BROADCAST_ACTION,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // Download All fetches the full feed again, so the synced state returns.
        click("updateTTCData");
        answer(DialogInterface.BUTTON_POSITIVE);
        AppHost.settle();
        assertRoutes(true);
    }

    private void open() {
        TextTCApp app = AppHost.launch().get();
        Find find = AppHost.startTab(app, Find.class).get();
        find.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
        settings = Robolectric.buildActivity(Preferences.class, started).setup().get();
    }

    /** Taps the entry; returns the activity it started, if any. */
    private Intent click(String key) {
        // Runs the preference's click as the screen would; returns null if nothing was started.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        return shadowOf(settings).getNextStartedActivity();
    }

    private Intent clickForResult(String key, int requestCode) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        // Fails if the entry started an activity with a different request code than expected.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets the work the dialog button posts finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * synced true means route 96 is present, route 142 is absent and route 504 has 20 stops; false
     * is the reverse, with 18 stops. In both states the favourite on stop 3101 must survive.
     */
    private static void assertRoutes(boolean synced) {
        assertEquals(synced, SyncHelper.routes().contains("96"));
        assertEquals(!synced, SyncHelper.routes().contains("142"));
        assertEquals(synced ? 20 : 18, Util.dh.getStopCount("504"));
        assertEquals("3101", Util.dh.selectFavStops(null, null).get(0).getTag());
    }
}
