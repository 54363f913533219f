/*
 * Static helper hub for a transit app. It fetches route configs, predictions, vehicle locations
 * and the route list from a Nextbus-style feed through StopParser, and can blend predictions
 * through TTCPredictionBlender depending on remoteAppConfig. It writes routes, stops, directions
 * and favourites through the shared DataHelper dh, and builds the app's dialogs, SMS sending,
 * timer service start-up, alerts display and interstitial ad gating. State is shared through
 * static fields (dh, remoteAppConfig, predictions, selectedStopPrediction, the prediction dialog's
 * text views, STR_ALERTS) and through the single UTIL_INSTANCE, whose fields carry the selected
 * stop, direction, map target and running timer Intent between tabs. The inner AsyncTasks do
 * network or database work in doInBackground and touch views only in onPreExecute and
 * onPostExecute; dh, and for copyPremadeDB also CONTEXT, must be assigned before any database
 * helper runs.
 */
package opl.tnt.donate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

import opl.textc.R;
import opl.tnt.donate.BackupFavouritesManager;
import opl.tnt.donate.Find;
import opl.tnt.donate.SimilarStops;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.TimerService;
import opl.tnt.donate.alerts.Alert;
import opl.tnt.donate.alerts.AlertPriority;
import opl.tnt.donate.alerts.AlertType;
import opl.tnt.donate.alerts.Alerts;
import opl.tnt.donate.alerts.AlertsFetcher;
import opl.tnt.donate.alerts.AlertsFormatter;
import opl.tnt.donate.mapvehicles.VehiclesMapActivity;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.nearbymap.NearbyMapActivity;
import opl.tnt.donate.parser.FeedParserFactory;
import opl.tnt.donate.parser.ParserType;
import opl.tnt.donate.parser.StopParser;
import opl.tnt.donate.picker.NumberPicker;
import opl.tnt.donate.pred.PredictionsP;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.corruptdata.CorruptDataDialog;
import opl.tnt.donate.util.cwac.WakefulIntentService;
import opl.tnt.donate.util.dataSync.DataSyncProcessor;
import opl.tnt.donate.util.dataSync.DataSyncSettings;
import opl.tnt.donate.util.permissions.AlarmPermissionUtil;
import opl.tnt.donate.util.permissions.NotificationPermissionUtil;
import opl.tnt.donate.util.ttcapi.TTCApi;
import opl.tnt.donate.util.ttcapi.TTCPredictionBlender;
import opl.tnt.donate.util.ttcchecker.NextbusDataChecker;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Mostly static members. The private constructor plus UTIL_INSTANCE give one shared instance that
 * holds per-session UI selections. The non-static inner AsyncTask classes are created as
 * UTIL_INSTANCE.new so they can reach that instance's fields, such as twitterDialog.
 */
public class Util {
    public static final String ADMOB_ID = "YOUR_ADMOB_ID";
    public static final String CORRUPT_ROUTE_WITH_LATEST_DB = "Tap 'Quick Sync' to update route data.<br><br>If that fails, please use 'Download' option instead and ensure you are on the <a href='https://play.google.com/store/apps/details?id=opl.textc'>latest app version</a>.<br><br><small>By the way, we've built <a href='https://play.google.com/store/apps/details?id=com.opl.transitnow'>Transit Now 2.0</a> with all new modern design. We'll still support this app but we invite you to try the new app.</small>";
    public static final String CORRUPT_ROUTE = "Please ensure you are on latest app version on <a href='https://play.google.com/store/apps/details?id=opl.textc'>Google Play Store</a>.<br><br><small>Fix by picking ONE of the following:<br></small><b>- Download new routes (recommended)<br><br></b><b>- Restore original routes (not recommended)<br><br></b><b>- Switch to the modern <a href='https://play.google.com/store/apps/details?id=com.opl.transitnow'>Transit Now 2.0 app</a><br><br></b><small><b>Why is this happening?</b><br>Your route data is out of sync with Nextbus. The app caches route data for performance and offline use. Transit Now needs to be synced with Nextbus TTC route data for smooth operation.</small>";
    public static final String ROUTE_VALIDATOR_INFO = "It seems you have disabled route validation. It is recommended to have it enabled.<br><br>Would you like to enable route validation?<br><br><small>Route validation ensures you have the latest Nextbus route info.</small>";
    public static final String DISABLE_WIFI = "Seems like your WIFI was enabled to find your location.\n\nDo you want to leave WIFI on?";
    private static final String TAG = "Util";
    private static final String TAG_BLEND = "TTCBlend";
    private static final String PREF_DB_PROVIDER = "db_prefs";
    private static final String PREF_CURRENT_API_PROVIDER = "current_ttc_api_provider";
    /**
     * Public and non-final, so any code can replace it; getInstance builds a new one if it has
     * been set to null.
     */
    public static Util UTIL_INSTANCE = new Util();
    /**
     * Set to true after GetPrediction or GetAlerts shows its dialog, and back to false when the
     * back button of the predictions or alerts dialog dismisses it.
     */
    public static boolean showingDialog;
    /**
     * May be null until setRemoteAppConfig runs. While null, isNextBusDark and isNextBusBlackout
     * report false and shouldBlendTTCPredictions reports true.
     */
    public static RemoteAppConfig remoteAppConfig;
    /**
     * Shared database helper. Every database method in this class dereferences it without a null
     * check, so it must be assigned before the first call.
     */
    public static DataHelper dh;
    /**
     * Holds the result of the most recent findPredictionNet call from any thread; each call
     * overwrites it before returning it.
     */
    private static Prediction prediction = null;
    public static final boolean COPY_NEXTBUS_TO_SD_CARD = false;
    public static final String UPDATE_DB_WITHOUT_SAVED_ROUTES = "Saving your favourites prior to syncing route data is recommended in case you quit the app too early during the sync.\n\nDo you still want to continue with data sync?";
    public static final String UPDATE_DB_WITH_SAVED_ROUTES = "It's recommended to use 'Quick Sync' instead of the slower 'Download All' unless this warning keeps appearing.\n\nSyncing route data can take a couple minutes. Your favourites will be backed up to local storage. Would you like to proceed?";
    public static final String NEW_PRO_FEATURES = "We will always support this app, but have you tried Transit Now on Google Play?<br><br>We're also on iOS too and have a Bike Share app called Cycle Now!";
    public static String NO_PREDICTION_HORIZONTALFORMAT_ORIGINAL = "Tap Here";
    /**
     * showInFindTab compares the horizontal prediction text against this value to decide whether
     * to grey it out, so it must match what Prediction produces when there is no data.
     */
    public static String NO_PREDICTION_HORIZONTALFORMAT = "Tap Here";
    /**
     * sendSMS addresses the text to this number rather than to its phoneNumber argument, so it
     * must be set before sending.
     */
    public static String TTC_NUM;
    /**
     * Written by GetPrediction.doInBackground only when a stop's route tag matches the selected
     * stop's, and read in onPostExecute for the dialog date.
     */
    public static Prediction selectedStopPrediction = null;
    /**
     * Replaced with a fresh list at the start of each GetPrediction run and then read by its
     * onPostExecute and makePredictionsDialog.
     */
    public static ArrayList<Prediction> predictions = null;
    public static Resources RESOURCES;
    public static TextTCApp CONTEXT;
    private static ProgressDialog progressDialog;
    /**
     * HTML shown by makeAlertsDialog; GetAlerts overwrites it from the alerts service or the
     * scraped page before rebuilding the dialog.
     */
    static String STR_ALERTS = "Not available at the moment.";
    public static String NOT_ACCURATE_MSG = "\n\nNote: Using a rough estimate of your location, so results may not be as accurate.";
    public static String NO_GPS_ENABLED_MSG = "Enabling your WIFI or GPS leads to accurate results.\n\nNote that GPS requires a clear view of the sky.\n\nTip: WIFI may perform just as well as GPS, and doesn't require authentication.\n\nYou can disable this alert under Settings.";
    public static String NO_NETWORK_ENABLED_MSG = "You must enable \"Use wireless networks\" under Location & security networks settings to use this feature.";
    public static String NO_NETWORK_ENABLED_MSG_MY_STOPS = "Please enable location to sort favourites by location.\n\nTo remove this alert, go to settings and change your the sort type.";
    public static ArrayList<opl.tnt.donate.model.Status> objStatuses = new ArrayList<opl.tnt.donate.model.Status>();
    /**
     * Used as a String.format pattern in showWarningAboutDirections, so any literal percent sign
     * added here must be written as %% or the format call throws.
     */
    static String newWarningDirMsg = "Want to know what exact direction your next bus is headed to? <b>Click the button that looks like the one above.</b><br><br><small><b>Remember:</b> This feature also shows different routes and directions that service this stop, which may be helpful for you.<br><br>Try the new <a href='https://www.busapp.example'>app</a>.</small>";
    public static String[] ROUTES;
    public static String SORT_BY_DISTANCE = "distance";
    public static String fileName = "tnt_fav_backup.dat";
    public static String DELIM = ",";
    public static final boolean DEBUG = false;
    public static final String SPECIAL_ANNO_UPDATED = "<big><b>New Feature!</b> - Automatic Route Data Validation</big><br><br>Get notified when your route is not up-to-date with TTC's changes, such as detours.<br><br><small>Please note this is a beta feature. Please send any feedback to the developer. Thank you.</small><br><br><small><b>Another announcement:</b> I am in the process of rebuilding Transit Now from scratch as version 2.0. I apologize for the long delay.<br><br>Follow Transit Now Toronto on Facebook for more details.";
    public static final String SPECIAL_ANNO1 = "<big><b>GroceryGo</b> - Save money on your groceries!</big><br><br>Check out my friends' app, GroceryGo. It was built by UofT students for Toronto residents to save on groceries by finding deals from nearby stores. www.foodsaver.example<br><br><small><b>Another announcement:</b> I am in the process of rebuilding Transit Now from scratch as version 2.0. I apologize for the long delay.<br><br>Follow Transit Now Toronto on Facebook for more details.";
    public static final String SPECIAL_ANNO2 = "<b>Note from developer regarding TTC data</b><br><br> Nextbus.com is the actual provider of all next vehicle GPS information. Therefore, I have no control over their service. For instance, if the Nextbus server is out of service, I cannot provide an immediate fix. If their prediction is off by a couple of minutes, I have no way of fixing that. <br><br>From time to time, Nextbus changes their TTC data, which makes the TTC data on Transit Now Toronto out of date. You can manually update the TTC data yourself via settings -> back/restore -> advanced -> update or simply check Google Play for updates. I will try my best to stay up to date as fast as possible. Thank you for understanding.";
    public static final String SPECIAL_ANNO3 = "<b>Bus Letters?</b><br><br> <big>Want to know predictions for a specific direction (bus letters a, b, c)?</big><br><br>1. On Find tab, tap route and choose your route.<br>2. Tap direction. At the top of its popup, you can tab from <b>Simple</b> to <b>Common</b> or <b>More</b> for other <i>specific</i> directions with bus letters.<br><br>Now you will <i>only</i> see predictions for that specific direction.";
    /**
     * 3 × 86,400,000 ms per day = 259,200,000 ms; MaybeShowAdmobAd requires at least this gap
     * between two interstitial ads.
     */
    public static long THREE_DAYS_MS = new Long("259200000");
    public static long ONE_DAY_MS = DateUtils.DAY_IN_MILLIS;
    public static String adTag = "admob-rev";
    /**
     * Set by makePredictionsDialog and rewritten by GetPrediction when refreshing, so a refresh
     * updates the dialog most recently opened.
     */
    private static TextView dialogPredictionDate;
    private static TextView dialogPredictionTimes;
    private static TTCApi ttcApi = new TTCApi();
    /**
     * Used by getPredictions and getAllPredictions to merge a second source into the primary feed
     * results when blending is enabled.
     */
    private static TTCPredictionBlender ttcBlender = new TTCPredictionBlender();
    /**
     * The Intent of the running timer service. Non-null means a countdown is active: setTimerOuter
     * refuses to start another, and StopTimer passes it to stopService and clears it.
     */
    private Intent intent = null;
    /**
     * The alerts dialog currently built by makeAlertsDialog; GetAlerts dismisses it before
     * building a replacement so only one stays on screen.
     */
    Dialog twitterDialog;
    public String currStopTimerID = "";
    private ArrayList<Item> NearestStops = new ArrayList<Item>();
    private boolean SwitchedTonearestStops = false;
    /**
     * Set by showMapBasedOnStop from the stop's direction and route tag, for the map tab to read.
     */
    private Direction selectedDirectionObj = null;
    /**
     * True when the map should show live vehicles; set by showMapBasedOnStop and by
     * GetPredictionNoDialog after a successful find-tab lookup.
     */
    private boolean isRealTime = false;
    /**
     * Set by ShowStopInFind just before switching to the find tab.
     */
    private Stop selectedStopToFind = null;
    private Stop stopToMap = null;

    private Util() {
        // singleton constructor.
    }

    /**
     * False whenever no remote config has been loaded yet.
     */
    public static boolean isNextBusDark() {
        return remoteAppConfig != null && remoteAppConfig.isNextbusDark();
    }

