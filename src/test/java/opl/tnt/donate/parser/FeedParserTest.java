/*
 * Runs the android-SAX StopParser on small XML bodies, each written to a temporary file and passed
 * as a file URI. The tests cover route config, predictions, the retry of a stop with no arrivals,
 * and vehicle locations. Before each test the process is set up and both retry counts are set to
 * zero, so that each parse reads the document once. doc() wraps each fragment in an XML
 * declaration and a body element.
 */
package opl.tnt.donate.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import opl.tnt.donate.AppHost;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.pred.PredictionsP;
import opl.tnt.donate.util.RemoteAppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    /**
     * JUnit creates a new test instance per test, so each test gets its own parser.
     */
    private final StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);

    @Before
    public void noRetries() {
        AppHost.processStart();
        // These are static fields and outlive a test, so they are reset here before every test,
        // including after the retry test raises them.
        RemoteAppConfig.MAX_RETRIES_PREDICTIONS = 0;
        RemoteAppConfig.MAX_RETRIES_VEHICLES = 0;
    }

    private static String doc(String xml) throws Exception {
        File f = File.createTempFile("feed", ".xml");
        Files.write(f.toPath(), ("<?xml version=\"1.0\"?><body>" + xml + "</body>").getBytes(StandardCharsets.UTF_8));
        // The parser opens this string like any feed URL.
        return f.toURI().toString();
    }

    @Test
    public void routeConfigGivesRouteStopsAndDirections() throws Exception {
        HashMap<String, Direction> dirs = new HashMap<String, Direction>();
        // The map receives one entry per direction element, which gives two here.
        Route route = parser.parseRoute(doc("<route tag=\"504\" title=\"504-King\" latMin=\"43.6\" latMax=\"43.7\" lonMin=\"-79.5\" lonMax=\"-79.3\">"
                + "<stop tag=\"3101\" title=\"King St West At Dufferin St\" lat=\"43.64\" lon=\"-79.43\" stopId=\"14001\"/>"
                + "<stop tag=\"3102\" title=\"King St West At Bathurst St\" lat=\"43.64\" lon=\"-79.40\" stopId=\"14002\"/>"
                + "<direction tag=\"504_0_504\" title=\"East - 504 King towards Broadview Station\" name=\"East\" useForUI=\"true\">"
                + "<stop tag=\"3101\"/><stop tag=\"3102\"/></direction>"
                + "<direction tag=\"504_1_504\" title=\"West - 504 King towards Dundas West Station\" name=\"West\" useForUI=\"true\">"
                + "<stop tag=\"3102\"/></direction></route>"), dirs);
        assertEquals("504", route.getTag());
        // getLat1 returns latMax as text.
        assertEquals("43.7", route.getLat1());
        assertEquals(2, route.getListOfStops().size());
        Stop first = (Stop) route.getListOfStops().get(0);
        assertEquals("504", first.getRouteTag());
        // Stop 3101 is listed only under the East direction, so it takes that direction name.
        assertEquals("East", first.getDirection());
        assertEquals(2, dirs.size());
    }

    @Test
    public void predictionsKeepTheAskedDirectionInArrivalOrder() throws Exception {
        String xml = "<predictions routeTitle=\"29-Dufferin\" routeTag=\"29\" stopTitle=\"Dufferin Station\" stopTag=\"5105\">"
                + "<direction title=\"South - 29 Dufferin towards Dufferin Gate\">"
                + "<prediction seconds=\"900\" minutes=\"15\" epochTime=\"1700000900000\" vehicle=\"8601\" dirTag=\"29_0_29\" block=\"29_1\"/>"
                + "<prediction seconds=\"300\" minutes=\"5\" epochTime=\"1700000300000\" vehicle=\"8600\" dirTag=\"29_0_29\" block=\"29_2\"/>"
                + "<prediction seconds=\"x\" minutes=\"y\" epochTime=\"1\" vehicle=\"8609\" dirTag=\"29_0_29\" block=\"29_3\"/></direction>"
                + "<direction title=\"North - 29 Dufferin towards Wilson Station\">"
                + "<prediction seconds=\"60\" minutes=\"1\" epochTime=\"1700000060000\" vehicle=\"8604\" dirTag=\"29_1_29\" block=\"29_4\"/>"
                + "</direction></predictions>";
        // Only the direction whose title matches is kept. The arrival whose minutes do not parse
        // is dropped, and the rest are in arrival order: 5 minutes (vehicle 8600), then 15.
        Prediction south = parser.parsePredictions(doc(xml), "South - 29 Dufferin towards Dufferin Gate");
        assertEquals(2, south.getSubPrediction().size());
        assertEquals("8600", south.getSubPrediction().get(0).getVehicle());
        assertEquals(15, (int) south.getSubPrediction().get(1).getMinutes());

        // One entry is made per predictions element, holding all of its directions.
        Vector<PredictionsP> all = parser.parseListOfPredictionsP(doc(xml));
        assertEquals(1, all.size());
        assertEquals("5105", all.get(0).getStopTag());
        assertEquals(2, all.get(0).getDirections().size());
        // an arrival whose minutes do not parse is dropped, not replaced by a copy of the one before
        assertEquals(2, all.get(0).getDirections().get(0).getPredictions().size());
    }

    /** A stop with no arrivals is fetched again; the retry's answer replaces the first, it is not added to it. */
    @Test
    public void retriedStopWithoutArrivalsIsListedOnce() throws Exception {
        // One retry re-reads the same empty file, so a result added to the first instead of
        // replacing it would list the stop twice.
        RemoteAppConfig.MAX_RETRIES_PREDICTIONS = 1;
        // A predictions element with no children means the stop has no arrivals.
        Vector<PredictionsP> all = parser.parseListOfPredictionsP(doc("<predictions routeTitle=\"29-Dufferin\" routeTag=\"29\" stopTitle=\"Dufferin Station\" stopTag=\"5105\"/>"));
        assertEquals(1, all.size());
    }

    @Test
    public void vehiclesAreFilteredByDirection() throws Exception {
        String url = doc("<vehicle id=\"4401\" routeTag=\"501\" dirTag=\"501_0_501\" lat=\"43.65\" lon=\"-79.38\" secsSinceReport=\"5\" predictable=\"true\" heading=\"90\" speedKmHr=\"20\"/>"
                + "<vehicle id=\"4407\" routeTag=\"501\" dirTag=\"501_1_501\" lat=\"43.64\" lon=\"-79.40\" secsSinceReport=\"9\" predictable=\"true\" heading=\"270\" speedKmHr=\"18\"/>"
                + "<lastTime time=\"1700000000000\"/>");
        // The same document yields vehicle 4401 for East and vehicle 4407 for West, one per
        // dirTag.
        ArrayList<VehicleLocation> east = parser.parseRealtimeLocation(url, "East");
        assertEquals(1, east.size());
        assertEquals("4401", east.get(0).getId());
        // Latitude is kept as whole microdegrees: 43.65 × 1,000,000 = 43650000.
        assertEquals(43650000, east.get(0).getGeoPointLat());
        assertEquals("4407", parser.parseRealtimeLocation(url, "West").get(0).getId());
    }
}
