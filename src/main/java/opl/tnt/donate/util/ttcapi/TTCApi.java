/*
 * Fetches TTC transit data over HTTP with Webb and parses the JSON responses into model objects:
 * bus predictions, subway arrivals, stop schedules and route stops. The two static helpers set the
 * default headers on the given Webb, require a success status and allow one retry before parsing.
 * getNextBuses adds a static per route and stop cache and a request cap per time window, both
 * shared by every TTCApi instance. Each method reports any exception to CrashReporter and then
 * returns either null or an empty list, depending on the method.
 */
package opl.tnt.donate.util.ttcapi;

import android.text.TextUtils;
import android.util.Log;

import com.goebl.david.Response;
import com.goebl.david.Webb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import opl.tnt.donate.subway.model.NextTrainArrival;
import opl.tnt.donate.subway.model.route.Route;
import opl.tnt.donate.subway.model.route.RouteBranch;
import opl.tnt.donate.subway.model.route.RouteBranchStops;
import opl.tnt.donate.subway.model.route.RouteBranchesWithStops;
import opl.tnt.donate.subway.model.schedule.Schedule;
import opl.tnt.donate.subway.model.schedule.ScheduleForRoute;
import opl.tnt.donate.subway.model.schedule.ScheduleGroup;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.ttcapi.nextBus.TTCNextBus;

import org.json.JSONArray;
import org.json.JSONObject;

public class TTCApi {
    public static final String CLIENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36";
    private static final String TAG = "TTCApi";

    /** Branch name of the entry that covers all stops of a route. */

    public static final String ALL_BRANCHES = "ALL BRANCHES";

    /** TTC Stop schedule URL base */
    public static final String TTC_STOP_SCHEDULE_URL_ROOT = "https://www.ttc.ca/routes-and-schedules#/";
    /**
     * Each template is filled by String.format, with its %s placeholders taking the arguments in
     * order.
     */
    private final String NEXT_BUSES_URI = "https://www.ttc.ca/ttcapi/routedetail/GetNextBuses" +
            "?routeId=%s&stopCode=%s";
    private final String ROUTE_DETAIL_URI = "https://www.ttc.ca/ttcapi/routedetail/get?id=%s";
    private final String NEXT_TRAIN_ARRIVAL_URI = "https://ntas.ttc.ca/api/ntas/get-next-train-time/%s";
    private final String SCHEDULE_URI = "https://www.ttc.ca/ttcapi/routedetail/schedule?route=%s&direction=%s&stopCode=%s";
    private final Webb webb;

    // Cache: key = "routeId@stopCode", value = list of predictions + timestamp
    private static final Map<String, CacheEntry> responseCache = new ConcurrentHashMap<>();
    private static final int CACHE_TTL_MS = 15_000; // 15 seconds

    // Rate limiting: cap the number of requests within each debounce interval
    private static long lastRequestTime = 0;
    private static final int GLOBAL_MAX_REQUESTS = 10; // hard cap as safety net
    private static final int DEBOUNCE_INTERVAL_MS = 3000;
    private static int requestCount = 0;

    /**
     * The timestamp is set at construction. Cached at t=0, an entry is valid at 14999 ms and
     * expired at 15000 ms.
     */
    private static class CacheEntry {
        final List<TTCNextBus> data;
        final long timestamp;
        CacheEntry(List<TTCNextBus> data) {
            this.data = data;
            this.timestamp = System.currentTimeMillis();
        }
        boolean isValid() {
            return (System.currentTimeMillis() - timestamp) < CACHE_TTL_MS;
        }
    }

    public TTCApi() {
        this.webb = Webb.create();
    }

