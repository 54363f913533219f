/*
 * Turns a station name into upcoming train times and a first/last-train table. loadStationData
 * reads a bundled JSON asset into a SubwayStationData holding the station's platform stops.
 * getPredictions sends those stops' codes to the ttcApi client and, when no minutes come back,
 * falls back to getStaticSchedulePredictions, which works from each line's route stop times.
 * getSchedule asks the client for each stop's schedule groups and keeps the first and last times
 * per day type, and formatPredictions renders a prediction list as text. The instance methods all
 * need the station data that loadStationData produces, so it must be loaded first.
 */
package opl.tnt.donate.subway;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opl.tnt.donate.subway.model.NextTrainArrival;
import opl.tnt.donate.subway.model.SubwayLineLabel;
import opl.tnt.donate.subway.model.SubwayLineSchedule;
import opl.tnt.donate.subway.model.SubwayLineScheduleTableRowData;
import opl.tnt.donate.subway.model.SubwayPrediction;
import opl.tnt.donate.subway.model.SubwayStation;
import opl.tnt.donate.subway.model.SubwayStationData;
import opl.tnt.donate.subway.model.SubwayStationStop;
import opl.tnt.donate.subway.model.route.Route;
import opl.tnt.donate.subway.model.route.RouteBranchStops;
import opl.tnt.donate.subway.model.route.RouteBranchesWithStops;
import opl.tnt.donate.subway.model.schedule.Schedule;
import opl.tnt.donate.subway.model.schedule.ScheduleForRoute;
import opl.tnt.donate.subway.model.schedule.ScheduleGroup;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.ttcapi.TTCApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one API client that every instance method uses for its network lookups; the two static
 * methods need no instance.
 */
public class SubwayPredictionsApi {
    private static final String TAG = "SubwayPredictionsApi";
    /**
     * Supplied once by the constructor and never replaced.
     */
    private final TTCApi ttcApi;

    public SubwayPredictionsApi(TTCApi ttcApi) {
        this.ttcApi = ttcApi;
    }

    /**
     * Loads station data from the JSON file in assets.
     *
     * @param context Android context
     * @param stationName Name of the subway station
     * @return The station data, or null if not found
     */
    public static SubwayStationData loadStationData(Context context, String stationName) {
        // Any failure, such as a missing asset, malformed JSON or a required key that is absent,
        // is reported and ends in the same null as a name with no match.
        try {
            InputStream is = context.getAssets().open("subway_stations.json");
            // The buffer is sized from available() and filled with a single read before the bytes
            // are decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONArray jsonArray = new JSONArray(json);
            
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject stationObj = jsonArray.getJSONObject(i);
                String name = stationObj.getString("name");
                
                // The match ignores case and the first matching entry wins, so later entries with
                // the same name are never read.
                if (name.equalsIgnoreCase(stationName)) {
                    // Found the station
                    String id = stationObj.getString("id");
                    String tag = stationObj.getString("tag");
                    // A JSON null can come through as the text "null", so that text is mapped back
                    // to a real null as well.
                    String altTag = stationObj.optString("altTag", null);
                    if ("null".equals(altTag)) {
                        altTag = null;
                    }
                    
                    SubwayStationData stationData = new SubwayStationData(name, id, tag, altTag);
                    
                    // Each stop must have all four keys; one missing key aborts the whole load and
                    // makes the method return null.
                    JSONArray stopsArray = stationObj.getJSONArray("stops");
                    for (int j = 0; j < stopsArray.length(); j++) {
                        JSONObject stopObj = stopsArray.getJSONObject(j);
                        int direction = stopObj.getInt("direction");
                        String stopName = stopObj.getString("stopName");
                        String code = stopObj.getString("code");
                        String line = stopObj.getString("line");
                        
                        stationData.addStop(new SubwayStationStop(direction, stopName, code, line));
                    }
                    
                    return stationData;
                }
            }
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return null;
    }

