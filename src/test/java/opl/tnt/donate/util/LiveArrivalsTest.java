package opl.tnt.donate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import opl.tnt.donate.AppHost;
import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.model.VehicleLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Arrivals and vehicles from the feed, as the data set's timetable gives them (stubs/data/routes.txt). */
@RunWith(RobolectricTestRunner.class)
public class LiveArrivalsTest {

    // 29-Dufferin runs all day: a bus every 8 minutes from 00:00, 3 minutes between stops; Dufferin
    // Station (5105) is the fifth stop southbound, so buses reach it 12 minutes after each departure.
    private static final List<String> SOUTHBOUND_BUSES = Arrays.asList("8600", "8601", "8602");

    @Test
    public void arrivalsAndVehiclesFollowTheTimetable() throws Exception {
        AppHost.launch();
        Stop stop = Util.dh.selectStopRouteTag("5105", "29");
        List<SubPrediction> arrivals = Util.getPredictions(stop, stop.getDirectionDetailedNet(true)).getSubPrediction();
        assertFalse(arrivals.isEmpty());
        assertTrue(arrivals.get(0).getMinutes() <= 8);
        for (SubPrediction p : arrivals) {
            LocalTime at = Instant.ofEpochMilli(Long.parseLong(p.getEpochTime())).atZone(ZoneId.of("America/Toronto")).toLocalTime();
            assertEquals(4, (at.getHour() * 60 + at.getMinute()) % 8);
            assertTrue(SOUTHBOUND_BUSES.contains(p.getVehicle()));
        }
        ArrayList<VehicleLocation> buses = Util.getVehicleLocations(new Vector<String>(Arrays.asList("29")), "South");
        assertFalse(buses.isEmpty());
        for (VehicleLocation bus : buses) {
            assertEquals("29_0_29", bus.getDirTag());
            assertTrue(SOUTHBOUND_BUSES.contains(bus.getId()));
        }
    }
}
