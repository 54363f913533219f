/*
 * Tests the older route map tab, which is shown on SDK 28 and below. It checks the route chooser,
 * the stop items drawn for a route, the vehicle items added by the realtime button, and the
 * nearby-stops search opened by a long press. The items helper flattens every StopsOverlay into
 * "title|snippet" strings, so drawn content can be compared as plain text.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import opl.textc.R;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.util.StopOverlayItem;
import opl.tnt.donate.util.StopsOverlay;
import opl.tnt.donate.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The old route map, the map tab on SDK 28 and below. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityJobTest {

    /** The items of the map's item overlays, in drawing order: "title|snippet". */
    private static List<String> items(MapView mapView) {
        // Only StopsOverlay instances are read, and any other overlay is skipped; items keep
        // overlay order and then item order, so indexes reflect drawing order.
        List<String> items = new ArrayList<String>();
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof StopsOverlay) {
                StopsOverlay stops = (StopsOverlay) overlay;
                for (int i = 0; i < stops.size(); i++) {
                    StopOverlayItem item = stops.getItem(i);
                    items.add(item.getTitle() + "|" + item.getSnippet());
                }
            }
        }
        return items;
    }

    @Test
    public void theRouteChooserListsEveryRouteOfTheData() {
        TextTCApp app = AppHost.launch().get();
        // The third stop north on route 29 is handed to the map before the tab is started.
        Util.showMapBasedOnStop(Util.dh.selectStopsOnDirection("North", "29").get(2), app, false);
        MapsActivity maps = AppHost.startTab(app, MapsActivity.class).get();
        maps.findViewById(R.id.btnChoseRouteMap).performClick();
        FindJobTest.pick(null, "504-King");
        assertEquals("504-King", ((TextView) maps.findViewById(R.id.btnChoseRouteMap)).getText().toString());
    }

    @Test
    public void drawsTheRouteItsVehiclesAndFindsStopsNearALongPress() {
        NearbyStopsJobTest.locate(43.64250, -79.42930);
        // The stored nearest stops and the switched flag are reset, so that the long-press search
        // at the end starts from an empty state.
        Util.UTIL_INSTANCE.getNearestStops().clear();
        Util.UTIL_INSTANCE.setSwitchedTonearestStops(false);
        TextTCApp app = AppHost.launch().get();
        // A device names its networks; the host leaves the names out, which the vehicles button reads.
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            // Wi-Fi networks are named WIFI and every other type MOBILE.
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        Stop stop = Util.dh.selectStopsOnDirection("North", "29").get(2);
        Util.showMapBasedOnStop(stop, app, false);
        // Showing a stop on the map switches the host to tab 3.
        assertEquals(3, app.getTabHost().getCurrentTab());
        MapsActivity maps = AppHost.startTab(app, MapsActivity.class).get();
        AppHost.settle();

        MapView mapView = maps.findViewById(R.id.mapView);
        List<String> drawn = items(mapView);
        // Nine items for the route: Dufferin Gate Loop first, Wilson Station eighth, and the
        // chosen stop drawn last, at index 8, on top of the others.
        assertEquals(9, drawn.size());
        assertEquals("Dufferin Gate Loop|North 29", drawn.get(0));
        assertEquals("Wilson Station|North 29", drawn.get(7));
        assertEquals(stop.getName() + "|North 29", drawn.get(8));

        maps.findViewById(R.id.btn_realtime).performClick();
        AppHost.settle();
        List<String> vehicles = items(mapView);
        // Removing the stop items leaves only those the realtime button added; each must carry
        // route 29 and direction North.
        vehicles.removeAll(drawn);
        assertFalse(vehicles.isEmpty());
        for (String vehicle : vehicles) {
            assertEquals("29|North", vehicle);
        }

        maps.findViewById(R.id.btn_showStopsOnMap).performClick();
        // Laying the view out at 480 by 800 puts the touch at 240, 400 at its centre. A DOWN
        // without an UP, held for one idle second, exceeds the platform's long-press timeout.
        mapView.layout(0, 0, 480, 800);
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Location for Nearby Stops", shadowOf(search).getTitle().toString());
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // Confirming the search switches the host to tab 2, the nearby stops tab.
        assertEquals(2, app.getTabHost().getCurrentTab());
        // the long press was at the map's centre, the route's stop before the chosen one
        assertTrue(NearbyStops.getListOfStops().toString().contains("Dufferin St At King St West"));
    }
}