    /**
     * Fetches train predictions for a subway station.
     * 
     * @param stationData The station data containing all stops
     * @return List of predictions for this station
     */
    public List<SubwayPrediction> getPredictions(SubwayStationData stationData) {
        List<SubwayStationStop> stops = stationData.getSubwayStationStops();
        List<String> stopCodes = new ArrayList<>(stops.size());
        
        // Extract stop codes
        for (SubwayStationStop stop : stops) {
            stopCodes.add(stop.getCode());
        }

        // All of the station's stop codes go out in one request; a null result is handled like an
        // empty one and leads to the fallback below.
        List<NextTrainArrival> arrivals = ttcApi.getNextTrainArrival(stopCodes);
        
        // Convert NextTrainArrival objects to SubwayPrediction objects
        List<SubwayPrediction> predictions = new ArrayList<>();
        
        if (arrivals != null) {
            for (NextTrainArrival arrival : arrivals) {
                String nextTrains = arrival.getNextTrains();
                if (!TextUtils.isEmpty(nextTrains)) {
                    // nextTrains is a comma-separated string of minutes
                    String[] times = nextTrains.split(",");
                    for (String timeStr : times) {
                        try {
                            int minutes = Integer.parseInt(timeStr.trim());
                            SubwayPrediction prediction = new SubwayPrediction();
                            prediction.setMinute(minutes);
                            prediction.setSubwayLine(arrival.getLine());
                            prediction.setTrainDirection(arrival.getDirectionText());
                            predictions.add(prediction);
                        } catch (NumberFormatException e) {
                            // Skip invalid time strings
                        }
                    }
                }
            }
        }

        // The fallback returns null rather than an empty list when it finds nothing, so callers
        // can receive null here; formatPredictions accepts that.
        if (predictions.isEmpty()) {
            // NTAS returned no data; fall back to static schedule data
            Log.d(TAG, "NTAS returned no predictions for " + stationData.getName()
                    + ", falling back to static schedule");
            predictions = getStaticSchedulePredictions(stationData);
        } else {
            Log.d(TAG, "NTAS returned " + predictions.size() + " predictions for " + stationData.getName());
        }

        return predictions;
    }

    /**
     * Builds predictions from the static subway schedule (route detail stop times).
     * Used as a fallback when NTAS returns no real-time data.
     * Returns the next departures for each station stop based on the current time.
     */
    private List<SubwayPrediction> getStaticSchedulePredictions(SubwayStationData stationData) {
        List<SubwayStationStop> stops = stationData.getSubwayStationStops();

        // Determine which subway lines are needed
        Set<String> neededLines = new HashSet<>();
        for (SubwayStationStop stop : stops) {
            neededLines.add(stop.getLine());
        }

        // Fetch route data and index all branch stops by their stop code
        Map<String, RouteBranchStops> stopCodeMap = new HashMap<>();
        // One route request is made per distinct line rather than per stop, and a line whose route
        // comes back null contributes no stops.
        for (String line : neededLines) {
            Route route = ttcApi.getRouteDetail(line);
            if (route == null) {
                Log.d(TAG, "Static schedule: getRouteDetail returned null for line " + line);
                continue;
            }
            for (RouteBranchesWithStops branch : route.getRouteBranchesWithStops()) {
                for (RouteBranchStops stop : branch.getRouteBranchStops()) {
                    // Codes are indexed across all branches of all needed lines; if two branches
                    // share a code, the one visited last is kept.
                    stopCodeMap.put(stop.getCode(), stop);
                }
            }
        }

        // The current time is taken once so that every stop and every scheduled time is measured
        // against the same instant.
        long currentMillis = Calendar.getInstance().getTimeInMillis();
        List<SubwayPrediction> result = new ArrayList<>();

        for (SubwayStationStop stationStop : stops) {
            RouteBranchStops routeStop = stopCodeMap.get(stationStop.getCode());
            if (routeStop == null || routeStop.getRouteStopTimes() == null) {
                continue;
            }

            String stopName = stationStop.getStopName();
            String direction = "";
            // A stop name such as "X - Southbound Platform" gives the direction "Southbound"; a
            // name without " - " leaves the direction empty.
            if (stopName != null && stopName.contains(" - ")) {
                direction = stopName.split(" - ")[1].replace(" Platform", "");
            }

            // Parse scheduled times and filter to only upcoming ones
            Calendar cal = Calendar.getInstance();
            // Each entry is {minutes from now, hour, minute}; the hour and minute are kept so the
            // clock time can be shown later.
            List<int[]> upcomingMinutes = new ArrayList<>();
            for (String timeStr : routeStop.getRouteStopTimes()) {
                try {
                    String[] parts = timeStr.split(":");
                    int hours = Integer.parseInt(parts[0]);
                    int minutes = Integer.parseInt(parts[1]);
                    int seconds = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                    // Only the time of day is changed, so each time is placed on today's date;
                    // because Calendar is lenient by default, an hour such as 25 rolls over to
                    // 1:00 the next day.
                    cal.set(Calendar.HOUR_OF_DAY, hours);
                    cal.set(Calendar.MINUTE, minutes);
                    cal.set(Calendar.SECOND, seconds);
                    cal.set(Calendar.MILLISECOND, 0);
                    long diffMillis = cal.getTimeInMillis() - currentMillis;
                    // Integer division truncates toward zero, so 90 seconds ahead counts as 1
                    // minute, and a time up to 59 seconds past still gives 0 and is kept.
                    int minutesFromNow = (int) (diffMillis / DateUtils.MINUTE_IN_MILLIS);
                    if (minutesFromNow >= 0) {
                        upcomingMinutes.add(new int[]{minutesFromNow, hours, minutes});
                    }
                } catch (NumberFormatException e) {
                    // Skip invalid time strings
                }
            }

            // Sort by minutes-from-now and take the first 3
            Collections.sort(upcomingMinutes, (a, b) -> Integer.compare(a[0], b[0]));
            // Each stop contributes at most three of its earliest upcoming times.
            int limit = Math.min(upcomingMinutes.size(), 3);
            for (int i = 0; i < limit; i++) {
                int[] entry = upcomingMinutes.get(i);
                // The minute is zero-padded, so hour 7 and minute 5 become "7:05".
                String formattedTime = entry[1] + ":" + String.format("%02d", entry[2]);
                SubwayPrediction prediction = new SubwayPrediction();
                prediction.setMinute(entry[0]);
                prediction.setSubwayLine(stationStop.getLine());
                prediction.setTrainDirection(direction);
                prediction.setScheduledTime(formattedTime);
                result.add(prediction);
            }
        }

        Log.d(TAG, "Static schedule: returning " + result.size() + " total predictions for " + stationData.getName());
        return result.isEmpty() ? null : result;
    }