    /**
     * True only when a config is loaded and reports that metadata is unavailable; with no config
     * it is false.
     */
    public static boolean isNextBusBlackout() {
        return remoteAppConfig != null && !remoteAppConfig.isNextbusMetadataAvailable();
    }

    /**
     * Lazily rebuilds the instance if the public field was cleared. There is no locking, so the
     * null check and the assignment are not atomic.
     */
    public static final Util getInstance() {
        if (null == UTIL_INSTANCE)
            UTIL_INSTANCE = new Util();

        return UTIL_INSTANCE;
    }

    /**
     * Fetches one route config per tag, in sequence, with a single parser. All routes share one
     * directions map, so directions from every route end up in one collection in the returned
     * value. Any Throwable from any route discards the partial results, is logged and reported,
     * and yields null; GetStopData treats null as a failed sync.
     */
    public static RouteConfigValue getRoutesFromXML(List<String> mListOfRoutes) {
        final ArrayList<Route> configs = new ArrayList<Route>();
        try {
            final HashMap<String, Direction> directions = new HashMap<String, Direction>();
            final StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
            final long start = System.currentTimeMillis();
            for (int i = 0; i < mListOfRoutes.size(); i++) {
                // The agency code "ttc" is fixed here; the command string comes from
                // NextbusDataChecker.
                final String cmd = NextbusDataChecker.getCmdRouteConfig("ttc", mListOfRoutes.get(i));
                Route route = parser.parseRoute(cmd, directions);
                configs.add(route);
            }
            final long duration = System.currentTimeMillis() - start;
            Log.i("TNTLOG", "Parser duration=" + duration);
            // directions.values() is a view of the shared map, so it holds every direction parsed
            // across all routes.
            return new RouteConfigValue(configs, directions.values());
        } catch (final Throwable t) {
            final String errMsg = t.getMessage();
            if (errMsg != null) {
                CrashReporter.log(errMsg);
            }
            Log.e("TNTLOG", errMsg, t);
        }
        return null;
    }

    /**
     * Builds a predictions command from the stop tag and route tag and parses it. On failure it
     * retries once. It then optionally blends in a second source. It throws only when the primary
     * feed failed twice and blending left no sub-predictions. Any other Throwable is logged and
     * replaced by a bare Exception, so callers such as findPredictionNet never see the original
     * message.
     */
    public static Prediction getPredictions(Stop selectedStop, String dirDetailed) throws Exception {
        // Starts as an empty Prediction so that, if both parse attempts fail, the blender still
        // gets an object to fill.
        Prediction oldP = new Prediction(false);
        boolean primaryFailed = false;

        try {
            final StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
            long nowOld = System.currentTimeMillis();
            final String stopTag = selectedStop.getTag();
            final String route = selectedStop.getRouteTag();
            final NextbusApiManager nextbusApiManager = NextbusApiManager.getInstance();
            final String cmd = nextbusApiManager.getBaseUrl() + "command=predictions&a=ttc&s=" + stopTag + "&r=" + route;
            try {
                // A stop saved as combined branches (usesPreciseStopCode false) drops the
                // direction filter, so the parser returns every branch serving the stop.
                if (!selectedStop.isUsesPreciseStopCode())
                    dirDetailed = null;

                oldP = parser.parsePredictions(cmd, dirDetailed);
            } catch (Exception e) {
                Log.e("TNTLOG", "TRYING AGAIN " + e.getMessage(), e);
                // A single retry with the identical command; a second failure only marks
                // primaryFailed and lets blending try to supply data.
                try {
                    oldP = parser.parsePredictions(cmd, dirDetailed);
                } catch (Exception e2) {
                    Log.e("TNTLOG", "Primary provider failed completely: " + e2.getMessage(), e2);
                    primaryFailed = true;
                }
            }
            final long oldDur = System.currentTimeMillis() - nowOld;
            Log.i("TNTLOG", "oldMethod dur=" + oldDur + (primaryFailed ? " (primary failed)" : ""));

            // Blending errors are reported but do not fail the call; oldP then keeps the unblended
            // primary result.
            try {
                boolean enabled = shouldBlendTTCPredictions();
                Log.i(TAG_BLEND, "getPredictions enabled=" + enabled + ", primaryFailed=" + primaryFailed);
                if (enabled) {
                    oldP = ttcBlender.blendSinglePrediction(selectedStop, oldP, dirDetailed);
                }
            } catch (Exception e) {
                CrashReporter.report(e);
            }

            // Example: primary failed twice but the blender added two sub-predictions, so the
            // blended result is returned; if the blender added none, the exception below is
            // thrown.
            if (primaryFailed && (oldP.getSubPrediction() == null || oldP.getSubPrediction().isEmpty())) {
                throw new Exception("No predictions available from any source");
            }

            return oldP;
        } catch (final Throwable t) {
            Log.e("TNTLOG", t.getMessage(), t);
            throw new Exception();
        }
    }

    /**
     * Blending defaults to on when no remote config has arrived yet.
     */
    private static boolean shouldBlendTTCPredictions() {
        return remoteAppConfig == null || remoteAppConfig.isTTCBlendingEnabled();
    }

    /**
     * Multi-route predictions for a stop id. A primary parse failure is logged and leaves the
     * empty Vector. With blending enabled, a non-empty result is merged with the blender's data,
     * and an empty one is replaced by blender fallback predictions. Errors in blending keep
     * whatever the primary parse returned.
     */
    public static Vector<PredictionsP> getAllPredictions(String stopID) {
        Vector<PredictionsP> rawPredictions = new Vector<PredictionsP>();
        try {
            final StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
            final NextbusApiManager nextbusApiManager = NextbusApiManager.getInstance();
            final String cmd = nextbusApiManager.getBaseUrl() + "command=predictions&a=ttc&stopId=" + stopID;
            long nowOld = System.currentTimeMillis();
            try {
                rawPredictions = parser.parseListOfPredictionsP(cmd);
            } catch (Exception e) {
                Log.e("TNTLOG", "Primary multi-predictions failed: " + e.getMessage(), e);
                // Continue with blend mode using fallback data
            }
            final long durPred = System.currentTimeMillis() - nowOld;
            Log.i("TNTLOG", "newMethod dur=" + durPred);

            try {
                if (shouldBlendTTCPredictions()) {
                    // The null check covers a parser that returns null; that case also goes to
                    // fallback.
                    if (rawPredictions != null && !rawPredictions.isEmpty()) {
                        Log.i(TAG_BLEND, "getAllPredictions blend mode for stopID=" + stopID);
                        rawPredictions = ttcBlender.blendMultiPredictions(stopID, rawPredictions);
                    } else {
                        Log.i(TAG_BLEND, "getAllPredictions fallback mode for stopID=" + stopID);
                        rawPredictions = ttcBlender.createFallbackPredictions(stopID);
                    }
                }
            } catch (Exception e) {
                CrashReporter.report(e);
                // Keep original predictions on error
            }
        } catch (final Throwable t) {
            Log.e("TNTLOG", t.getMessage(), t);
        }
        return rawPredictions;
    }

    /**
     * Same request keyed by stop tag and route instead of stop id, with no retry and no blending.
     * Any failure is logged and returns the empty Vector created first.
     */
    public static Vector<PredictionsP> getAllPredictionsWithoutStopId(String route, String stopID) {
        Vector<PredictionsP> rawPredictions = new Vector<PredictionsP>();
        try {
            final StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
            final NextbusApiManager nextbusApiManager = NextbusApiManager.getInstance();
            final String cmd = nextbusApiManager.getBaseUrl() + "command=predictions&a=ttc&s=" + stopID + "&r=" + route;
            long nowOld = System.currentTimeMillis();
            rawPredictions = parser.parseListOfPredictionsP(cmd);
            final long durPred = System.currentTimeMillis() - nowOld;
            Log.i("TNTLOG", "newMethod dur=" + durPred);
        } catch (final Throwable t) {
            Log.e("TNTLOG", t.getMessage(), t);
        }
        return rawPredictions;
    }

    /**
     * One vehicleLocations request per route tag, with t=0. A failure on any route discards all
     * locations gathered so far and throws a bare Exception.
     */
    public static ArrayList<VehicleLocation> getVehicleLocations(Vector<String> routeTags, String dirDetailed) throws Exception {
        ArrayList<VehicleLocation> vLocations = new ArrayList<VehicleLocation>();
        try {
            final StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
            for (String route : routeTags) {
                final String cmd = NextbusApiManager.getInstance().getBaseUrl() + "command=vehicleLocations&a=ttc&r=" + route + "&t=0";
                vLocations.addAll(parser.parseRealtimeLocation(cmd, dirDetailed));
            }
            return vLocations;
        } catch (final Throwable t) {
            Log.e("TNTLOG", t.getMessage(), t);
            throw new Exception();
        }
    }

    /**
     * Case and surrounding whitespace are ignored, so " West " matches; a null argument throws
     * NullPointerException, as do the three siblings below.
     */
    public static boolean isDirWest(String dir) {
        return dir.toLowerCase().trim().compareTo("west") == 0;
    }

    public static boolean isDirEast(String dir) {
        return dir.toLowerCase().trim().compareTo("east") == 0;
    }

    public static boolean isDirNorth(String dir) {
        return dir.toLowerCase().trim().compareTo("north") == 0;
    }

    public static boolean isDirSouth(String dir) {
        return dir.toLowerCase().trim().compareTo("south") == 0;
    }

