/*
 * Opens SubwayStationActivity for a named station and settles until neither progress bar is
 * visible, stopping after 500 rounds. It then gathers the screen's texts with a depth-first walk.
 * The tests check the platform maps, arrivals grouped by line and direction, first and last trains
 * worked out from the data set's timetable, the schedule source link, and the legend-only screen.
 * They also check that SubwayPredictionsApi falls back to the timetable when its TTCApi returns no
 * arrivals.
 */
package opl.tnt.donate.subway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import opl.textc.R;
import opl.tnt.donate.AppHost;
import opl.tnt.donate.subway.model.NextTrainArrival;
import opl.tnt.donate.subway.model.SubwayPrediction;
import opl.tnt.donate.util.ttcapi.TTCApi;

@RunWith(RobolectricTestRunner.class)
public class SubwayStationJobTest {

    /** Opens a station as the More tab does, and waits for its arrivals and first and last trains. */
    private static SubwayStationActivity open(String name) throws InterruptedException {
        AppHost.processStart();
        Intent intent = new Intent(AppHost.context(), SubwayStationActivity.class)
                .putExtra(SubwayStationActivity.KEY_SUBWAY_NAME, name);
        SubwayStationActivity station = Robolectric.buildActivity(SubwayStationActivity.class, intent).setup().get();
        // The 500-round limit keeps a stuck load from hanging the test. If a bar is still visible,
        // the assertions after open() fail instead.
        for (int i = 0; i < 500 && (station.findViewById(R.id.predictionsProgressBar).getVisibility() == View.VISIBLE
                || station.findViewById(R.id.subwayScheduleProgressBar).getVisibility() == View.VISIBLE); i++) {
            AppHost.settle();
        }
        return station;
    }

    /**
     * The walk is pre-order: a view's own text comes before its children's, and everything is
     * appended to out, which is returned.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        // The instanceof check in the loop condition means views that are not groups add no
        // children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void stationShowsPlatformsArrivalsByLineAndDirectionAndFirstAndLastTrains() throws Exception {
        SubwayStationActivity station = open("Bloor-Yonge");
        ViewGroup platforms = station.findViewById(R.id.platformMapsLayout);
        // An ad comes first, then two platform images.
        assertTrue(platforms.getChildAt(0) instanceof AdView);
        assertEquals(3, platforms.getChildCount());
        assertTrue(platforms.getChildAt(1) instanceof ImageView && platforms.getChildAt(2) instanceof ImageView);

        // NTAS arrivals in service hours, else the timetable: a line header, then each platform's
        // direction and minutes (the timetable adds the clock time).
        List<String> arrivals = texts(station.findViewById(R.id.predictionsContainer), new ArrayList<>());
        // The first text is always a line header.
        assertTrue(arrivals.get(0).matches("Line [12] (Yonge-University|Bloor-Danforth)"));
        int directions = 0;
        for (String text : arrivals) {
            // Lines starting with a direction are counted. Every other text must be a line header,
            // a minute count, " min", or a timetable clock time with two leading spaces.
            if (text.matches("(South|North|East|West)bound.*")) {
                directions++;
            } else {
                assertTrue(text, text.matches("Line 1 Yonge-University|Line 2 Bloor-Danforth|\\d+| min|  \\d+:\\d\\d"));
            }
        }
        assertTrue(directions > 0);

        // First and last trains per platform: weekday, Saturday, Sunday (data set: line 1 every
        // 4 min 6:00 to 1:28, Sunday from 8:00, Bloor-Yonge 22 min south and 50 min north of the
        // start; line 2 every 5 min to 1:30, eastbound 26 min from the start).
        List<String> schedule = texts(station.findViewById(R.id.scheduleLayout), new ArrayList<>());
        // The layout shows a line name, a blank, the three day headers, then each First or Last
        // row followed by its weekday, Saturday and Sunday times. For example, the first
        // southbound train is 6:00 + 22 min = 6:22 (8:22 on Sunday), and the last northbound is
        // 1:28 + 50 min = 2:18.
        assertEquals(Arrays.asList("Yonge-University", "", "Weekday", "Saturday", "Sunday",
                "First South", "6:22 am", "6:22 am", "8:22 am", "Last South", "1:50 am", "1:50 am", "1:50 am",
                "First North", "6:50 am", "6:50 am", "8:50 am", "Last North", "2:18 am", "2:18 am", "2:18 am",
                "Bloor-Danforth"), schedule.subList(0, 22));
        assertEquals(Arrays.asList("First East", "6:26 am", "6:26 am", "8:26 am", "Last East", "1:56 am", "1:56 am", "1:56 am"),
                schedule.subList(26, 34));

        TextView source = station.findViewById(R.id.subwayScheduleBtn);
        assertEquals("Schedule Source", source.getText().toString());
        // Clicking the button sends a VIEW intent for the schedule page.
        source.performClick();
        Intent site = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.ttc.ca/routes-and-schedules#/1/0/13109", site.getDataString());
    }

    @Test
    public void mapLegendShowsTheLegendAlone() throws Exception {
        SubwayStationActivity legend = open("Map Legend");
        ViewGroup platforms = legend.findViewById(R.id.platformMapsLayout);
        // The legend screen has the ad and a single image.
        assertEquals(2, platforms.getChildCount());
        assertTrue(platforms.getChildAt(1) instanceof ImageView);
        // The legend hides the source button and the arrivals, and adds no schedule rows.
        assertEquals(View.GONE, legend.findViewById(R.id.subwayScheduleBtn).getVisibility());
        assertEquals(View.GONE, legend.findViewById(R.id.predictionsLayout).getVisibility());
        assertEquals(0, ((ViewGroup) legend.findViewById(R.id.scheduleLayout)).getChildCount());
    }

    @Test
    public void timetableGivesTheNextThreeTrainsPerPlatformWhenNtasGivesNone() {
        AppHost.processStart();
        // For any stop ids this stub returns no arrivals, which forces the timetable path.
        TTCApi noArrivals = new TTCApi() {
            @Override
            public List<NextTrainArrival> getNextTrainArrival(List<String> stopIds) {
                return Collections.emptyList();
            }
        };
        List<SubwayPrediction> trains = new SubwayPredictionsApi(noArrivals)
                .getPredictions(SubwayPredictionsApi.loadStationData(AppHost.context(), "King"));
        LocalTime now = LocalTime.now();
        // The expected six trains are three per platform, southbound first.
        assertEquals(6, trains.size());
        for (int i = 0; i < trains.size(); i++) {
            SubwayPrediction train = trains.get(i);
            assertEquals("1", train.getSubwayLine());
            assertEquals(i < 3 ? "Southbound" : "Northbound", train.getTrainDirection());
            String[] clock = train.getScheduledTime().split(":");
            // Minutes from now to the scheduled time, wrapping past midnight. For example, at
            // 23:58 a train at 0:05 gives (5 − 1438 + 1440) % 1440 = 7.
            int due = (Integer.parseInt(clock[0]) * 60 + Integer.parseInt(clock[1]) - now.getHour() * 60 - now.getMinute() + 1440) % 1440;
            // A gap of up to one minute is accepted, so a minute boundary passing between
            // getPredictions and LocalTime.now() does not fail the test.
            assertTrue(train.getScheduledTime() + " in " + train.getMinute(), Math.abs(due - train.getMinute()) <= 1);
        }
    }
}
