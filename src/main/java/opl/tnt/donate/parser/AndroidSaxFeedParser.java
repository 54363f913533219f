/*
 * Fetches XML feeds through NextbusApiManager and turns them into route, prediction, vehicle and
 * route-list objects using android.sax listeners attached to a body root element. Each public
 * method opens a connection, registers start and end listeners that refill one reused model
 * object, copies that object into a result collection when its element ends, and then runs
 * Xml.parse over the stream as UTF-8. The prediction and vehicle methods retry with growing sleeps
 * when a response parses but holds no arrivals or vehicles. A static set records which keys have
 * already gone through retries, so a second empty answer for the same key returns at once. Vehicle
 * lists are also cached in a static map per URL and direction, and direction context passes
 * between nested listeners through static fields.
 */
package opl.tnt.donate.parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.pred.DirectionP;
import opl.tnt.donate.pred.PredictionP;
import opl.tnt.donate.pred.PredictionsP;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.NextbusApiManager;
import opl.tnt.donate.util.RemoteAppConfig;

import org.xml.sax.Attributes;

public class AndroidSaxFeedParser extends BaseFeedParser {

    private static final String TAG = "AndroidSaxFeedParser";

    /**
     * Name attribute of the direction element currently open in parseRoute; the direction start
     * listener sets it and the nested stop listener reads it, so it only has meaning during one
     * parse.
     */
    static String CURR_DIRECTION = "";
    /**
     * Title of the direction element last started in fetchPrediction; each prediction listener
     * reads it both to filter by dirTag and to label the arrival.
     */
    static String CURR_DIRECTION_PREDICTIONS = "";
    final static String blank = "";
    /**
     * Context of the current direction in parseRoute: index 0 holds its title and index 1 its
     * useForUI text, which is later read with Boolean.parseBoolean.
     */
    static String[] CURR_DIRECTION_DETAILED = {blank, blank};
    static String CURR_DIRECTION_DETAILED_TAG = blank;
    static final String BODY = "body";

    /**
     * Keys whose empty answer has already been through the retry path: prediction feed URLs, or a
     * vehicle URL joined with a direction. A key found here makes the next empty answer return
     * without retrying, and a non-empty answer removes the key. Being static, it is shared by
     * every instance.
     */
    private static Set<String> attemptedPredictionRequests = new HashSet<String>();
    /**
     * Last non-empty vehicle list seen for each URL-plus-direction key; parseRealtimeLocation
     * returns it in place of a later empty response.
     */
    private static final Map<String, ArrayList<VehicleLocation>> vehicleListCache = new HashMap<String, ArrayList<VehicleLocation>>();

    public AndroidSaxFeedParser(){ }

    /**
     * Namespace argument passed to attributes.getValue in most of the listeners below.
     */
    String uri = blank;

    /**
     * Parses a route configuration feed into a Route that lists every stop in document order, and
     * merges each direction into dirs under the key direction title plus route tag. The nested
     * direction-stop listener can only update a stop already placed in tagToStop, so stops must
     * come before directions in the feed for their direction fields to be set. Connection and
     * parse failures are rethrown as RuntimeException.
     */
    public Route parseRoute(String feedUrl, final HashMap<String, Direction> dirs) {

        InputStream inputStream = null;
        try {
            CrashReporter.log(feedUrl);
            // If opening the connection fails, the stream is still null and nothing needs closing,
            // so the exception is rethrown before any listener is built.
            inputStream = NextbusApiManager.getInstance().openConnection(feedUrl).getInputStream();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // One Route, Stop and Direction are reused for the whole parse; the stop and direction end
        // listeners store copies, so later elements do not overwrite entries that were already
        // saved.
        final Route objRoute = new Route();
        final Stop objStop = new Stop();
        final Direction objDir = new Direction();

        final HashMap<String, Stop> tagToStop = new HashMap<String, Stop>();

        final List<Stop> stops = new ArrayList<Stop>();


        RootElement root = new RootElement(BODY);
        Element route = root.getChild(ROUTE);
        route.setEndElementListener(new EndElementListener(){
            public void end() {
                objRoute.setListOfStops(stops);

            }

        });
        route.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {

                String routeTitle = attributes.getValue(uri, NAME);
                String routeTag = attributes.getValue(uri, "tag");

                String latMin = attributes.getValue(uri, "latMin");
                String lonMin = attributes.getValue(uri, "lonMin");
                String latMax = attributes.getValue(uri, "latMax");
                String lonMax = attributes.getValue(uri, "lonMax");

                // Lat1/Lon1 take the maximum corner and Lat2/Lon2 the minimum corner of the
                // route's bounding box.
                objRoute.setLat1(latMax);
                objRoute.setLon1(lonMax);
                objRoute.setLat2(latMin);
                objRoute.setLon2(lonMin);

                objRoute.setTitle(routeTitle);
                objRoute.setTag(routeTag);

                // The route tag is set once on the reused stop, so every stop copied afterwards
                // carries it.
                objStop.setRouteTag(routeTag);
            }

        });