    /**
     * Builds one SubwayLineSchedule per distinct line at the station, each holding a "First" and a
     * "Last" row for every stop on that line that returned a schedule.
     */
    public SubwayStation getSchedule(SubwayStationData stationData) {
        List<SubwayLineSchedule> subwayLineSchedules = new ArrayList<>();
        List<SubwayStationStop> subwayStationStops = stationData.getSubwayStationStops();
        Set<String> subwayLines = new HashSet<>();

        for (SubwayStationStop subwayStationStop : subwayStationStops) {
            subwayLines.add(subwayStationStop.getLine());
        }

        for (String line : subwayLines) {
            // Get subway line label for display
            int lineNumber = Integer.parseInt(line);
            SubwayLineLabel label = SubwayLineLabel.byLineNumber(lineNumber);
            List<SubwayLineScheduleTableRowData> rows = new ArrayList<>();
            
            // All stops are scanned again for each line, keeping only those that belong to it.
            for (SubwayStationStop subwayStationStop : subwayStationStops) {
                if (!subwayStationStop.getLine().equals(line)) {
                    continue;
                }

                String weekdayFirstTrain = "";
                String weekdayLastTrain = "";
                String saturdayFirstTrain = "";
                String saturdayLastTrain = "";
                String sundayFirstTrain = "";
                String sundayLastTrain = "";

                try {
                    // The stop's direction number is passed as text together with its line and
                    // code.
                    ScheduleForRoute schedule = ttcApi.getSchedule(subwayStationStop.getLine(),
                            subwayStationStop.getDirection() + "", subwayStationStop.getCode());
                    if (schedule == null) {
                        continue;
                    }
                    // Here "bound" is also removed, so "X - Southbound Platform" becomes "South"
                    // and the rows read "First South" and "Last South".
                    String direction = !subwayStationStop.getStopName().contains(" - ") ? "" :
                            subwayStationStop.getStopName().split(" - ")[1].replace(" Platform", "").replace("bound", "");
                    // Only the three labels below are used, compared without case; a day type with
                    // no matching group keeps its empty string.
                    for (ScheduleGroup scheduleGroup : schedule.getScheduleGroupList()) {
                        if(scheduleGroup.getLabel().equalsIgnoreCase("Monday to Friday")) {
                            List<Schedule> scheduleList = scheduleGroup.getSchedules();
                            // The first train is the first time of the first schedule and the last
                            // train is the final time of the last schedule, each followed by "
                            // am"; an empty list throws, the catch below logs it, and that stop
                            // gets no rows.
                            weekdayFirstTrain = scheduleList.get(0).getStopTimes().get(0) + " am";
                            weekdayLastTrain = scheduleList.get(scheduleList.size() - 1)
                                    .getStopTimes().get(scheduleList.get(scheduleList.size() - 1)
                                            .getStopTimes().size() - 1)+ " am";
                        }

                        if (scheduleGroup.getLabel().equalsIgnoreCase("Saturday")) {
                            List<Schedule> scheduleList = scheduleGroup.getSchedules();
                            saturdayFirstTrain = scheduleList.get(0).getStopTimes().get(0)+ " am";
                            saturdayLastTrain = scheduleList.get(scheduleList.size() - 1)
                                    .getStopTimes().get(scheduleList.get(scheduleList.size() - 1)
                                            .getStopTimes().size() - 1)+ " am";
                        }

                        if (scheduleGroup.getLabel().equalsIgnoreCase("Sunday")) {
                            List<Schedule> scheduleList = scheduleGroup.getSchedules();
                            sundayFirstTrain = scheduleList.get(0).getStopTimes().get(0)+ " am";
                            sundayLastTrain = scheduleList.get(scheduleList.size() - 1)
                                    .getStopTimes().get(scheduleList.get(scheduleList.size() - 1)
                                            .getStopTimes().size() - 1)+ " am";
                        }
                    }
                    // Rows are added only after every group has been read, so a stop either
                    // contributes both rows or none.
                    rows.add(new SubwayLineScheduleTableRowData("First " +
                            direction, weekdayFirstTrain, saturdayFirstTrain, sundayFirstTrain));

                    rows.add(new SubwayLineScheduleTableRowData("Last " +
                            direction, weekdayLastTrain, saturdayLastTrain, sundayLastTrain));
                } catch (Exception e) {
                    // A failure for one stop is logged and the loop continues with the line's
                    // remaining stops.
                    Log.e(TAG, "Error getting schedule for stop " +
                            subwayStationStop.getCode(), e);
                }
            }
            
            // When byLineNumber finds no label, a plain "Line N" name is used and the colour is
            // left null.
            String displayName = label != null ? label.toString() : "Line " + line;
            
            subwayLineSchedules.add(new SubwayLineSchedule(displayName, lineNumber, rows, (label != null) ? label.getColor() : null));
        }

        return new SubwayStation(stationData.getName(), subwayLineSchedules);
    }

