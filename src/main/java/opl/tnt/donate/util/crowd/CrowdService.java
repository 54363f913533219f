/*
 * Looks up how full each vehicle is and attaches that load to the transit predictions for one
 * route and stop. updatePredictions gathers the vehicle ids of that route and stop due within 35
 * minutes and may skip streetcar-only requests. It then asks getPassengerLoads, which returns
 * cached loads when every id has one under 120 seconds old, and otherwise fetches from the source
 * named by the remote config. One source is a GET with the ids appended to a decoded address. The
 * other is a POST in which the digits of the ids and the load values are swapped through the
 * static tables. Both fetch paths store each result in the per-instance cache that later calls
 * read.
 */
package opl.tnt.donate.util.crowd;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.goebl.david.Webb;
import com.goebl.david.WebbException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import opl.tnt.donate.MyStops;
import opl.tnt.donate.parser.AndroidSaxFeedParser;
import opl.tnt.donate.pred.DirectionP;
import opl.tnt.donate.pred.PredictionP;
import opl.tnt.donate.pred.PredictionsP;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.InputStreamHelper;
import opl.tnt.donate.util.RemoteAppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrowdService {
    /**
     * Supplies the feature switches and the source name, which are read on each call, so a change
     * takes effect without a new instance.
     */
    private final RemoteAppConfig remoteAppConfig;
    final String URL_TN_CROWD = "https://crowd-service.example/bcpl";
    /**
     * Base64 text, decoded once into rmURL on first use; the vehicle ids are appended directly
     * after it.
     */
    final String URL_RM = "aHR0cHM6Ly9hcGkucm9ja2V0bWFuYXBwLmNvbS9Sb2NrZXRNYW5TZXJ2aWNlLnN2Yy92ZWhpY2xlUGFzc2VuZ2VyTG9hZD9hZ2VuY3k9dHRjJnZlaGljbGVpZHM9";
    private String rmURL;
    private final static String TAG = "CrowdService";
    /**
     * The latest load per vehicle id, filled by both fetch paths. Entries are only ever added or
     * replaced here.
     */
    private final Map<String, CrowdStatus.PassengerLoad> passengerLoadMap = new HashMap<>();
    /**
     * Maps the load tokens found in POST replies to levels 0 to 10.
     */
    private final static Map<String, Integer> LOAD_TO_INT;
    /**
     * Letter-to-digit table for reading vehicle ids in POST replies, for example 'g' to 4.
     */
    private final static Map<Character, Integer> VID_ENCODING_MAP;
    /**
     * The exact inverse, digit to letter, for writing ids in POST requests. Characters in neither
     * table, such as commas, pass through both directions unchanged.
     */
    private final static Map<Character, Character> VID_ENCODING_MAP_REVERSED;
    
    static {
        final Map<String, Integer> loadToInt = new HashMap<>();
        loadToInt.put("m%", 0);
        loadToInt.put("l!", 1);
        loadToInt.put("$", 2);
        loadToInt.put("v%", 3);
        loadToInt.put("g&", 4);
        loadToInt.put("h3", 5);
        loadToInt.put("yt", 6);
        loadToInt.put("tx", 7);
        loadToInt.put("xr", 8);
        loadToInt.put("eee", 9);
        loadToInt.put("qxx", 10);
        LOAD_TO_INT = Collections.unmodifiableMap(loadToInt);

        final Map<Character, Integer> vidEncodingMap = new HashMap<>();
        vidEncodingMap.put('m', 0);
        vidEncodingMap.put('l', 1);
        vidEncodingMap.put('i', 2);
        vidEncodingMap.put('v', 3);
        vidEncodingMap.put('g', 4);
        vidEncodingMap.put('h', 5);
        vidEncodingMap.put('y', 6);
        vidEncodingMap.put('t', 7);
        vidEncodingMap.put('x', 8);
        vidEncodingMap.put('e', 9);
        VID_ENCODING_MAP = Collections.unmodifiableMap(vidEncodingMap);

        final Map<Character, Character> vidEncodingMapReversed = new HashMap<>();
        vidEncodingMapReversed.put('0', 'm');
        vidEncodingMapReversed.put('1', 'l');
        vidEncodingMapReversed.put('2', 'i');
        vidEncodingMapReversed.put('3', 'v');
        vidEncodingMapReversed.put('4', 'g');
        vidEncodingMapReversed.put('5', 'h');
        vidEncodingMapReversed.put('6', 'y');
        vidEncodingMapReversed.put('7', 't');
        vidEncodingMapReversed.put('8', 'x');
        vidEncodingMapReversed.put('9', 'e');
        VID_ENCODING_MAP_REVERSED = Collections.unmodifiableMap(vidEncodingMapReversed);
    }

    public CrowdService(RemoteAppConfig remoteAppConfig) {
        this.remoteAppConfig = remoteAppConfig;
    }

    /**
     * No exception leaves this method: network and parse failures are reported and turned into
     * null, which callers treat as no loads.
     */
    List<CrowdStatus.PassengerLoad> getPassengerLoads(List<String> vids) {
        try {
            return _getPassengerLoads(vids);
        } catch (WebbException e) {
            CrashReporter.report(e);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return null;
    }
    
    /**
     * Returns null when the feature is off, no ids are given, or the source setting is none of
     * "b", "tn" or "tn-loyal-b". The constant is on the left of equalsIgnoreCase, so a null source
     * setting also yields null.
     */
    private List<CrowdStatus.PassengerLoad> _getPassengerLoads(List<String> vids) throws JSONException {
        if (!remoteAppConfig.isTTCCrowdDataEnabled()) {
            return null;
        }

        if (vids == null || vids.isEmpty()) {
            return null;
        }

        // Decoded lazily and kept on the instance, so the decode runs only once.
        if (rmURL == null) {
            rmURL = new String(Base64.decode(URL_RM, Base64.DEFAULT));
        }

        // See if we can re-use previous passenger loads
        List<CrowdStatus.PassengerLoad> cachedPassengerLoads = cachedValues(vids);
        // The cache is used only when all ids hit. A single missing or stale entry means every id
        // is fetched again.
        if (cachedPassengerLoads != null && !cachedPassengerLoads.isEmpty()) {
            Log.d(TAG, "Using cached values");
            return cachedPassengerLoads;
        }

        // Make fresh call to get passenger loads

        if (RemoteAppConfig.CROWD_SOURCE_RM.equalsIgnoreCase(remoteAppConfig.getTTCCrowdSource())) {
            // The source setting is read again for each comparison. The loyal-user setting sends
            // loyal users to the GET source and everyone else to the POST source.
            return getPassengerLoadsRM(vids);
        } else if (RemoteAppConfig.CROWD_SOURCE_TN.equalsIgnoreCase(remoteAppConfig.getTTCCrowdSource())) {
            return getPassengerLoadsTN(vids);
        } else if (RemoteAppConfig.CROWD_SOURCE_TN_LOYAL_B.equalsIgnoreCase(remoteAppConfig.getTTCCrowdSource())) {
            if (isLoyalUser()) {
                return getPassengerLoadsRM(vids);
            } else {
                return getPassengerLoadsTN(vids);
            }
        }
        return null;
    }

    /**
     * Returns the loads in the order of vids only if every id has an entry updated within the last
     * 120 seconds of the current time in seconds. For example, with ids 4401 and 8012 loaded 100
     * and 130 seconds ago, 8012 is stale and the result is null.
     */
    private List<CrowdStatus.PassengerLoad> cachedValues(List<String> vids) {
        List<CrowdStatus.PassengerLoad> passengerLoads = null;
        for (String vid : vids) {
            CrowdStatus.PassengerLoad passengerLoad = passengerLoadMap.get(vid);
            if (passengerLoad == null) {
                return null;
            }
            if ((System.currentTimeMillis() / 1000) - passengerLoad.getLastUpdated() > 120) {
                return null;
            }
            if (passengerLoads == null) {
                passengerLoads = new ArrayList<>(vids.size());
            }
            passengerLoads.add(passengerLoad);
        }
        return passengerLoads;
    }

    /**
     * Pro builds always count as loyal. Otherwise more than three favourites are needed, so
     * exactly three gives false.
     */
    private boolean isLoyalUser() {
        if (Constants.IS_PRO) {
            return true;
        }

        if (MyStops.NUM_FAVS > 3) {
            return true;
        }

        return false;
    }

    /**
     * Each element needs LastUpdated, Vid and Load. A missing field throws, and getPassengerLoads
     * then returns null, though elements read before it stay in the cache. LastUpdated is kept as
     * sent, so the 120-second check assumes it is in seconds.
     */
    private List<CrowdStatus.PassengerLoad> getPassengerLoadsRM(List<String> vids) throws JSONException {
        Log.d(TAG, "Using RM method");
        Webb webb = Webb.create();
        JSONObject jsonObject = InputStreamHelper.getJsonObject(createRMURL(vids), webb, TAG);
        List<CrowdStatus.PassengerLoad> loads = new ArrayList<>();
        CrowdStatus passengerLoads = new CrowdStatus(loads);
        JSONArray passengerLoadsJson = jsonObject.getJSONArray("PassengerLoad");
        for (int i=0; i < passengerLoadsJson.length(); i++) {
            JSONObject passengerLoadJson = passengerLoadsJson.getJSONObject(i);
            CrowdStatus.PassengerLoad passengerLoad = new CrowdStatus.PassengerLoad(
                    passengerLoadJson.getLong("LastUpdated"),
                    passengerLoadJson.getString("Vid"),
                    passengerLoadJson.getInt("Load"));
            passengerLoads.add(passengerLoad);
            passengerLoadMap.put(passengerLoad.getVehicleId(), passengerLoad);
        }
        return passengerLoads.getPassengerLoads();
    }

    /**
     * Appends the ids joined by commas, so ids 4401 and 8012 add "4401,8012".
     */
    private String createRMURL(List<String> vids) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(rmURL);
        stringBuilder.append(TextUtils.join(",", vids));
        return stringBuilder.toString();
    }

    /**
     * Maps each listed letter to its digit, so "ggml" becomes "4401"; other characters are copied
     * unchanged.
     */
    private String decodeVid(String vid) {
        StringBuilder decodedVid = new StringBuilder();
        for (int i=0; i < vid.length(); i++) {
            char c = vid.charAt(i);
            Integer x = VID_ENCODING_MAP.get(c);
            if (x != null) {
                decodedVid.append(x.toString());
            } else {
                decodedVid.append(c);
            }
        }
        return decodedVid.toString();
    }

    /**
     * Sends the encoded ids under "data" and reads a "result" array whose elements hold the id in
     * "a" and the load token in "b". The timestamp is the local time of the reply. A malformed
     * element ends the loop but keeps the loads read so far, while a reply without "result" throws
     * to getPassengerLoads.
     */
    private List<CrowdStatus.PassengerLoad> getPassengerLoadsTN(List<String> vids) throws JSONException {
        Webb webb = Webb.create();

        String vidInputOriginal = TextUtils.join(",", vids);
        JSONObject requestParam = new JSONObject();
        // Encodes the joined string, so "4401,8012" becomes "ggml,xmli".
        String vidInput = encodeVids(vidInputOriginal);
        requestParam.put("data", vidInput);

        Log.d(TAG, "Using TN method, data: " + vidInput + ":" + vidInputOriginal);

        JSONObject jsonObject = InputStreamHelper.getJsonObjectPOST(URL_TN_CROWD, webb, requestParam, TAG);
        JSONArray passengerLoadsJson = jsonObject.getJSONArray("result");
        List<CrowdStatus.PassengerLoad> loads = new ArrayList<>();
        CrowdStatus passengerLoads = new CrowdStatus(loads);
        try {
            for (int i = 0; i < passengerLoadsJson.length(); i++) {
                JSONObject passengerLoadJson = passengerLoadsJson.getJSONObject(i);
                String vid = decodeVid(passengerLoadJson.getString("a"));
                String load = passengerLoadJson.getString("b");
                CrowdStatus.PassengerLoad passengerLoad = new CrowdStatus.PassengerLoad(
                        System.currentTimeMillis() / 1000,
                        vid,
                        decodeLoad(load));
                passengerLoads.add(passengerLoad);
                passengerLoadMap.put(passengerLoad.getVehicleId(), passengerLoad);
            }
        } catch (JSONException e) {
            // Keep the loads parsed so far
            CrashReporter.report(e);
        }
        return passengerLoads.getPassengerLoads();
    }

    private String encodeVids(String vids) {
        StringBuilder encodedVid = new StringBuilder();
        for (int i=0; i < vids.length(); i++) {
            char c = vids.charAt(i);
            Character x = VID_ENCODING_MAP_REVERSED.get(c);
            if (x != null) {
                encodedVid.append(x.toString());
            } else {
                encodedVid.append(c);
            }
        }
        return encodedVid.toString();
    }

    /**
     * An unknown token gives 0, the same level as the "m%" token, so the two cannot be told apart
     * afterwards.
     */
    private int decodeLoad(String load) {
        Integer x = LOAD_TO_INT.get(load);
        if (x == null) {
            return 0;
        } else {
            return x;
        }
    }

    /**
     * Attaches crowd passenger loads to the predictions for the given route and stop.
     */
    public void updatePredictions(Vector<PredictionsP> predictions, String routeTag, String stopTag) {
        try {
            // Each early return leaves all predictions untouched.
            if (!remoteAppConfig.isTTCCrowdDataEnabled()) {
                return;
            }
            if (!AndroidSaxFeedParser.hasAtLeastOnePrediction(predictions)) {
                return;
            }

            if (routeTag == null || stopTag == null) {
                return;
            }

            List<String> vids = getVehicleIds(predictions, routeTag, stopTag);

            // The fetch is skipped only if streetcar data is off, the route is in a streetcar
            // range, and every id starts with "4". An empty id list is not skipped here but yields
            // null from the fetch.
            if (!remoteAppConfig.isTTCCrowdDataStreetcarEnabled() && isStreetcar(routeTag) && allVehiclesAreStreetcars(vids)) {
                Log.d(TAG, "Ignoring entire request since it is a streetcar");
                return;
            }

    
            // A local map built from this call's results; it hides the cache field of the same
            // name.
            Map<String, CrowdStatus.PassengerLoad> passengerLoadMap = getPassengerLoadMap(vids);
            if (passengerLoadMap == null) {
                return;
            }

            // Walks every group, not just the requested route and stop. Any vehicle missing from
            // the map, including those filtered out earlier, gets a null load.
            for (PredictionsP preds : predictions) {
                for (DirectionP directionP : preds.getDirections()) {
                    for (PredictionP predictionP : directionP.getPredictions()) {
                        String vehicle = predictionP.getVehicle();
                        if (vehicle == null) {
                            Log.d(TAG, "Ignoring prediction with blank vehicle id");
                            continue;
                        }
                        predictionP.setPassengerLoad(passengerLoadMap.get(vehicle));
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.report(e);
        } catch (Error e) {
            CrashReporter.report(e);
        }
    }

    /**
     * Routes 501 to 512 and 301 to 310, inclusive, count as streetcars, so "505" gives true and
     * "300" gives false. A tag that is not a plain integer, such as "504A", fails to parse and
     * gives false.
     */
    public static boolean isStreetcar(String routeTag) {
        if (routeTag == null) {
            return false;
        }
        try {
            int r = Integer.parseInt(routeTag);
            if ((r >= 501 && r <= 512) || (r >= 301 && r <= 310)) {
                return true;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * A null or empty list gives false, so the caller never skips on it.
     */
    public static boolean allVehiclesAreStreetcars(List<String> vehicles) {
        if (vehicles == null || vehicles.isEmpty()) {
            return false;
        }
        for (String vid : vehicles) {
            // Starts with 4 then streetcar
            if (!vid.startsWith("4")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a lookup by vehicle id in which a repeated id keeps its later load. A null fetch
     * result is passed on as null.
     */
    private Map<String, CrowdStatus.PassengerLoad> getPassengerLoadMap(List<String> vids) {
        List<CrowdStatus.PassengerLoad> passengerLoads = getPassengerLoads(vids);
        if (passengerLoads == null) {
            return null;
        }
        Map<String, CrowdStatus.PassengerLoad> map = new HashMap<>(passengerLoads.size());
        for (CrowdStatus.PassengerLoad passengerLoad : passengerLoads) {
            map.put(passengerLoad.getVehicleId(), passengerLoad);
        }
        return map;
    }

    /**
     * Missing input gives an empty list, not null. Tags are matched ignoring case, and predictions
     * more than 35 minutes out are dropped, so 35 is kept and 36 is not. Duplicate ids are kept.
     */
    private List<String> getVehicleIds(Vector<PredictionsP> predictions, String requestRouteTag, String requestStopTag) {
        List<String> vids = new ArrayList<>();
        if (predictions == null || predictions.isEmpty() || requestRouteTag == null || requestStopTag == null) {
            return vids;
        }
        for (PredictionsP preds : predictions) {
            // Only take predictions for the requested route and stop
            if (preds.getRouteTag().equalsIgnoreCase(requestRouteTag)
                && preds.getStopTag().equalsIgnoreCase(requestStopTag)) {
                for (DirectionP directionP : preds.getDirections()) {
                    for (PredictionP predictionP : directionP.getPredictions()) {
                        String vehicle = predictionP.getVehicle();
                        if (vehicle == null) {
                            Log.d(TAG, "Ignoring prediction with blank vehicle id");
                            continue;
                        }
                        if (predictionP.getMinutes() > 35) {
                            Log.d(TAG, "Ignoring prediction gt 35 min " + vehicle);
                            continue;
                        }
                        vids.add(vehicle);
                    }
                }
            }
        }
        return vids;
    }

}
