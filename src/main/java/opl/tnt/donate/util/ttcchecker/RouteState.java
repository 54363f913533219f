/*
 * Holds a route's stop count, direction count and per-direction stop counts, and compares a remote
 * copy with a local one. getIntegrity is called on the remote state with the local state, tries
 * the checks in a fixed order and stops at the first failure, recording its kind in whatsWrong and
 * its reason in resultMsg before wrapping both in an Integrity.
 */
package opl.tnt.donate.util.ttcchecker;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RouteState {
	/**
	 * Filled as remote value, noun, local value, noun.
	 */
	private final static String REPORT = "TTC shows %s %s but your route data shows %s %s." +'\n';
	private Incorrectness whatsWrong = Incorrectness.NOTHING;
	private int numStops;
	private int numDirections;
	private Map<String, Integer> dirTagToNumStops = new HashMap<String, Integer>();
	/**
	 * Belongs to the instance getIntegrity runs on, so mismatch text is appended here.
	 */
	private StringBuilder resultMsg = new StringBuilder();

	public RouteState(){};
	
	public RouteState(final int numStops, final int numDirections, 
			final Map<String, Integer> dirTagToNumStops) {
		this.numStops = numStops;
		this.numDirections = numDirections;
		this.dirTagToNumStops = dirTagToNumStops;
	}
	
	public Incorrectness getWhatsWrong() {
		return whatsWrong;
	}

	public void setWhatsWrong(Incorrectness whatsWrong) {
		this.whatsWrong = whatsWrong;
	}

	public int getNumStops() {
		return numStops;
	}

	public void setNumStops(final int numStops) {
		this.numStops = numStops;
	}

	public int getNumDirections() {
		return numDirections;
	}

	public void setNumDirections(final int numDirections) {
		this.numDirections = numDirections;
	}

	public Map<String, Integer> getDirTagToNumStops() {
		return dirTagToNumStops;
	}

	public void setDirTagToNumStops(final Map<String, Integer> dirTagToNumStops) {
		this.dirTagToNumStops = dirTagToNumStops;
	}

	public Integrity getIntegrity(final RouteState localRoute) {
		if(localRoute == null) {
			whatsWrong = Incorrectness.NOTHING;
		} else if(this.numStops < 1) {
			Log.w("RouteState", "Route is probably deleted for ");
		} else if(Math.abs(this.numStops - localRoute.getNumStops()) > 2) {
			whatsWrong = Incorrectness.STOP;
			resultMsg.append(String.format(REPORT, 
					this.numStops, "stops", localRoute.getNumStops(), "stops"));
		} else if(this.numDirections != localRoute.getNumDirections()) {
			whatsWrong = Incorrectness.DIRECTION;
			resultMsg.append(String.format(REPORT, 
					this.numDirections, "directions", localRoute.getNumDirections(), "directions"));
		} else if(localRoute.getDirTagToNumStops() != null && 
					!checkMap(this.dirTagToNumStops, localRoute.getDirTagToNumStops(), resultMsg)) {
			// Reached only when the totals match and the local map exists; checkMap has already
			// written its own message.
			whatsWrong = Incorrectness.DIRTAG_TO_STOPS;
		}
		return new Integrity(whatsWrong != Incorrectness.NOTHING?false:true, whatsWrong, getResultMsg());
	}
	
	/**
	 * Lowercases each key and collapses one doubled compass prefix so both sides line up. Example:
	 * "West - West - Main" becomes "west - main". Keys that normalize alike keep one value.
	 */
	private Map<String, Integer> normalizeKeysInMapForDirection(final Map<String, Integer> map) {
		final Map<String, Integer> results = new HashMap<String, Integer>(map.size());
		for(String key : map.keySet()) {
			Integer val = map.get(key);
			key = key.toLowerCase();
			if(key.startsWith("west - west - ")) {
				key = key.replace("west - west - ", "west - ");
			} else if(key.startsWith("east - east - ")) {
				key = key.replace("east - east - ", "east - ");
			} else if(key.startsWith("north - north - ")) {
				key = key.replace("north - north - ", "north - ");
			} else if(key.startsWith("south - south - ")) {
				key = key.replace("south - south - ", "south - ");
			}
			results.put(key, val);
		}
		return results;
	}
	
	private boolean checkMap(final Map<String, Integer> ttcState, 
				final Map<String, Integer> localState, final StringBuilder result) {
		// Sizes are compared before normalizing, so this mismatch is reported as a directions
		// difference.
		if(ttcState.size() != localState.size()) {
			result.append(String.format(REPORT, 
					ttcState.size(), "directions", localState.size(), "directions"));
			return false;
		} 
		
			//normalize the keys so they don't cause mapping issues
		final Map<String, Integer> ttcStates   = normalizeKeysInMapForDirection(ttcState);
		final Map<String, Integer> localStates = normalizeKeysInMapForDirection(localState);
		
		for(String key : ttcStates.keySet()) {
			// A key missing locally gives null, which fails equals and is reported as null; only
			// the first differing direction is reported.
			if(!ttcStates.get(key).equals(localStates.get(key))) {
				result.append(String.format(
						"For direction %s, " +
						"TTC shows %s stops but your route data shows %s stops." +'\n',
						key, ttcStates.get(key), localStates.get(key)));
				return false;
			}
		}
		return true;
	}

	public String getDirTagToNumStopsAsString() {
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, Integer>> iter = dirTagToNumStops.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, Integer> entry = iter.next();
			sb.append(String.format("%s=\"%s\",", entry.getKey(), entry.getValue()));
		}
		// Drops the trailing comma. Example: a=3 and b=5 give a="3",b="5", in the map's iteration
		// order.
		if(sb.length() > 0) {
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}

	public String getResultMsg() {
		return resultMsg.toString();
	}

}
