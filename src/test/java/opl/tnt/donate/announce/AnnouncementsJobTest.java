/*
 * Exercises the two in-app announcements: an iOS sheet and a rebuild screen. It covers them as
 * start-up shows them, as the settings screen opens them on demand, and through the eligibility
 * gates behind them. Before each test, the static shown-this-session flag and the captured
 * analytics events are reset. Each test then follows one path through preferences that record
 * launches, snoozes, acknowledgements and never. A fake analytics shadow records event names so
 * their order can be checked. Remote config defaults are loaded explicitly where a gate depends on
 * them.
 */
package opl.tnt.donate.announce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import opl.textc.R;
import opl.tnt.donate.AppHost;
import opl.tnt.donate.MoreJobTest;
import opl.tnt.donate.Preferences;
import opl.tnt.donate.ShadowFirebaseAnalytics;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.Util;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
public class AnnouncementsJobTest {
    /**
     * One day in milliseconds, used to backdate install and seen times.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private SharedPreferences prefs;

    /**
     * The flag is static, so without resetting it an announcement shown in one test would block
     * the next. The first test also calls this to simulate a new session.
     */
    @Before
    public void newSession() throws Exception {
        Field shown = AnnouncementSession.class.getDeclaredField("announcementShown");
        shown.setAccessible(true);
        shown.set(null, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.context());
        ShadowFirebaseAnalytics.EVENTS.clear();
    }

    /**
     * Keeps matching events in their recorded order, so assertions check both which events fired
     * and their sequence.
     */
    private static List<String> events(String prefix) {
        List<String> out = new ArrayList<>();
        for (String event : ShadowFirebaseAnalytics.EVENTS) {
            if (event.startsWith(prefix)) {
                out.add(event);
            }
        }
        return out;
    }

    /**
     * Pops the next started intent; calling it again returns the one after, or null when none are
     * left.
     */
    private static Intent nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void iosSheetThenRebuildScreenAfterLaunch() throws Exception {
        // Four recorded launches plus the one this start records make the iOS sheet eligible, as
        // the gates test shows step by step.
        prefs.edit().putInt("IOS_ANNOUNCE_LAUNCHES", 4).commit();
        ActivityController<TextTCApp> controller = AppHost.launch();
        TextTCApp app = controller.get();
        // Drains the intents start-up itself fired, so the next one read is the delayed
        // announcement.
        while (nextStarted(app) != null) {
            // what the start-up itself opened
        }
        // The announcement is posted with a delay, so the looper runs 3.5 seconds ahead before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        Intent ios = nextStarted(app);
        assertEquals(IosAnnouncementActivity.class.getName(), ios.getComponent().getClassName());
        assertEquals(1L, ios.getLongExtra(IosAnnouncementActivity.EXTRA_REVISION, 0));

        IosAnnouncementActivity sheet = Robolectric.buildActivity(IosAnnouncementActivity.class, ios).setup().get();
        assertEquals(sheet.getString(R.string.ios_announce_subtitle_general),
                ((TextView) sheet.findViewById(R.id.ios_announce_subtitle)).getText().toString());
        // Merely showing the sheet marks it seen.
        assertTrue(prefs.getBoolean("IOS_ANNOUNCE_SEEN", false));
        sheet.findViewById(R.id.ios_announce_website).performClick();
        assertEquals("https://www.busapp.example/ios", nextStarted(sheet).getDataString());
        // Following the website button acknowledges revision 1, which later lets the rebuild
        // screen show.
        assertEquals(1L, prefs.getLong("IOS_ANNOUNCE_ACK_REVISION", -1));
        sheet.findViewById(R.id.ios_announce_share).performClick();
        // Share goes through a chooser; the actual send intent sits inside it as its extra intent.
        Intent share = nextStarted(sheet).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(sheet.getString(R.string.ios_announce_share_general), share.getStringExtra(Intent.EXTRA_TEXT));
        sheet.findViewById(R.id.ios_announce_later).performClick();
        assertEquals(1, prefs.getInt("IOS_ANNOUNCE_LATER_COUNT", 0));
        assertTrue(sheet.isFinishing());
        // The later button records no event, so only impression, download and share appear.
        assertEquals(Arrays.asList("ios_announce_impression:1", "ios_announce_download:1", "ios_announce_share:1"),
                events("ios_announce"));

        // Days later, back in the app: the iOS revision is acknowledged, so the rebuild screen shows.
        prefs.edit().putLong("IOS_ANNOUNCE_SEEN_AT", System.currentTimeMillis() - 4 * DAY).commit();
        newSession();
        // Pausing and resuming triggers the start-up check again, without a new launch.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(RebuildAnnouncementActivity.class.getName(), nextStarted(app).getComponent().getClassName());
        assertEquals(1, prefs.getInt("REBUILD_ANNOUNCE_SHOWN_COUNT", 0));
    }

    @Test
    public void settingsOpenBothOnDemandAndTheRebuildButtonsAct() throws Exception {
        AppHost.processStart();
        // The gates read remote config, so its defaults are loaded and awaited before any screen
        // is built.
        MoreJobTest.awaitTask(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults));
        DataHelper.USE_OLD_DB_METHOD = false;
        // The settings screen needs a database helper, which this test sets up itself without a
        // full app launch.
        Util.dh = new DataHelper(AppHost.context());
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference iosEntry = settings.findPreference("iosAnnouncePref");
        iosEntry.getOnPreferenceClickListener().onPreferenceClick(iosEntry);
        Intent ios = nextStarted(settings);
        assertTrue(ios.getBooleanExtra(IosAnnouncementActivity.EXTRA_ON_DEMAND, false));
        Robolectric.buildActivity(IosAnnouncementActivity.class, ios).setup();
        // Opening the sheet on demand does not mark it seen, so the automatic showing is
        // unaffected.
        assertFalse(prefs.getBoolean("IOS_ANNOUNCE_SEEN", false));

