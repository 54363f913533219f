/*
 * Tests the alerts dialog opened from the More list. With the remote-config defaults, it must show
 * the alerts of the data set that are in force now, urgent ones first. Once remote config turns
 * the feed off, the refresh button must show them from the alerts page with a last-updated line.
 * With every connection sent to a dead proxy, the dialog must show the not-available message. A
 * last test checks the day wording of status dates. Each alert test puts back the remote-config
 * defaults or the default proxy selector in a finally block.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import opl.textc.R;
import opl.tnt.donate.model.Status;

@RunWith(RobolectricTestRunner.class)
public class AlertsJobTest {

    /** The data set's alerts in force now, as plain text, in feed order; urgent ones are put in urgent. */
    private static List<String> activeAlerts(List<String> urgent) throws Exception {
        List<String> active = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(Paths.get("stubs/data/alerts.txt"))) {
            // The limit of 6 fields keeps any "|" inside the message in the last field. Field 1 is
            // the priority, 3 the start, 4 the end or "-" for none, and 5 the message.
            String[] a = line.split("\\|", 6);
            // The "#" test runs first, so comment lines are never indexed past their fields. An
            // alert is kept only once started, and while its end is "-" or still ahead; an end
            // equal to now already drops it.
            if (line.startsWith("#") || time(a[3]) > now || (!a[4].equals("-") && time(a[4]) <= now)) {
                continue;
            }
            // Tags are stripped because the dialog shows plain text, so "<b>Delay</b> here" is
            // matched as "Delay here".
            active.add(a[5].replaceAll("<[^>]+>", ""));
            if (a[1].equals("URGENT")) {
                urgent.add(a[5].replaceAll("<[^>]+>", ""));
            }
        }
        return active;
    }

    private static long time(String t) {
        // The space becomes the "T" that ISO local date-time parsing expects, and the result is
        // read as Toronto wall-clock time.
        return LocalDateTime.parse(t.replace(' ', 'T')).atZone(ZoneId.of("America/Toronto")).toInstant().toEpochMilli();
    }

    private static void assertInOrder(String text, List<String> messages) {
        // Each message must first appear after the previous one's first position. Starting at -1
        // lets the first message sit at index 0; with A found at 10 and B at 4, the check fails on
        // B.
        int at = -1;
        for (String message : messages) {
            assertTrue(message + " in " + text, text.indexOf(message) > at);
            at = text.indexOf(message);
        }
    }

    @Test
    public void alertsFromTheFeedUrgentFirstThenFromThePageOnRefresh() throws Exception {
        AppHost.processStart();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        MoreJobTest.awaitTask(config.setDefaultsAsync(R.xml.remote_config_defaults));
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        ListView list = more.getListView();
        // The alerts entry is taken to sit at the subway station count plus one in the list.
        list.performItemClick(null, more.getResources().getStringArray(R.array.subway_stations).length + 1, 0);
        Dialog feed = MoreJobTest.awaitAlertsDialog(null);
        List<String> urgent = new ArrayList<>();
        List<String> active = activeAlerts(urgent);
        // Urgent alerts move to the front, and both groups keep feed order: A, U1, B, U2 becomes
        // U1, U2, A, B.
        active.removeAll(urgent);
        active.addAll(0, urgent);
        assertInOrder(((TextView) feed.findViewById(R.id.txtAlerts)).getText().toString(), active);

        // Remote config turns the feed off: the refresh reads the alerts page instead.
        try {
            // The cast makes the map a Map<String, Object>, the type setDefaultsAsync takes.
            MoreJobTest.awaitTask(config.setDefaultsAsync(Collections.singletonMap("FIREBASE_ALERTS_ENABLED", (Object) false)));
            feed.findViewById(R.id.alerts_refresh).performClick();
            Dialog page = MoreJobTest.awaitAlertsDialog(feed);
            // The refresh replaces the feed dialog with a new one rather than updating it.
            assertFalse(feed.isShowing());
            String text = ((TextView) page.findViewById(R.id.txtAlerts)).getText().toString();
            // The page keeps feed order with no urgent-first reordering, so the urgent list is
            // thrown away here.
            assertInOrder(text, activeAlerts(new ArrayList<>()));
            assertTrue(text.contains("Last updated:"));
        } finally {
            // The defaults are put back even when an assert fails, so later tests in this process
            // see the feed turned on.
            MoreJobTest.awaitTask(config.setDefaultsAsync(R.xml.remote_config_defaults));
        }
    }

    @Test
    public void withNoHostReachableTheDialogSaysAlertsAreNotAvailable() throws Exception {
        AppHost.processStart();
        MoreJobTest.awaitTask(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults));
        // The default selector is kept so the finally block can put it back for later tests.
        ProxySelector direct = ProxySelector.getDefault();
        // Every connection goes through a proxy where nothing listens: neither the feed nor the page answers.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.2", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
            more.getListView().performItemClick(null, more.getResources().getStringArray(R.array.subway_stations).length + 1, 0);
            Dialog alerts = MoreJobTest.awaitAlertsDialog(null);
            assertEquals("TTC Alerts not available at this time. Please try later.",
                    ((TextView) alerts.findViewById(R.id.txtAlerts)).getText().toString());
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    /** A status posted twenty days ago reads in days, not as over a year ago. */
    @Test
    public void statusOfTwentyDaysAgoReadsInDays() {
        // The English locale keeps day and month names parseable whatever the default locale is.
        // 20 × 86,400,000 ms is 1,728,000,000 ms, twenty days before now.
        String posted = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - 20 * 86400000L));
        assertEquals("20 days ago", Status.twitterHumanFriendlyDate(posted));
    }
}
