/*
 * Checks the startup path when the route database cannot be opened. The launch must hand off to
 * the crash screen and finish, without running the first-run path. The crash screen then records
 * its analytics events and explains the failure. Its two buttons start a support email and the
 * app's system settings page. Each step depends on the one before: the crash intent captured from
 * the launch is the one used to build the crash screen.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import opl.textc.R;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.Util;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
public class FatalCrashJobTest {

    @Test
    public void unopenableDatabaseOpensTheCrashScreenWithSupportMailAndAppSettings() {
        // Both statics are reset so that values left by an earlier test in the same JVM cannot
        // decide what this launch does or which analytics events the assertions find.
        Util.dh = null;
        ShadowFirebaseAnalytics.EVENTS.clear();
        // A directory where the database file belongs: SQLite cannot open it.
        assertTrue(AppHost.context().getDatabasePath(DataHelper.DATABASE_NAME).mkdirs());
        // A known backup value is seeded so that the assertion after the launch can prove the
        // crash path left it untouched.
        PreferenceManager.getDefaultSharedPreferences(AppHost.context()).edit()
                .putString("favourites_backup", "saved favourites").commit();
        TextTCApp app = AppHost.launch().get();
        // The launch starts no other activity before this one, so the next started activity is the
        // crash hand-off itself.
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(FatalCrashActivity.class.getName(), crash.getComponent().getClassName());
        assertTrue(app.isFinishing());
        // Only the crash screen: the first-run path neither overwrites the backup nor shows anything.
        assertEquals("saved favourites", PreferenceManager.getDefaultSharedPreferences(AppHost.context())
                .getString("favourites_backup", null));
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The crash screen is built from the very intent the launch produced, so it sees whatever
        // extras the launch put there.
        FatalCrashActivity screen = Robolectric.buildActivity(FatalCrashActivity.class, crash).setup().get();
        // The two events come from separate steps: one from the failed database start-up, one from
        // the crash screen being shown.
        assertTrue(ShadowFirebaseAnalytics.EVENTS.contains("fatal_crash_init_db_startup"));
        assertTrue(ShadowFirebaseAnalytics.EVENTS.contains("view_fatal_crash_activity"));
        assertTrue(((TextView) screen.findViewById(R.id.fatal_crash_body)).getText().toString()
                .startsWith("The route data could not be opened."));

        // The support button must send a SENDTO intent with a bare mailto: URI and put the
        // recipient in EXTRA_EMAIL, not in the URI.
        screen.findViewById(R.id.contact_support).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@mobility-help.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is composed from the app version, the Android release, the manufacturer and
        // model, and a variant suffix, in that order and separator style.
        assertEquals("Feedback: app 5.6.9, Android " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " "
                + Build.MODEL + ", ttc lite", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The second button leads to the system details page for this app's own package, where the
        // user can clear its data.
        screen.findViewById(R.id.clear_app_data).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:opl.textc", settings.getDataString());
    }
}
