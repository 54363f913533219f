/*
 * Merges arrival times from the ttc-simple feed, fetched through TTCApi.getNextBuses for one route
 * at one stop, into prediction structures the app already holds, or builds those structures from
 * the feed alone. blendSinglePrediction works on a flat SubPrediction list. blendMultiPredictions
 * and createFallbackPredictions work on PredictionsP routes, where each bus is grouped into a
 * DirectionP by its destination sign. Both convert the feed's minute strings the same way, drop
 * entries within three minutes of one already present, and use a score built from normalised
 * strings to match directions. Each public method catches any exception, reports it, and returns
 * what it holds at that point.
 */
package opl.tnt.donate.util.ttcapi;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.pred.DirectionP;
import opl.tnt.donate.pred.PredictionP;
import opl.tnt.donate.pred.PredictionsP;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.ttcapi.nextBus.TTCNextBus;

/**
 * TTC Prediction Blender - Blends ttc-simple API predictions with existing predictions.
 */
public class TTCPredictionBlender {
    private static final String TAG = "TTCBlend";
    private final TTCApi ttcApi;
    /**
     * Inclusive bound on the gap in minutes. With an existing entry at 5, new entries at 2 through
     * 8 count as duplicates, while 9 is added.
     */
    private static final int DUPLICATE_THRESHOLD_MINUTES = 3;
    /**
     * Shared cut-off for findMatchingDirection and matchesDirection. A compass-word bonus of 10
     * reaches it on its own; without the bonus, at least ten characters of overlap are needed.
     */
    private static final int MIN_DIRECTION_MATCH_SCORE = 10;

    public TTCPredictionBlender() {
        this.ttcApi = new TTCApi();
    }

    public TTCPredictionBlender(TTCApi ttcApi) {
        this.ttcApi = ttcApi;
    }

    /**
     * Blend additional predictions from ttc-simple into an existing Prediction object.
     */
    public Prediction blendSinglePrediction(Stop stop, Prediction existingPrediction, String direction) {
        // A null stop returns the input as is, even when that input is null.
        if (stop == null) return existingPrediction;
        Log.i(TAG, "blend " + stop.getRouteTag() + "@" + stop.getStopId());
        try {
            // A null prediction is replaced, so the caller always gets an object back once the
            // stop is non-null.
            if (existingPrediction == null) existingPrediction = new Prediction(false);
            // The list is changed in place. Entries added before an exception stay in the returned
            // prediction.
            ArrayList<SubPrediction> subPredictions = existingPrediction.getSubPrediction();
            if (subPredictions == null) {
                subPredictions = new ArrayList<>();
                existingPrediction.setSubPrediction(subPredictions);
            }
            Log.i(TAG, "  primary: " + subPredictions.size() + " predictions");

            List<TTCNextBus> ttcBuses = ttcApi.getNextBuses(stop.getRouteTag(), stop.getStopId());
            if (ttcBuses != null && !ttcBuses.isEmpty()) {
                Log.i(TAG, "  ttc-simple: " + ttcBuses.size() + " predictions -> " + formatMinutes(ttcBuses));
                int addedCount = 0, duplicateCount = 0;
                for (TTCNextBus bus : ttcBuses) {
                    SubPrediction subPred = convertToSubPrediction(bus, stop, direction);
                    if (subPred == null) continue;
                    // Filtering applies only when a direction is given. A sub-prediction with no
                    // route tile passes it.
                    if (direction != null && !direction.isEmpty()) {
                        String subPredDirection = subPred.getRouteTile();
                        if (subPredDirection != null && !matchesDirection(subPredDirection, direction)) continue;
                    }
                    // The list checked includes entries added earlier in this loop. If the feed
                    // gives 4 and 6, only 4 is kept.
                    if (!isDuplicate(subPred, subPredictions)) {
                        subPredictions.add(subPred);
                        addedCount++;
                    } else {
                        duplicateCount++;
                        Log.d(TAG, "  skip dup: " + subPred.getMinutes() + "min");
                    }
                }
                // Sorting relies on SubPrediction's natural ordering and is skipped when nothing
                // changed.
                if (addedCount > 0) Collections.sort(subPredictions);
                Log.i(TAG, "  result: added " + addedCount + ", skipped " + duplicateCount + " dups, total " + subPredictions.size());
            } else {
                Log.i(TAG, "  ttc-simple: 0 predictions (empty)");
            }
        } catch (Exception e) {
            Log.e(TAG, "  error: " + e.getMessage());
            CrashReporter.report(e);
        }
        return existingPrediction;
    }

