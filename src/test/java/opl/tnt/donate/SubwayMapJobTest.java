/*
 * Checks how the subway map screen hands over its bundled PDF. With no browser registered, the
 * test expects the asset copied into the cache dir and a view intent with a read grant on its
 * content URI. A cache file under an older name must be gone by then. With only a browser for
 * https registered and unresolved activity starts failing, the test expects the map to open as a
 * web address instead. In both cases the activity finishes itself.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubwayMapJobTest {

    /**
     * The field is private and static, so it is reached by reflection and emptied before each
     * test.
     */
    @Before
    public void forgetTheCacheDirectoryOfEarlierTests() throws Exception {
        // FileProvider keeps the roots it resolved for the process; each test has its own cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void mapPdfIsCopiedToTheCacheAndOfferedThroughTheFileProvider() throws Exception {
        // A cache file under a different name stands for an earlier copy that the screen must
        // delete.
        File stale = new File(AppHost.context().getCacheDir(), "TTC_SubwayStreetcarMap_500.pdf");
        assertTrue(stale.createNewFile());
        SubwayMap map = Robolectric.buildActivity(SubwayMap.class).setup().get();
        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The authority and the cache path segment must match the app's file provider setup, or
        // the viewer gets a URI that cannot be resolved.
        assertEquals("content://opl.textc.fileprovider/cache/TTC_SubwayStreetcarMap_569.pdf", view.getDataString());
        // Exactly the read grant is expected, with no other flag set beside it.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        // Compares the asset and the cached file byte for byte, so a partial or stale copy fails.
        try (InputStream asset = map.getAssets().open("TTC_SubwayStreetcarMap.pdf")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(map.getCacheDir(), "TTC_SubwayStreetcarMap_569.pdf").toPath()));
        }
        assertFalse(stale.exists());
        assertTrue(map.isFinishing());
    }

    @Test
    public void withoutAPdfViewerTheMapOpensInTheBrowser() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(AppHost.context().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(AppHost.context().getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checks on, starting an activity that nothing resolves throws. The PDF intent fails,
        // and the web intent to the registered browser goes through.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SubwayMap map = Robolectric.buildActivity(SubwayMap.class).setup().get();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(view.getDataString().startsWith("https://cdn.ttc.ca/"));
        assertTrue(map.isFinishing());
    }
}