        Preference rebuildEntry = settings.findPreference("rebuildAnnouncePref");
        rebuildEntry.getOnPreferenceClickListener().onPreferenceClick(rebuildEntry);
        RebuildAnnouncementActivity screen = Robolectric.buildActivity(RebuildAnnouncementActivity.class,
                nextStarted(settings)).setup().get();
        assertEquals(5, ((LinearLayout) screen.findViewById(R.id.rebuild_announce_dots)).getChildCount());
        // An on-demand showing is not counted toward the automatic shows.
        assertEquals(0, prefs.getInt("REBUILD_ANNOUNCE_SHOWN_COUNT", 0));
        screen.findViewById(R.id.rebuild_announce_beta).performClick();
        assertEquals("https://www.busapp.example/beta", nextStarted(screen).getDataString());
        assertTrue(prefs.getBoolean("REBUILD_ANNOUNCE_SEEN", false));
        screen.findViewById(R.id.rebuild_announce_v2).performClick();
        assertEquals("market://details?id=com.opl.transitnow", nextStarted(screen).getDataString());
        screen.findViewById(R.id.rebuild_announce_support).performClick();
        assertEquals(Intent.ACTION_SENDTO, nextStarted(screen).getAction());
        screen.findViewById(R.id.rebuild_announce_backup).performClick();
        // The backup button asks for a document to create and waits for its result, so it is read
        // from the for-result queue.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        screen.findViewById(R.id.rebuild_announce_never).performClick();
        assertTrue(prefs.getBoolean("REBUILD_ANNOUNCE_NEVER", false));
        assertTrue(screen.isFinishing());
        // Each button fires its own event, in click order, after the impression.
        assertEquals(Arrays.asList("rebuild_announce_impression", "rebuild_announce_beta", "rebuild_announce_v2",
                "rebuild_announce_support", "rebuild_announce_backup_favs", "rebuild_announce_never"), events("rebuild_announce"));
    }

    @Test
    public void gatesWaitForLaunchesInstallAgeRemoteConfigAndSnoozeAndStopAtNever() throws Exception {
        AppHost.processStart();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        MoreJobTest.awaitTask(config.setDefaultsAsync(R.xml.remote_config_defaults));
        Context context = AppHost.context();
        // Four recorded launches are not yet enough; the recordAppLaunch call below makes the gate
        // pass.
        prefs.edit().putInt("IOS_ANNOUNCE_LAUNCHES", 4).commit();
        assertFalse(IosAnnouncementGate.isEligible(context));
        IosAnnouncementGate.recordAppLaunch(context);
        assertTrue(IosAnnouncementGate.isEligible(context));
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // A recent install keeps the sheet away even with enough launches; resetting the install
        // time to 0 makes the install old again.
        app.firstInstallTime = System.currentTimeMillis() - DAY;
        assertFalse(IosAnnouncementGate.isEligible(context));
        app.firstInstallTime = 0;
        // The rebuild screen waits for the iOS sheet to be seen, and three days after it.
        assertFalse(RebuildAnnouncementGate.isEligible(context));
        // A snooze blocks the sheet, and the rebuild screen still waits because the sheet was not
        // acknowledged or seen three days ago.
        IosAnnouncementGate.markLater(context);
        assertFalse(IosAnnouncementGate.isEligible(context));
        assertFalse(RebuildAnnouncementGate.isEligible(context));
        // Clearing the snooze and backdating the seen time by four days opens both gates.
        prefs.edit().putLong("IOS_ANNOUNCE_LATER_UNTIL", 0).putLong("IOS_ANNOUNCE_SEEN_AT", System.currentTimeMillis() - 4 * DAY).commit();
        assertTrue(IosAnnouncementGate.isEligible(context));
        assertTrue(RebuildAnnouncementGate.isEligible(context));
        try {
            // With no remote config defaults, both gates close; the finally block restores the
            // defaults for the rest of the test.
            MoreJobTest.awaitTask(config.setDefaultsAsync(Collections.<String, Object>emptyMap()));
            assertFalse(IosAnnouncementGate.isEligible(context));
            assertFalse(RebuildAnnouncementGate.isEligible(context));
        } finally {
            MoreJobTest.awaitTask(config.setDefaultsAsync(R.xml.remote_config_defaults));
        }
        // The third "Later" means never; so does the rebuild screen's "never".
        IosAnnouncementGate.markLater(context);
        // Together with the earlier call this is the third snooze, and the snooze time is cleared
        // after it. The gate staying closed then shows a permanent stop, not a pending snooze.
        IosAnnouncementGate.markLater(context);
        prefs.edit().putLong("IOS_ANNOUNCE_LATER_UNTIL", 0).commit();
        assertFalse(IosAnnouncementGate.isEligible(context));
        RebuildAnnouncementGate.markNever(context);
        assertFalse(RebuildAnnouncementGate.isEligible(context));
    }
}