    public static void doToast(String msg, Context appContext) {
        Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Inserts each route and its stops through dh and returns the number of stops inserted. An
     * empty list is treated as a lost connection and returns 0 without touching the database.
     * Stops with a null tag are skipped and not counted; for example, routes with 10 and 5 stops
     * where one tag is null return 14. With deleteAll true, every row is wiped first and a version
     * row is added after the inserts.
     */
    public static int updateDBWithRoutes(ArrayList<Route> listOfRoutes, Context context,
                                         boolean deleteAll) {

        if (listOfRoutes.size() == 0) {
            // there is no connection
            Log.e("Util", "Not connected to internet. Could not update TTC info.");
            return 0;
        }

        // set up db for routes and stops
        if (deleteAll) {
            // Wipes the whole routes and stops data, so it is passed true only for a full sync;
            // single-route updates rely on purgeRoute instead.
            dh.deleteAll();
        }

        int ttcStops = 0;
        for (int i = 0; i < listOfRoutes.size(); i++) {
            final Route route = listOfRoutes.get(i);
            dh.insertRoute(route);
            for (int b = 0; b < route.getListOfStops().size(); b++) {
                // insert stop codes for particular route
                final Stop stop = route.getListOfStops().get(b);
                if (stop.getTag() != null) {
                    dh.insertStop(stop);
                    ttcStops++;
                }

            }

        }
        if (deleteAll)
            dh.insertVersion();
        Log.i("Util", "Updated database with stops. You won't need to do this again unless there's an update.");

        return ttcStops;
    }

    /**
     * Deletes the directions, route row and stops for one route tag; the counts are only logged,
     * and the method returns false in every case. GetStopData calls it inside its transaction
     * before re-inserting that route.
     */
    public static boolean purgeRoute(String tag) {
        int numDirsDeleted = dh.deleteRouteDirections(tag);
        int numRoutesDeleted = dh.deleteRouteRoute(tag);
        int numStopsDeleted = dh.deleteRouteStops(tag);
        Log.i("TNTLOG", "Number delete. Dirs: " + numDirsDeleted + ", routes: " + numRoutesDeleted + " stops:" + numStopsDeleted);
        return false;
    }

    /**
     * Registers two receivers that fire once each, one for sent status and one for delivery
     * status, then sends codeMsg to TTC_NUM. The two PendingIntents share request code 0 but use
     * different actions, so the system keeps them distinct. A SecurityException means SMS
     * permission is missing and shows a dedicated toast; any other failure shows a generic toast.
     */
    public static void sendSMS(String phoneNumber, String codeMsg, Context context) {
        String SMS_SENT = "SMS_SENT";
        String SMS_DELIVERED = "SMS_DELIVERED";

        try {
            PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                    new Intent(SMS_SENT), PendingIntent.FLAG_IMMUTABLE);

            PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                    new Intent(SMS_DELIVERED), PendingIntent.FLAG_IMMUTABLE);

            //---when the SMS has been sent---
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistering first makes each receiver a one-shot per send, so repeated
                    // sends do not pile up listeners or repeat toasts.
                    context.unregisterReceiver(this);
                    // Result codes not listed here produce no toast.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Toast.makeText(context, "SMS sent",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            Toast.makeText(context, "Generic failure",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, "No service",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            Toast.makeText(context, "Null PDU",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            Toast.makeText(context, "Radio off",
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }, new IntentFilter(SMS_SENT));

            //---when the SMS has been delivered---
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    context.unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Toast.makeText(context, "SMS delivered",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case Activity.RESULT_CANCELED:
                            Toast.makeText(context, "SMS not delivered",
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }, new IntentFilter(SMS_DELIVERED));

            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(TTC_NUM, null, codeMsg, sentPI, deliveredPI);
            Toast.makeText(context, "Text sent...\nCode: " + codeMsg, Toast.LENGTH_LONG)
                    .show();

        } catch (SecurityException sec) {
            Toast.makeText(context, "SMS permissions required for sending SMS", Toast.LENGTH_LONG)
                    .show();
        } catch (Exception e) {
            Toast.makeText(context, "Couldn't send message to TTC. Please contact developer for assistance.",
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A constraint violation, such as a duplicate favourite, returns false; any other exception
     * from dh propagates to the caller.
     */
    public static boolean insertFavStop(Stop stop) {
        try {
            dh.insertFavStop(stop);
        } catch (SQLiteConstraintException sqlEx) {
            return false;
        }

        return true;
    }

    /**
     * Returns the trimmed stop id used as the SMS code, or a fixed placeholder text for a null
     * stop.
     */
    public static String getCodeMsg(Stop stop) {
        if (stop != null) {
            return stop.getStopId().trim();

        } else
            return "no stop code";
    }

    /**
     * Reports empty only when selectAllRoutes throws, for example because the table is missing; a
     * query that returns no rows without throwing counts as not empty.
     */
    public static boolean dbEmpty() {
        boolean empty = false;
        try {
            dh.selectAllRoutes();
        } catch (Exception e) {
            empty = true;
        }
        return empty;
    }

    /**
     * Uses the presence of route tag "32" as the probe for whether stops were ever loaded; any
     * exception also counts as having no stops.
     */
    public static boolean dbHasNoBusStops() {
        boolean empty = false;
        try {
            empty = !dh.hasRoute("32");
        } catch (Exception e) {
            empty = true;
        }
        return empty;
    }

    /**
     * Exceptions are logged and return false, so callers treat an unreadable version as out of
     * date.
     */
    public static boolean dbIsAtVersion(String version) {
        try {
            return dh.isAtVersion(version);
        } catch (Exception e) {
            Log.e("TNT-Debug", "Exception getting db version");
            return false;
        }
    }

    public static boolean dbHasNoDirections() {
        boolean empty = false;
        try {
            empty = !dh.hasDirection();
        } catch (Exception e) {
            empty = true;
        }
        return empty;
    }

    // This is for network
    public static Prediction findPredictionNet(Stop selectedStop, String dirDetailed) {
        try {
            Log.d("xxx", "findPredictionNet, selectedStop: " + selectedStop + ", dirDetailed: " + dirDetailed);
            prediction = getPredictions(selectedStop, dirDetailed);
        } catch (Exception e) {
            prediction = new Prediction(true);
        }
        return prediction;
    }

    public static void setRemoteAppConfig(RemoteAppConfig config) {
        remoteAppConfig = config;
    }

    /**
     * Reads the provider from private preferences "db_prefs", defaulting to "v1" when the context
     * is null or no value was stored.
     */
    public static String getCurrentApiProvider(Context context) {
        if (context == null) return "v1";
        SharedPreferences prefs = context.getSharedPreferences(PREF_DB_PROVIDER, Context.MODE_PRIVATE);
        return prefs.getString(PREF_CURRENT_API_PROVIDER, "v1");
    }

    public static void setCurrentApiProvider(Context context, String value) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_DB_PROVIDER, Context.MODE_PRIVATE);
        // apply writes asynchronously, but later reads in the same process already see the new
        // value.
        prefs.edit().putString(PREF_CURRENT_API_PROVIDER, value).apply();
        CrashReporter.log("Current API provider set to: " + value);
    }

    /**
     * "v2" only when a config is present and its V2 flag is on; otherwise "v1".
     */
    public static String getCurrentDesiredProvider(RemoteAppConfig config) {
        if (config == null || !config.isTTCV2Enabled()) {
            return "v1";
        }
        return "v2";
    }

    /**
     * Attempts to copy the premade database and rolls back provider setting on failure.
     *
     * @param context The context for getting SharedPreferences
     * @param originalProvider The original provider to rollback to on failure
     * @throws Error If database copy fails and rollback is performed
     */
    public static void copyPremadeDBWithProviderRollback(Context context, String originalProvider) throws Error {
        try {
            copyPremadeDB();
        } catch (Error e) {
            // Database copy failed - rollback provider setting
            setCurrentApiProvider(context, originalProvider);
            CrashReporter.log("Rolled back provider to " + originalProvider + " due to database copy failure");
            throw e;
        } catch (Exception e) {
            // Convert other exceptions to Error and rollback
            setCurrentApiProvider(context, originalProvider);
            CrashReporter.log("Rolled back provider to " + originalProvider + " due to database copy failure");
            throw new Error("Database copy failed", e);
        }
    }

    /**
     * Does nothing when no dialog is passed; the context argument is not read.
     */
    public static void showAcquiringGPSDialog(final Context context, ProgressDialog dialog) {
        if (dialog != null) {
            dialog.setMessage("Acquiring your location. ");
            dialog.show();
        }
    }

    /**
     * Hours 0 through 6 inclusive in the device's time zone, so 06:45 returns true and 07:00
     * returns false.
     */
    public static boolean isNightTime() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        return hour >= 0 && hour <= 6;
    }

    public static void showNoEntryMsg(String msg, Context context) {
        final Toast errorMsgToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        errorMsgToast.show();
    }

    /**
     * Checks only the system's active network state and does not touch the network, so it can run
     * on the main thread.
     */
    public static boolean isOnline(Context ctx) {
        boolean isOnline = _isOnline(ctx);
        Log.v("isOnline", "isOnline: " + isOnline);
        return isOnline;
    }

    /**
     * Falls back to a socket probe when the system reports no network, which can block for up to
     * 1.5 seconds, so call it off the main thread.
     */
    public static boolean isOnlineAsync(Context ctx) {
        boolean isOnline = _isOnline(ctx);
        Log.v("isOnlineAsync", "isOnlineAsync: " + isOnline);

        return (isOnline || canPingServer());
    }

    /**
     * Ignores the system network state and relies only on the socket probe.
     */
    public static boolean isOnlineAsyncStrict(Context ctx) {
        return canPingServer();
    }


    public static boolean canPingServer() {
        boolean isOnline = _canPingServicer();
        Log.v("isOnline", "canPingServer: " + isOnline);

        return isOnline;
    }

    /**
     * Opens a TCP connection to port 53 of the host named by system property opl.probe.host, or
     * the built-in default address when that property is unset, with a 1500 ms timeout. Success
     * means online. An IOException (timeout, refusal, unreachable) quietly returns false, while
     * other exceptions and Errors are reported before returning false.
     */
    private static boolean _canPingServicer() {
        try {
            int timeoutMs = 1500;
            Socket sock = new Socket();
            InetSocketAddress sockaddr = new InetSocketAddress(System.getProperty("opl.probe.host", "8.8.8.8"), 53);

            sock.connect(sockaddr, timeoutMs);
            sock.close();

            return true;

        } catch (IOException e) {
        } catch (Exception e) {
            CrashReporter.report(e);
        } catch (Error e) {
            CrashReporter.report(e);
        }
        return false;
    }

    /**
     * getActiveNetworkInfo is called twice, so the two calls can see different states if the
     * network changes between them; any exception, including a null manager, counts as offline.
     */
    private static boolean _isOnline(Context ctx) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr.getActiveNetworkInfo() != null
                    && conMgr.getActiveNetworkInfo().isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the app's database file from its fixed data path to textc.db at the root of external
     * storage, in 1 KB chunks. If either file cannot be opened, the IOException reaches the
     * caller; GetStopData only prints it.
     */
    public static void backupDatabase() throws IOException {
        final String dbPath = "/data/data/" + Constants.APP_PACKAGE_CURRENT + "/databases/textc.db";
        File currentDB = new File(dbPath);
        FileInputStream fis = new FileInputStream(currentDB);

        final String outputPath = Environment.getExternalStorageDirectory() + "/textc.db";
        OutputStream output = new FileOutputStream(outputPath);

        byte[] buffer = new byte[1024];
        int length;
        try {
            // read returns -1 at end of file; the loop also stops on a zero-length read.
            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
        } finally {
            output.close();
            fis.close();
        }

    }

    /**
     * Builds the multi-route predictions dialog. The date comes from prediction, which must be
     * non-null. Each entry of predictions adds its stop info and times. The two text views are
     * stored in static fields so that the refresh button's GetPrediction can rewrite them in
     * place.
     */
    public static void makePredictionsDialog(Prediction prediction, final Context context,
                                             final Stop selectedStop, ArrayList<Prediction> predictions) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.predictions);
        dialog.setCancelable(true);
        dialog.setTitle(selectedStop.getName());

        String stopInfo = selectedStop.getDirectionShort().toString();
        String stopDirectionDetailed = selectedStop.getDirectionDetailed().toString();

        String strPredictions = "";
        for (Prediction item : predictions) {
            // The first prediction without data replaces everything gathered so far with the
            // offline message and ends the loop, so one failed route hides the others.
            if (predictions.size() <= 0 || !item.isHasData()) {
                strPredictions = "<br><font color='grey'>N/A - Ensure you are connected to the internet and try again.</font><br>";
                break;
            }
            strPredictions += item.getQuickStopInfo(stopInfo, stopDirectionDetailed) + "\n";
            strPredictions += item.getTimes(false) + "\n";
        }
        dialogPredictionTimes = (TextView) dialog.findViewById(R.id.txtPredictions);
        dialogPredictionTimes.setText(Html.fromHtml(strPredictions));

        dialogPredictionDate = (TextView) dialog.findViewById(R.id.txt_date);
        dialogPredictionDate.setText(prediction.getDate());

        Button backButton = (Button) dialog.findViewById(R.id.predict_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showingDialog = false;

            }
        });

        Button refreshButton = (Button) dialog.findViewById(R.id.predict_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Refresh runs GetPrediction with refreshDialog true, which writes into this
                // dialog's stored text views instead of opening another dialog.
                executeAsyncTask(UTIL_INSTANCE.new GetPrediction(true, context, selectedStop));
            }
        });

        dialog.show();
    }

    /**
     * The message is parsed as HTML, so plain text containing < or & must be escaped by the
     * caller; icon is a drawable resource id.
     */
    public static void makeGenericOKAlert(Context context, String title, String message, int icon) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(Html.fromHtml(message));
        alertDialog.setButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setIcon(icon);
        alertDialog.show();
        // make the link clickable - must be called after show()
        ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * With allowToggle true, an existing favourite is deleted and the button turns white. With
     * allowToggle false, an existing favourite only produces a toast. A stop that is not yet a
     * favourite gets a prompt whose two answers both insert it and turn the button yellow,
     * differing only in the precise-stop-code flag. The insert happens in the dialog callback,
     * after this method has returned.
     */
    public static void addFavouriteWithPrompt(boolean allowToggle, final Context context, final Stop stop, final Button button) {
        boolean isFavourite = dh.isFavourited(stop);
        if (allowToggle && isFavourite) {
            dh.deleteStop(stop);
            Toast.makeText(context, "Favourite deleted.", Toast.LENGTH_SHORT).show();
            if (button != null) {
                button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.addstopwhite));
            }
            return;
        } else if (isFavourite) {
            Toast.makeText(context, "Is already favourited.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Choosing Yes stores usesPreciseStopCode false, which makes getPredictions drop the
        // direction filter and show all branches; No stores true and keeps the exact direction.
        new AlertDialog.Builder(context)
                .setTitle("Adding Favourite")
                .setMessage("This stop has different branches going "
                        + stop.getDirection().toLowerCase()
                        + "bound.\n\nWould you like to combine all branches when viewing arrival times?\n\nYou will still be able to view branch specific predictions by clicking the branch icon.")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("Yes (Recommended)", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stop.setUsesPreciseStopCode(false);
                        Util.insertFavStop(stop);
                        if (button != null) {
                            Drawable addStop = context.getResources().getDrawable(
                                    R.drawable.addstopyellow);
                            button.setBackgroundDrawable(addStop);
                        }
                    }
                }).setNegativeButton("No (Exact Titled Direction)", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stop.setUsesPreciseStopCode(true);
                Util.insertFavStop(stop);
                if (button != null) {
                    Drawable addStop = context.getResources().getDrawable(
                            R.drawable.addstopyellow);
                    button.setBackgroundDrawable(addStop);
                }
            }
        }).show();
    }

    /**
     * Shown at most once: it returns early when the tip flag is already set. The tip appears when
     * the stop's own detailed direction differs from the one being viewed, and the flag is then
     * saved. Any exception is only logged.
     */
    public static void showWarningAboutDirections(final Stop stop, final String dirDetailed, final Context context,
                                                  final PreferencesUtil prefUtil) {
        try {

            // Check if message was already shown.
            if (PreferencesUtil.isDirTipShown())
                return;

            String tileDir = stop.getDirectionDetailed();
            if (!tileDir.equals(dirDetailed)) {
                makeGenericOKAlert(context, "Tip: Direction", String.format(newWarningDirMsg, stop.getDirection(),
                        stop.getRouteTag()), R.drawable.send_data_button);
                prefUtil.editDirTip(true);
            }
        } catch (Exception e) {
            Log.e("TNTLOG", e.getMessage(), e);
        }

    }

    /**
     * Skips the tip when PreferencesUtil reports it as already shown; otherwise shows it and
     * writes a general preference. Exceptions are only logged.
     */
    public static void showCacheTip(final Context context, final PreferencesUtil prefUtil) {
        try {

            // Check if message was already shown.
            if (PreferencesUtil.isShownCacheTip())
                return;

            makeGenericOKAlert(context, "Did you know?",
                    "The last stop's prediction data you view in this window will be saved/cached for offline use.\n\nJust revisit this window with the same stop if you happen to lose service in the subway for example.",
                    R.drawable.ic_menu_help);

            prefUtil.editPrefGeneral("dirTipPref", true);
        } catch (Exception e) {
            Log.e("TNTLOG", e.getMessage(), e);
        }

    }

    /**
     * Passes the stop tag and route tag as extras; SimilarStops reads them to find the other
     * routes at that stop.
     */
    public static void startSimilarStopActivity(Context context, Stop stop) {
        Intent intent = new Intent(context, SimilarStops.class);
        intent.putExtra("stopTag", stop.getTag());
        intent.putExtra("routeTag", stop.getRouteTag());
        context.startActivity(intent);
    }

    /**
     * Instance method because it stores the dialog in twitterDialog, which GetAlerts later
     * dismisses. The body shows the current STR_ALERTS as HTML, and the source line uses
     * LinkMovementMethod so its link can be tapped. An exception from show is logged instead of
     * thrown.
     */
    public void makeAlertsDialog(ArrayList<opl.tnt.donate.model.Status> statuses, final Context context,
                                 final RemoteAppConfig remoteAppConfig) {

        twitterDialog = new Dialog(context);
        twitterDialog.setContentView(R.layout.alerts);
        twitterDialog.setTitle("TTC Service Alerts");
        twitterDialog.setCancelable(true);

        TextView text = (TextView) twitterDialog.findViewById(R.id.txtAlerts);
        text.setText(Html.fromHtml(STR_ALERTS));

        TextView sourceLink = (TextView) twitterDialog.findViewById(R.id.txt_source_alerts);
        sourceLink.setMovementMethod(LinkMovementMethod.getInstance());
        sourceLink.setText(Html.fromHtml("Source: <a href='https://www.ttc.ca/service-alerts'>TTC</a>"));

        ImageButton alertsBack = (ImageButton) twitterDialog.findViewById(R.id.alerts_back);
        alertsBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                twitterDialog.dismiss();
                showingDialog = false;
            }
        });

        ImageButton alertsRefresh = (ImageButton) twitterDialog.findViewById(R.id.alerts_refresh);
        alertsRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Refresh always builds a new GetAlerts; its onPostExecute dismisses this dialog
                // and calls makeAlertsDialog again with the fresh text.
                executeAsyncTask(UTIL_INSTANCE.new GetAlerts(true, context, remoteAppConfig));
            }
        });
        try {
            twitterDialog.show();
        } catch (Exception e) {
            CrashReporter.log(e);
        }
    }

    /**
     * Returns the feed's route tags, or null after logging any failure; GetStopData treats null or
     * empty as a failed sync.
     */
    public static ArrayList<String> getRoutesFromNet() {
        ArrayList<String> objR = null;

        try {
            final StopParser parser = FeedParserFactory
                    .getParser(ParserType.ANDROID_SAX);
            final NextbusApiManager nextbusApiManager = NextbusApiManager.getInstance();
            final String cmd = nextbusApiManager.getBaseUrl() + "command=routeList&a=ttc";
            objR = parser.parseListOfRoutes(cmd);
        } catch (final Throwable t) {
            final String errMsg = t.getMessage();
            CrashReporter.log(errMsg);
            Log.e("TNTLOG", errMsg, t);
        }
        return objR;
    }

    /**
     * Edits a favourite's display name and its precise-code flag. A blank name falls back to the
     * stop's default name. The flag is stored as the string "true" or "false". The in-memory stop
     * is changed only when exactly one row was updated. A constraint violation, such as a
     * duplicate name, reports an error toast.
     */
    public static void makeEditStopDialog(final Context context, final Stop stop) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.edit_stop);
        dialog.setCancelable(true);
        dialog.setTitle("Edit " + stop.getName());

        final EditText editStopName = (EditText) dialog.findViewById(R.id.edit_stop_add_name);
        editStopName.setText(stop.getCustomName());
        final CheckBox chkPrecisePreference = (CheckBox) dialog.findViewById(R.id.chkBxSetPrecise);
        chkPrecisePreference.setChecked(stop.isUsesPreciseStopCode());

        Button btnSaveEdit = (Button) dialog.findViewById(R.id.edit_stop_save_button);
        btnSaveEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the same EditText that editStopName refers to, so the user's latest text
                // is taken.
                String newName = ((EditText) dialog.findViewById(R.id.edit_stop_add_name)).getText().toString();

                if (newName.trim().equals("")) {
                    newName = stop.getName();
                }
                String msg;
                try {
                    if (dh.updateFavStop(stop, newName, Boolean.toString(chkPrecisePreference.isChecked())) == 1) {
                        stop.setUsesPreciseStopCode(chkPrecisePreference.isChecked());
                        msg = "Successfully changed to " + newName;
                    } else {
                        msg = "ERROR: Could not change to " + newName;
                    }
                } catch (SQLiteConstraintException sqlEx) {
                    msg = "ERROR (Duplicate name): Could not change " + newName;
                }
                dialog.dismiss();
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

        });

        Button btnCancelEdit = (Button) dialog.findViewById(R.id.btnCancelEditStop);
        btnCancelEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The new vehicle map is used when its preference is on or on Android 10 and later, skipping
     * the saved choice. Otherwise the saved map choice picks between asking, live vehicles and all
     * stops; any other stored value does nothing.
     */
    public static void plotMapWithChoice(final Context context, Stop selectedStop,
                                         PreferencesUtil prefUtil, TextTCApp mainActivity) {
        if (PreferenceAccess.isNewMapsEnabled(context) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            viewVehicleMapActivity(context, selectedStop);
            return;
        }

        prefUtil.setupPrefs(context);
        String choice = prefUtil.getMapChoice();
        if (choice.compareTo("letMeChoose") == 0) {
            makeRealtimeOrStopDialog(context, selectedStop, mainActivity);
        } else if (choice.compareTo("realtime") == 0) {
            showMapBasedOnStop(selectedStop, mainActivity, true);
        } else if (choice.compareTo("allStops") == 0) {
            showMapBasedOnStop(selectedStop, mainActivity, false);
        }

    }

    /**
     * Requires a stop with a latitude. A copy of the stop is handed over through SharedResources
     * rather than as Intent extras, so VehiclesMapActivity must read it from there.
     */
    public static void viewVehicleMapActivity(Context context, Stop selectedStop) {
        if (selectedStop == null || selectedStop.getLat() == null) {
            CrashReporter.report(new IllegalStateException("Stop was null during transition to VehiclesMapActivity."));
            Toast.makeText(context, "Please try again. If this error happens again, contact support.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent mapActivity = new Intent(context, VehiclesMapActivity.class);
        SharedResources.setStopToDisplayVehicles(selectedStop.copy());
        context.startActivity(mapActivity);
    }

    /**
     * Offers live vehicles or all stops. Each button dismisses the dialog, saves the choice only
     * if the checkbox is ticked, then switches to the map tab.
     */
    public static void makeRealtimeOrStopDialog(final Context context, final Stop selectedStop,
                                                final TextTCApp mainActivity) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.realtime_or_route_choice);
        dialog.setCancelable(true);
        dialog.setTitle("Realtime Vehicle Locations or Stops");

        final CheckBox chkboxChoice = (CheckBox) dialog.findViewById(R.id.checkbox_default_realtime_choice);
        chkboxChoice.setVisibility(View.VISIBLE);

        Button btnRealtime = (Button) dialog.findViewById(R.id.btn_realtime);
        btnRealtime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveChoiceForMap("realtime", chkboxChoice, context);
                showMapBasedOnStop(selectedStop, mainActivity, true);

            }
        });

        Button btnAllStop = (Button) dialog.findViewById(R.id.btn_allstops);
        btnAllStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveChoiceForMap("allStops", chkboxChoice, context);
                showMapBasedOnStop(selectedStop, mainActivity, false);
            }
        });

        dialog.show();

    }

    /**
     * An unticked box saves nothing, so the stored choice stays as it was and the dialog can
     * appear again next time.
     */
    protected static void saveChoiceForMap(String choice, final CheckBox chkboxChoice, Context context) {

        if (chkboxChoice.isChecked()) {
            final PreferencesUtil prefUtil = PreferencesUtil.instance(context);
            prefUtil.setupPrefs(context);
            prefUtil.editMapChoice(choice);
        }
    }

    /**
     * Counts uses up to 200 and always shows a toast. Example: with 199 uses it bumps the count to
     * 200, says 0 attempts remain and returns true; the next call sees 200 and returns false with
     * the upgrade message.
     */
    private static boolean isTimerDemoable(Context context) {
        final PreferencesUtil prefUtil = PreferencesUtil.instance(context);
        prefUtil.setupPrefs(context);
        String m = "";
        boolean doable = false;
        if (PreferencesUtil.getNumTimerUsed() < 200)
        {
            prefUtil.editNumTimerUsed();
            int triesLeft = 200 - PreferencesUtil.getNumTimerUsed();
            m = String.format(
                    "You have %s more attempt(s) to use this feature. Upgrade to PRO remove this limit.", triesLeft);
            doable = true;
        } else {
            m = "Upgrade to PRO use this timer countdown, remove ads, and unlock more features.";
        }
        Toast.makeText(context, m, Toast.LENGTH_LONG).show();
        return doable;

    }

    /**
     * Only one countdown at a time: the stored Intent on UTIL_INSTANCE blocks a second timer until
     * StopTimer clears it.
     */
    public static void setTimerOuter(Stop selectedStop, Context context, Button btnSetTimer, String vid) {
        if (selectedStop != null) {
            if (UTIL_INSTANCE.getIntent() == null) {
                makeTimerDialog(context, selectedStop, btnSetTimer, vid);
            } else {
                Toast.makeText(context, "There's already a count down for a stop. Cancel if needed.",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Stop hasn't been selected.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the service with the same Intent that started it and clears it, so setTimerOuter
     * allows a new timer; the button icon returns to the timer image.
     */
    public static boolean StopTimer(Context context, Button btnSetTimer) {
        // End timer if there's one going.
        Intent stopTimer = UTIL_INSTANCE.getIntent();
        if (stopTimer != null) {
            context.stopService(stopTimer);
            UTIL_INSTANCE.setIntent(null);
            if (null != btnSetTimer) {
                btnSetTimer.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.timer));
            }
            Toast.makeText(context, "Notification will be cancelled in a few seconds.",
                    Toast.LENGTH_SHORT).show();
            return true;
        } else {
            Toast.makeText(context, "No timers to stop", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * The confirm button sends through SmsSender using the trimmed stop id; codeMsg only appears
     * in the info text.
     */
    public static void makeSMSConfirmDialog(final Context context, final Stop stop, String codeMsg) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirm_text);
        dialog.setCancelable(true);
        dialog.setTitle("Confirmation SMS to TTC");

        final CheckBox chkboxChoice = (CheckBox) dialog.findViewById(R.id.checkbox_sms_remember_choice);
        final TextView smsInfo = (TextView) dialog.findViewById(R.id.text_sms_info);
        smsInfo.setText(Html.fromHtml(getStopInfo(stop, codeMsg)));
        Button buttonSend = (Button) dialog.findViewById(R.id.button_send_text);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveChoiceForSMS(chkboxChoice, context);
                SmsSender.sendSmsForPredictions(context, stop.getStopId().trim());
            }
        });

        Button buttonCancel = (Button) dialog.findViewById(R.id.button_cancel_send_text);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Stop name and direction are placed into the HTML unescaped; the code line is added only for
     * a non-empty codeMsg.
     */
    private static String getStopInfo(Stop stop, String codeMsg) {
        String stopInfo = "<b>Stop:</b> " + stop.getName() + "<br><b>Route:</b> " + stop.getDirection() + "<br>";
        if (codeMsg != null && codeMsg.compareTo("") != 0) {
            stopInfo += "<b>Code:</b> " + codeMsg;
        }
        return stopInfo;
    }

    public static void makeDetailsDialog(Context context, Stop stop) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.details);
        dialog.setCancelable(true);
        dialog.setTitle("Details");

        final TextView dialogText = (TextView) dialog.findViewById(R.id.text_details_info);
        dialogText.setText(stop.getDirectionDetailed() + "\n");

        dialog.show();
    }

    /**
     * Map marker dialog with three actions: open similar stops, toggle favourite, or show the stop
     * in the find tab.
     */
    public static void makeDetailsDialogForMap(final Context context, final Stop stop, final TextTCApp mainActivity) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.details_map);
        dialog.setCancelable(true);
        dialog.setTitle(stop.getDirectionDetailed());

        final TextView dialogText = (TextView) dialog.findViewById(R.id.text_details_info);
        dialogText.setText(stop.getName());

        Button btnPredictions = (Button) dialog.findViewById(R.id.btn_get_prediction_map);
        btnPredictions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startSimilarStopActivity(context, stop);
                dialog.dismiss();

            }
        });

        final Button btnAddFav = (Button) dialog.findViewById(R.id.btn_add_to_fav_map);
        btnAddFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addFavouriteWithPrompt deletes an existing favourite right away, but for a new
                // one it only opens a prompt. This refresh therefore still shows the white icon
                // until the prompt's own handler turns it yellow.
                addFav(stop);
                refreshFavouriteIcon(dialog, stop, btnAddFav, context);
            }

            private void addFav(final Stop stop) {
                if (stop != null) {
                    addFavouriteWithPrompt(true, context, stop, btnAddFav);
                }

            }

        });

        refreshFavouriteIcon(dialog, stop, btnAddFav, context);

        Button btnMapFindTab = (Button) dialog.findViewById(R.id.btn_map_find_tab);
        btnMapFindTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowStopInFind(stop, mainActivity);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets the icon from the database state; a null stop leaves the button untouched. The dialog
     * argument is not read.
     */
    private static void refreshFavouriteIcon(Dialog dialog, Stop stop, Button btnAddFav, Context context) {
        boolean isFavourite = false;
        if (stop != null) {
            isFavourite = dh.isFavourited(stop);
            if (isFavourite) {
                Drawable addStop = context.getResources()
                        .getDrawable(R.drawable.addstopyellow);
                btnAddFav.setBackgroundDrawable(addStop);
            } else {
                Drawable addStop = context.getResources()
                        .getDrawable(R.drawable.addstopwhite);
                btnAddFav.setBackgroundDrawable(addStop);
            }

        }
    }

    /**
     * The views are looked up after show. The version label is prefixed by edition, and any
     * failure reading package info leaves the label at its layout default.
     */
    public static void makeAboutDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.about);
        dialog.setTitle("About");
        dialog.setCancelable(true);
        dialog.show();

        TextView contactLink = (TextView) dialog.findViewById(R.id.text_contact);
        contactLink.setMovementMethod(LinkMovementMethod.getInstance());
        contactLink.setText(Html.fromHtml("<a href=\"mailto:feedback@busapp.example\">Send Feedback</a>"));

        TextView likeLink = (TextView) dialog.findViewById(R.id.text_like_about);
        likeLink.setMovementMethod(LinkMovementMethod.getInstance());
        likeLink.setText(Html.fromHtml("<a href=\"https://www.facebook.com/examplepage\">Like</a> this app on Facebook"));

        TextView websiteLink = (TextView) dialog.findViewById(R.id.text_website);
        websiteLink.setMovementMethod(LinkMovementMethod.getInstance());
        websiteLink.setText(Html.fromHtml("<a href=\"https://www.busapp.example\">BusApp.example</a>"));

        try {
            TextView versionLabel = (TextView) dialog.findViewById(R.id.text_version);
            final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = "Version: " + pinfo.versionName;
            if (Constants.IS_PRO)
                version = "Donate/Pro " + version;
            else
                version = "Lite " + version;

            versionLabel.setText(version);
        } catch (Exception e) {
            // do nothing
        }
    }

    public static void makeTipDialogNew(Context context) {
        ChangeLog cl = new ChangeLog(context);
        cl.getFullLogDialog().show();
    }

    /**
     * timeElapsed is in whole seconds as computed by GetStopData; a null route is shown as ALL.
     */
    public static void makeHowLongItTookDialog(Context context, long timeElapsed, int stopsAdded, String specificRoute) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);

        String msg = "<big>Success</big><br><br>Great, you are up to date! Restarting the app is recommended.<br><br><small><b>Stops updated: </b>" + stopsAdded
                + "<br><b>Elapsed time (sec): </b>" + timeElapsed + "<br><b>Route(s): </b>" + ((specificRoute == null) ? "ALL" : specificRoute) + "<br></small>";
        adb.setMessage(Html.fromHtml(msg)).setCancelable(true).setPositiveButton("Okay",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog ad = adb.create();
        ad.show();

    }

    /**
     * Plain-text variant in a scroll view; not HTML.
     */
    public static void makeHowLongItTookDialogOld(Context context, long timeElapsed, int stopsAdded) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String keepAppAlive = "Duration: " + timeElapsed + " sec\nStops added: " + stopsAdded + " \nSuccessfully updated TTC data. Newly updated route will appear at the bottom of the route list after restarting app.\n\nIf updating was a mistake, you can revert to the original TTC data via settings Backup & Restore.";

        ScrollView scrollView = new ScrollView(context
                .getApplicationContext());
        TextView keepAppAliveText = new TextView(context
                .getApplicationContext());
        keepAppAliveText.setText(keepAppAlive);
        keepAppAliveText.setTextSize(14);
        keepAppAliveText.setPadding(8, 8, 8, 8);

        scrollView.addView(keepAppAliveText);

        alertDialog.setTitle("Success!");
        alertDialog.setView(scrollView);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Title and body come from string resources, shown as plain text in a scroll view.
     */
    public static void makeTipDialog(Context context) {
        final Resources res = context.getResources();
        String title = res.getString(R.string.whatsNewTitle);
        String text = res.getString(R.string.whatsNewText);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        ScrollView scrollView = new ScrollView(context
                .getApplicationContext());
        TextView peakHoursText = new TextView(context
                .getApplicationContext());
        peakHoursText.setText(text);
        peakHoursText.setTextSize(14);
        peakHoursText.setPadding(8, 8, 8, 8);

        scrollView.addView(peakHoursText);

        alertDialog.setTitle(title);
        alertDialog.setView(scrollView);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Saves favourites to preferences first, then asks BackupFavouritesManager to request a file
     * for the external backup.
     */
    public static void saveFavourites(Activity task) {
        FavouritePreferencesManager.saveFavs(task);
        BackupFavouritesManager.requestFileForBackup(task);
    }

    /**
     * Returns true as soon as the confirmation is shown, before the user answers; favourites are
     * deleted only from the positive button.
     */
    public static boolean deleteAllStops(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Confirm Delete")
                .setMessage("Do you want to delete all your favourite stops?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dh.deleteAllFav();
                    }
                }).setNegativeButton(android.R.string.no, null).show();

        return true;
    }

    /**
     * One line per stop using the DELIM separator and a trailing newline; an empty list gives an
     * empty string.
     */
    public static String transformFavsToText(ArrayList<Stop> favStops) {
        String dataToStore = "";
        for (Stop stop : favStops) {
            dataToStore += stop.getTextDelimitedFormat(DELIM) + "\n";
        }

        return dataToStore;
    }

    /**
     * Mounted means readable and writable, mounted read-only means readable only, and any other
     * state means neither; the results go into the two fields below.
     */
    static void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
    }

    static boolean mExternalStorageAvailable = false;

    static boolean mExternalStorageWriteable = false;

    /**
     * Stores the ticked state of the dialog's checkbox as the SMS confirmation preference, which
     * sendSMSWithConfirmation reads next time.
     */
    protected static void saveChoiceForSMS(final CheckBox chkboxChoice, Context context) {
        final PreferencesUtil prefUtil = PreferencesUtil.instance(context);
        prefUtil.setupPrefs(context);
        prefUtil.editSMSConfirmation(chkboxChoice.isChecked());
    }

    /**
     * Shows the confirmation dialog when the preference is set; otherwise sends immediately
     * through SmsSender.
     */
    public static void sendSMSWithConfirmation(Context context, Stop stop) {
        final PreferencesUtil prefUtil = PreferencesUtil.instance(context);
        prefUtil.setupPrefs(context);
        final String codeMsg = getCodeMsg(stop);

        if (prefUtil.isChkboxPrefSMSConfirmation()) {
            makeSMSConfirmDialog(context, stop, codeMsg);
        } else {
            SmsSender.sendSmsForPredictions(context, stop.getStopId().trim());
        }
    }

    public static void findPredictionsWithChoice(Context context, Stop selectedStop, TextTCApp mainActivity) {
        ShowStopInFind(selectedStop, mainActivity);
    }

    /**
     * Example: "504-King" returns "504". "X12" has no dash, so its digits "12" are returned. "0"
     * yields digits whose value is not positive, so "" is returned with no dialog. "abc" strips to
     * "", parseInt throws, and the corrupt-data dialog is shown before "" is returned.
     */
    public static String extractTag(String selectedRoute, Activity task) {
        String route = "";
        try {
            if (selectedRoute.contains("-")) {
                route = selectedRoute.split("-")[0];
            } else {
                throw new Exception("Invalid route raw string");
            }
        } catch (Exception e) {
            try {
                String digits = stripNonDigits(selectedRoute);
                if (Integer.parseInt(digits) > 0) {
                    return digits;
                }
            } catch (Exception e2) {
                CorruptDataDialog.buildAlertMessageRouteDataCorrupt(task);
            }
        }

        return route;
    }

    public static boolean dbHasFavs() {
        return dh.isThereFavs();
    }

    public void setSwitchedTonearestStops(boolean switched) {
        this.SwitchedTonearestStops = switched;
    }

    public boolean isSwitchedTonearestStops() {
        return SwitchedTonearestStops;
    }

    public void setNearestStops(ArrayList<Item> listviews) {
        this.NearestStops = listviews;
    }

    public ArrayList<Item> getNearestStops() {
        return NearestStops;
    }

    /**
     * Whitespace-only text is not treated as empty.
     */
    public static boolean IsNullOrEmpty(String text) {
        if (text == null || text.compareTo("") == 0) {
            return true;
        }
        return false;
    }

    public void setSelectedDirectionObj(Direction selectedDirectionObj) {
        this.selectedDirectionObj = selectedDirectionObj;
    }

    public Direction getSelectedDirectionObj() {
        return selectedDirectionObj;
    }

    public void setSelectedStopToFind(Stop selectedStopToFind) {
        this.selectedStopToFind = selectedStopToFind;
    }

    public Stop getSelectedStopToFind() {
        return selectedStopToFind;
    }

    /**
     * Stores the stop for the find tab and switches to tab 1. If the nearby map's similar-stops
     * view is open, its markers are invalidated so they redraw. A null stop still gets stored and
     * the tab still switches after the toast.
     */
    public static void ShowStopInFind(Stop selectedStop, TextTCApp mainActivity) {
        if (selectedStop == null) {
            Toast.makeText(mainActivity, "Stop is null. Please report to developer.", Toast.LENGTH_SHORT).show();
        }
        UTIL_INSTANCE.setSelectedStopToFind(selectedStop);
        mainActivity.switchTabNotNearest(1);
        if (NearbyMapActivity.isOpenedSimilarStopsActivity()) {

            Log.w("NearbyMapActivityTag", "Invalidating stop markers");
            NearbyMapActivity.invalidateStopMarkers();

        }
    }

    public void setRealTime(boolean isRealtime) {
        this.isRealTime = isRealtime;
    }

    public boolean isRealTime() {
        return isRealTime;
    }

    /**
     * A null stop keeps the previous direction but clears stopToMap; the map tab at index 3 reads
     * these three fields.
     */
    public static void showMapBasedOnStop(Stop selectedStop, TextTCApp mainActivity, boolean isRealTime) {
        if (selectedStop != null) {
            Direction newDir = new Direction(selectedStop.getDirection(), selectedStop.getRouteTag());
            UTIL_INSTANCE.setSelectedDirectionObj(newDir);
        }
        UTIL_INSTANCE.setRealTime(isRealTime);
        UTIL_INSTANCE.setStopToMap(selectedStop);
        mainActivity.switchTab(3);
    }

    /**
     * Only sources 1 through 5 are applied as the volume-control stream; 0 or anything from 6 up
     * leaves the activity's default.
     */
    public static void setVolumeStream(Activity task) {
        if (PreferencesUtil.getVolumeNotificationSource() > 0 && PreferencesUtil.getVolumeNotificationSource() < 6) {
            task.setVolumeControlStream(PreferencesUtil.getVolumeNotificationSource());
        }
    }

    /**
     * Warns when the ringer is silent and announcements use the ring stream. It then packs the
     * stop's fields, interval and vehicle id into an Intent for TimerService and starts it through
     * WakefulIntentService so the device stays awake for the work. The returned Intent is what
     * StopTimer later passes to stopService. A null virtualID is sent as an empty string, and the
     * precise flag is sent as a string.
     */
    public static Intent setTimer(Stop selectedStop, Context context, int everyXMinute, String virtualID) {
        GoogleAnalyticsHelper.trackEvent("set_timer");
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT && PreferencesUtil.getVolumeNotificationSource() == AudioManager.STREAM_RING) {
            final String msg = "Warning: Turn off silent mode (ringer) to hear voice announcements. Use volume controls to enable voice countdown.";
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

        Intent toTimerService = new Intent(context, TimerService.class);
        String vehicleNumber = (virtualID == null) ? "" : virtualID;
        toTimerService.putExtra("PARAM_V_ID", vehicleNumber);

        toTimerService.putExtra("PARAM_STOP_ID", selectedStop.getStopId());
        toTimerService.putExtra("PARAM_NAME", selectedStop.getName());
        toTimerService.putExtra("PARAM_CODE", selectedStop.getCode());
        toTimerService.putExtra("PARAM_LON", selectedStop.getLon());
        toTimerService.putExtra("PARAM_LAT", selectedStop.getLat());
        toTimerService.putExtra("PARAM_TAG", selectedStop.getTag());
        toTimerService.putExtra("PARAM_DIRECTION", selectedStop.getDirection());
        toTimerService.putExtra("PARAM_STOP_TAG", selectedStop.getRouteTag());
        toTimerService.putExtra("PARAM_CUSTOM_NAME", selectedStop.getCustomName());

        toTimerService.putExtra("PARAM_TIME", everyXMinute);
        toTimerService.putExtra("PARAM_USE_PRECISE", Boolean.toString(selectedStop.isUsesPreciseStopCode()));
        toTimerService.putExtra("PARAM_DIR_DETAILED_NET", selectedStop.getDirectionDetailedNet(false));

        WakefulIntentService.sendWakefulWork(context, toTimerService);

        return toTimerService;
    }

    /**
     * Picker dialog for the countdown interval, starting at 1, with a sound checkbox. OK proceeds
     * only when alarm and notification permissions are already granted; otherwise it returns and
     * leaves the dialog open.
     */
    public static void makeTimerDialog(final Context context, final Stop selectedStop, final Button btnSetTimer,
                                       final String vid) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.picker_dialog);
        dialog.setCancelable(true);
        dialog.setTitle("Set Timer");
        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.picker);
        np.setCurrent(1);

        final PreferencesUtil prefUtil = PreferencesUtil.instance(context);
        prefUtil.setupPrefs(context);
        final CheckBox chk = (CheckBox) dialog.findViewById(R.id.checkBoxNotificationSound);
        chk.setChecked(PreferencesUtil.isDoDingDong());
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button,
                                         boolean isChecked) {
                // The sound preference is saved on every toggle, even if the user then cancels.
                prefUtil.editDingdong(isChecked);

            }
        });

        Button btnOK = (Button) dialog.findViewById(R.id.okPicker);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Activity activity = (Activity) context;
                if (!AlarmPermissionUtil.hasPermission(activity) || !NotificationPermissionUtil.hasPermission(activity)) {
                    return;
                }
                dialog.dismiss();
                int value = np.getCurrent();
                // Only values 0 through 49 start a timer; other values just close the dialog.
                if (value > -1 && value < 50) {
                    if (context instanceof Activity) {
                        MaybeShowAdmobAd((Activity) context);
                    }
                    GoogleAnalyticsHelper.trackEvent("track_vehicle");
                    // Stored on UTIL_INSTANCE so setTimerOuter and StopTimer can see that a
                    // countdown is running.
                    UTIL_INSTANCE.setIntent(setTimer(selectedStop, context, value, vid));
                    if (null != btnSetTimer)
                        btnSetTimer.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cancel_timer));
                }

            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.cancelPicker);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();

    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setStopToMap(Stop stopToMap) {
        this.stopToMap = stopToMap;
    }

    public Stop getStopToMap() {
        return stopToMap;
    }

    /**
     * Collects a free-text reason in an input field; OK hands it to sendReport, and a null stop
     * only shows a toast.
     */
    public static void sendStopErrorReport(final TextTCApp mainActivity, final Stop selectedStop) {

        if (selectedStop == null) {
            Toast.makeText(mainActivity, "Please select a stop first.", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

        alert.setTitle("Error Report");
        alert.setMessage(Html.fromHtml("Reporting " + selectedStop.getDirectionDetailed() + "<br><b>" + selectedStop.getName()
                + "</b>.<br><br>Please enter a reason for this report.<br><br><small>Please note: Before reporting an error, ensure your internet connection is working. Also note that some stops aren't active at certain times and that some stops do not support arrival times at all, most typically 'at station' stops.</small>"));

        // Set an EditText view to get user input
        final EditText input = new EditText(mainActivity);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText();
                sendReport(mainActivity, selectedStop, value.toString());

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelled
            }
        });

        alert.show();
    }

    /**
     * Builds an email with the stop's details and app version and opens a chooser; the recipient
     * comes from string resources. Without an email app, a toast is shown.
     */
    private static void sendReport(TextTCApp mainActivity, Stop selectedStop, String reason) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mainActivity.getResources().getString(R.string.email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Stop Error: " + selectedStop.getQuickInfo());
        String text = "I would like to report a problem with the following stop\n\n";
        text += "Route: " + selectedStop.getRouteTag() + "\n";
        text += "Direction: " + selectedStop.getDirectionDetailed() + "\n";
        text += "Stop name: " + selectedStop.getName() + "\n";
        text += "Stop ID: " + selectedStop.getStopId() + "\n";
        String version = "";
        if (Constants.IS_PRO) {
            version += "Pro/Donate ";
        }
        try {
            final PackageInfo pinfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            version += pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        text += "Version: " + version + "\n";
        text += "Your reason: " + reason;
        intent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            mainActivity.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mainActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reports whether Wi-Fi is switched on through isWifiEnabled, not whether a network is
     * connected; any failure returns false.
     */
    public static boolean isConnectedToWifi(final Context context) {
        try {
            final WifiManager mWifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager == null)
                return false;
            return mWifiManager.isWifiEnabled();
        } catch (final Exception ex) {
        }
        return false;
    }

    /**
     * Runs on the shared thread pool so tasks run in parallel. If the pool rejects the task, the
     * rejection is reported and the task is retried with execute, which uses AsyncTask's default
     * executor; a second failure is only reported.
     */
    public static <T> void executeAsyncTask(
            AsyncTask<T, ?, ?> asyncTask,
            T... params) {
        try {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch (RejectedExecutionException execEx) {
            // the thread pool rejected the task; fall back to the serial executor.
            CrashReporter.report(execEx);
            try {
                asyncTask.execute(params);
            } catch (Exception e) {
                CrashReporter.report(e);
            }
        }
    }

    /**
     * Example: ["a", "b", "c"] with "," gives "a,b,c"; an empty collection gives "". Order follows
     * the collection's iterator.
     */
    public static String join(AbstractCollection<String> s, String delimiter) {
        StringBuffer buffer = new StringBuffer();
        Iterator<String> iter = s.iterator();
        if (iter.hasNext()) {
            buffer.append(iter.next());
            while (iter.hasNext()) {
                buffer.append(delimiter);
                buffer.append(iter.next());
            }
        }

        return buffer.toString();
    }

    /**
     * The page name is appended to the support URL unencoded; the View argument is not read.
     */
    public static void showSupportWebsite(View v, Context context, String page) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://www.bussupport.example/support/"
                        + page));
        context.startActivity(browserIntent);

    }

    /**
     * Replaces the database with the packaged copy while keeping favourites. Favourites are read
     * first (a failure is only logged), saved to preferences through CONTEXT, the database is
     * created and opened, each favourite is re-inserted with failures ignored, and the delta and
     * heavy sync dates are reset. A create failure becomes an Error, and an open failure rethrows
     * the SQLException; CONTEXT must be set.
     */
    public static void copyPremadeDB() throws Error {
        // Grab favs before updating db.
        ArrayList<Stop> oldFavs = null;

        try {
            oldFavs = Util.dh.selectFavStops(null, null);
        } catch (Exception e) {
            Log.e("TNT", e.toString(), e);
        }
        FavouritePreferencesManager.saveFavs(CONTEXT);

        final DataHelper dbHelper = dh;

        try {
            dbHelper.createDataBase();
        } catch (final IOException ioe) {
            CrashReporter.log(ioe);
            CrashReporter.report(ioe);
            throw new Error("Unable to create database");
        }

        try {
            dbHelper.openDataBase();
        } catch (final SQLException sqle) {
            CrashReporter.log(sqle);
            CrashReporter.report(sqle);
            throw sqle;
        }

        if (oldFavs != null && oldFavs != null && oldFavs.size() > 0) {
            for (int i = 0; i < oldFavs.size(); i++)
                try {
                    Util.dh.insertFavStop(oldFavs.get(i));
                } catch (Exception e) {
                }
        }

        // Resetting both last-synced dates clears the record of earlier syncs against the old
        // data; a failure only raises a debug notification.
        try {
            DataSyncSettings dataSyncSettings = new DataSyncSettings(CONTEXT);
            dataSyncSettings.resetDateLastSyncedDeltas();
            dataSyncSettings.resetDateLastSyncedHeavy();
        } catch (Exception e) {
            DebuggerTools.showGenericNotification("Cannot reset sync date (delta + heavy) when copying data", CONTEXT);
        }
    }

    /**
     * Geographic midpoint of two coordinates, returned as {lat, lon} in degrees.
     */
    public static double[] midPoint(double lat1, double lon1, double lat2, double lon2) {
        double dLon = Math.toRadians(lon2 - lon1);
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double lon1Rad = Math.toRadians(lon1);

        double bx = Math.cos(lat2Rad) * Math.cos(dLon);
        double by = Math.cos(lat2Rad) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(lat1Rad) + Math.sin(lat2Rad),
                Math.sqrt((Math.cos(lat1Rad) + bx) * (Math.cos(lat1Rad) + bx) + by * by));
        double lon3 = lon1Rad + Math.atan2(by, Math.cos(lat1Rad) + bx);

        return new double[]{Math.toDegrees(lat3), Math.toDegrees(lon3)};
    }

    public static String getCurrentTimeStamp() {
        // 24-hour local time in the default locale and time zone, for example 14:05:09.
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    /**
     * Follows the first vehicle of the given stop along the list of stops, starting at the stop with
     * the same name, and stops at the first stop with no prediction for that vehicle.
     */
    public static ArrayList<Stop> getFutureStopsWithTimes(Stop selectedStop, ArrayList<Stop> stops) {
        String firstVehicle = selectedStop.getFirstVehicle();
        String name = selectedStop.getName();
        int size = stops.size();
        ArrayList<Stop> futureStops = new ArrayList<Stop>();
        boolean found = false;
        for (int i = 0; i < size; i++) {
            Stop stop = stops.get(i);
            if (found || stop.getName().compareTo(name) == 0) {
                // A null direction asks for all branches so the vehicle can be found whichever
                // branch it runs on.
                SubPrediction subPrediction = findPredictionNet(stop, null)
                        .getSubPredByVehicleIDNoSort(firstVehicle);
                if (subPrediction == null) {
                    return futureStops;
                }
                stop.setSubP(subPrediction);
                futureStops.add(stop);
                found = true;
            }
        }
        return futureStops;
    }

    /**
     * Walks the enabled providers in reverse list order and returns the first non-null last-known
     * fix, or null if none. A SecurityException is logged and rethrown so the caller can ask for
     * permission; other failures return null.
     */
    @Deprecated
    public static Location getLastLocation(Context context) throws SecurityException {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getProviders(true);
            Location location = null;
            for (int i = providers.size() - 1; i >= 0; i--) {
                location = locationManager.getLastKnownLocation(providers.get(i));
                if (location != null) {
                    return location;
                }
            }
            return location;
        } catch (SecurityException e) {
            Log.e("Util", e.getMessage());
            throw e;
        } catch (Exception e) {
            Log.e("Util", e.getMessage());
            return null;
        }
    }

    /**
     * Records tab switches until the list holds 4 entries, skipping a repeat of the last tab.
     * Example: visiting 0, 0, 1, 3, 1, 2 stores [0, 1, 3, 1] and then ignores 2. A null tracker or
     * any exception is ignored.
     */
    public static void trackTab(SharedResources resources, int tab) {
        try {
            if (resources.tabTracker != null) {
                int size = resources.tabTracker.size();
                if (size != 4) {
                    if (size > 0) {
                        // only record the tab when it differs from the last one tracked
                        if (resources.tabTracker.get(size - 1).intValue() != tab) {
                            resources.tabTracker.add(Integer.valueOf(tab));
                        }
                    } else {
                        resources.tabTracker.add(Integer.valueOf(tab));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shares a plain-text summary through a chooser; if any argument is null, nothing happens.
     */
    public static void sendStopInfo(TextTCApp mainActivity, Stop stop, String predictionText) {
        if (mainActivity != null && stop != null && predictionText != null) {
            String text = "Predictions for " + stop.getRouteTag() + " " + stop.getDirectionShort() + " " + stop.getName()
                    + ": " + predictionText + " generated by Transit Now Toronto app";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            mainActivity.startActivity(Intent.createChooser(intent, "Share Text"));
        }
    }

    /**
     * Background route data sync with a non-cancellable progress dialog. doInBackground either
     * rebuilds routes from the network feed (old method) or copies the premade database while
     * keeping favourites. onPostExecute picks the start tab, reports the result, and notifies Find
     * when a single route was updated.
     */
    public class GetStopData extends AsyncTask<Void, Void, Void> {

        private final ProgressDialog dialog;
        long timeTaken = 0;
        int stopsInserted = 0;
        int routesInserted = 0;
        boolean backUpDB = true;
        boolean reportEnabled = false;
        String specificRouteToUpdate = null;
        private Context context;
        private TabHost tabHost;

        /**
         * backupAfterUpdate also becomes backUpDB; specificRouteToUpdateId limits the sync to one
         * route, and null means all routes.
         */
        public GetStopData(
                Context context,
                TabHost tabHost,
                boolean backupAfterUpdate,
                boolean reportEnabled,
                String specificRouteToUpdateId) {
            this.context = context;
            this.dialog = new ProgressDialog(context);
            if (backupAfterUpdate || (specificRouteToUpdateId != null && specificRouteToUpdateId.length() > 0))
                this.dialog.setMessage("Loading TTC data. Please do not exit app.");
            else
                this.dialog.setMessage("Loading TTC data. Please do not exit app.\n\nThis may take a couple minutes.\n\nHave you checked out the new 2021 edition of Transit Now in the Play store?\n\nAlso check out Cycle Now app for your bike share needs and our voice apps on the Google Assistant.");
            this.dialog.setTitle("Syncing Stop Data");
            this.dialog.setCancelable(false);
            this.tabHost = tabHost;
            this.backUpDB = backupAfterUpdate;
            this.reportEnabled = reportEnabled;
            this.specificRouteToUpdate = specificRouteToUpdateId;
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        /**
         * Runs on the UI thread after the sync. Tab 0 is chosen when favourites exist, otherwise
         * tab 1. With reportEnabled a statistics dialog is shown, otherwise a toast; a
         * single-route update started from Find calls back onFinishUpdatingRoute.
         */
        @Override
        protected void onPostExecute(final Void unused) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                CrashReporter.report(e);
            }

            if (tabHost != null) {
                if (Util.dbHasFavs()) {
                    tabHost.setCurrentTab(0);
                } else {
                    tabHost.setCurrentTab(1);
                }

            }
            if (!reportEnabled) {
                if (context != null) {
                    Toast.makeText(context, "Route update successful", Toast.LENGTH_LONG).show();
                }
            } else {
                Log.d("Util", String.format("DB REPORT route: %s\nstop: %s", routesInserted, stopsInserted));
                makeHowLongItTookDialog(context, timeTaken, stopsInserted, specificRouteToUpdate);
            }

            if (specificRouteToUpdate != null && specificRouteToUpdate.length() > 0 && context instanceof Find) {
                Find find = (Find) context;
                find.onFinishUpdatingRoute(specificRouteToUpdate);
            }

        }

        /**
         * Looper.prepare throws if this pool thread already has a Looper from an earlier task;
         * that case is only logged and the sync goes on. The myLooper result is discarded.
         */
        @Override
        protected Void doInBackground(final Void... unused) {
            try {
                Looper.myLooper();
                Looper.prepare();
            } catch (Exception e) {
                try {
                    Log.w("Database", "Looper prep failed!");
                } catch (Exception e1) {
                    CrashReporter.report(e1);
                    return null;
                }
            }

            try {
                if (DataHelper.USE_OLD_DB_METHOD) {
                    long start = System.currentTimeMillis();

                    List<String> routeTags = null;
                    // A null route means a full sync, so the route list is fetched from the feed
                    // first.
                    if (specificRouteToUpdate == null) {
                        routeTags = getRoutesFromNet();
                    } else {
                        routeTags = new ArrayList<>();
                        routeTags.add(specificRouteToUpdate);
                    }

                    if (routeTags != null && !routeTags.isEmpty()) {
                        RouteConfigValue dataFromXml = getRoutesFromXML(routeTags);

                        if (dataFromXml != null) {
                            ArrayList<Route> rawRoutes = dataFromXml.getRouteConfigs();
                            // Requiring one config per requested tag means a single failed route
                            // aborts the whole sync instead of saving a partial set;
                            // routesAreLegit adds a content check.
                            if (rawRoutes != null && !rawRoutes.isEmpty() && rawRoutes.size() == routeTags.size()
                                    && DataSyncProcessor.routesAreLegit(rawRoutes)) {
                                // The purge, directions and route and stop rows go in as one
                                // transaction. The sync reaches setTransactionSuccessful only after
                                // all inserts have returned; a throw ends it without them.
                                DataHelper.db.setLockingEnabled(false);
                                DataHelper.db.beginTransaction();
                                try {
                                    if (specificRouteToUpdate != null) {
                                        purgeRoute(specificRouteToUpdate);
                                    }
                                    for (Direction direction : dataFromXml.getDirections()) {
                                        dh.insertDirection(direction);
                                    }

                                    // deleteAll is true only for a full sync, which wipes existing
                                    // rows and writes a version row; a single-route sync relies on
                                    // the purge above.
                                    stopsInserted = updateDBWithRoutes(rawRoutes, context, specificRouteToUpdate == null);
                                    this.routesInserted = rawRoutes.size();
                                    long end = System.currentTimeMillis();
                                    // Whole seconds via integer division, so 83,400 ms becomes 83.
                                    long elapsed = (end - start) / 1000;
                                    timeTaken = elapsed;

                                    Log.w("Database", "Time get db info: " + elapsed);
                                    DataHelper.db.setTransactionSuccessful();
                                } finally {
                                    // Runs even when an insert throws, so the transaction always
                                    // ends and locking is turned back on; the exception then
                                    // reaches the outer catch and is reported.
                                    DataHelper.db.endTransaction();
                                    DataHelper.db.setLockingEnabled(true);
                                }

                                // Reached only when the transaction block returned normally.
                                if (specificRouteToUpdate == null) { // only update version if all routes are updated
                                    dh.updateVersion(DataHelper.MY_DB_VERSION);
                                    Log.i("TNT-Debug", "Setting version of DB to 161");
                                }
                            } else {
                                CrashReporter.report(new IllegalStateException("Route configs were empty or did not match the route list during data sync."));
                            }
                        } else {
                            CrashReporter.report(new IllegalStateException("routeConfigValue was null."));
                        }
                    } else {
                        CrashReporter.report(new IllegalStateException("Simple route list was empty during data sync."));
                    }


                    // With backUpDB the database file is copied out and the flags stay as they
                    // are. Otherwise the old method is switched off, and a full sync also clears
                    // the update-required flag and reloads favourites. This step runs after both
                    // the success and the reported-failure paths above.
                    if (backUpDB) {
                        try {
                            backupDatabase();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        DataHelper.USE_OLD_DB_METHOD = false;
                        if (specificRouteToUpdate == null) {
                            TextTCApp.UPDATE_DB_REQUIRED = false;
                            DatabaseManager.loadFavouritesFromMemory();
                        }

                    }
                    return null;
                }

                // copy over premade db
                // Grab favs before updating db.
                ArrayList<Stop> oldFavs = dh.selectFavStops(null, null);

                DataHelper dbHelper = dh;

                try {
                    dbHelper.createDataBase();
                } catch (IOException ioe) {
                    throw new Error("Unable to create database");
                }

                try {
                    dbHelper.openDataBase();
                } catch (SQLException sqle) {
                    throw sqle;
                }

                if (oldFavs != null && oldFavs.size() > 0) {
                    for (int i = 0; i < oldFavs.size(); i++)
                        dh.insertFavStop(oldFavs.get(i));
                }
            } catch (Exception e) {
                CrashReporter.report(e);
            }

            return null;
        }

    }


    /**
     * Loads one stop's prediction without a dialog and shows it in one of three ways. With
     * quickStopView false it uses the quick view. With quickStopView true and similarStop false it
     * uses the find tab and also writes the SMS format into lastPred. With both true it uses the
     * similar-stops list.
     */
    public class GetPredictionNoDialog extends AsyncTask<Void, Void, Void> {
        private final Stop selectedStop;
        private final String dirDetailed;
        private final ProgressBar progressBar;
        private final boolean hasMoreInfo;
        private final boolean hasDue;
        private final boolean hasEvenMoreInfo;
        private final boolean isSimple;

        TextView txtPrediction;
        private Context context;
        private Prediction prediction;
        private TextView lastPred;
        private Button btnChosenDir;

        public GetPredictionNoDialog(
                final Context context,
                final Stop selectedStop,
                final ProgressBar progressBar,
                final TextView txtPrediction,
                boolean quickStopView,
                boolean similarStop,
                boolean hasDue,
                String dirDetailed,
                TextView lastPred,
                Button dirButton,
                boolean isSimple) {
            this.context = context;
            this.selectedStop = selectedStop;

            this.progressBar = progressBar;
            this.txtPrediction = txtPrediction;
            this.hasMoreInfo = quickStopView;
            this.hasEvenMoreInfo = similarStop;
            this.hasDue = hasDue;
            this.dirDetailed = dirDetailed;
            this.lastPred = lastPred;
            this.btnChosenDir = dirButton;
            this.isSimple = isSimple;
        }

        @Override
        protected void onPreExecute() {
            // In quick view both text views are hidden while loading, so lastPred must be non-null
            // in that mode.
            if (!hasMoreInfo) {
                txtPrediction.setVisibility(View.GONE);
                lastPred.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // With a null stop the prediction stays null; onPostExecute then throws inside its try
            // and only hides the progress bar.
            if (selectedStop != null) {
                this.prediction = findPredictionNet(selectedStop, dirDetailed);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            try {
                if (!hasMoreInfo) {
                    showInQuickView();
                } else {
                    if (!hasEvenMoreInfo) {
                        showInFindTab();
                        if (lastPred != null) {
                            lastPred.setText(prediction.getSMSFormat());
                        }

                    } else {
                        showInSimilarStops();
                    }
                }
                progressBar.setVisibility(View.GONE);

                // Remembers the first vehicle for getFutureStopsWithTimes. With no sub-prediction
                // at index 0 this throws, and the catch below hides the progress bar again.
                selectedStop.setFirstVehicle(prediction.getSubPredAt(0).getVehicle());

            } catch (Exception e) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        private void showInSimilarStops() {
            final CharSequence output = prediction.getTimes(hasDue);
            Spanned result = Html.fromHtml(output.toString());
            txtPrediction.setText(result);
        }

        /**
         * Greys out the text when it equals the no-prediction placeholder. Otherwise it labels the
         * direction button from the first sub-prediction's route title through filterDirection and
         * formatDirection, adding "*" in simple mode and "(LO)" when the layover flag is the
         * string "true". Simple mode with layover gives "*(LO)". The stop is also marked for the
         * realtime map.
         */
        private void showInFindTab() {
            CharSequence otherFormat = prediction.getPredictionsHorizontalFormat(
                    hasDue);

            txtPrediction.setText(otherFormat);
            if (otherFormat.toString().compareTo(NO_PREDICTION_HORIZONTALFORMAT) == 0) {
                txtPrediction.setTextColor(context.getResources().getColor(R.color.lightgrey));
            } else {
                try {
                    if (btnChosenDir != null && prediction.getSubPrediction().size() > 0) {
                        SubPrediction firstSubPrediction = prediction.getSubPrediction().get(0);

                        String extra = "";

                        if (isSimple) {
                            extra = "*";
                        }

                        if (firstSubPrediction.getAffectedByLayover().equalsIgnoreCase("true")) {
                            extra += "(LO)";
                        }

                        btnChosenDir.setText(formatDirection(filterDirection(firstSubPrediction.getRouteTile()) + extra));

                        if (UTIL_INSTANCE != null && selectedStop != null) {
                            UTIL_INSTANCE.setRealTime(true);
                            UTIL_INSTANCE.setStopToMap(selectedStop);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }


            }

        }

        private void showInQuickView() {
            setTextNewMulti();
            txtPrediction.setVisibility(View.VISIBLE);
            lastPred.setVisibility(View.VISIBLE);
        }

        /**
         * The first two predictions are rendered as HTML in black.
         */
        private void setTextNewMulti() {
            txtPrediction.setTextColor(context.getResources().getColor(R.color.black));
            String predictionText = prediction.getFirstTwoPrediction();
            txtPrediction.setText(Html.fromHtml(predictionText));
        }

        /**
         * Colours a single time by urgency: "Due", "1 min", "2 min" and "3 min" each get their own
         * colour, and any other text is green; matching ignores case.
         */
        private void setTextOldSingle(String timeTxt) {
            if (timeTxt.equalsIgnoreCase("Due")) {
                txtPrediction.setTextColor(context.getResources().getColor(R.color.quickPredRed));
            } else if (timeTxt.equalsIgnoreCase("1 min")) {
                txtPrediction.setTextColor(context.getResources().getColor(R.color.quickPredBeforeRed));
            } else if (timeTxt.equalsIgnoreCase("2 min")) {
                txtPrediction.setTextColor(context.getResources().getColor(R.color.quickPredOrange));
            } else if (timeTxt.equalsIgnoreCase("3 min")) {
                txtPrediction.setTextColor(context.getResources().getColor(R.color.quickPredYellow));
            } else {
                txtPrediction.setTextColor(context.getResources().getColor(R.color.quickPredGreen));
            }

            txtPrediction.setText(prediction.getFirstPrediction());

        }
    }

    /**
     * Fetches predictions for every route sharing the selected stop's id and shows them in the
     * predictions dialog, or rewrites the open dialog when refreshDialog is true.
     */
    public class GetPrediction extends AsyncTask<Void, Void, Void> {

        private final ProgressDialog dialog;
        boolean refreshDialog = false;
        boolean hasDue = false;
        private Context context;
        private Stop selectedStop;

        public GetPrediction(
                final boolean refreshDialog,
                final Context context,
                Stop selectedStop) {
            this.context = context;
            this.dialog = new ProgressDialog(context);
            this.dialog.setMessage("Loading. Please Wait...");
            this.refreshDialog = refreshDialog;
            this.selectedStop = selectedStop;
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        /**
         * Sends one network request per route sharing this stop id, one after another.
         * selectedStopPrediction is set only when a route tag matches, so with no match it keeps
         * its previous value.
         */
        @Override
        protected Void doInBackground(final Void... unused) {
            // The static list is replaced at the start of each run, which is what onPostExecute
            // and makePredictionsDialog then read.
            predictions = new ArrayList<Prediction>();

            String stopId = selectedStop.getStopId();

            ArrayList<Stop> stops = dh.selectStopsOnStopID(stopId);
            // Reversed so entries appear in the opposite order to the database query's results.
            Collections.reverse(stops);
            for (Stop stop : stops) {
                final Prediction pReturned = findPredictionNet(stop, null);
                predictions.add(pReturned);
                if (stop.getRouteTag().equals(selectedStop.getRouteTag())) {
                    selectedStopPrediction = pReturned;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                CrashReporter.report(e);
            }

            // The refresh path writes into the static text views of the dialog last built by
            // makePredictionsDialog instead of opening a new one.
            if (refreshDialog) {
                String strPredictions = "";
                for (Prediction item : predictions) {

                    if (!item.isHasData()) {
                        strPredictions = "<br><font color='grey'>N/A - Ensure you are connected to the internet and try again.</font><br>";
                        break;
                    }
                    // Every entry is labelled with the selected stop's direction text, not the
                    // direction of the route it belongs to.
                    String stopInfo = selectedStop.getDirectionShort().toString();
                    String stopDirectionDetailed = selectedStop.getDirectionDetailed();
                    strPredictions += item.getQuickStopInfo(stopInfo, stopDirectionDetailed) + "\n";
                    strPredictions += item.getTimes(hasDue) + "\n";
                }
                dialogPredictionDate.setText(selectedStopPrediction.getDate());
                dialogPredictionTimes.setText(Html.fromHtml(strPredictions));
            } else {
                makePredictionsDialog(selectedStopPrediction, context, selectedStop, predictions);
            }
            showingDialog = true;
        }
    }

    /**
     * Loads service alert text into STR_ALERTS in the background, then replaces the alerts dialog.
     * The alerts service is used first when the remote config allows it, and the scraped web page
     * otherwise or on failure.
     */
    public class GetAlerts extends AsyncTask<Void, Void, Void> {

        private final ProgressDialog dialog;
        private Context context;
        private RemoteAppConfig remoteAppConfig;
        boolean refreshDialog = false;

        public GetAlerts(
                final boolean refreshDialog,
                final Context context,
                RemoteAppConfig remoteAppConfig) {
            this.context = context;
            this.dialog = new ProgressDialog(context);
            this.dialog.setMessage("Loading. Please Wait...");
            this.refreshDialog = refreshDialog;
            this.remoteAppConfig = remoteAppConfig;
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Void doInBackground(final Void... unused) {
            // remoteAppConfig must be non-null here. Any exception from the alerts service,
            // including the empty-result exception below, falls back to scraping the website.
            if (remoteAppConfig.isFirebaseAlertsEnabled()) {
                try {
                    fetchAlertsFromFirebase();
                } catch (Exception e) {
                    fetchAlertsDirectFromTTCWebsite();
                }
            } else {
                fetchAlertsDirectFromTTCWebsite();
            }

            return null;
        }

        /**
         * Null or empty results throw so that doInBackground falls back to the website.
         */
        private void fetchAlertsFromFirebase() {
            Alerts alerts = AlertsFetcher.fetchAlerts();
            if (alerts == null || alerts.alerts == null || alerts.alerts.isEmpty()) {
                throw new IllegalStateException("Alerts from Firebase were null.");
            }
            removeExtraSubwayClosureAlertsAndMoveUrgentSubwayDetourToTopOfList(alerts);
            STR_ALERTS = AlertsFormatter.formatAlerts(alerts.getAlerts());
        }

        /**
         * Keeps at most three non-urgent subway closures and puts one urgent closure first.
         * Example: closures N1, U1, N2, N3, N4, U2 remove U1, N4 and U2, then re-insert U2 at
         * index 0, giving U2, N1, N2, N3 plus the other alert types. Only the last urgent closure
         * survives.
         */
        private void removeExtraSubwayClosureAlertsAndMoveUrgentSubwayDetourToTopOfList(Alerts alerts) {
            Alert urgentAlert = null;
            Iterator<Alert> alertIterator = alerts.alerts.iterator();
            int numSubwayClosures = 0;
            while (alertIterator.hasNext()) {
                Alert alert = alertIterator.next();
                if (AlertType.SUBWAY_CLOSURE.equals(alert.getAlertType())) {
                    if (alert.getPriority() == AlertPriority.URGENT) {
                        urgentAlert = alert;
                        alertIterator.remove();
                    } else if (++numSubwayClosures > 3) {
                        alertIterator.remove();
                    }
                }

            }

            if (urgentAlert != null) {
                alerts.alerts.add(0, urgentAlert);
            }
        }

        /**
         * Tries the page twice; a blank or null result counts as failure. After the second failure
         * STR_ALERTS holds a fixed unavailable message.
         */
        private void fetchAlertsDirectFromTTCWebsite() {
            try {
                STR_ALERTS = getAlertsFromTTCSite();
                if (STR_ALERTS != null && STR_ALERTS.trim().length() != 0) {
                    return;
                }
                throw new Exception();
            } catch (Exception e) {
                try {
                    STR_ALERTS = "TTC Alerts not available at this time. Please try later.";
                    STR_ALERTS = getAlertsFromTTCSite();
                    if (STR_ALERTS != null && STR_ALERTS.trim().length() != 0) {
                        return;
                    }
                    throw new Exception();
                } catch (Exception e2) {
                    STR_ALERTS = "TTC Alerts not available at this time. Please try later.";
                }
            }
        }

        /**
         * Scrapes divs with the alert class from the alerts page into one HTML string. Network or
         * parse failures are printed and leave whatever text was gathered.
         */
        private String getAlertsFromTTCSite() {
            String alerts = "";
            try {
                HtmlHelper htmlHelper = new HtmlHelper(new URL("https://www.ttc.ca/Service_Advisories/all_service_alerts.jsp"));


                List<TagNode> allNodes = htmlHelper.getLinksByClass("alert-content");

                for (TagNode node : allNodes) {
                    String alert = node.getText().toString();
                    // The duplicate check searches the accumulated HTML, so an alert whose text
                    // already appears inside an earlier one is also skipped.
                    if (!alerts.contains(alert)) {
                        if (alert.startsWith("There")) { // remove the "Find out more." from end of alerts text
                            alert = alert.replace(" Find out more.", "");
                        }
                        alerts += "<font color='white'><b><big>" + alert + "<br><br>";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Removes every occurrence of "null", including inside alert text. The "Last updated"
            // rewrite closes the big and bold tags opened for each alert. The font is closed only
            // when some alert text was found, so an empty page stays empty.
            alerts = alerts.replace("null", "");
            alerts = alerts.replace("Last updated", "</big></b><br><b>Last updated:</b>");
            if (alerts.length() != 0) {
                alerts += "</font>";
            }
            return alerts;

        }

        /**
         * Dismisses the progress dialog and any previous alerts dialog, then builds a new one from
         * the current STR_ALERTS, so a refresh replaces rather than stacks dialogs.
         */
        @Override
        protected void onPostExecute(final Void unused) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                CrashReporter.report(e);
            }
            if (twitterDialog != null) {
                try {
                    twitterDialog.dismiss();
                } catch (Exception e) {
                    CrashReporter.report(e);
                }
            }
            makeAlertsDialog(objStatuses, context, remoteAppConfig);
            showingDialog = true;
        }

        /**
         * Downloads and parses the page in its constructor, so creating it does network I/O and
         * must stay off the main thread.
         */
        private class HtmlHelper {

            TagNode rootNode;

            /**
             * Constructor, specify the url of a page
             */
            public HtmlHelper(URL url) throws IOException {
                HtmlCleaner cleaner = new HtmlCleaner();
                rootNode = cleaner.clean(url);
            }

            /**
             * Return all div nodes having specific class
             */
            List<TagNode> getLinksByClass(String className) {
                List<TagNode> nodes = new ArrayList<TagNode>();
                TagNode[] allNodes = rootNode.getElementsByName("div", true);

                for (int i = 0; allNodes != null && i < allNodes.length; i++) {
                    String classType = allNodes[i].getAttributeByName("class");
                    if (classType != null && classType.equals(className)) {
                        nodes.add(allNodes[i]);
                    }
                }
                return nodes;
            }
        }

    }

    /**
     * Turns a route title into short HTML. Example: "East - 504 King towards Dundas West Station"
     * splits on "-" or "towards" into "East", "504 King" and "Dundas West Station", and becomes
     * "East <b>504</b> to Dundas West Stn". When the first two parts are equal, the first is
     * skipped through delta. A title with fewer than 3 + delta parts is returned unchanged, and a
     * hyphen inside a name also splits.
     */
    public static CharSequence filterDirection(String dirDetailed) {
        String routeTile = dirDetailed;
        String[] val = routeTile.split("-|towards");
        int delta = 0;
        if (val.length >= 2) {
            if (val[0].trim().equalsIgnoreCase(val[1].trim())) {
                delta++;
            }
        }

        if (val.length >= 3 + delta) {
            String[] num = val[1 + delta].trim().split(" ");
            if (num.length > 0) {
                num[0] = "<b>" + num[0] + "</b>";
            }
            String numLetter = num[0];
            if (val[2 + delta].trim().contains("Station")) {
                val[2 + delta] = val[2 + delta].trim().replace("Station", "Stn");
            }
            routeTile = val[0 + delta].trim() + " " + numLetter + " to " + val[2 + delta].trim();
        }

        return routeTile;
    }

    /**
     * The first space-separated word is bold and followed by a line break when more words follow;
     * each later word is shrunk twice. Tags already inside words, such as <b>504</b>, end up
     * nested. Returns the Spanned from Html.fromHtml.
     */
    public static CharSequence formatDirection(CharSequence direction) {
        String[] words = direction.toString().split(" ");
        ArrayList<String> formatted = new ArrayList<>();
        int size = words.length;

        for (int i = 0; i < size; i++) {
            if (i == 0) {
                if (size > 1) {
                    formatted.add("<b>" + words[i] + "</b><br>");
                } else {
                    formatted.add("<b>" + words[i] + "</b>");
                }
            } else {
                formatted.add("<small><small>" + words[i] + "</small></small>");
            }
        }
        String dir = join(formatted, " ");
        return Html.fromHtml(dir);
    }



    /**
     * Shows the interstitial only when a fresh RemoteAppConfig allows ads, the app is not Pro, the
     * OS flag is set, no ad was shown in this process, and at least THREE_DAYS_MS has passed since
     * the stored date. Example: last shown at 1,000,000 and now 260,000,000 gives a gap of
     * 259,000,000, below 259,200,000, so no ad. The date is stored before show, and only when an
     * ad object exists.
     */
    public static void MaybeShowAdmobAd(Activity activity) {

        RemoteAppConfig remoteAppConfig = new RemoteAppConfig();
        if (!remoteAppConfig.isAllInterstitialAdsAllowed()) {
            Log.w(adTag, "Interstitial ad is not allowed to run.");
            return;
        }


        if (!Constants.IS_PRO && Constants.OS_GT_FROYO) {
            if (Constants.SHOWN_ADD) {
                Log.w(adTag, "Ad was shown already in same instance of app");
                return;
            }
            // The stored date defaults to 0, so the first check on a device always passes the
            // three-day gap.
            SharedPreferences mPrefs = activity.getSharedPreferences("revmob", Context.MODE_PRIVATE);
            final long linkPrefLastDate = mPrefs.getLong("dateAdShown", 0);
            long dateNow = System.currentTimeMillis();
            long diff = dateNow - linkPrefLastDate;

            if (diff >= THREE_DAYS_MS) {
                InterstitialAd fullscreenAd = ((SharedResources) activity.getApplicationContext()).getFullScrenAd();

                if (fullscreenAd != null) {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putLong("dateAdShown", dateNow);
                    editor.apply();
                    fullscreenAd.show(activity);
                    Constants.SHOWN_ADD = true;
                    Log.w(adTag, "AD SHOWN: today: " + dateNow + " lastDate: " + linkPrefLastDate);
                } else {
                    Log.w(adTag, "ad not shown because it was null or isn't ready!!");
                }
            } else {
                Log.w(adTag, "AD NOT SHOWN because it wasnt 3 days yet: today: " + dateNow + " lastDate: " + linkPrefLastDate);
            }


        }

    }



    /**
     * Building an Intent with Uri.parse normally succeeds, so the app-scheme URI is the one
     * launched. The real fallback is the inner catch, which opens the web page when no app handles
     * that URI.
     */
    public static void openFacebookIntent(Activity activity) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
        } catch (Exception e) {
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/000000000000000"));
            } catch (Exception e1) {
                try {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/examplepage"));
                } catch (Exception e2) {
                    Log.e("TNTLOG", "Unable to start facebook like page activity at all!!");
                    return;
                }
            }
        }

        try {
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("TNTLOG", "Unable to start facebook like page activity, trying to website");
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/000000000000000")));
            }
        } catch (Exception e) {
            Log.e("TNTLOG", "Unable to start facebook like page activity at all!!");
        }
    }

    /**
     * Keeps only characters with codes 48 through 57, the ASCII digits '0' to '9'; for example
     * "12A-b3" gives "123". Other Unicode digits are dropped.
     */
    public static String stripNonDigits(final CharSequence input) {
        final StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            final char c = input.charAt(i);
            if (c > 47 && c < 58) {
                sb.append(c);
            }
        }
        return sb.toString();
    }


}