    /** Get next buses arriving at a specified stop
     * @param routeId human-readable route id
     * @param stopId human-readable stop id
     * @return List of next bus arrival times and their crowd indicator
     */
    public List<TTCNextBus> getNextBuses(String routeId, String stopId) {
        // Stripping runs before the null check because removeLeadingZeros returns null or empty
        // input unchanged, so the check still catches it. Since the key uses the stripped id,
        // "0042" and "42" share one cache entry.
        stopId = removeLeadingZeros(stopId);
        if (routeId == null || routeId.isEmpty() || stopId == null || stopId.isEmpty()) {
            Log.e(TAG, "RouteId or stopId is null or empty");
            return null;
        }

        // Route "504" and stop "42" give the key "504@42".
        String cacheKey = routeId + "@" + stopId;

        // Check cache first
        CacheEntry cached = responseCache.get(cacheKey);
        if (cached != null && cached.isValid()) {
            Log.d(TAG, "Cache hit: " + cacheKey + " (" + cached.data.size() + " predictions)");
            return cached.data;
        }

        // A missing remote config falls back to 10. A limit of zero or less turns predictions off,
        // and the method returns null rather than the empty list used when requests are capped.
        final int maxRequests = Util.remoteAppConfig != null
                ? Util.remoteAppConfig.getMaxTTCPredictionsMultiRequest()
                : GLOBAL_MAX_REQUESTS;
        if (maxRequests <= 0) {
            Log.w(TAG, "Skipping predictions request due to remote config. "
                    + "maxRequests " + maxRequests);
            return null;
        }
        // Clamps the remote value, so 25 becomes 10 while 4 stays 4.
        final int effectiveMaxRequests = Math.min(maxRequests, GLOBAL_MAX_REQUESTS);

        long currentTimeMillis = System.currentTimeMillis();
        // The window is fixed, not sliding: it restarts at the first call more than 3000 ms after
        // the last start. With a limit of 4, calls at 0, 1, 2 and 2.5 s go through, a fifth at 2.8
        // s gets an empty list, and a call at 3.1 s starts a new window.
        long timeDiff = currentTimeMillis - lastRequestTime;
        if (timeDiff > DEBOUNCE_INTERVAL_MS) {
            lastRequestTime = currentTimeMillis;
            requestCount = 0;
        }
        if (requestCount >= effectiveMaxRequests) {
            Log.w(TAG, "Requests were debounced. Max predictions request limit reached. count: " + requestCount + " max: " + effectiveMaxRequests);
            return Collections.emptyList();
        }
        // The count rises before the request is sent, so failed requests also use up the window's
        // quota.
        requestCount++;


        String url = String.format(NEXT_BUSES_URI, routeId, stopId);
        try {
            List<TTCNextBus> buses = new ArrayList<>();
            Response<JSONArray> response = getJsonArray(url, webb, TAG);
            JSONArray jsonArray = response.getBody();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                String vehicleType = jo.getString("vehicleType");
                String nextBusMinutes = jo.getString("nextBusMinutes");
                String crowdingIndex = jo.getString("crowdingIndex");
                // Only destinationSign may be JSON null. A missing required field makes getString
                // throw, which ends in an empty list with nothing cached.
                String destinationSign = jo.isNull("destinationSign") ? null : jo.getString("destinationSign");
                buses.add(new TTCNextBus(vehicleType, nextBusMinutes, crowdingIndex, destinationSign));
            }

            // Only a fully parsed response is cached, and an empty array from the server is cached
            // too.
            responseCache.put(cacheKey, new CacheEntry(buses));
            Log.d(TAG, "Cached: " + cacheKey);
            return buses;
        } catch (Exception e) {
            // Failures are not cached, so the next call tries the network again, still subject to
            // the request cap.
            CrashReporter.report(e);
            return Collections.emptyList();
        }
    }

    private String removeLeadingZeros(String stopId) {
        if (stopId == null || stopId.isEmpty()) return stopId;
        // The negative lookahead keeps the final character, so "0042" becomes "42" and "000"
        // becomes "0" rather than empty.
        return stopId.replaceFirst("^0+(?!$)", "");
    }

    /**
     * Every call sets the default headers on the Webb passed in, and they persist on that
     * instance. The URL is logged to CrashReporter before the request, ensureSuccess throws on a
     * non-success status, and one retry is allowed.
     */
    public static Response<JSONArray> getJsonArray(String url, Webb webb, String tag) {
        CrashReporter.logServerOnly(url);
        webb.setDefaultHeader(Webb.HDR_ACCEPT_ENCODING, "gzip");
        webb.setDefaultHeader(Webb.HDR_CONTENT_TYPE, Webb.APP_JSON);
        webb.setDefaultHeader(Webb.HDR_USER_AGENT, CLIENT);

        return webb.get(url).ensureSuccess().retry(1, true).asJsonArray();
    }

    public static Response<JSONObject> getJsonObject(String url, Webb webb, String tag) {
        CrashReporter.logServerOnly(url);
        webb.setDefaultHeader(Webb.HDR_ACCEPT_ENCODING, "gzip");
        webb.setDefaultHeader(Webb.HDR_CONTENT_TYPE, Webb.APP_JSON);
        webb.setDefaultHeader(Webb.HDR_USER_AGENT, CLIENT);

        return webb.get(url).ensureSuccess().retry(1, true).asJsonObject();
    }

    /**
     * Get next train arrival via TTC's API
     * @param stopIds one or more stops with the same station name in format '1234|5678'
     * @return List<NextTrainArrival>
     */
    public List<NextTrainArrival> getNextTrainArrival(List<String> stopIds) {
        // The stop ids become one path segment, so ["1234", "5678"] gives "1234|5678".
        String stops = TextUtils.join("|", stopIds);
        String url = String.format(NEXT_TRAIN_ARRIVAL_URI, stops);
        List<NextTrainArrival> nextTrainArrivals;
        try {
            nextTrainArrivals = new ArrayList<>();
            Response<JSONArray> response = getJsonArray(url, webb, TAG);
            JSONArray jsonArray = response.getBody();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);

                String line = jo.getString("line");
                String direction = jo.getString("direction");
                String nextTrains = jo.getString("nextTrains");
                String directionText = jo.getString("directionText");
                String stopCode = jo.getString("stopCode");
                nextTrainArrivals.add(new NextTrainArrival(line, direction, nextTrains, directionText, stopCode));
            }
        } catch (Exception e) {
            CrashReporter.report(e);
            // Unlike getNextBuses, failure returns null here, so callers must check for it.
            nextTrainArrivals = null;
        }
        return nextTrainArrivals;
    }

    /**
     * Get Schedule for route and direction
     * @param routeId route id
     * @param direction direction
     * @param stopId stop id
     * @return Schedule
     */
    public ScheduleForRoute getSchedule(String routeId, String direction, String stopId) {
        // Each top-level key of the response is a route name that gets its own ScheduleForRoute.
        // Only the one whose key equals routeId is returned. If the keys are "504" and "504A" and
        // routeId is "504", the "504A" data is parsed and then discarded. No matching key, or any
        // parse error, gives null.
        String url = String.format(SCHEDULE_URI, routeId, direction, stopId);
        ScheduleForRoute schedule = null;
        try {
            ScheduleForRoute sch;
            Response<JSONObject> response = getJsonObject(url, webb, TAG);
            JSONObject jsonObject = response.getBody();
            Iterator<String> keys = jsonObject.keys();
            Map<String, ScheduleForRoute> schedules = new HashMap<>();
            while (keys.hasNext()) {
                sch = new ScheduleForRoute();
                String routeName = keys.next();
                schedules.put(routeName, sch);
                JSONArray routes = jsonObject.getJSONArray(routeName);
                for (int i = 0; i < routes.length(); i++) {
                    JSONObject route = routes.getJSONObject(i);
                    int serviceId = route.getInt("serviceId");
                    String label = route.getString("label");
                    JSONArray scheduleJsonArray = route.getJSONArray("schedule");
                    List<Schedule> scheduleList = new ArrayList<>(scheduleJsonArray.length());
                    for (int j = 0; j < scheduleJsonArray.length(); j++) {
                        JSONObject scheduleJsonObj = scheduleJsonArray.getJSONObject(j);
                        String scheduleLabel = scheduleJsonObj.getString("label");
                        String crowdingLevel = scheduleJsonObj.getString("crowdingLevel");
                        String period = scheduleJsonObj.getString("period");
                        JSONArray stopTimesArray = scheduleJsonObj.getJSONArray("stopTimes");
                        List<String> stopTimes = new ArrayList<>(stopTimesArray.length());
                        for (int k = 0; k < stopTimesArray.length(); k++) {
                            stopTimes.add(stopTimesArray.getString(k));
                        }
                        scheduleList.add(new Schedule(scheduleLabel, crowdingLevel, period, stopTimes));
                    }
                    // Each element of a route's array becomes one ScheduleGroup that holds its
                    // serviceId, its label and its parsed schedules.
                    sch.addScheduleGroupList(new ScheduleGroup(serviceId, label, scheduleList));
                }
            }
            schedule = schedules.get(routeId);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return schedule;
    }

    /**
     * Get a route detail
     * @param routeId route id
     * @return Route
     */
    public Route getRouteDetail(String routeId) {
        Route route = null;
        try {
            String url = String.format(ROUTE_DETAIL_URI, routeId);
            Response<JSONObject> response = getJsonObject(url, webb, TAG);
            JSONObject jsonObject = response.getBody();
            List<RouteBranchesWithStops> routeBranchesList = new ArrayList<>();
            // The Route wraps the list before it is filled, and later adds reach it through the
            // shared reference. Any exception resets route to null, so a partly parsed route is
            // never returned.
            route = new Route(routeBranchesList);
            JSONArray routeBranches = jsonObject.getJSONArray("routeBranchesWithStops");

            for (int i = 0; i < routeBranches.length(); i++) {
                List<RouteBranchStops> branchStopsList;
                RouteBranch routeBranch;
                JSONObject routeBranchObj = routeBranches.getJSONObject(i);
                JSONObject routeBranchJsonObj = routeBranchObj.getJSONObject("routeBranch");
                String branchName = routeBranchJsonObj.getString("branchName");
                //only the entry covering all branches is used

                if (!branchName.equalsIgnoreCase(ALL_BRANCHES)) {
                    continue;
                }
                branchStopsList = new ArrayList<>();
                routeBranch = new RouteBranch();
                // The entry is added before its stops are parsed, and branchStopsList is filled in
                // place by the loop below.
                routeBranchesList.add(new RouteBranchesWithStops(routeBranch, branchStopsList));
                routeBranch.setDirection(routeBranchJsonObj.getInt("direction"));
                JSONArray routeStopsJSArr = routeBranchObj.getJSONArray("routeBranchStops");
                for (int j = 0; j < routeStopsJSArr.length(); j++) {
                    JSONObject routeStopsJSOBj = routeStopsJSArr.getJSONObject(j);
                    int id = routeStopsJSOBj.getInt("id");
                    String code = routeStopsJSOBj.getString("code");
                    String name = routeStopsJSOBj.getString("name");
                    double latitude = routeStopsJSOBj.getDouble("latitude");
                    double longitude = routeStopsJSOBj.getDouble("longitude");
                    // The stop times are copied as strings, in response order, into each
                    // RouteBranchStops.
                    JSONArray scheduleStopArray = routeStopsJSOBj.getJSONArray("routeStopTimes");
                    List<String> scheduleStops = new ArrayList<>(scheduleStopArray.length());
                    for (int k = 0; k < scheduleStopArray.length(); k++) {
                        scheduleStops.add(scheduleStopArray.getString(k));
                    }
                    branchStopsList.add(new RouteBranchStops(scheduleStops, id, code, name,
                            latitude, longitude));

                }

            }
        } catch (Exception e) {
            CrashReporter.report(e);
            route = null;
        }
        return route;
    }
}
