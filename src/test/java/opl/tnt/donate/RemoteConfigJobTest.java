/*
 * Checks how the app reacts to remote config. First it runs on the bundled defaults while the
 * fetch fails; then values are put in place with SyncHelper.remoteConfig and acted on by calling
 * onActivatedFetched directly. The @After hook restores the online feed, an empty remote config
 * and the static NEXTBUS_DARK flag, since these outlive a single test.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import opl.textc.R;
import opl.tnt.donate.util.NextbusApiManager;
import opl.tnt.donate.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigJobTest {

    @After
    public void defaults() {
        SyncHelper.offline(false);
        SyncHelper.remoteConfig(Collections.emptyMap());
        TextTCApp.NEXTBUS_DARK = false;
    }

    /** The fetch fails here, so the app runs on remote_config_defaults; a config activated later is then acted on. */
    @Test
    public void appRunsOnDefaultsThenHandlesTheActivatedConfig() {
        SyncHelper.offline(true);
        TextTCApp app = AppHost.launch().get();
        // The 5 comes from the bundled defaults, since no fetch succeeded while offline.
        assertEquals(5, Util.remoteAppConfig.getMinNumRoutesRequired());
        // Launch schedules exactly one alarm.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertFalse(TextTCApp.NEXTBUS_DARK);

        Map<String, String> fetched = new HashMap<>();
        fetched.put("NEXTBUS_DARK", "true");
        fetched.put("ALERT_ENABLED", "true");
        fetched.put("ALERT_MSG", "504 King diverts via Queen this weekend.");
        fetched.put("ALERT_REVISION", "3");
        // A remote database date later than the local data makes HAS_LATEST_DB_LOCALLY false and
        // brings up the out-of-date warning.
        fetched.put("LATEST_TTC_DB_DATE", "20261101");
        SyncHelper.remoteConfig(fetched);
        app.onActivatedFetched();

        assertTrue(TextTCApp.NEXTBUS_DARK);
        assertFalse(TextTCApp.HAS_LATEST_DB_LOCALLY);
        // showedToast searches every toast shown, so the dark-routes toast is found even though
        // the out-of-date warning came after it and is the latest.
        assertTrue(ShadowToast.showedToast("NextBus routes are not available. Please try again. TTC are working on a fix!"));
        assertEquals("Warning: Route data is OUT OF DATE, go to Settings -> TTC Routes -> Delta Sync.", ShadowToast.getTextOfLatestToast());
        // With ALERT_ENABLED and a revision set, ALERT_MSG is shown in a dialog titled Notice.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(alert).getTitle());
        assertEquals("504 King diverts via Queen this weekend.", shadowOf(alert).getMessage());
    }

    /** A TTC V2 config: the health check picks the secondary endpoint when the primary fails, and the route data moves to the new provider. */
    @Test
    public void v2ConfigPicksTheHealthyEndpointAndMigrates() {
        TextTCApp app = AppHost.launch().get();
        // The secondary's health check is its route list URL, which answers here, while the
        // primary's health URL fails.
        String secondary = "https://retro.umoiq.com/service/publicXMLFeed?";
        SyncHelper.remoteConfig(Collections.singletonMap("TTC_V2_API_CONFIG", "{\"enabled\":true,"
                + "\"primary\":{\"url\":\"https://retro.umoiq.com/v2/feed?\",\"apiKey\":\"k1\",\"healthCheckUrl\":\"https://retro.umoiq.com/v2/health\"},"
                + "\"secondary\":{\"url\":\"" + secondary + "\",\"apiKey\":\"k2\",\"healthCheckUrl\":\"" + secondary + "command=routeList&a=ttc\"}}"));
        // as the activate callback does
        Util.remoteAppConfig.invalidateV2Cache();
        // onActivatedFetched announces the move to the v2 provider; settle then lets the health
        // check and the migration finish.
        app.onActivatedFetched();
        assertEquals(app.getString(R.string.provider_migration_to_v2), ShadowToast.getTextOfLatestToast());
        AppHost.settle();

        // The chosen endpoint is kept in the nextbus_api_prefs shared preferences, and
        // NextbusApiManager's base URL follows that choice.
        assertEquals("secondary", app.getSharedPreferences("nextbus_api_prefs", 0).getString("preferred_endpoint", null));
        assertEquals(secondary, NextbusApiManager.getInstance().getBaseUrl());
        assertEquals("v2", Util.getCurrentApiProvider(app));
    }
}