    /**
     * Blend additional predictions from ttc-simple into an existing PredictionsP vector.
     */
    public Vector<PredictionsP> blendMultiPredictions(String stopId, Vector<PredictionsP> existingPredictions) {
        // A null or empty stop id, or a null vector, returns the input untouched.
        if (stopId == null || stopId.isEmpty() || existingPredictions == null) return existingPredictions;
        Log.i(TAG, "blendMulti stopId=" + stopId + ", routes=" + existingPredictions.size());
        try {
            // Each route costs one feed fetch, and the PredictionsP objects are updated in place.
            for (PredictionsP routePredictions : existingPredictions) {
                String routeTag = routePredictions.getRouteTag();
                if (routeTag == null || routeTag.isEmpty()) continue;
                List<TTCNextBus> ttcBuses = ttcApi.getNextBuses(routeTag, stopId);
                if (ttcBuses != null && !ttcBuses.isEmpty()) {
                    Log.i(TAG, "  route " + routeTag + ": ttc-simple " + ttcBuses.size() + " -> " + formatMinutes(ttcBuses));
                    blendIntoPredictionsP(routePredictions, ttcBuses, stopId);
                } else {
                    Log.d(TAG, "  route " + routeTag + ": ttc-simple empty");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "  error: " + e.getMessage());
            CrashReporter.report(e);
        }
        return existingPredictions;
    }

    /**
     * Builds a log string of the raw minute strings, for example "[due, 4, 12]".
     */
    private String formatMinutes(List<TTCNextBus> buses) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < buses.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(buses.get(i).getNextBusMinutes());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Each bus is placed in the existing direction that best matches its destination sign. When no
     * direction scores high enough, a new one is added. Because that new direction joins the same
     * vector, later buses with a similar sign can match it.
     */
    private void blendIntoPredictionsP(PredictionsP routePredictions, List<TTCNextBus> ttcBuses, String stopId) {
        Vector<DirectionP> directions = routePredictions.getDirections();
        if (directions == null) {
            directions = new Vector<>();
            routePredictions.setDirections(directions);
        }
        for (TTCNextBus bus : ttcBuses) {
            PredictionP newPred = convertToPredictionP(bus);
            if (newPred == null) continue;
            String busDirection = bus.getDestinationSign();
            DirectionP targetDirection = findMatchingDirection(busDirection, directions);
            if (targetDirection == null) {
                targetDirection = new DirectionP();
                // Buses with no sign share a direction titled "TTC Data", but only when no other
                // direction matches them.
                targetDirection.setTitle(busDirection != null ? busDirection : "TTC Data");
                targetDirection.setPredictions(new Vector<>());
                directions.add(targetDirection);
            }
            Vector<PredictionP> dirPredictions = targetDirection.getPredictions();
            if (dirPredictions == null) {
                dirPredictions = new Vector<>();
                targetDirection.setPredictions(dirPredictions);
            }
            // Duplicates are judged only within the chosen direction, so an equal time under
            // another direction is still added.
            if (!isDuplicatePredictionP(newPred, dirPredictions)) {
                dirPredictions.add(newPred);
            }
        }
        // Every direction with two or more entries is sorted, including directions this call did
        // not change.
        for (DirectionP dir : directions) {
            Vector<PredictionP> dirPreds = dir.getPredictions();
            if (dirPreds != null && dirPreds.size() > 1) {
                Collections.sort(dirPreds);
            }
        }
    }

    /**
     * Converts one feed entry, or returns null to skip it. "dly" and "d", in any case, are
     * dropped. "due" becomes 0, and any other text must parse as an int. For example, "7" gives 7
     * minutes, 420 seconds and an epoch time of now plus 420000 ms, stored as a decimal string.
     */
    private SubPrediction convertToSubPrediction(TTCNextBus bus, Stop stop, String direction) {
        String minutes = bus.getNextBusMinutes();
        if (minutes == null) return null;
        String lowerMinutes = minutes.toLowerCase();
        if (lowerMinutes.equals("dly") || lowerMinutes.equals("d")) return null;
        int minutesInt;
        if (lowerMinutes.equals("due")) {
            minutesInt = 0;
        } else {
            try {
                minutesInt = Integer.parseInt(minutes);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Invalid minutes value: " + minutes);
                return null;
            }
        }
        SubPrediction subPrediction = new SubPrediction();
        subPrediction.setMinutes(minutesInt);
        subPrediction.setSeconds(minutesInt * 60);
        subPrediction.setVehicle("");
        subPrediction.setDataSource(SubPrediction.DATA_SOURCE_TTC_SIMPLE);
        long futureEpochMs = System.currentTimeMillis() + (minutesInt * 60) * 1000L;
        subPrediction.setEpochTime(String.valueOf(futureEpochMs));
        // The destination sign wins over the stop's direction. If both are missing, the route tile
        // stays unset and the direction filter lets the entry through.
        String destSign = bus.getDestinationSign();
        if (destSign != null && !destSign.isEmpty()) {
            subPrediction.setRouteTile(destSign);
        } else if (stop.getDirection() != null) {
            subPrediction.setRouteTile(stop.getDirection());
        }
        return subPrediction;
    }

    /**
     * Uses the same parsing rules as convertToSubPrediction but sets no direction text, because
     * callers place the result by destination sign.
     */
    private PredictionP convertToPredictionP(TTCNextBus bus) {
        String minutes = bus.getNextBusMinutes();
        if (minutes == null) return null;
        String lowerMinutes = minutes.toLowerCase();
        if (lowerMinutes.equals("dly") || lowerMinutes.equals("d")) return null;
        int minutesInt;
        if (lowerMinutes.equals("due")) {
            minutesInt = 0;
        } else {
            try {
                minutesInt = Integer.parseInt(minutes);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Invalid minutes value: " + minutes);
                return null;
            }
        }
        PredictionP predictionP = new PredictionP();
        predictionP.setMinutes(minutesInt);
        predictionP.setSeconds(minutesInt * 60);
        predictionP.setVehicle("");
        predictionP.setDataSource(SubPrediction.DATA_SOURCE_TTC_SIMPLE);
        long futureEpochMs = System.currentTimeMillis() + (minutesInt * 60) * 1000L;
        predictionP.setEpochTime(String.valueOf(futureEpochMs));
        return predictionP;
    }

    /**
     * Returns the highest-scoring titled direction, or null if that score is below the threshold.
     * The strict comparison keeps the first direction among equal scores, and a score of 0 is
     * never chosen.
     */
    private DirectionP findMatchingDirection(String busDestination, Vector<DirectionP> directions) {
        if (busDestination == null || busDestination.isEmpty() || directions == null || directions.isEmpty()) {
            return null;
        }
        String normalizedBus = normalizeForMatching(busDestination);
        DirectionP bestMatch = null;
        int bestScore = 0;
        for (DirectionP dir : directions) {
            String dirTitle = dir.getTitle();
            if (dirTitle == null || dirTitle.isEmpty()) continue;
            int score = scoreDirectionMatch(normalizedBus, dirTitle);
            if (score > bestScore) {
                bestScore = score;
                bestMatch = dir;
            }
        }
        if (bestScore >= MIN_DIRECTION_MATCH_SCORE) return bestMatch;
        return null;
    }

    private boolean matchesDirection(String subPredDirection, String targetDirection) {
        // A null on either side counts as a match.
        if (subPredDirection == null || targetDirection == null) return true;
        String normalizedSubPred = normalizeForMatching(subPredDirection);
        String normalizedTarget = normalizeForMatching(targetDirection);
        // After normalising, either string containing the other is a match. "504 King West"
        // against "West" gives "504kingwest", which contains "west". An input that normalises to
        // "" is contained in anything, so it also matches.
        if (normalizedSubPred.contains(normalizedTarget) || normalizedTarget.contains(normalizedSubPred)) {
            return true;
        }
        // The raw target is passed here because scoreDirectionMatch normalises its second argument
        // itself.
        int score = scoreDirectionMatch(normalizedSubPred, targetDirection);
        return score >= MIN_DIRECTION_MATCH_SCORE;
    }

    private String normalizeForMatching(String input) {
        if (input == null) return "";
        // Lowercases the input, then strips every character outside a-z and 0-9, so "North - 504A"
        // becomes "north504a".
        return input.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    /**
     * Adds 10 when the bus text starts with a compass word that the title also contains. Only the
     * first such word counts. Full containment either way then adds the contained string's length.
     * Otherwise each three-character chunk of the title that overlaps a bus chunk adds 3. Example:
     * "Eastbound to" against "East - 501 Queen" gives "eastboundto" and "east501queen", a bonus of
     * 10, and only the chunk "eas" shared, so the score is 13.
     */
    private int scoreDirectionMatch(String normalizedBus, String dirTitle) {
        String normalizedDir = normalizeForMatching(dirTitle);
        int score = 0;
        String[] directions = {"north", "south", "east", "west"};
        for (String dir : directions) {
            if (normalizedBus.startsWith(dir) && normalizedDir.contains(dir)) {
                score += 10;
                break;
            }
        }
        // "westto" against the title "West" returns the bonus plus 4.
        if (normalizedBus.contains(normalizedDir)) return score + normalizedDir.length();
        if (normalizedDir.contains(normalizedBus)) return score + normalizedBus.length();
        // The regex splits the string into consecutive three-character chunks from the start, with
        // a shorter last chunk, so "eastboundto" becomes eas, tbo, und, to. Matching depends on
        // this alignment: the same word at an offset that is not a multiple of three may share no
        // chunk.
        String[] busParts = normalizedBus.split("(?<=\\G.{3})");
        String[] dirParts = normalizedDir.split("(?<=\\G.{3})");
        for (String part : dirParts) {
            // A shorter trailing chunk of the title is never scored. A short bus chunk can still
            // match through part.contains.
            if (part.length() < 3) continue;
            for (String busPart : busParts) {
                if (busPart.contains(part) || part.contains(busPart)) {
                    score += part.length();
                    break;
                }
            }
        }
        return score;
    }

    /**
     * Only minutes are compared; direction and vehicle are ignored. Any existing entry within the
     * threshold makes the new one a duplicate.
     */
    private boolean isDuplicate(SubPrediction newPred, ArrayList<SubPrediction> existingPredictions) {
        if (existingPredictions == null || existingPredictions.isEmpty()) return false;
        int newMinutes = newPred.getMinutes();
        for (SubPrediction existing : existingPredictions) {
            int existingMinutes = existing.getMinutes();
            if (Math.abs(newMinutes - existingMinutes) <= DUPLICATE_THRESHOLD_MINUTES) return true;
        }
        return false;
    }

    /**
     * Applies the same minutes-only rule to one direction's PredictionP list.
     */
    private boolean isDuplicatePredictionP(PredictionP newPred, Vector<PredictionP> existingPredictions) {
        if (existingPredictions == null || existingPredictions.isEmpty()) return false;
        int newMinutes = newPred.getMinutes();
        for (PredictionP existing : existingPredictions) {
            int existingMinutes = existing.getMinutes();
            if (Math.abs(newMinutes - existingMinutes) <= DUPLICATE_THRESHOLD_MINUTES) return true;
        }
        return false;
    }

    /**
     * Create fallback predictions using ttc-simple.
     */
    public Vector<PredictionsP> createFallbackPredictions(String stopId) {
        // A new vector is returned even on bad input or error. Routes whose feed is empty are left
        // out.
        Vector<PredictionsP> result = new Vector<>();
        if (stopId == null || stopId.isEmpty()) return result;
        Log.i(TAG, "createFallback stopId=" + stopId);
        try {
            // The stop's routes come from a local database lookup. With none found, no fetch is
            // made.
            ArrayList<String> routes = Util.dh.selectRoutesOnStopID(stopId, null);
            if (routes == null || routes.isEmpty()) {
                Log.i(TAG, "  no routes found in local DB for stopId=" + stopId);
                return result;
            }
            Log.i(TAG, "  found " + routes.size() + " routes: " + routes);
            for (String routeTag : routes) {
                List<TTCNextBus> ttcBuses = ttcApi.getNextBuses(routeTag, stopId);
                if (ttcBuses != null && !ttcBuses.isEmpty()) {
                    PredictionsP routePreds = new PredictionsP();
                    routePreds.setRouteTag(routeTag);
                    Vector<DirectionP> directions = new Vector<>();
                    // No duplicate filtering happens here. Every parsed entry is kept, grouped by
                    // exact destination title.
                    for (TTCNextBus bus : ttcBuses) {
                        PredictionP pred = convertToPredictionP(bus);
                        if (pred == null) continue;
                        DirectionP dir = findOrCreateDirection(bus.getDestinationSign(), directions);
                        // The direction came from findOrCreateDirection on this local vector, so
                        // its prediction vector is non-null.
                        dir.getPredictions().add(pred);
                    }
                    for (DirectionP dir : directions) {
                        Vector<PredictionP> dirPreds = dir.getPredictions();
                        if (dirPreds != null && dirPreds.size() > 1) {
                            Collections.sort(dirPreds);
                        }
                    }
                    routePreds.setDirections(directions);
                    result.add(routePreds);
                }
            }
            Log.i(TAG, "  fallback result: " + result.size() + " routes with predictions");
        } catch (Exception e) {
            Log.e(TAG, "createFallback error: " + e.getMessage());
            CrashReporter.report(e);
        }
        return result;
    }

    /**
     * Matches titles by exact, case-sensitive equality, unlike the scored matching used when
     * blending. A null or empty destination maps to "TTC Data", so all unsigned buses share one
     * group.
     */
    private DirectionP findOrCreateDirection(String destination, Vector<DirectionP> directions) {
        String dirName = (destination != null && !destination.isEmpty()) ? destination : "TTC Data";
        for (DirectionP dir : directions) {
            if (dirName.equals(dir.getTitle())) return dir;
        }
        DirectionP newDir = new DirectionP();
        newDir.setTitle(dirName);
        newDir.setPredictions(new Vector<>());
        directions.add(newDir);
        return newDir;
    }
}
