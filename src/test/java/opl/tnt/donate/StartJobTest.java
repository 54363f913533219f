package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.TabHost;

import java.util.List;

import opl.textc.R;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void firstStartCopiesPremadeDbAndSecondStartKeepsIt() throws Exception {
        TextTCApp first = AppHost.launch().get();
        TabHost tabs = first.getTabHost();
        for (int tag : new int[] {R.string.tab1, R.string.tab3, R.string.tabClosestStops, R.string.tabMap, R.string.tabMore}) {
            assertNotNull(shadowOf(shadowOf(tabs).getSpecByTag(first.getString(tag))).getIndicatorIcon());
        }
        // the premade database was copied where the open helper keeps it, and it opens
        List<Route> routes = Util.dh.selectAllRoutes();
        assertTrue(routes.size() >= 6);
        assertTrue(Util.dh.hasRoute("32"));
        assertTrue(AppHost.context().getDatabasePath(DataHelper.DATABASE_NAME).exists());
        assertEquals("tn", new RemoteAppConfig().getTTCCrowdSource());
        // the copy's progress dialog has closed and no error dialog shows
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // a row only this run has: a second start that copied the premade file again would lose it
        DataHelper.db.execSQL("insert into stops (stop_id, name, code) values (?, ?, ?)", new Object[] {"x1", "marker", ""});
        TextTCApp second = AppHost.launch().get();
        try (Cursor c = DataHelper.db.rawQuery("select count(*) from stops where name = ?", new String[] {"marker"})) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        // no favourites: the app opens on Nearby
        assertEquals(2, second.getTabHost().getCurrentTab());
    }

    /** An install whose database is of an older version: the start replaces it with the premade one. */
    @Test
    public void startAfterUpgradeReplacesOlderDatabase() {
        AppHost.launch();
        DataHelper.db.execSQL("insert into stops (stop_id, name, code) values (?, ?, ?)", new Object[] {"x1", "marker", ""});
        DataHelper.db.setVersion(1);
        assertFalse(AppHost.launch().get().isFinishing());
        try (Cursor c = DataHelper.db.rawQuery("select count(*) from stops where name = ?", new String[] {"marker"})) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        assertTrue(Util.dh.hasRoute("32"));
    }

    @Test
    public void startWithFavouritesOpensMyStops() {
        AppHost.launch();
        Util.dh.insertFavStop(Util.dh.selectStopRouteTag("5105", "29"));
        assertEquals(0, AppHost.launch().get().getTabHost().getCurrentTab());
    }
}
