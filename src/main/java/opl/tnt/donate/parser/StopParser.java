/*
 * Declares five feed-parsing operations: route configuration, predictions for one stop,
 * predictions for many stops, vehicle locations for a direction, and the list of route tags.
 * AndroidSaxFeedParser implements each one by fetching the URL and parsing the XML it returns.
 */
package opl.tnt.donate.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.pred.PredictionsP;

public interface StopParser {

	/**
	 * Besides returning the Route, AndroidSaxFeedParser fills dirs in place, keyed by direction
	 * title plus route tag.
	 */
	public Route parseRoute(String url, HashMap<String, Direction> dirs);
    public Prediction parsePredictions(String url, String dirTag);
    public Vector<PredictionsP> parseListOfPredictionsP(String feedUrl);
    public ArrayList<VehicleLocation> parseRealtimeLocation(String feedUrl, String direction);
    public ArrayList<String> parseListOfRoutes(String feedUrl);
}