    /**
     * Formats predictions into a readable message, grouped by direction.
     *
     * @param predictions List of predictions
     * @return Formatted message string
     */
    public static String formatPredictions(List<SubwayPrediction> predictions) {
        // Both null and an empty list, which the prediction methods can produce, give the same
        // fixed message.
        if (predictions == null || predictions.isEmpty()) {
            return "No predictions available";
        }

        // Group predictions by line and direction
        Map<String, List<SubwayPrediction>> groupedPredictions = new HashMap<>();
        
        // The key joins line and direction so that the same direction text on two lines stays in
        // separate groups; predictions keep their input order within a group.
        for (SubwayPrediction prediction : predictions) {
            String key = prediction.getSubwayLine() + "|" + prediction.getTrainDirection();
            List<SubwayPrediction> list = groupedPredictions.get(key);
            if (list == null) {
                list = new ArrayList<>();
                groupedPredictions.put(key, list);
            }
            list.add(prediction);
        }

        StringBuilder message = new StringBuilder();
        // Groups come from a HashMap, so the order of output lines is not defined.
        for (Map.Entry<String, List<SubwayPrediction>> entry : groupedPredictions.entrySet()) {
            List<SubwayPrediction> predList = entry.getValue();
            if (predList.isEmpty()) {
                continue;
            }

            // Key is "line|direction"; take the direction from the first prediction
            String direction = predList.get(0).getTrainDirection();
            
            if (message.length() > 0) {
                message.append("\n");
            }
            message.append(direction).append(": ");
            
            for (int i = 0; i < predList.size(); i++) {
                if (i > 0) {
                    message.append(", ");
                }
                SubwayPrediction prediction = predList.get(i);
                message.append(prediction.getMinute()).append(" min");
                // Show scheduled time if this is a static schedule fallback
                if (prediction.getScheduledTime() != null) {
                    message.append(" (").append(prediction.getScheduledTime()).append(")");
                }
            }
        }

        return message.toString();
    }
}
