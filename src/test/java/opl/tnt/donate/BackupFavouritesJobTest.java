/*
 * Tests the favourites backup through the system document picker under Robolectric. Exporting from
 * the My Stops menu must write one CSV line per favourite into the picked document. Clearing all
 * favourites from settings must empty the database, and importing the same document through the
 * settings' chooser must bring them back. A pick is faked by handing the activity the picker's
 * result. A document is a byte buffer registered with the shadow content resolver, so written
 * bytes can be read back and served again. Further cases cover a document that throws on every
 * write, cancelled picks, an empty file and a short line, each ending in the app's toast.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import opl.textc.R;
import opl.tnt.donate.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupFavouritesJobTest {

    private static final String FILE = "transit-now-legacy-favourites.csv";

    /** The user picks a document: the picker's result, as the system hands it back. */
    private static void pick(Activity activity, Intent request, Uri document) {
        // A null document stands for a cancelled pick: RESULT_CANCELED with no data. Any other
        // pick returns RESULT_OK with the Uri as the intent's data.
        shadowOf(activity).receiveResult(request, document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                document == null ? null : new Intent().setData(document));
        // Idling runs the result handling posted to the main looper before the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A document in the user's storage: content the test holds, served by the host's content resolver. */
    private static Uri document(String name, ByteArrayOutputStream content) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + name);
        ShadowContentResolver resolver = shadowOf(AppHost.context().getContentResolver());
        // Writes land in content, and each open for reading gets a fresh stream over the bytes
        // written so far. So a document exported and then imported reads back exactly what was
        // written.
        resolver.registerOutputStream(uri, content);
        resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content.toByteArray()));
        return uri;
    }

    private static void clickPreference(PreferenceActivity settings, String key) {
        // Clicking through the preference screen starts the same action a tap in the settings list
        // does.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouritesExportToADocumentAndImportBackFromIt() throws Exception {
        TextTCApp app = AppHost.launch().get();
        MyStopsJobTest.addFavourite(app, "5105", "29");
        MyStopsJobTest.addFavourite(app, "3104", "504");
        MyStops myStops = AppHost.startTab(app, MyStops.class).get();

        shadowOf(myStops).clickMenuItem(R.id.menuSavFavs);
        // The menu click starts no activity itself; the create-document request is queued and read
        // from here.
        Intent create = shadowOf(myStops).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals(FILE, create.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        Uri document = document("picked.csv", content);
        pick(myStops, create, document);
        String csv = content.toString("UTF-8");
        // Splitting drops a trailing empty string, so two newline-ended lines count as 2.
        assertEquals(2, csv.split("\n").length);
        // The expected text ends in "\n", so this matches a full line of the South 29 favourite,
        // not just a prefix.
        assertTrue(csv, csv.contains("15105,Dufferin Station,,-79.43530,43.66034,5105,South,29,Dufferin Station,false,"
                + "South - 29 Dufferin towards Dufferin Gate\n"));
        assertEquals("Favourites backed up.", ShadowToast.getTextOfLatestToast());

        shadowOf(myStops).clickMenuItem(R.id.menuSettings);
        Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(myStops).getNextStartedActivity()).setup().get();
        clickPreference(settings, "ClearAllFavsPref");
        // Clearing asks first, and only the positive button deletes the favourites.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Util.dh.selectFavStops(null, null).isEmpty());

        clickPreference(settings, "loadFavsPref");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // Import starts a chooser that wraps the open-document request in EXTRA_INTENT, so the
        // result goes back to the chooser request.
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        pick(settings, chooser, document);
        assertEquals(2, Util.dh.selectFavStops(null, null).size());
        // Two toasts are expected in turn: the loaded count, then "Favourites imported." as the
        // latest one.
        assertTrue(ShadowToast.showedToast("Successfully loaded 2 stops from " + FILE));
        assertEquals("Favourites imported.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDocumentThatCannotBeWrittenShowsTheFailure() {
        TextTCApp app = AppHost.launch().get();
        MyStopsJobTest.addFavourite(app, "5105", "29");
        MyStops myStops = AppHost.startTab(app, MyStops.class).get();
        shadowOf(myStops).clickMenuItem(R.id.menuSavFavs);
        Uri full = Uri.parse("content://com.android.externalstorage.documents/document/full.csv");
        // This stream throws on every byte, the way a full disk would.
        shadowOf(AppHost.context().getContentResolver()).registerOutputStream(full, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        pick(myStops, shadowOf(myStops).getNextStartedActivity(), full);
        assertEquals("No favourites were backed up to " + FILE + ".", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledPicksAndEmptyOrMalformedFilesEndInTheAppsMessages() throws Exception {
        AppHost.launch();
        // Settings are started on their own here, with no favourites added, so there is nothing to
        // back up.
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();

        clickPreference(settings, "backupFavsPref");
        Intent create = shadowOf(settings).getNextStartedActivity();
        // Even a writable document yields the no-backup message when there are no favourites.
        pick(settings, create, document("none.csv", new ByteArrayOutputStream()));
        assertEquals("No favourites were backed up to " + FILE + ".", ShadowToast.getTextOfLatestToast());
        // Resetting makes the next check see a toast from the cancelled pick itself, not the one
        // before it.
        ShadowToast.reset();
        pick(settings, create, null);
        assertEquals("No favourites were backed up to " + FILE + ".", ShadowToast.getTextOfLatestToast());

        clickPreference(settings, "loadFavsPref");
        Intent open = shadowOf(settings).getNextStartedActivity();
        pick(settings, open, null);
        assertEquals("No favourites were imported from " + FILE + ".", ShadowToast.getTextOfLatestToast());

        // An empty file counts as a successful import of 0 stops.
        pick(settings, open, document("empty.csv", new ByteArrayOutputStream()));
        assertTrue(ShadowToast.showedToast("Successfully loaded 0 stops from " + FILE));
        assertEquals("Favourites imported.", ShadowToast.getTextOfLatestToast());

        ByteArrayOutputStream malformed = new ByteArrayOutputStream();
        // A line with only two fields must be rejected as a whole, leaving the favourites empty.
        malformed.write("15105,Dufferin Station\n".getBytes(StandardCharsets.UTF_8));
        pick(settings, open, document("malformed.csv", malformed));
        assertEquals("No favourites were imported from " + FILE + ".", ShadowToast.getTextOfLatestToast());
        assertTrue(Util.dh.selectFavStops(null, null).isEmpty());
    }
}
