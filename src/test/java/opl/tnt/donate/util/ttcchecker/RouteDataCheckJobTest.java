package opl.tnt.donate.util.ttcchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.lang.reflect.Field;

import opl.textc.R;
import opl.tnt.donate.AppHost;
import opl.tnt.donate.Find;
import opl.tnt.donate.SyncHelper;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.StopHistoryController;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.corruptdata.CorruptDataDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteDataCheckJobTest {

    @Before
    public void noLatestDatabaseKnownNoDialogShowing() throws ReflectiveOperationException {
        TextTCApp.HAS_LATEST_DB_LOCALLY = false;
        Field showing = CorruptDataDialog.class.getDeclaredField("showingDialog");
        showing.setAccessible(true);
        showing.setBoolean(null, false);
    }

    @After
    public void online() {
        SyncHelper.offline(false);
    }

    /** A route lost from the database (a route update cut short after its purge): opening the route picker finds the count off, Download All repairs it. */
    @Test
    public void routeCountMismatchOpensCorruptDataDialogAndDownloadAllRepairs() {
        TextTCApp app = AppHost.launch().get();
        Find find = AppHost.startTab(app, Find.class).get();

        answer(corruptDataDialog(find), DialogInterface.BUTTON_POSITIVE);
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        AppHost.settle();

        assertTrue(SyncHelper.routes().contains("32"));
        assertEquals(11, SyncHelper.routes().size());
    }

    /** Restore Original copies the premade data; Quick Sync runs the delta sync, or copies the premade data when it is the latest. */
    @Test
    public void corruptDataDialogChoicesRepairTheData() {
        TextTCApp app = AppHost.launch().get();
        Find find = AppHost.startTab(app, Find.class).get();

        answer(corruptDataDialog(find), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("For changes to take effect, you may need to restart this app.", ShadowToast.getTextOfLatestToast());
        assertTrue(SyncHelper.routes().contains("32"));
        assertTrue(SyncHelper.routes().contains("142"));

        answer(corruptDataDialog(find), DialogInterface.BUTTON_POSITIVE);
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.settle();
        assertTrue(SyncHelper.routes().contains("32"));
        assertFalse(SyncHelper.routes().contains("142"));

        TextTCApp.HAS_LATEST_DB_LOCALLY = true;
        answer(corruptDataDialog(find), DialogInterface.BUTTON_POSITIVE);
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(SyncHelper.routes().contains("32"));
        assertTrue(SyncHelper.routes().contains("142"));
    }

    /** Route 32 lost from the database, then the route picker opened: its route count check shows the dialog. */
    private static AlertDialog corruptDataDialog(Find find) {
        Util.purgeRoute("32");
        find.findViewById(R.id.btnChoseRoute).performClick();
        AppHost.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Routes Update Required", shadowOf(dialog).getTitle());
        return dialog;
    }

    /** On the premade data, showing a 504 stop in Find checks route 504 against the feed, which has two more stops; Update refreshes it. */
    @Test
    public void outdatedRouteOffersItsUpdate() {
        SyncHelper.offline(true);
        TextTCApp app = AppHost.launch().get();
        SyncHelper.offline(false);
        StopHistoryController.saveLastStop(app, Util.dh.selectStopRouteTag("3101", "504"));
        assertEquals(18, Util.dh.getStopCount("504"));

        AppHost.startTab(app, Find.class);
        AppHost.settle();
        AlertDialog outdated = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(outdated).getMessage().toString().contains("route 504 is out of date"));
        answer(outdated, DialogInterface.BUTTON_POSITIVE);
        AppHost.settle();

        assertEquals(20, Util.dh.getStopCount("504"));
    }

    /** A check asked for by hand (force) runs for a route already checked today and offers its update. */
    @Test
    public void forcedCheckRunsForARouteCheckedToday() {
        SyncHelper.offline(true);
        TextTCApp app = AppHost.launch().get();
        SyncHelper.offline(false);
        Find find = AppHost.startTab(app, Find.class).get();
        CheckDataRoutine.saveRuntimePref(find, "504");

        CheckDataRoutine.run(find, "504", true);
        AppHost.settle();
        AlertDialog outdated = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(outdated != null && shadowOf(outdated).getMessage().toString().contains("route 504 is out of date"));
    }

    /** The database refuses a write while Update replaces route 504: the route stays as it was. */
    @Test
    public void refusedWriteInRouteUpdateKeepsTheRoute() {
        SyncHelper.offline(true);
        TextTCApp app = AppHost.launch().get();
        SyncHelper.offline(false);
        StopHistoryController.saveLastStop(app, Util.dh.selectStopRouteTag("3101", "504"));
        DataHelper.db.execSQL("CREATE TRIGGER refused BEFORE DELETE ON stopss WHEN old.stop_tag = '504' BEGIN SELECT RAISE(ABORT, 'disk I/O error'); END");

        AppHost.startTab(app, Find.class);
        AppHost.settle();
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.settle();

        assertTrue(Util.dh.hasRoute("504"));
        assertEquals(18, Util.dh.getStopCount("504"));
    }

    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