        Element stop = route.getChild(STOP);
        stop.setEndElementListener(new EndElementListener(){
            public void end() {
                // The same copy goes into both tagToStop and stops, so when the direction pass
                // updates a stop through the map it changes the instance the Route returns. With a
                // repeated tag, the map keeps only the later copy but both copies stay in the
                // list.
                Stop stopCopy = objStop.copy();
                tagToStop.put(objStop.getTag(), stopCopy);
                stops.add(stopCopy);
            }
        });
        stop.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                String title = attributes.getValue(uri, NAME);
                String tag = attributes.getValue(uri, "tag");
                String lon = attributes.getValue(uri, LON);
                String lat = attributes.getValue(uri, LAT);
                String code = attributes.getValue(uri, "code");
                String stopId = attributes.getValue(uri, STOP_ID);
                String dir = attributes.getValue(uri, "dir");
                objStop.setCode(code);
                objStop.setDirection(dir);
                objStop.setName(title);
                objStop.setLon(lon);
                objStop.setLat(lat);
                objStop.setStopId(stopId);
                objStop.setTag(tag);
                objStop.fixNullEntries();
            }
        });

        Element direction = route.getChild(DIRECTION);
        direction.setEndElementListener(new EndElementListener(){
            public void end() {
                String routeTag = objRoute.getTag();
                objDir.setRouteTag(routeTag);
                Direction dirCopy = objDir.copy();
                // For example, a direction titled "East" on route tag "501" is stored under
                // "East501".
                String key = dirCopy.getTitle() + routeTag;

                Direction storedDir = dirs.get(key);

                // When dirs already holds this key, for instance from an earlier call with the
                // same map, the direction with more stops wins; on a tie the stored one is kept.
                if (storedDir == null) {
                    dirs.put(key, dirCopy);
                } else {
                    if (storedDir.getSizeOfStops() < dirCopy.getSizeOfStops()){
                        dirs.put(key, dirCopy);
                    }
                }

            }
        });
        direction.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                String tag = attributes.getValue(uri, "tag");
                String title = attributes.getValue(uri, TITLE);
                // This default survives only if getValue throws; a missing attribute gives null,
                // which Boolean.parseBoolean later reads as false.
                String useForUI = "false";
                try {
                    useForUI = attributes.getValue(uri, "useForUI");
                }
                catch (Exception e) { }
                String name = attributes.getValue(uri, "name");
                objDir.setTag(tag);
                objDir.setName(name);
                objDir.setUseForUI(useForUI);
                objDir.setTitle(title);

                // Each direction starts with a new empty list of stop tags for addStop to fill, so
                // tags from the previous direction are not appended to it.
                ArrayList<String> stops = new ArrayList<String>();
                objDir.setStops(stops);

                // The direction's name, title and useForUI text reach the nested stop listener
                // through these statics.
                CURR_DIRECTION = name;
                String[] dirDetailed = {title, useForUI};
                CURR_DIRECTION_DETAILED = dirDetailed;
            }
        });

        Element stopInDir = direction.getChild(STOP);
        stopInDir.setEndElementListener(new EndElementListener(){
            public void end() {}
        });

        stopInDir.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                String tag = attributes.getValue(uri, "tag");
                objDir.addStop(tag);
                Stop routeStop = tagToStop.get(tag);
                // A tag that matches none of the route's stops is still added to the direction but
                // has no stop to update.
                if (routeStop != null) {
                    routeStop.setDirection(CURR_DIRECTION);
                    String dirDetailed = CURR_DIRECTION_DETAILED[0];
                    try {
                        boolean useForUI = Boolean.parseBoolean(CURR_DIRECTION_DETAILED[1]);
                        // A useForUI direction always overwrites the stop's detailed direction,
                        // and any other direction fills it only while it is null or blank. So for
                        // a stop listed under several directions the useForUI one wins, and
                        // without one the first direction seen wins.
                        if (useForUI) {
                            routeStop.setDirectionDetailed(dirDetailed);
                        }
                        else {
                            String directionFromStopDetailed = routeStop.getDirectionDetailed();
                            if (directionFromStopDetailed == null || directionFromStopDetailed.equals(blank)) {
                                routeStop.setDirectionDetailed(dirDetailed);
                            }
                        }
                    }
                    catch (Exception e) {
                        // If anything above throws, the stop falls back to the
                        // fill-only-when-empty rule.
                        String directionFromStopDetailed = routeStop.getDirectionDetailed();
                        if (directionFromStopDetailed == null || directionFromStopDetailed.equals(blank)) {
                            routeStop.setDirectionDetailed(dirDetailed);
                        }
                    }
                }
            }
        });

        try {
            // The content handler drives all the listeners above, and the stream is closed in
            // finally whether parsing succeeds or fails.
            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            close(inputStream);
        }

        return objRoute;

    }

    /**
     * Fetches predictions for one stop and retries when the Prediction parses but has no arrivals.
     * On the first empty answer for a URL, the URL is recorded and fetched again up to
     * MAX_RETRIES_PREDICTIONS times, stopping at the first non-empty result, which also clears the
     * record. If every retry is empty the URL stays recorded, so the next empty answer for it
     * returns without retrying. A null prediction never counts as empty.
     */
    public Prediction parsePredictions(String feedUrl, String dirTag)
    {
        Prediction prediction = fetchPredictions(feedUrl, dirTag);

        boolean isThereEmptyNonNull = hasEmptyNonNullPredictions(prediction);

        if (isThereEmptyNonNull && attemptedPredictionRequests.contains(feedUrl)) return prediction;
        if (!isThereEmptyNonNull) { attemptedPredictionRequests.remove(feedUrl); return prediction; }

        attemptedPredictionRequests.add(feedUrl);

        for (int i=1;i<=RemoteAppConfig.MAX_RETRIES_PREDICTIONS;++i) {
            Log.w(TAG, "Detected non null empty predictions, retrying: " + i);
            try {
                // The wait grows with the attempt number, so three retries would wait 500, 1000
                // and 1500 ms.
                Thread.sleep(500 * i);
            }
            catch (InterruptedException e) {
                // An interruption is only reported, and the loop goes on to fetch again without
                // finishing the wait.
                CrashReporter.report(e);
            }
            prediction = fetchPredictions(feedUrl, dirTag);
            isThereEmptyNonNull = hasEmptyNonNullPredictions(prediction);
            if (!isThereEmptyNonNull) {
                GoogleAnalyticsHelper.trackEvent("nonnull_empty_prdtns_nocache");
                attemptedPredictionRequests.remove(feedUrl);
                break;
            }
        }

        return prediction;
    }


    /**
     * Opens the feed and parses it; the stream is closed in finally after fetchPrediction returns,
     * and any failure is rethrown as RuntimeException.
     */
    private Prediction fetchPredictions(String feedUrl, String dirTag) {

        InputStream inputStream = null;
        try {
            CrashReporter.log(feedUrl);
            inputStream = NextbusApiManager.getInstance().openConnection(feedUrl).getInputStream();
            return fetchPrediction(dirTag, inputStream);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            close(inputStream);
        }
    }

    /**
     * Builds one Prediction for a stop from a predictions feed. It keeps arrivals whose enclosing
     * direction title equals dirTag or matches it through Direction.areDirEqual, and keeps all
     * arrivals when dirTag is null. Arrivals from every matching direction share one list, which
     * is sorted in SubPrediction's natural order when the predictions element ends. The caller
     * closes the stream.
     */
    private Prediction fetchPrediction(final String dirTag, InputStream inputStream) {

        final ArrayList<SubPrediction> arrMinutesSub = new ArrayList<SubPrediction>();
        final ArrayList<Prediction> arrSecondsSub = new ArrayList<Prediction>();
        final ArrayList<SubPrediction> listSubPrediction = new ArrayList<SubPrediction>();

        RootElement root = new RootElement(BODY);
        final Prediction prediction = new Prediction(false);
        Element predictionsElement = root.getChild(PREDICTIONS);
        predictionsElement.setEndElementListener(new EndElementListener(){
            public void end() {
                // This runs at every predictions end. With several predictions elements, the same
                // growing list is re-sorted and set again, and the route and stop fields end up
                // taken from the last element.
                Collections.sort(listSubPrediction);
                prediction.setSubPrediction(listSubPrediction);
            }
        });
        predictionsElement.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {

                String routeTitle = attributes.getValue(uri, "routeTitle");
                String routeTag = attributes.getValue(uri, "routeTag");
                String stopTitle = attributes.getValue(uri, "stopTitle");
                String stopTag = attributes.getValue(uri, "stopTag");

                prediction.setRouteTag(routeTag);
                prediction.setRouteTitle(routeTitle);
                prediction.setStopTag(stopTag);
                prediction.setStopTitle(stopTitle);
            }

        });

        Element direction = predictionsElement.getChild(DIRECTION);
        direction.setEndElementListener(new EndElementListener(){
            public void end() {}
        });
        direction.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                String title = attributes.getValue(uri, TITLE);
                // The Prediction's detailed direction is the last direction title seen, even if
                // that direction's arrivals are filtered out.
                prediction.setDirectionDetailed(title);
                CURR_DIRECTION_PREDICTIONS = title;
            }
        });

        Element singlePredictionElement = direction.getChild(PREDICTION);
        singlePredictionElement.setEndElementListener(new EndElementListener(){
            public void end() {}
        });

        singlePredictionElement.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                try {
                    if (dirTag != null && !CURR_DIRECTION_PREDICTIONS.equals(dirTag) && !Direction.areDirEqual(CURR_DIRECTION_PREDICTIONS,dirTag)) return;
                    SubPrediction tempSubPrediction = new SubPrediction();
                    // A missing or non-numeric seconds or minutes value makes parseInt throw, and
                    // the catch below drops only that arrival.
                    int seconds = Integer.parseInt(attributes.getValue(uri, SECONDS));
                    int minutes = Integer.parseInt(attributes.getValue(uri, MINUTES));
                    String vehicle = attributes.getValue(uri, "vehicle");
                    String epochTime = attributes.getValue(uri, EPOCH_TIME);
                    String dirTitle = CURR_DIRECTION_PREDICTIONS;
                    String block = attributes.getValue(uri, "block");
                    tempSubPrediction.setSeconds(seconds);
                    tempSubPrediction.setMinutes(minutes);
                    tempSubPrediction.setVehicle(vehicle);
                    tempSubPrediction.setEpochTime(epochTime);
                    // setRouteTile receives the direction title here.
                    tempSubPrediction.setRouteTile(dirTitle);
                    tempSubPrediction.setBlock(block);

                    listSubPrediction.add(tempSubPrediction);
                }
                catch (Exception e) {}
            }
        });

        try {
            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return prediction;

    }

    /**
     * Same retry scheme as parsePredictions, but for a multi-stop feed that yields one
     * PredictionsP per predictions element. A response counts as empty when the list is non-empty
     * but hasAtLeastOnePrediction finds no arrival. Each retry parses into a new Vector, so
     * arrivals from earlier empty attempts are not merged in.
     */
    public Vector<PredictionsP> parseListOfPredictionsP(String feedUrl) {

        Vector<PredictionsP> listOfPredictionsP = new Vector<PredictionsP>();
        listOfPredictionsP = fetchPredictionsP(feedUrl, listOfPredictionsP);

        boolean isThereEmptyNonNull = hasEmptyNonNullPredictions(listOfPredictionsP);

        if (isThereEmptyNonNull && attemptedPredictionRequests.contains(feedUrl)) return listOfPredictionsP;
        if (!isThereEmptyNonNull) { attemptedPredictionRequests.remove(feedUrl); return listOfPredictionsP; }

        attemptedPredictionRequests.add(feedUrl);

        for (int i=1;i<=RemoteAppConfig.MAX_RETRIES_PREDICTIONS;++i) {
            Log.w(TAG, "Detected non null empty predictions, retrying: " + i);
            try {
                Thread.sleep(500 * i);
            }
            catch (InterruptedException e) {
                CrashReporter.report(e);
            }
            listOfPredictionsP = fetchPredictionsP(feedUrl, new Vector<PredictionsP>());
            isThereEmptyNonNull = hasEmptyNonNullPredictions(listOfPredictionsP);
            if (!isThereEmptyNonNull) {
                GoogleAnalyticsHelper.trackEvent("nonnull_empty_prdtns_nocache");
                attemptedPredictionRequests.remove(feedUrl);
                break;
            }
        }

        return listOfPredictionsP;
    }

    /**
     * Fills the given Vector in place and returns that same Vector.
     */
    private Vector<PredictionsP> fetchPredictionsP(String feedUrl, Vector<PredictionsP> listOfPredictionsP) {
        InputStream inputStream = null;

        try {
            CrashReporter.log(feedUrl);
            inputStream = NextbusApiManager.getInstance().openConnection(feedUrl).getInputStream();
            fetchPredictionsP(listOfPredictionsP, inputStream);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            close(inputStream);
        }

        return listOfPredictionsP;
    }

    /**
     * True only for a non-null, non-empty list with no arrival in it. An empty list means the feed
     * had no predictions element, and that is not retried.
     */
    private boolean hasEmptyNonNullPredictions(Vector<PredictionsP> listOfPredictionsP) {
        return (listOfPredictionsP != null &&
                !listOfPredictionsP.isEmpty() &&
                !hasAtLeastOnePrediction(listOfPredictionsP));
    }

    /**
     * True when the Prediction exists but its arrival list is null or empty, for example when
     * dirTag filtered out every arrival.
     */
    private boolean hasEmptyNonNullPredictions(Prediction prediction) {
        return (prediction != null &&
                (prediction.getSubPrediction() == null || prediction.getSubPrediction().isEmpty()));
    }

    /**
     * Walks stops, then directions, then arrivals, and returns true at the first arrival whose
     * minutes are 0 or more. Null direction or prediction vectors are skipped.
     */
    public static boolean hasAtLeastOnePrediction(Vector<PredictionsP> listOfPredictionsP) {
        if (listOfPredictionsP == null || listOfPredictionsP.isEmpty()) return false;

        for (PredictionsP predictionsP : listOfPredictionsP) {
            Vector<DirectionP> directions = predictionsP.getDirections();
            if (directions != null) {
                for (DirectionP directionP : directions) {
                    Vector<PredictionP> predictions = directionP.getPredictions();
                    if (predictions != null) {
                        for (PredictionP predictionP : predictions) {
                            if (predictionP.getMinutes() > -1) return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * A failure to close is reported and swallowed, so it never replaces the caller's result or
     * the exception already being thrown.
     */
    private void close(InputStream inputStream) {
        if (inputStream == null) return;
        try {
            inputStream.close();
        } catch(Exception ex) {
            CrashReporter.report(ex);
        }
    }

    /**
     * Parses a multi-stop predictions feed. One PredictionsP, one DirectionP and one PredictionP
     * are refilled for each element and copied outward: arrivals are added to their direction,
     * directions to their stop when the direction ends, and stops to listOfPredictionsP when the
     * predictions element ends. The caller closes the stream.
     */
    private void fetchPredictionsP(final Vector<PredictionsP> listOfPredictionsP, InputStream inputStream) {
        RootElement root = new RootElement(BODY);

        final PredictionsP predictions = new PredictionsP();

        Element predictionsElement = root.getChild(PREDICTIONS);
        predictionsElement.setEndElementListener(new EndElementListener(){
            public void end() {
                listOfPredictionsP.add(predictions.copy());
            }
        });
        predictionsElement.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                String routeTitle = attributes.getValue(uri, "routeTitle");
                String routeTag = attributes.getValue(uri, "routeTag");
                String stopTitle = attributes.getValue(uri, "stopTitle");
                String stopTag = attributes.getValue(uri, "stopTag");
                predictions.setRouteTag(routeTag);
                predictions.setRouteTitle(routeTitle);
                predictions.setStopTag(stopTag);
                predictions.setStopTitle(stopTitle);
                // Setting new vectors at each start stops the reused objects from carrying the
                // previous stop's directions, or the previous direction's arrivals, into the next
                // copy.
                predictions.setDirections(new Vector<DirectionP>());
            }
        });

        final DirectionP direction = new DirectionP();
        Element directionElement = predictionsElement.getChild(DIRECTION);
        directionElement.setEndElementListener(new EndElementListener(){
            public void end() {
                predictions.add(direction.copy());
            }
        });
        directionElement.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                String title = attributes.getValue(uri, TITLE);
                direction.setTitle(title);
                direction.setPredictions(new Vector<PredictionP>());
            }
        });

        final PredictionP singlePrediction = new PredictionP();
        Element singlePredictionElement = directionElement.getChild(PREDICTION);

        singlePredictionElement.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                try {
                    String dirTag = attributes.getValue(blank, DIRTAG);
                    String epochTime = attributes.getValue(blank, EPOCH_TIME);
                    String vehicle = attributes.getValue(blank, "vehicle");
                    String block = attributes.getValue(blank, "block");
                    int seconds = Integer.parseInt(attributes.getValue(blank, SECONDS));
                    int minutes = Integer.parseInt(attributes.getValue(blank, MINUTES));
                    singlePrediction.setDirTag(dirTag);
                    singlePrediction.setEpochTime(epochTime);
                    singlePrediction.setVehicle(vehicle);
                    singlePrediction.setBlock(block);
                    singlePrediction.setSeconds(seconds);
                    singlePrediction.setMinutes(minutes);
                    // added only once it parsed, so a bad arrival is dropped as the single-stop path does
                    direction.add(singlePrediction.copy());
                }

                catch (Exception e) {
                }

            }

        });

        try {
            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return;
    }

    /**
     * Returns the vehicles for feedUrl filtered by direction and smooths over empty responses. A
     * non-empty result is cached under feedUrl plus direction and clears that key from the retry
     * set. An empty result is replaced by the cached list if one exists. If nothing was ever
     * cached and the key is untried, it retries up to MAX_RETRIES_VEHICLES times, caching and
     * returning the first non-empty list. If every retry is empty, the key is marked tried and the
     * empty list is returned.
     */
    public ArrayList<VehicleLocation> parseRealtimeLocation(String feedUrl, String direction) {

        String cacheKey = feedUrl + direction;

        ArrayList<VehicleLocation> vehicles = _parseRealtimeLocation(feedUrl, direction);

        if (vehicles == null) return vehicles;

        if (vehicles.isEmpty()) {

            ArrayList<VehicleLocation> cache = vehicleListCache.get(cacheKey);

            if (cache != null && !cache.isEmpty()) {
                Log.w(TAG, "Detected non null empty vehicles, using cache to resolve");
                GoogleAnalyticsHelper.trackEvent("nonnull_empty_vhcl_cached");
                vehicles = cache;
            }

            else if (cache == null && !attemptedPredictionRequests.contains(cacheKey)) {

                // Waits grow as 500 ms times the attempt number, as in the prediction retries.
                for (int i=1;i<=RemoteAppConfig.MAX_RETRIES_VEHICLES;++i) {
                    Log.w(TAG, "Detected non null empty vehicles, retrying: " + i);
                    try {
                        Thread.sleep(500 * i);
                    }
                    catch (InterruptedException e) {
                        CrashReporter.report(e);
                    }
                    vehicles = _parseRealtimeLocation(feedUrl, direction);
                    if (vehicles !=null && vehicles.isEmpty()) continue;
                    GoogleAnalyticsHelper.trackEvent("nonnull_empty_vhcl_nocache");
                    if (vehicles != null) {
                        vehicleListCache.put(cacheKey, vehicles);
                    }
                    return vehicles;
                }

                attemptedPredictionRequests.add(cacheKey);

            }
        }

        else {
            attemptedPredictionRequests.remove(cacheKey);
            vehicleListCache.put(cacheKey, vehicles);
        }

        return vehicles;
    }

    /**
     * Opens the feed and parses vehicles; the stream is closed in finally, and any failure is
     * rethrown as RuntimeException.
     */
    private ArrayList<VehicleLocation> _parseRealtimeLocation(String feedUrl, String direction) {
        InputStream inputStream = null;
        try {
            inputStream = NextbusApiManager.getInstance().openConnection(feedUrl).getInputStream();
            return getVehicleLocations(direction, inputStream);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            close(inputStream);
        }
    }

    /**
     * Each vehicle element under body refills one reused VehicleLocation when it starts. When it
     * ends, a copy is kept only if dirMatch accepts its dirTag for the requested direction.
     */
    private ArrayList<VehicleLocation> getVehicleLocations(final String direction, InputStream inputStream) {

        final ArrayList<VehicleLocation> vehicles = new ArrayList<VehicleLocation>();

        RootElement root = new RootElement(BODY);

        final VehicleLocation vehicleLocation = new VehicleLocation();
        Element vehicleElement = root.getChild("vehicle");
        vehicleElement.setEndElementListener(new EndElementListener() {
            public void end() {
                if (dirMatch(direction, vehicleLocation.getDirTag())) {
                    vehicles.add(vehicleLocation.copy());
                }
            }
            // The character after "_" in the dirTag is 0 for east/south and 1 for west/north
            private boolean dirMatch(String _dir, String dirTag) {
                if (dirTag == null) return false;
                if (dirTag.length() <= 0) return false;
                // Direction words are compared case-insensitively, and any other word matches
                // nothing. For example, dirTag "501_1_501" has "_" at index 3, so the character
                // checked is "1" and the vehicle counts as west or north. With no "_", indexOf
                // gives -1 and the first character is checked. A dirTag ending in "_" makes
                // substring throw, and that ends the parse.
                int startIdx = dirTag.indexOf("_");
                if(_dir.toLowerCase().compareTo("east") == 0 || _dir.toLowerCase().compareTo("south") == 0) {

                    String temp = dirTag.substring(startIdx+1, startIdx+2);
                    if (temp.compareTo("0") == 0) {
                        return true;
                    }

                }
                else if (_dir.toLowerCase().compareTo("west") == 0 || _dir.toLowerCase().compareTo("north") == 0) {

                    String temp = dirTag.substring(startIdx+1, startIdx+2);
                    if (temp.compareTo("1") == 0) {
                        return true;
                    }

                }
                return false;
            }

        });
        vehicleElement.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                String id = attributes.getValue(blank, "id");
                String routeTag = attributes.getValue(blank, "routeTag");
                String dir = attributes.getValue(blank, DIRTAG);
                String lat = attributes.getValue(blank, LAT);
                String lon = attributes.getValue(blank, LON);
                String secsSinceReport = attributes.getValue(blank, "secsSinceReport");
                String predictable = attributes.getValue(blank, "predictable");
                String heading = attributes.getValue(blank, "heading");
                String speedKmHr = attributes.getValue(blank, "speedKmHr");

                vehicleLocation.setId(id);
                vehicleLocation.setRouteTag(routeTag);
                vehicleLocation.setDirTag(dir);
                vehicleLocation.setLat(lat);
                vehicleLocation.setLon(lon);
                vehicleLocation.setSecsSinceReport(secsSinceReport);
                vehicleLocation.setPredictable(predictable);
                vehicleLocation.setHeading(heading);
                vehicleLocation.setSpeedKmHr(speedKmHr);
            }
        });


        try {
            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return vehicles;
    }

    /**
     * Collects the tag attribute of each route element under body, in document order; duplicates
     * and null tags are kept as they come.
     */
    public ArrayList<String> parseListOfRoutes(String feedUrl) {

        final ArrayList<String> routes = new ArrayList<String>();
        InputStream inputStream = null;
        try {
            CrashReporter.log(feedUrl);
            // If opening the connection fails, nothing has been opened, so the exception is
            // rethrown before the parser is set up.
            inputStream = NextbusApiManager.getInstance().openConnection(feedUrl).getInputStream();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        RootElement root = new RootElement(BODY);

        Element route = root.getChild(ROUTE);
        route.setEndElementListener(new EndElementListener() {
            public void end() {}
        });
        route.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {

                String tag = attributes.getValue(uri, "tag");
                routes.add(tag);
            }

        });


        try {
            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            close(inputStream);
        }

        return routes;
    }
}
