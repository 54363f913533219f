/*
 * Reduces route data from the feed at NextbusApiManager's base URL to counts for comparison with
 * local data. getIntegrityLegacy and getIntegrity parse a routeConfig XML stream into a RouteState
 * and pass it, with the caller's local RouteState, to RouteState.getIntegrity; getNumRoutesLegacy
 * counts route elements in a routeList stream. The legacyMode flag, set by a constructor or the
 * setter, changes how directions are keyed and counted while parsing.
 */
package opl.tnt.donate.util.ttcchecker;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.NextbusApiManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NextbusDataChecker {
	private static final String NEXTBUS_DATA_CHECKER = "NextbusDataChecker";
	private static final String NEXTBUS_DATA_CHECKER_RESULTS = "NextbusCheckerResults";
	private boolean legacyMode = false;
	public boolean isLegacyMode() {
		return legacyMode;
	}
	public void setLegacyMode(boolean legacyMode) {
		this.legacyMode = legacyMode;
	}

	public NextbusDataChecker(){}; //default constructor
	public NextbusDataChecker(final boolean legacyMode){
		this.legacyMode = legacyMode;
	}
	
	public Integrity getIntegrityLegacy(final String ttcAgency, final String routeTag, 
			final RouteState localState) {
		// The stream is null when the connection fails; getRouteState then returns null and the
		// helper falls back to a valid result.
		String urlString = getCmdRouteConfig(ttcAgency, routeTag);
		final InputStream stream = getURLInputStream(urlString);
		try {
			return getIntegrityHelper(localState, getRouteState(stream));
		} finally {
			try {
				if(stream != null) stream.close();
			} catch (Exception e) {
				CrashReporter.report(e);
			}
		}
	}

	/**
	 * Parses a stream the caller supplies and leaves closing it to the caller.
	 */
	public Integrity getIntegrity(final InputStream stream,
			final RouteState localState) {
		return getIntegrityHelper(localState, getRouteState(stream));
	}
	
	/**
	 * Starts from a valid result so a missing or unparsable remote route never flags local data as
	 * stale; only a parsed remote state can report a mismatch.
	 */
	private Integrity getIntegrityHelper(final RouteState localState, final RouteState ttcRoute) {
		Integrity integrity = new Integrity(true, Incorrectness.NOTHING, "default");
				
		if(ttcRoute != null) {
			integrity = ttcRoute.getIntegrity(localState);
			Log.i(NEXTBUS_DATA_CHECKER_RESULTS, "What's wrong: " + 
					integrity.getIncorrectness());
			Log.i(NEXTBUS_DATA_CHECKER_RESULTS, "Description: " + 
					integrity.getMsg());
		}
		return integrity;
	}
	
	/**
	 * Returns -1 when the connection failed, which CheckRoutesTask discards along with any count
	 * under 10.
	 */
	int getNumRoutesLegacy(final String ttcAgency) throws IOException, XmlPullParserException {
		String urlString = getCmdRouteList(ttcAgency);
		final InputStream stream = getURLInputStream(urlString);
		return getNumRoutes(stream);	
	}
	
	private int getNumRoutes(final InputStream stream)
			throws XmlPullParserException, IOException {
		int numRoutes = 0;
		// Each START_TAG named route adds one, at any depth; other elements are ignored.
		if(stream == null) return  -1;
		InputStreamReader isReader = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			final XmlPullParser xmlPullParser = factory.newPullParser();
			isReader = new InputStreamReader(stream);
			xmlPullParser.setInput(isReader);
			int eventType = xmlPullParser.getEventType();
			String tagName = "";
			
			do {
				switch (eventType) {
				/**
				 * Begin document
				 */
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tagName = xmlPullParser.getName();
					if ("route".equals(tagName)) {
						numRoutes++;
					} 
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} finally {
			try {
				if(isReader != null) isReader.close();
				if(stream != null) stream.close();
			} catch (Exception e) {
				CrashReporter.report(e);
			}
		}
		return numRoutes;
	}
	
	private RouteState getRouteState(final InputStream stream) {
		RouteState result = null;
		Map<String, Integer> dirTagToNumStops = new HashMap<String, Integer>();
		Map<String, DirTag> dirTagToStopTagsForLegacy = new HashMap<String, DirTag>();
		try {
			// Non-legacy mode keys directions by their tag attribute; legacy mode keys them by
			// title, so directions sharing a title collapse into one key.
			String dirTagKey = "tag";
			if(isLegacyMode()) {
				dirTagKey = "title";
			}
			int numStops      = 0;
			int numDirections = 0;
			String currentDirTag = "";
			// Set at the first direction element and never cleared, so only stop elements before
			// it add to numStops; stops after it go to the per-direction counts.
			boolean isInDirectionSoCountTheStops = false;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			final XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(new InputStreamReader(stream));
			int eventType = xmlPullParser.getEventType();
			String endTagName = "";
			String tagName = "";
			DirTag currentDirTagForLegacy = new DirTag();
			do {
				switch (eventType) {
				/**
				 * Begin document
				 */
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tagName = xmlPullParser.getName();
					if ("stop".equals(tagName)) {
						if(isInDirectionSoCountTheStops == true) {
							if(!isLegacyMode()) {
								Integer counter = dirTagToNumStops.get(currentDirTag);
								if(counter != null) {
									dirTagToNumStops.put(currentDirTag, ++counter);
								}
							} else {
								// Legacy mode keeps each stop's tag so directions can be compared
								// by list length at their end tag.
								currentDirTagForLegacy.add(xmlPullParser.getAttributeValue(null, "tag"));
							}
						} else {
							//always there
							numStops++;
						}						
					} else if ("direction".equals(tagName)) {
						isInDirectionSoCountTheStops = true;
						//set the staging area to count the stops
						currentDirTag = xmlPullParser.getAttributeValue(null, dirTagKey);
						if(!isLegacyMode()) {
							dirTagToNumStops.put(currentDirTag, 0);
						} else {
							currentDirTagForLegacy = new DirTag();
						}
						numDirections++;
					}
					break;
				case XmlPullParser.END_TAG:
					endTagName = xmlPullParser.getName();
					if(isLegacyMode() && "direction".equals(endTagName) 
							&& currentDirTagForLegacy != null) {
						// When directions share a title, the one with more stops wins. Example:
						// two same-titled directions with 10 and 12 stops leave the 12-stop list,
						// whichever came first.
						DirTag currentTag = dirTagToStopTagsForLegacy.get(currentDirTag);
						if(currentTag == null 
								|| (currentTag != null 
								&& currentTag.stopTags.size() < currentDirTagForLegacy.stopTags.size())) {
							dirTagToStopTagsForLegacy.put(currentDirTag, currentDirTagForLegacy);
						}
					}
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
			
			// Turns the legacy lists into counts and recomputes numDirections as the number of
			// distinct titles. Example: three direction elements with two distinct titles give 2.
			if(isLegacyMode()) {
				dirTagToNumStops = new HashMap<String, Integer>();
				Iterator<Map.Entry<String, DirTag>> iter = dirTagToStopTagsForLegacy.entrySet().iterator();
				while(iter.hasNext()) {
					Map.Entry<String, DirTag> entry = iter.next();
					dirTagToNumStops.put(entry.getKey(), entry.getValue().stopTags.size());
					iter.remove();
				}
				numDirections = dirTagToNumStops.size();
			}
			result = new RouteState(numStops, numDirections, dirTagToNumStops);
			
			Log.i(NEXTBUS_DATA_CHECKER, "Number of directions: " + 
					result.getNumDirections());
			Log.i(NEXTBUS_DATA_CHECKER, "Number of stops: " + 
					result.getNumStops());
			Log.i(NEXTBUS_DATA_CHECKER, "Directions to Num of Stops: " + 
					result.getDirTagToNumStopsAsString());
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Any parse or I/O failure, including a null stream, is printed and yields null rather
		// than a partial state.
		return result;
	}
	private class DirTag {
		public List<String> stopTags = null;
		public DirTag() {
			stopTags = new ArrayList<String>();
		}
		public void add(String tagName) {
			stopTags.add(tagName);
		}
	}
	
	/**
	 * Logs the exception and returns null instead of throwing when the connection cannot be
	 * opened.
	 */
	public static InputStream getURLInputStream(String url) {

		try {
			return NextbusApiManager.getInstance().openConnection(url).getInputStream();
		} catch (Exception ex) {
			CrashReporter.log(ex);
		}
		return null;
	}

	/**
	 * Builds a routeConfig request on NextbusApiManager's base URL, with verbose and terse passed
	 * as bare flags.
	 */
	public static String getCmdRouteConfig(String agencyTag, String routeTag) {
		return String.format(NextbusApiManager.getInstance().getBaseUrl()+
				"command=routeConfig&a=%s&r=%s&verbose&terse", agencyTag,
				routeTag);
	}

	public static String getCmdRouteList(String agencyTag) {
		return String.format(NextbusApiManager.getInstance().getBaseUrl()+
				"command=routeList&a=%s&verbose", agencyTag);
	}
	
}
