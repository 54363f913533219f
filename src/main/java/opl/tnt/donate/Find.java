/*
 * Activity screen where the user picks a transit route, then a direction, then a stop, each from a
 * filterable list dialog, and then watches an arrival prediction that refreshes itself for the
 * chosen stop. Each selection level is kept as a display string paired with a model object, for
 * example strSelectedRoute and selectedRoute. When an upper level changes, resetSelectedItems
 * clears the levels below it, and updateGUIStatus then recolours and enables the buttons. Once a
 * stop is set, setRefresher starts m_statusChecker, which reposts itself on m_handler until
 * stopRepeatingTask removes it on pause, stop, destroy or a reset. The location flows (nearest
 * stop, and the vehicle the user is riding) run through getLocation and onNewLocationFound into
 * background tasks, which end in updateUIWhenGivenStop or showWhenUserWillArrive. The
 * destination-arrival feature keeps the chosen destination stop and vehicle ID in the shared
 * application object so they can be reused later.
 */
package opl.tnt.donate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import opl.textc.R;
import opl.tnt.donate.location.LocationApplicationManager;
import opl.tnt.donate.location.LocationNotifier;
import opl.tnt.donate.location.LocationSettingsHelper;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.nearby.GeoCoordinate;
import opl.tnt.donate.quickaction.ActionItem;
import opl.tnt.donate.quickaction.QuickAction;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.AdUtil;
import opl.tnt.donate.util.AppRater;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.NewAppSuggester;
import opl.tnt.donate.util.NoEntriesDBException;
import opl.tnt.donate.util.PreferenceAccess;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.SmsSender;
import opl.tnt.donate.util.StopHistoryController;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.ViewTTCSite;
import opl.tnt.donate.util.corruptdata.CorruptDataDialog;
import opl.tnt.donate.util.ttcchecker.CheckDataRoutine;
import opl.tnt.donate.util.ttcchecker.CheckRoutesTask;

public class Find extends Activity implements LocationNotifier.LocationListener {

    /**
     * Identifiers given to each ActionItem and compared in the quick-action click listener; they
     * only need to be distinct from each other, and the order items appear in the menu comes from
     * the addActionItem calls, not from these values.
     */
    private static final int ID_QACTION_NEAREST_STOP = 1;
	private static final int ID_QACTION_SEND_TEXT = 4;
	private static final int ID_QACTION_UPDATE_ROUTE = 3;
	private static final int ID_QACTION_SEARCH_BY_STOP_ID = 2;
	private static final int ID_QACTION_SCHEDULE = 5;
	private static final int ID_QACTION_SHARE_INFO = 6;
	private static final int ID_QACTION_SEE_FUTURE = 7;
	private static final int ID_QACTION_VIEW_ON_WATCH = 8;

	/**
	 * Set to this activity in onCreate; the refresh runnable and the dialog callbacks use it as
	 * their Context.
	 */
	private Context context;
    private PreferencesUtil prefUtil;
    private SharedResources sharedResources;

    // Data low-level
    private List<Route> objRoutes = null; // All routes
    /**
     * Display rows built by getArrayRoutes, with index i matching objRoutes.get(i) and each row
     * cut to at most 23 characters; getPositionOfSelectedItem scans it to scroll the route list.
     */
    private String[] strRoutes = null; // All routes
    private ArrayAdapter<String> adapterRoutes = null;
    private Route selectedRoute = null; // User's current route selection
    private Button btnChoseRoute = null;
    /**
     * Holds the route tag taken by extractTag from the clicked row (the part before the first
     * dash), not the visible text; the full clicked row goes to strSelectedRouteRaw, which the
     * route adapter compares against to paint the current row yellow.
     */
    private String strSelectedRoute = "";                            // Saves selected route string
	private String strSelectedRouteRaw = "";
    /**
     * Reloaded for each route by getArrayDirections; in advanced mode strDirections has one entry
     * per element in the same order, which the direction click handler depends on when it maps a
     * clicked string back to its object.
     */
    private List<Direction> objDirections = null; // Given selected route, has all its directions
    private String[] strDirections = null;
    private ArrayAdapter<String> adapterDirections = null;
    private String strSelectedDirection = "";                        // User's current Direction selection
    private Direction selectedDirection = null;
    /**
     * Filled from the chosen direction by getArrayStops; findIndividualStop matches clicked rows
     * against it by toString, and the destination dialog slices it from the departure stop onward.
     */
    private List<Stop> objStops = null; // Given route and direction has stops
    private String[] strStops = null;
    private ArrayAdapter<String> adapterStops = null;
	private ArrayAdapter<String> adapterStopsFilteredForFuture = null;
    private Button btnChoseStop = null;
    private String strSelectedStop = "";
    private Stop selectedStop = null;
	/**
	 * Stop chosen in the destination dialog; the vehicle search task and the vehicle ID prompt
	 * read it when they cache the destination and open the arrival dialog.
	 */
	private Stop destinationStop = null;
	private Button btnSetTimer = null;

	/**
	 * Written by GetClosestStop on its background thread and by updateUIWhenGivenStop;
	 * updateUIWhenGivenStop(null) displays whatever stop this field holds.
	 */
	Stop closestStop = null;

    /**
     * Static, and assigned the parent tab-host activity in both onCreate and onResume; location
     * requests, schedules, sharing and timers go through it.
     */
    private static TextTCApp ttcApp;
    private LocationApplicationManager locationApplicationManager;

    // Helpers
    private boolean mainThreadDisable = false;
    private int currIndexOfSelectStop = 0;
    private String currDirection = null;

    // End of helpers / drop down
    private Button btnChoseDirection = null;

    // Drop downs - middle
    private int curIndexOfSelectedRoute = 0;
    private int currIndexOfSelectedStop = 0;

    // Search Box
    private EditText filterTextRoute = null;
    private EditText filterTextDir = null;
    private EditText filterTextStop = null;
	
	private ProgressBar pb = null;
	
	private TextView btnPredictionQuickView = null;

    /**
     * Placeholder labels that resetSelectedItems puts back on the selector buttons when it clears
     * a level.
     */
    private static final CharSequence SELECT_STOP = Html.fromHtml("<b>Select Stop</b>");
    private static final CharSequence SELECT_DIR = Html.fromHtml("<b>Select Direction</b>");
    private static final CharSequence SELECT_ROUTE = Html.fromHtml("<b>Select Route</b>");
    private static final CharSequence TXT_ARRIVAL_TIME_NOT_ACTICE = Html
            .fromHtml("Arrival Times <small><br>(min:sec)</small>");
    private static final CharSequence TXT_FINDING_TIMES = Html
            .fromHtml(" ... ");

    /**
     * Alpha values on the 0 to 255 scale, used to make buttons and quick-action icons look enabled
     * or faded.
     */
    static final int OPAQUE = 255;
    static final int TRANSPARENT = 50;
    
	private static final String TAG = "Find";

    private static final int TAB_INDEX = 1;

    public static Prediction p = null;
    
    private TextTCApp textTCApp;

    // QuickActionBar

    private Drawable imgSendText = null;
    private Drawable imgFindMyLocal = null;
    private Drawable imgShareInfo = null;
    private Drawable imgScheduling = null;
    private Drawable imgLookAhead = null;
	private Drawable imgViewOnWatch  = null;
	private Drawable imgUpdateRoute = null;
	private Drawable imgSearchByStopId = null;
    
    ActionItem sendTextAction;
    ActionItem findNearestStop;
    ActionItem shareInfoAction;
    ActionItem schedAction;
    ActionItem seeFutureAction;
    ActionItem actionSearchByStopId;
    ActionItem actionUpdateRoute;

    private QuickAction quickAction;

    /**
     * Written from the background threads of GetClosestStop and GetClosestVehicle just before
     * their database or network search.
     */
    protected double lat, lon;

	/**
	 * Chooses the branch taken in onNewLocationFound: true means find the nearest stop, false
	 * means find the vehicle the user is riding in.
	 */
	private boolean isLookingForStop = false;

	private static final String specialAnnouncementTag = "SpecialAnnoucement";
	private static final long JUNE_10_2014 = 1403236800000L;
	public static final String TRANSIT_NOW_2_APP_PACKAGE_NAME = "com.opl.transitnow";
	/**
	 * Broadcast action that DataSyncBroadCastReceiver listens for; receiving it wipes the
	 * selection and the cached route list.
	 */
	public static final String DATA_SYNC_COMPLETE_BROADCAST_ACTION = "com.opl.transitnow.DATA_SYNC_COMPLETE";

	private BroadcastReceiver dataSyncBroadCastReceiver;

    private static boolean SHOWING_CORRUPT_DB_MSG = false;

    // Timer refresh
	
	private Handler m_handler;
	/**
	 * Static mirror of the direction-mode preference, refreshed by every loadPrefs call; true when
	 * the mode is "simple". It decides how the direction list is built, how a Direction object is
	 * created and whether a detailed direction name is passed to the prediction fetch.
	 */
	private static boolean IS_DIRECTION_SIMPLIFIED = false;

    private RemoteAppConfig remoteAppConfig;

	/**
	 * Delay in milliseconds between prediction refreshes; with 11000, a stop watched for one
	 * minute gets about six fetches after the first one.
	 */
	private int m_interval = 11000; // 11 seconds
    /**
     * Counts prediction refreshes toward an interstitial check. It is reset on resume and on each
     * new stop selection, and it only grows while Constants.SHOWN_ADD is false.
     */
    private int countRefreshPrediction = 0;
    /**
     * Ensures the refresh loop calls runDataChecker only once after each onResume, which sets this
     * back to false.
     */
    private boolean runDataChecker = false;
    private LocationSettingsHelper locationSettingsHelper;

    /**
     * Each run starts one background prediction fetch for selectedStop and posts itself again
     * m_interval ms later on m_handler. This keeps a single repeating chain alive until
     * stopRepeatingTask removes it.
     */
    Runnable m_statusChecker = new Runnable()
	{
	     @Override 
	     public void run()
	     {
	    	 // Null in simple mode, so the fetch is not narrowed to one branch; in advanced mode
	    	 // it is the selected direction's name.
	    	 String dir = getDirDetailedForPrediction();
	    	 
	    	 try {
		    	// The fetch writes its result into btnPredictionQuickView and the hidden lastPred
		    	// view; the share action later reads lastPred's text.
		    	Util.UTIL_INSTANCE.new GetPredictionNoDialog(context, selectedStop, pb, btnPredictionQuickView, true,
		    			false, false, dir , lastPred, btnChoseDirection, IS_DIRECTION_SIMPLIFIED).execute();
				// Reposted only after the fetch has started. If starting the fetch throws, the
				// empty catch skips this line and the loop stops until setRefresher runs again.
				m_handler.postDelayed(m_statusChecker, m_interval);
				refreshTimerBtn();
				// doSpecialAnnouncement sets SHOWN_ADD to true after a version change, which
				// freezes this counter for the rest of the session.
				if(!Constants.SHOWN_ADD){
		    		countRefreshPrediction++;
				}
		    	Log.w(Util.adTag, "Refresh #: "+countRefreshPrediction );
		    	// Example: counted refreshes 1, 2 and 3 do nothing; the fourth, about 44 seconds
		    	// after the first at an 11-second interval, resets the counter to 0 and shows an
		    	// interstitial only if the remote config allows it.
		    	if(countRefreshPrediction > 3){
		    		countRefreshPrediction = 0;
					if (remoteAppConfig.isAllInterstitialAdsAllowedOnPredictionRefresh()) {
						AdUtil.showInterstitial(Find.this, true, "Loading...");
					} else {
						Log.i(Util.adTag, "interstitial not shown due to remote config");
					}
		    	}

				// The first refresh after each resume triggers one non-manual data check for the
				// selected route; the flag then blocks further calls until the next onResume
				// clears it.
				if(!runDataChecker) {
					runDataChecker(false);
					runDataChecker = true;
				}
			} catch (Exception e) { }
	     }
	};

	// Search Text for routes
	private TextWatcher filterTextWatcherRoutes = new TextWatcher() {
		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Filters adapterRoutes as the user types. The route dialog builds a new adapter every
		// time it opens, and this watcher always reads the field, so it filters whichever adapter
		// is current.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			adapterRoutes.getFilter().filter(s);
		}

	};

	// Search text for Stops

	private TextWatcher filterTextWatcherStops = new TextWatcher() {
		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Also attached to the destination dialog's search box, and that dialog reassigns
		// adapterStops, so typing filters whichever stop list was built last.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			adapterStops.getFilter().filter(s);

		}
	};

	// Search Text for Directions
	private TextWatcher filterTextWatcherDirections = new TextWatcher() {
		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Filters the direction list in the same way; the click handler then maps the filtered
		// position back through the item's text.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			adapterDirections.getFilter().filter(s);
		}
	};

	/**
	 * Hidden view created in onCreate and never added to the layout; it only carries the latest
	 * prediction text for the share action.
	 */
	private TextView lastPred;
	private Button btnAddFav;
	private TextView dialogPredictionDate;
	private TextView dialogPredictionTimes;

	// View code

    @Override
    protected void onResume() {
        // Runs on every return to this tab; besides restoring the selection it re-attaches the
        // search watchers that onPause removed.
        super.onResume();
        countRefreshPrediction = 0;
        // Both fields are set to the parent tab host; the location code uses both, so both must be
        // set before any location request is made.
        ttcApp = (TextTCApp) this.getParent();
        textTCApp = (TextTCApp) this.getParent();
        // A stop handed over by another screen takes priority over the remembered one, and it is
        // cleared at once so it is applied only a single time.
        Stop stop = Util.UTIL_INSTANCE.getSelectedStopToFind();
        if (stop != null) {
            selectedStop = stop;
            Util.UTIL_INSTANCE.setSelectedStopToFind(null);
        }
        // Loads the route list only if it is still null, for example after the sync receiver
        // dropped it, and then refreshes the favourite icon.
        refreshData();
        if (selectedStop != null) {
            // Rebuilds route, direction and stop from the stop object and restarts the refresh
            // loop, which onPause had stopped.
            updateUIWhenGivenStop(selectedStop);
        }
        updateGUIStatus();
        loadPrefs();
        addFilter();
        Util.trackTab(sharedResources, TAB_INDEX);
        if (!Constants.IS_PRO) {
            doSpecialAnnouncement();
        }
		runDataChecker = false;
    }
    
    /**
     * Updates the route selection after a route update has finished
     * 
     * @param routeTag
     */
    public void onFinishUpdatingRoute(String routeTag) {
        // If the last saved stop is on the updated route, the full selection is restored.
        // Otherwise only the route is reselected, and resetSelectedItems(2) clears the direction
        // and stop, including the stop assigned just above.
        Stop stop = StopHistoryController.openLastStop(this);
        selectedStop = stop;
        if (stop != null && stop.getRouteTag().equals(routeTag)) {
            updateUIWhenGivenStop(selectedStop);
        } else {
            try {
                selectedRoute = findRouteBasedOnTag(routeTag);
                if (selectedRoute != null && selectedRoute.getTag() != null) {
                    btnChoseRoute.setText(selectedRoute.toString());
                    strSelectedRoute = selectedRoute.getTag();
                    resetSelectedItems(2);
                    updateGUIStatus();
                }
            } catch (Exception e) {
                Log.e("TNTLOG", "Problem last route from an update");
            }
        }

    }
	
	/**
	 * tabTracker acts as a stack of visited tab indexes. Example: [0, 2, 1] drops 1 and switches
	 * to tab 2 without leaving the activity. With one entry, that entry is popped and the normal
	 * back action runs; any exception is reported and the normal back action is tried once more.
	 */
	@Override
    public void onBackPressed() {
        try {
            int s = sharedResources.tabTracker.size();
            if (sharedResources.tabTracker != null && s >= 2) {
                TextTCApp tabs =  (TextTCApp) this.getParent();
                sharedResources.tabTracker.remove(s-1);
                tabs.switchTab(sharedResources.tabTracker.get(sharedResources.tabTracker.size()-1));
                return;
            } else {
                if(s > 0){
                    sharedResources.tabTracker.remove(s-1);
                }

            }
            super.onBackPressed();
        } catch (Exception e) {
            CrashReporter.report(e);
            try {
                super.onBackPressed();
            } catch (Exception ee) {
                CrashReporter.report(ee);
            }
        }


    }

	/**
	 * Reloads preferences so the direction mode follows any change made on the settings screen.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        loadPrefs();
    }

    /**
     * makeActionBar creates the drawables that updateGUIStatus fades, so it runs here, before the
     * first onResume calls updateGUIStatus.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ttcApp = (TextTCApp) this.getParent();
        sharedResources = (SharedResources) getApplicationContext();
        // Created on the main thread, so m_statusChecker always runs on the UI thread and may
        // touch views directly.
        m_handler = new Handler(); // for refreshing UI component such as
        // prediction time
        loadPrefs();
        lastPred = new TextView(this);

        setContentView(R.layout.find);

        btnChoseRoute = (Button) findViewById(R.id.btnChoseRoute);
        btnChoseDirection = (Button) findViewById(R.id.btnChoseDirections);
        btnChoseStop = (Button) findViewById(R.id.btnChoseStopss);
        btnSetTimer = (Button) findViewById(R.id.button_find_timer);
        pb = (ProgressBar) findViewById(R.id.progressBarFind);
        // The progress bar stays hidden until a prediction fetch shows it.
        hidePB();
		btnPredictionQuickView = (TextView) findViewById(R.id.txtPrediction_Find);

        remoteAppConfig = new RemoteAppConfig();

		locationSettingsHelper = new LocationSettingsHelper(this);

		// selectedStop is still null at this point on first creation, so this only loads routes;
		// the favourite icon is set on the later refresh in onResume.
		refreshData();

        if (getApplication() instanceof SharedResources) {
            SharedResources resources = (SharedResources) getApplication();
            locationApplicationManager = resources.getLocationApplicationManager();
        }
		context = this;
        makeActionBar();
		
		final Button btnForQuickAction = (Button) findViewById(R.id.button_find_qaction);
		btnForQuickAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quickAction.show(v);
			}
		});

        AppRater.app_launched(this);


        // Restores the stop that was last viewed; onResume then builds the whole selection from
        // it.
        selectedStop = StopHistoryController.openLastStop(this);

		dataSyncBroadCastReceiver = new DataSyncBroadCastReceiver();
        // Registered for the activity's whole lifetime and unregistered in onDestroy.
        registerDataSyncReceiver();

        Util.setVolumeStream(this);
    }

	/**
	 * Runs the database search off the main thread; the task's onPostExecute shows the result
	 * through updateUIWhenGivenStop(null).
	 */
	private void handleFindNearbyStops(Location location){
		Util.executeAsyncTask(new GetClosestStop(true, location), new Void[0]);
	}

	/**
	 * The vehicle search is limited to the selected stop's route and its direction; without a stop
	 * there is nothing to match, so it returns.
	 */
	private void handleVehicleSearch(Location location){
		if(selectedStop == null){
			return;
		}
		Vector<String> routes = new Vector<String>();
		routes.add(selectedStop.getRouteTag());

		Util.executeAsyncTask(new GetClosestVehicle(location, selectedStop.getDirection(), routes), new Void[0]);
	}
    
    /**
     * Called again before every selection dialog and on start and resume, so a direction-mode
     * change saved by the mode buttons or on the settings screen takes effect right away.
     */
    private void loadPrefs() {
    	prefUtil = PreferencesUtil.instance((getBaseContext()));
    	prefUtil.setupPrefs(this);

    	IS_DIRECTION_SIMPLIFIED = PreferencesUtil.getLstDirectionMode().equals("simple");
    }
    
    private void hidePB(){
    	pb.setVisibility(View.GONE);
    }
    
    private void showPB(){
    	pb.setVisibility(View.VISIBLE);
    }
    
    /**
     * When permission is granted and location is on, a cached fix is used if there is one.
     * Otherwise the activity registers with the notifier and requests a new fix, which arrives in
     * onNewLocationFound. The flag is set first so that callback knows which search to run.
     */
    private void getLocation(boolean findClosestStop){
		locationSettingsHelper.checkLocationSettings();
		if (LocationSettingsHelper.isLocationPermissionsGranted(this)
				&& LocationSettingsHelper.isLocationEnabled(this)) {
			this.isLookingForStop = findClosestStop;
			Location location = null;
			if (locationApplicationManager != null) {
				location = locationApplicationManager.getLocation();
			}
			if (location == null) {
				ttcApp.getLocationUtil().getNotifier().register(this);
				textTCApp.getLocationUtil().requestLocation();
				Toast.makeText(this, "Searching for your location...", Toast.LENGTH_LONG).show();
			} else {
				onNewLocationFound(location);
			}
		} else {
			Toast.makeText(this, "Ensure location services is enabled and permissions granted.", Toast.LENGTH_LONG).show();
		}
    }


    /**
     * Loads the routes if needed and refreshes the favourite icon
     */
    // ----------------------------------------
    private void refreshData() {
    	// objRoutes is only loaded when null. A missing-data exception leaves it null and shows
    	// the no-entries and corrupt-data dialogs, so the next call tries again.
    	if (objRoutes == null) {
    		try {
    			DataHelper.initIfRequired(this);
    			objRoutes = Util.dh.selectAllRoutes();
    		} catch (NoEntriesDBException ne) {
    			Util.showNoEntryMsg(ne.toString(), this);
    			CorruptDataDialog.buildAlertMessageRouteDataCorrupt(this);
    		}
    	}
    	checkIfStopIsFav();
    }

    /**
     * Changes status of loading buttons
     */
    // ----------------------------------------
    private void updateGUIStatus() {
        // The direction button turns on once a route tag exists. The stop button is set twice, and
        // the second call decides it, so it follows the direction string. Example: route "504"
        // with no direction leaves direction enabled and stop disabled.
        boolean st = !Util.IsNullOrEmpty(strSelectedRoute);
        btnChoseStop.setEnabled(st);
        st = (!Util.IsNullOrEmpty(strSelectedRoute));
        btnChoseDirection.setEnabled(st);

        st = !Util.IsNullOrEmpty(strSelectedDirection);
        btnChoseStop.setEnabled(st);

        btnAddFav = (Button) findViewById(R.id.button_add_to_favs);

        Button btnSendData = (Button) findViewById(R.id.button_find_send_data);

        Button btnPlotOnMap = (Button) findViewById(R.id.button_find_plot_map);

		// When a stop is chosen, the favourite, timer, send and share controls become opaque.
		// Without a stop they fade, and the prediction label falls back to its inactive text.
		if (btnAddFav != null) {
	        if (selectedStop != null) {
	            btnAddFav.setEnabled(true);
	            btnAddFav.getBackground().setAlpha(OPAQUE);
				btnSetTimer.setEnabled(true);
				btnSetTimer.getBackground().setAlpha(OPAQUE);
	            btnSendData.setEnabled(true);
	            btnSendData.getBackground().setAlpha(OPAQUE);
				imgSendText.setAlpha(OPAQUE);
				imgShareInfo.setAlpha(OPAQUE);
				imgLookAhead.setAlpha(OPAQUE);
				imgViewOnWatch.setAlpha(OPAQUE);
	        } else {
	            btnAddFav.setEnabled(false);
	            btnAddFav.getBackground().setAlpha(TRANSPARENT);
				// While a timer intent exists the timer button stays enabled, so a running timer
				// can still be cancelled with no stop selected.
				if (Util.getInstance().getIntent() == null) {
					btnSetTimer.setEnabled(false);
					btnSetTimer.getBackground().setAlpha(TRANSPARENT);
				}
	            btnSendData.setEnabled(false);
	            btnSendData.getBackground().setAlpha(TRANSPARENT);
	            pb.setVisibility(View.GONE);
				btnPredictionQuickView.setText(TXT_ARRIVAL_TIME_NOT_ACTICE);
				imgSendText.setAlpha(TRANSPARENT);
				imgShareInfo.setAlpha(TRANSPARENT);
				imgLookAhead.setAlpha(TRANSPARENT);
				imgViewOnWatch.setAlpha(TRANSPARENT);
	        }
		}

        // format the selection buttons
        if (Util.IsNullOrEmpty(strSelectedRoute)
                && selectedDirection == null && (selectedStop == null)) {
            // all are null condition
            btnChoseDirection.setTextColor(Color.GRAY);
            btnChoseStop.setTextColor(Color.GRAY);
            btnChoseRoute.setTextColor(Color.YELLOW);
			btnPredictionQuickView.setTextColor(Color.GRAY);

        } else if (selectedStop == null && !Util.IsNullOrEmpty(strSelectedRoute)
                && selectedDirection == null) {
            // direction and stop are null, but route is set
            btnChoseStop.setTextColor(Color.GRAY);
            btnChoseDirection.setTextColor(Color.YELLOW);
            btnChoseRoute.setTextColor(Color.WHITE);
			btnPredictionQuickView.setTextColor(Color.GRAY);

        } else if (selectedStop == null && !Util.IsNullOrEmpty(strSelectedRoute)
                && selectedDirection != null) {
            // route and direction set, stop not chosen yet
            btnChoseDirection.setTextColor(Color.WHITE);
            btnChoseStop.setTextColor(Color.YELLOW);
            btnChoseRoute.setTextColor(Color.WHITE);
			btnPredictionQuickView.setTextColor(Color.GRAY);
        } else {
            btnChoseDirection.setTextColor(Color.WHITE);
            btnChoseStop.setTextColor(Color.WHITE);
            btnChoseRoute.setTextColor(Color.WHITE);
			btnPredictionQuickView.setTextColor(Color.WHITE);
			btnPredictionQuickView.setText(TXT_FINDING_TIMES);
        }

        // The map button and the schedule icon need a chosen direction, not only a stop.
        if (selectedDirection != null) {

			btnPlotOnMap.setEnabled(true);
			btnPlotOnMap.getBackground().setAlpha(OPAQUE);
			imgScheduling.setAlpha(OPAQUE);
        } else {
            btnPlotOnMap.setEnabled(false);
            btnPlotOnMap.getBackground().setAlpha(TRANSPARENT);
			imgScheduling.setAlpha(TRANSPARENT);
        }
		refreshTimerBtn();
    }

	/**
	 * A non-null timer intent in Util means a timer is running, so the button shows the cancel
	 * icon and is forced enabled. Otherwise it shows the start icon and keeps whatever enabled
	 * state updateGUIStatus gave it.
	 */
	private void refreshTimerBtn(){
		if(btnSetTimer != null) {
			if (Util.UTIL_INSTANCE.getIntent() == null) {
				btnSetTimer.setBackgroundDrawable(getResources().getDrawable(R.drawable.timer));
			} else {
				btnSetTimer.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_timer));
				btnSetTimer.setEnabled(true);
				btnSetTimer.getBackground().setAlpha(OPAQUE);
			}
		}
	}

	/**
	 * Asks the favourites database about the current stop each time and shows a yellow icon for a
	 * favourite or a white one otherwise; with no stop the icon is left unchanged.
	 */
	private void checkIfStopIsFav() {
		if (selectedStop != null) {
	        btnAddFav = (Button) findViewById(R.id.button_add_to_favs);
	        boolean inDatabase = Util.dh.isFavourited(selectedStop);
	        if (inDatabase == true) {
	            Drawable d = getResources().getDrawable(R.drawable.addstopyellow);
                btnAddFav.setBackgroundDrawable(d);
	        } else {
	        	Drawable d = getResources().getDrawable(R.drawable.addstopwhite);
	        	btnAddFav.setBackgroundDrawable(d);
	        }
		}
	}

    /**
     * Sends the stop ID with surrounding whitespace trimmed; does nothing when no stop is
     * selected.
     */
    public void sendSMS(View v) {
        if (selectedStop != null) {
            SmsSender.sendSmsForPredictions(this, selectedStop.getStopId().trim());
        }
    }

    /**
     * After the favourite prompt, refreshData re-reads the favourite state so the icon matches the
     * database.
     */
    public void addToFav(View v) {
        if (selectedStop != null) {
            btnAddFav = (Button) findViewById(R.id.button_add_to_favs);
            Util.addFavouriteWithPrompt(true, this, selectedStop, btnAddFav);
			refreshData(); // get updated fav db results
        }
    }

    /**
     * Builds the quick-action icons and items. The listener dispatches on the action ID, not the
     * position, so reordering the addActionItem calls only changes the visible order.
     */
    private void makeActionBar() {
        imgFindMyLocal = getResources().getDrawable(R.drawable.find_my_location_small);
        imgShareInfo = getResources().getDrawable(R.drawable.share);
        imgSendText = getResources().getDrawable(R.drawable.sendnormal_small);
        imgScheduling= getResources().getDrawable(R.drawable.ttc_scheduling_action);
        imgLookAhead= getResources().getDrawable(R.drawable.are_we_there_yet);
		imgViewOnWatch= getResources().getDrawable(R.drawable.ic_watch_white);
		imgSearchByStopId = getResources().getDrawable(R.drawable.ic_search_id);
		imgUpdateRoute = getResources().getDrawable(R.drawable.ic_action_download);

        sendTextAction = new ActionItem(ID_QACTION_SEND_TEXT, "Predictions by Text", imgSendText);
        findNearestStop = new ActionItem(ID_QACTION_NEAREST_STOP, "Nearest Stop", imgFindMyLocal);
		actionSearchByStopId = new ActionItem(ID_QACTION_SEARCH_BY_STOP_ID, "Search by ID", imgSearchByStopId);
		actionUpdateRoute = new ActionItem(ID_QACTION_UPDATE_ROUTE, "Update Route", imgUpdateRoute);
        shareInfoAction = new ActionItem(ID_QACTION_SHARE_INFO, "Share Prediction", imgShareInfo);
        schedAction = new ActionItem(ID_QACTION_SCHEDULE, "Static Schedule", imgScheduling);
        seeFutureAction = new ActionItem(ID_QACTION_SEE_FUTURE, "Destination Arrival", imgLookAhead);

        quickAction = new QuickAction(this, LinearLayout.VERTICAL);
        quickAction.addActionItem(findNearestStop);
		quickAction.addActionItem(actionSearchByStopId);
		quickAction.addActionItem(actionUpdateRoute);
        quickAction.addActionItem(seeFutureAction);
        quickAction.addActionItem(sendTextAction);
        quickAction.addActionItem(schedAction);
        quickAction.addActionItem(shareInfoAction);

        // setup the action item click listener
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				if(actionId == ID_QACTION_NEAREST_STOP){ // find nearest stop using GPS
                	getLocation(true);
                } else if(actionId == ID_QACTION_SEND_TEXT) {
                    Find.this.sendSMS(null);
				} else if (actionId == ID_QACTION_SHARE_INFO) {
					// Shares whatever text the last prediction refresh wrote into lastPred.
					Util.sendStopInfo(ttcApp, selectedStop, lastPred.getText().toString());
                } else if(actionId == ID_QACTION_SCHEDULE) {
                    ViewTTCSite.viewSchedules(ttcApp, strSelectedRoute, selectedDirection, selectedStop);
                } else if (actionId == ID_QACTION_SEE_FUTURE) {
					seeFuture();
				} else if(actionId == ID_QACTION_SEARCH_BY_STOP_ID) {
					getStopID();
				} else if (actionId == ID_QACTION_UPDATE_ROUTE) {
					confirmUpdateRoute();
				} else if (actionId == ID_QACTION_VIEW_ON_WATCH) {
					showViewOnWatchTip();
					viewOnWatch();
				}
            }
        });

        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

	/**
	 * Shows the store-suggestion dialog only until the user picks "Do not show this again".
	 */
	protected void showViewOnWatchTip() {
		if (!PreferencesUtil.isShownLongPressMonitorTip()) {
			showDialogAboutWatch();
			return;
		}
	}

	/**
	 * The negative button stores the preference that suppresses this dialog; the neutral button
	 * opens the store page for the suggested app.
	 */
	private void showDialogAboutWatch() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Get Transit Now on Google Play!");
		alertDialog.setMessage(Html.fromHtml("To get native Wear OS support, please switch to Transit Now on Google Play!"));
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Do not show this again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();				
	            prefUtil.editShownLongPressMonitorTip(true);
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Get Transit Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				openWatchAppOnGooglePlay();
			}
		});

		alertDialog.show();

	}
    
    protected void openWatchAppOnGooglePlay() {
		NewAppSuggester.goToNewAppPlayStore(Find.this);
	}
    
    /**
     * Goes straight to the suggested app's store page.
     */
    protected void viewOnWatch() {
		openWatchAppOnGooglePlay();
	}

	/**
	 * A cached destination is reused only when a vehicle ID is also cached and the destination has
	 * the same route tag and direction as the current stop. Otherwise the user picks a new
	 * destination from the stops ahead in the current direction.
	 */
	private void seeFuture() {
    	if(selectedStop != null){
    		if(sharedResources != null && sharedResources.destStop != null && sharedResources.vID != null
    				&& sharedResources.destStop.getRouteTag().equals(selectedStop.getRouteTag())
    				&& sharedResources.destStop.getDirection().equals(selectedStop.getDirection()) ){
    			showWhenUserWillArrive(sharedResources.vID, sharedResources.destStop);
    			Toast.makeText(Find.this, "Using previously chosen destination stop.", Toast.LENGTH_SHORT).show();
    		} else {
    			makeChooseStopsForFutureDialog(this, filterTextWatcherStops, selectedDirection);
    		}
    	} else {
    		Toast.makeText(this, "Find a stop first.", Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Shows a tip about updating route data
     */
    private void buildAlertUploadRoutetip(Context context, final TextTCApp ttcApp) {
        // Dismissing the dialog in any other way leaves the flag unset, so the tip appears again
        // on the next qualifying tap in updateQuickPredictionTime.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Tip: Update Route Data");
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(Html.fromHtml("TTC routes are stored on your device for better performance. You can always keep it up to date." +
                "<br><br><b>Tip:</b><small> You may update a <i>specific</i> route by clicking the menu button on search tab and selecting " +
                "the update route option from the ellipsis button at the bottom right corner." +
                "<br><br><b>Tip:</b> You may update <i>all</i> routes under Settings -> TTC Routes and Favourites -> Update All Routes</small> "))
                .setPositiveButton("Never show this tip again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                prefUtil.editShownUploadRouteTip(true);
                                prefUtil = PreferencesUtil
                                        .instance((getBaseContext()));
                                prefUtil.setupPrefs(Find.this);
                            }
                        });
        builder.create().show();
    }
    
    /**
     * Caches the destination stop and vehicle ID for later use
     */
    private void cacheDestinationStop(Stop s, String vID){
    	// Kept in the application object rather than in this activity, so seeFuture can reuse it
    	// after the activity is recreated; clearCachedDestStop empties both fields.
    	sharedResources.destStop = s;
    	sharedResources.vID = vID;
    }

    /**
     * Gated on a chosen direction string, not on selectedStop.
     */
    public void plotOnMap(View v) {
        if (strSelectedDirection != null && strSelectedDirection.length() > 0) {
            Util.plotMapWithChoice(context, selectedStop, prefUtil, ttcApp);
        } else {
            Toast.makeText(this, "Choose a stop first before viewing its schedule.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the prediction screen for the selected stop, identified by its stop tag and route tag;
     * does nothing without a stop.
     */
    public void findPrediction(View v) {
        // Load our next tab
        if (selectedStop != null) {
            Intent i = new Intent(this, SimilarStops.class);
            i.putExtra("stopTag", selectedStop.getTag());
            i.putExtra("routeTag", selectedStop.getRouteTag());
            startActivity(i);
        }
    }
    
    /**
     * Opens the same prediction screen keyed only by a typed stop ID, so no route or direction
     * needs to be selected.
     */
    private void findPredictionByStopID(String stopID) {
    	Intent i = new Intent(this, SimilarStops.class);
        i.putExtra("stopID", stopID);
        startActivity(i);
	}

	/**
	 * A fix that arrives while another tab is in front is dropped, because the notifier can
	 * deliver late after the user has left. A null fix is also ignored.
	 */
	@Override
	public void onNewLocationFound(Location location) {
		Log.d(TAG, "New location found.");
		if (textTCApp.getCurrentActivity() != this || location == null) {
			Log.d(TAG, "Ignoring new location or location was null.");
			return;
		}
		if (isLookingForStop) {
			handleFindNearbyStops(location);
		} else {
			handleVehicleSearch(location);
		}
    }

	/**
	 * Builds the arrival dialog for a destination stop and vehicle and starts a fetch at once. The
	 * hidden emailData view receives share text from the task, and the share button sends that
	 * text. Reset clears the cached destination and restarts the destination choice.
	 */
	private void showWhenUserWillArrive(String vID, Stop destinationStop){
		Util.MaybeShowAdmobAd(this);
		GoogleAnalyticsHelper.trackEvent("destination_arrival_shown");
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.when_i_arrive);
        dialog.setTitle("Are we there yet?");
        dialog.setCancelable(true);
        dialog.show();

        ImageButton btnRefresh = (ImageButton) dialog.findViewById(R.id.btnRefreshWIA);
        Button btnTimer = (Button) dialog.findViewById(R.id.btnTimerWIA);
        ImageButton btnReturn = (ImageButton) dialog.findViewById(R.id.btnReturnWIA);
        Button btnReset = (Button) dialog.findViewById(R.id.btnResetWIA);
        TextView btnSMS = (TextView) dialog.findViewById(R.id.txtWIASMS);
        TextView btnMap = (TextView) dialog.findViewById(R.id.txtWIAMAP);
        TextView headerDest = (TextView) dialog.findViewById(R.id.WIAHeader);
		final TextView txtMainInfo = (TextView) dialog.findViewById(R.id.txtMainWIA);
		final TextView txtLastUpdated = (TextView) dialog.findViewById(R.id.txtWIALastUpdate);
		final TextView emailData = new TextView(this); // hidden
		final ProgressBar pbWIA = (ProgressBar) dialog.findViewById(R.id.pbWIA);

        headerDest.setText(destinationStop.getName());

        btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

        btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new task is built for each tap, since an AsyncTask instance can only be
				// executed once.
				Util.executeAsyncTask(new FindPredForDestStop(txtMainInfo, txtLastUpdated, vID, pbWIA, destinationStop, emailData), new Void[0]);
			}
		});
        
        btnTimer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The timer is tied to the destination stop and the chosen vehicle, not to the
				// departure stop.
				startTimerForDestinaton(destinationStop, vID);
			}
		});

        btnReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				clearCachedDestStop();
				seeFuture();
			}
		});

        btnSMS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, emailData.getText().toString());
				startActivity(Intent.createChooser(sendIntent,"Share Text"));
			}
		});

        btnMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
		        if(vID!= null){
					Toast.makeText(Find.this, "Tracking vehicle #"+vID, Toast.LENGTH_SHORT).show();
					plotOnMap(null);
		        }
			}
		});

		Util.executeAsyncTask(
				new FindPredForDestStop(txtMainInfo, txtLastUpdated, vID,
						pbWIA, destinationStop, emailData), new Void[0]);
	}

	/**
	 * Clears the shared destination cache; called whenever the stop or a higher level of the
	 * selection changes, so a stale destination is not reused.
	 */
	protected void clearCachedDestStop() {
		if(sharedResources!= null){
			sharedResources.destStop = null;
			sharedResources.vID = null;
		}
	}

	/**
     * UI updates for a given stop
     * 
     * @param passedStop stop to show, or null to use the closest stop found
     */
    private void updateUIWhenGivenStop(Stop passedStop) {

        // Fills the cascade in order: route, then the direction list, then the direction, then its
        // stops, then the stop. It saves the stop to history and starts the refresher. With a null
        // argument it uses closestStop. Any exception is only logged, which can leave the levels
        // partly filled.
        try {
            if (closestStop != null || passedStop != null) {
                if (passedStop != null) {
                    closestStop = passedStop;
                }
                // First find the route
                selectedRoute = findRouteBasedOnTag(closestStop.getRouteTag());
                if (selectedRoute != null) {
                    btnChoseRoute.setText(selectedRoute.toString()); // set button to new name
                    // Now set branches
                    strSelectedRoute = closestStop.getRouteTag();
                    // Besides the list rows, this loads objDirections, which
                    // findDirectionByStopTag searches below.
                    getArrayDirections(this, strSelectedRoute);

                    // Now set the direction
                    if(IS_DIRECTION_SIMPLIFIED) {
                        selectedDirection = new Direction(closestStop.getDirection(), closestStop.getRouteTag());
                    } else { // advanced
                        // Now set the direction
                        String strDetailedNetDirection = closestStop.getDirectionDetailedNet(false);
                        // Advanced mode first looks up the stop's stored detailed direction name,
                        // then the same name with its format switched. If both fail it builds a
                        // plain Direction from the stop's own direction and route.
                        if(strDetailedNetDirection != null && !strDetailedNetDirection.equals("")){
                            selectedDirection = Util.dh.selectDirection(strDetailedNetDirection);
                            if (selectedDirection == null) {
                                String switchedDir = Direction.SwitchDirectionFormat(strDetailedNetDirection);
                                selectedDirection = Util.dh.selectDirection(switchedDir);
                                if(selectedDirection == null){
                                    selectedDirection = new Direction(closestStop.getDirection(), closestStop.getRouteTag());
                                }
                            }
                        } else {
                            // not identified yet
                            selectedDirection = findDirectionByStopTag(closestStop.getTag());
                            closestStop.setDirectionDetailedNet(selectedDirection.getName());
                        }
                    }

                    // Publishes the chosen direction through the shared Util instance for use
                    // outside this activity.
                    Util.UTIL_INSTANCE.setSelectedDirectionObj(selectedDirection);

                    strSelectedDirection = selectedDirection.toString();

                    btnChoseDirection.setText(Util.formatDirection(Util
                            .filterDirection(strSelectedDirection)));
                    // Now determine stops
                    selectedDirection.setObjStops(selectedDirection.getStrRawStops(), IS_DIRECTION_SIMPLIFIED);
                    getArrayStops(this, this.selectedDirection);

                    // Now set the stop
                    strSelectedStop = closestStop.toString();
                    selectedStop = closestStop;
                    StopHistoryController.saveLastStop(context, selectedStop);
                    btnChoseStop.setText(formatStop(strSelectedStop));
                    updateGUIStatus();
                    if (selectedStop != null) {
                        setRefresher();
                    }
                    if(!IS_DIRECTION_SIMPLIFIED){
                        Util.showWarningAboutDirections(closestStop, Direction.shortenDir(strSelectedDirection), this, prefUtil);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TNTerror", e.toString(), e);
        }
    }

	/**
	 * Returns the first direction whose stop list holds the tag and is marked useForUI "true".
	 * Otherwise it returns the last direction holding the tag, or null. Example: tag found in A
	 * (not marked) and then C (not marked) gives C; in A and then B (marked) gives B. Errors while
	 * reading the flag are ignored.
	 */
	private Direction findDirectionByStopTag(String stopTagName) {

        // Loop through directions and branches
        Direction d = null;
        for (Direction direction : objDirections) {
        	String[] stopNames = direction.getStopsAsArray();

	        for (String stopName: stopNames) {

	        	if (stopName.trim().compareTo(stopTagName.trim()) == 0) {
                    d = direction;
                }

	        	try {
	                if (stopName.trim().compareTo(stopTagName.trim()) == 0 && direction.getUseForUI().equals("true")) {
	                    return direction; // please give me the one for UI first
	                }
	        	} catch (Exception e) {}
	        }
        }

        return d;
	}

	// Helpers
    private Route findRouteBasedOnTag(String tag) {
        // Linear search for an exact tag match; returns null when no route has that tag.
        for (Route route : objRoutes) {
            if (route.getTag().compareTo(tag) == 0) {
                return route;
            }
        }
        return null;
    }
    
    private Route findStopBasedOnTag(String tag) {
        for (Route route : objRoutes) {
            if (route.getTag().compareTo(tag) == 0) {
                return route;
            }
        }
        return null;
    }

    // options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflates the screen's options menu; every choice is handled in onOptionsItemSelected.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_find, menu);
        return true;
    }

    /**
     * Every item, known or not, reports the event as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menuSettings:
                startActivity(new Intent(getBaseContext(), Preferences.class));
                break;
            case R.id.menuClearStopFind:
            	clearStop();
                break;
			case R.id.menuStopByID:
				getStopID();
				break;
			case R.id.menuHelp:
				Util.showSupportWebsite(null, this, "faq/#findstop");
				break;
			case R.id.menuUpdateRouteData:
				confirmUpdateRoute();
				break;
            default:
                break;
        }

        return true;
    }
	
	/**
	 * Needs a selected route tag and a connection. It switches DataHelper to the old method and
	 * makes a new instance before starting the background download of that route. The whole
	 * selection is cleared while the route's data is replaced.
	 */
	public void updateRoute(boolean confirmedUpdate){
		if (strSelectedRoute != null && !strSelectedRoute.trim().equals("")) {
			if(!Util.isOnline(this)){
				Toast.makeText(Find.this, "Make sure you're online before updating your selected route.", Toast.LENGTH_SHORT).show();
				return;
			}
	        DataHelper.USE_OLD_DB_METHOD = true;
	        Util.dh = new DataHelper(Find.this);
			Util.executeAsyncTask(Util.UTIL_INSTANCE.new GetStopData(Find.this,null, false, confirmedUpdate, strSelectedRoute), new Void[0]);
			resetSelectedItems(3);
			updateGUIStatus();
		} else {
			Toast.makeText(Find.this, "First select a route you wish to update.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Failures to register are swallowed, so the activity keeps working without sync
	 * notifications.
	 */
	private void registerDataSyncReceiver() {
		try
		{
			IntentFilter f1 = new IntentFilter();
			f1.addAction(DATA_SYNC_COMPLETE_BROADCAST_ACTION);
			registerReceiver(dataSyncBroadCastReceiver, f1);
		}
		catch (Exception e){
		}
	}

	/**
	 * Clears all three levels and the saved stop history, so the next onCreate has no last stop to
	 * restore.
	 */
	private void clearStop() {
        resetSelectedItems(3);
        updateGUIStatus();
        StopHistoryController.clearHistory(this);
		
	}

    /**
     * Stops the refresh loop, detaches the search watchers and unregisters from the location
     * notifier, so no fetch or location callback runs against a paused screen.
     */
    protected void onPause() {
        super.onPause();
        stopRepeatingTask();
        removeFilter();
        if (ttcApp != null &&  ttcApp.getLocationUtil() != null) {
            ttcApp.getLocationUtil().getNotifier().unregister(this);
        }
    }

    /**
     * Repeats the onPause cleanup; removing callbacks and watchers a second time does no harm.
     */
    protected void onStop() {
        super.onStop();
        stopRepeatingTask();
        removeFilter();
    }

    /**
     * Unregisters the receiver that onCreate registered, after the same cleanup as onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopRepeatingTask();
        removeFilter();
		unregisterReceiver(dataSyncBroadCastReceiver);
    }

    /**
     * Cleans all search filters up
     */
    private void removeFilter() {
        // The watchers stay attached to the last dialog's search box until this runs; the null
        // checks cover dialogs that were never opened.
        if (filterTextRoute != null && filterTextWatcherRoutes != null) {
            filterTextRoute.removeTextChangedListener(filterTextWatcherRoutes);
        }
        if (filterTextDir != null && filterTextWatcherDirections != null) {
            filterTextDir.removeTextChangedListener(filterTextWatcherDirections);
        }
        if (filterTextStop != null && filterTextWatcherStops != null) {
            filterTextStop.removeTextChangedListener(filterTextWatcherStops);
        }
    }

    /**
     * Attaches filter for each search dialog
     */
    private void addFilter() {
        // Re-attaches watchers to the search boxes of dialogs built earlier; each dialog also adds
        // its watcher when it is created.
        if (filterTextRoute != null && filterTextWatcherRoutes != null) {
            filterTextRoute.addTextChangedListener(filterTextWatcherRoutes);
        }
        if (filterTextDir != null && filterTextWatcherDirections != null) {
            filterTextDir.addTextChangedListener(filterTextWatcherDirections);
        }
        if (filterTextStop != null && filterTextWatcherStops != null) {
            filterTextStop.addTextChangedListener(filterTextWatcherStops);
        }
    }

    /**
     * Any exception while building the route dialog is treated as damaged route data and shows the
     * corrupt-data dialog.
     */
    public void selectRoute(View v) {
        try {
            // Create custom dialog object
            makeChooseRoutesDialog(this);
        } catch (Exception e) {
            CorruptDataDialog
                    .buildAlertMessageRouteDataCorrupt(this);
        }
    }

    /**
     * Does nothing until a route tag exists; the directions are read from the database each time
     * the dialog opens.
     */
    public void selectDirection(View v) {
        if (!Util.IsNullOrEmpty(strSelectedRoute)) {
            makeChooseDirectionsDialog(this, strSelectedRoute); // directions are populated ON DEMAND

        }
    }

    /**
     * Sets the prediction value at the top quickly
     * @param v
     */
	public void updateQuickPredictionTime(View v) {
		// This path only matters when the label shows the no-prediction text for a stop that has
		// an ID. Online, or with saved predictions, it runs a manual data check, may show the
		// update tip in daytime, and opens the prediction screen. If the service is dark it opens
		// the static schedule. Offline it sends an SMS. A stop without an ID gets an alert; every
		// other case just opens the prediction screen.
		Button btn = (Button) findViewById(R.id.txtPrediction_Find);

		if (selectedStop != null
				&& btn.getText().toString().compareTo(Util.NO_PREDICTION_HORIZONTALFORMAT) == 0) {

			if (selectedStop.getStopId() != null
					&& !selectedStop.getStopId().equals("")) {
                if (Util.isOnline(this) || sharedResources.savedPredictionsSimilarStops != null) {
                    if (!Util.isNextBusDark()) {
                        runDataChecker(true);
                        if (!Util.isNightTime()) {
                            if (!PreferencesUtil.isShownUploadRouteTip()) {
								buildAlertUploadRoutetip(this, ttcApp);
							}
                        }
                        findPrediction(null);
                    }
                    else {
                        if (selectedStop != null) {
                            ViewTTCSite.viewSchedules(ttcApp, strSelectedRoute, selectedDirection, selectedStop);
                        } else {
                            findPrediction(null);
                        }

                    }
                } else {
                    sendSMS(null);
                }

			} else {
                makeNoStopIDAlert();
            }

		} else {
			findPrediction(null);
		}
	}

    /**
     * Stops can only be listed once a direction has been chosen.
     */
    public void selectStop(View v) {
        if(selectedDirection != null) { // direction needs to be selected first
            makeChooseStopsDialog(this, selectedDirection);
        }
    }

    // Set Data

    // Choose route UI
    private void makeChooseRoutesDialog(Context context) {

        // Starts a background check for new routes before the dialog is built; a failure is only
        // logged. The dialog is kept in routeDialog so the sync receiver can close it.
        try { // Check for new routes
        	Util.executeAsyncTask(new CheckRoutesTask(this, remoteAppConfig),"ttc");
         } catch (Exception e) {
        	 Log.d(TAG, e.getMessage());
         }

		routeDialog = new Dialog(context);
		routeDialog.setContentView(R.layout.selection_route);
		routeDialog.setTitle("Choose a route");
		routeDialog.setCancelable(true);

		loadPrefs();
		
		filterTextRoute = ((EditText) routeDialog
				.findViewById(R.id.search_box));
        // With the numeric-input preference the keyboard only offers digits, which matches tags
        // such as "504".
        if (PreferencesUtil.isRouteInputNumber()) {
            filterTextRoute.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
		filterTextRoute.addTextChangedListener(filterTextWatcherRoutes);

		ListView lv = (ListView) routeDialog.findViewById(R.id.list_selections);
		// getArrayRoutes also refreshes strRoutes, which getPositionOfSelectedItem reads a few
		// lines below.
		adapterRoutes = new ArrayAdapter<String>(this,
				R.layout.list_item_stop, getArrayRoutes(this)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView item = (TextView) view;
				if (strSelectedRouteRaw != null) {
					if (item.getText().equals(strSelectedRouteRaw)) {
						item.setTextColor(Color.YELLOW);
						return view;
					} else {
						item.setTextColor(Color.WHITE);
						return view;
					}
				} else {
					item.setTextColor(Color.WHITE);
					return view;
				}
			}
		};
		lv.setAdapter(adapterRoutes);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long id) {
				// items come from the (possibly filtered) adapter, not the raw data
				try {
					// Reads the row through the adapter, so a position in a filtered list gives
					// the row shown, not the row at that index in strRoutes.
					strSelectedRouteRaw = adapterRoutes.getItem(position);
				} catch (Exception e) {
                    CrashReporter.report(e);
                    CorruptDataDialog.buildAlertMessageRouteDataCorrupt(Find.this);
					return;
				}

				strSelectedRoute = extractTag(
						adapterRoutes.getItem(position)).trim();
				
				// A row that yields no tag closes the dialog and leaves the current selection as
				// it was.
				if (strSelectedRoute == null || strSelectedRoute.equals("")) {
					routeDialog.dismiss();
					return;
				}

				btnChoseRoute
						.setText(adapterRoutes.getItem(position));
				// A new route clears both direction and stop before the buttons are recoloured.
				resetSelectedItems(2);
				updateGUIStatus();
				routeDialog.dismiss();
                runDataChecker(false);
			}
		});

		// Opens the list scrolled to the current route, or at the top when none matches.
		lv.setSelectionFromTop(getPositionOfSelectedItem("ROUTE"),0);
		lv.setFastScrollEnabled(true);
        filterTextRoute.requestFocus();
        if(PreferencesUtil.isChkboxAutoKey() && routeDialog.getWindow() != null){
            routeDialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		routeDialog.show();

	}

	/**
	 * Example: "504-King St" gives "504". A row without a dash falls back to its digits. Digits
	 * that parse to zero give an empty tag with no dialog. A row with no digits makes parseInt
	 * fail and shows the corrupt-data dialog, and the result stays empty.
	 */
	private String extractTag(String selectedRoute) {
		String strTag = "";
        try {
            if (selectedRoute.contains("-")) {
                strTag = selectedRoute.split("-")[0];
            } else {
                throw new Exception("Invalid route raw string");
            }
        } catch (Exception e) {
            try {
                String onlyDigits = Util.stripNonDigits(selectedRoute);
                if (Integer.parseInt(onlyDigits)> 0) {
                    strTag = onlyDigits;
                }
            } catch (Exception e1) {
                CorruptDataDialog
                        .buildAlertMessageRouteDataCorrupt(this);
            }
        }
		return strTag;
	}
    
    /**
     * Opens a mail chooser addressed to the app's support email resource. The body carries an
     * edition label and the installed version name. A toast is shown when no mail app can take the
     * intent.
     */
    private static void sendReport(final TextTCApp activity) {
        final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        emailIntent
                .putExtra(
                        android.content.Intent.EXTRA_EMAIL,
                        new String[] { activity.getResources().getString(
                                R.string.email) });

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                "Corrupt DB");

        String version = "";

        if (Constants.IS_PRO) {
            version += "Pro/Donate ";
        }

        try {
            PackageInfo pInfo = activity
                    .getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            version += pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                "Issue loading data, db suspected to be corrupted." + "Version: "
                        + version + "\n");

        try {
            activity.startActivity(Intent.createChooser(emailIntent,
                    "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * ROUTE rows are compared by their extracted tag and STOP rows by their full text; 0 is
     * returned when nothing matches. Example: strSelectedRoute "504" with strRoutes[3] "504-King
     * St" gives 3.
     */
    private int getPositionOfSelectedItem(String row) {
        // used by routes / stops
        if (row.compareTo("ROUTE") == 0) {
            if (strSelectedRoute != null && strRoutes != null) {
                for (int i = 0; i < strRoutes.length; i++) {
                    if (extractTag(strRoutes[i]).trim().compareTo(
                            this.strSelectedRoute) == 0) {
                        return i;
                    }
                }
            }
        } else if (row.compareTo("STOP") == 0) {
            if (strSelectedStop != null && strStops != null) {
                for (int i = 0; i < strStops.length; i++) {
                    if (strStops[i].compareTo(this.strSelectedStop) == 0) {
                        return i;
                    }
                }
            }
        }

        return 0;
    }

    // Data high level state

    // Choose direction UI
    private void makeChooseDirectionsDialog(Context context, final String strSelectedRoute) {

		// The mode buttons save the mode, close the dialog and open it again, so the list is
		// rebuilt in the new mode. The advanced-mode tip is shown once. If the direction array is
		// null the method returns before showing the dialog.
		final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.selection_direction);
        dialog.setTitle("Choose a direction/branch");
        dialog.setCancelable(true);
        Button btnSimple = (Button) dialog.findViewById(R.id.btnSimple);
        Button btnAdvanced = (Button) dialog.findViewById(R.id.btnAdvanced);
        
        btnSimple.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				prefUtil.editDirectionMode("simple");
                dialog.dismiss();
                selectDirection(null);
            }
        });
        
        btnAdvanced.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				prefUtil.editDirectionMode("advanced");
                dialog.dismiss();
                selectDirection(null);
                
            	if (prefUtil.isAdvancedTipShown()) {
            		return;
            	}
                
                Util.makeGenericOKAlert(Find.this.context, "All Branches", "Note that using Branch Specific mode will only track the specific branch you've selected."
                		+"<br><br>It's recommended to use Simple mode if you want to track all branches for a general direction (i.e branch A, B going Westbound).", android.R.drawable.ic_dialog_info);
                prefUtil.editAdvancedTip(true);
            }

        });

        loadPrefs();

		filterTextDir = ((EditText) dialog.findViewById(R.id.search_box));
		filterTextDir.addTextChangedListener(filterTextWatcherDirections);

		ListView lv = (ListView) dialog.findViewById(R.id.list_selections);

		// Also replaces objDirections, which the advanced-mode click handler indexes.
		String[] data = getArrayDirections(context, strSelectedRoute);

		if (data == null) {
			return;
		}

		adapterDirections = new ArrayAdapter<String>(context,
				R.layout.list_item_stop,data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            	View view = super.getView(position, convertView, parent);
            	TextView item = (TextView) view;

            	
            	if (selectedDirection != null) {
	                if (item.getText().equals(selectedDirection.getName())) {
	                    item.setTextColor(Color.YELLOW);
	                    return view;
	                } else {
	                	item.setTextColor(Color.WHITE);
	                	return view;
	                }
            	} else {
            		item.setTextColor(Color.WHITE);
                	return view;
            	}
            }
        };
		lv.setAdapter(adapterDirections);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                try{
                    strSelectedDirection = adapterDirections.getItem(position);
                } catch (IndexOutOfBoundsException e){ // rare, but would otherwise crash
                    Toast.makeText(
                            Find.this,
                            "There was an error, please restart the app. If problem persist, contact support.",
                            Toast.LENGTH_LONG).show();
                    CrashReporter.log("Adapter directions has bad values, item position = " + position); // to help us debug
                    CrashReporter.report(e);
                    dialog.dismiss();
                    return;
                }

                if(!IS_DIRECTION_SIMPLIFIED) { // advanced mode
                    // The clicked text is looked up in the full array, so filtering does not break
                    // the mapping. Example: the filtered list shows only "West B" at position 0;
                    // indexOf finds it at 2 in data, and objDirections.get(2) is chosen.
                    selectedDirection = objDirections.get(Arrays.asList(data).indexOf(strSelectedDirection));
                } else { // simple mode
                    // Simple mode has no stored Direction object, so one is built from the trimmed
                    // label and the route tag.
                    selectedDirection = new Direction(strSelectedDirection.trim(), strSelectedRoute);
                }
                if(selectedDirection != null){
                    Util.UTIL_INSTANCE.setSelectedDirectionObj(selectedDirection);
                    selectedDirection.setObjStops(selectedDirection.getStrRawStops(), IS_DIRECTION_SIMPLIFIED);
                    btnChoseDirection.setText(Util
                            .formatDirection(Util
                                    .filterDirection(strSelectedDirection)));
                    // resetSelectedItems(1) keeps the current stop if a stop with the same text
                    // exists in the new direction, and clears it otherwise.
                    resetSelectedItems(1);

                    updateGUIStatus();
                    dialog.dismiss();
                }

            }
        });
		// The pressed state shows which mode is active; the click handlers above do not change it.
		boolean simple = PreferencesUtil.getLstDirectionMode().equals("simple");
		boolean advanced = PreferencesUtil.getLstDirectionMode().equals("advanced");
		btnSimple.setPressed(simple);
		btnAdvanced.setPressed(advanced);
		dialog.show();
	}

    // Stop choice
    private void makeChooseStopsDialog(Context context, final Direction selectedDir) {

		// The top and bottom buttons carry the direction's opposite short name and its title, and
		// jump the list. A clicked row is matched to its stop object by its full text before
		// anything else is updated.
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.selection_stop);
		dialog.setTitle("Choose a stop");
		dialog.setCancelable(true);

		loadPrefs();

		filterTextStop = (EditText) dialog.findViewById(R.id.search_box);
		filterTextStop.addTextChangedListener(filterTextWatcherStops);

        Button topBtn = (Button) dialog.findViewById(R.id.btnSelStopTop);
        Button bottomBtn = (Button) dialog.findViewById(R.id.btnSelStopBottom);

        if (selectedDirection != null) {
            String title = selectedDirection.getTitle();
            if (title != null) {
                bottomBtn.setText(title);
                topBtn.setText(selectedDirection
                        .getOppositeShortDir());
            }
        }

		final ListView lv = (ListView) dialog.findViewById(R.id.list_selections);
		adapterStops = new ArrayAdapter<String>(context,
				R.layout.list_item_stop, getArrayStops(context, selectedDir)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            	View view = super.getView(position, convertView, parent);
            	TextView item = (TextView) view;

            	if (selectedStop != null) {
	                if (item.getText().equals(selectedStop.getName())) {
	                    item.setTextColor(Color.YELLOW);
	                    return view;
	                } else {
	                	item.setTextColor(Color.WHITE);
	                	return view;
	                }
            	} else {
            		item.setTextColor(Color.WHITE);
                	return view;
            	}
            }
        };
		lv.setAdapter(adapterStops);


		// Single click
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,int position, long id) {

                strSelectedStop = adapterStops.getItem(position);
				CrashReporter.log("strSelectedStop: " + strSelectedStop); // recorded for debugging

                selectedStop = findIndividualStop(strSelectedStop);

				if (selectedStop != null && selectedDirection != null) {
					if (selectedStop.getStopId() == null
							|| selectedStop.getStopId().trim().equals("")) {
						// no stop ids for predictions
						selectedStop = findOppStopIfNoStopID(selectedStop);
						makeNoStopIDAlert();
					}

					// A null result, possible from the counterpart lookup, closes the dialog
					// without changing the buttons.
					if (selectedStop == null) {
						dialog.dismiss();
						return;
					}

					// Set new detailed direction
					if (IS_DIRECTION_SIMPLIFIED) {
						// Simple mode stores the stop's own direction in expanded form; advanced
						// mode stores the chosen branch name, which is later passed to the
						// prediction fetch.
						selectedStop.setDirectionDetailedNet(Direction.Expand(selectedStop.getDirectionDetailedActual()));
					} else {
						selectedStop.setDirectionDetailedNet(selectedDirection.getName());
					}

					btnChoseStop.setText(formatStop(strSelectedStop));
					updateGUIStatus();

					checkIfStopIsFav(); // for GUI icon

					// Start tracking the selected stop
					setRefresher();

					// Always save
					StopHistoryController.saveLastStop(Find.this.context, selectedStop);

					dialog.dismiss();

                    if (!IS_DIRECTION_SIMPLIFIED) {
                        Util.showWarningAboutDirections(selectedStop, Direction.shortenDir(strSelectedDirection), Find.this, prefUtil);
                    }

					// A new stop starts the interstitial count again from zero.
					countRefreshPrediction = 0; // reset

				} else {
					// should never be null
					Toast.makeText(Find.this, R.string.error_null_stop_or_dir,
							Toast.LENGTH_LONG).show();
					CrashReporter.report(new IllegalStateException("Selected selectedStop or Direction was null."));
					dialog.dismiss();
				}

			}
		});

        lv.setSelectionFromTop(getPositionOfSelectedItem("STOP"), 0);
        lv.setFastScrollEnabled(true);
        filterTextStop.requestFocus();

        if(PreferencesUtil.isChkboxAutoKey() && dialog.getWindow() != null){
            dialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        topBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Select top most item
				lv.setSelectionFromTop(0, 0);
			}
		});

        bottomBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				lv.setSelectionFromTop(objStops.size(), 0);
			}
		});

		dialog.show();
	}
    
    /**
     * Lists only the stops from the departure stop onward and reuses adapterStops and the stop
     * watcher, so typing filters this list. A click finds the destination, sets its direction in
     * the same way as the stop dialog, rejects the departure stop's own ID, and moves on to
     * askUserWhereHeIs.
     */
    private void makeChooseStopsForFutureDialog(Context context, final TextWatcher watcher, final Direction selectedDir) {

		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.selection_stop);
		dialog.setTitle("Select Destination Stop");
		dialog.setCancelable(true);
		final EditText searchBox = (EditText) dialog.findViewById(R.id.search_box);
		searchBox.addTextChangedListener(watcher);

        Button topBtn = (Button) dialog.findViewById(R.id.btnSelStopTop);
        Button bottomBtn = (Button) dialog.findViewById(R.id.btnSelStopBottom);

        if (selectedDir != null) {
            String title = selectedDir.getTitle();
            if (title != null) {
                bottomBtn.setText(title);
                topBtn.setText(selectedDir .getOppositeShortDir());
            }
        }

		final ListView lv = (ListView) dialog.findViewById(R.id.list_selections);
		adapterStops = new ArrayAdapter<String>(context, R.layout.list_item_stop, getArrayStopsForFutre(selectedStop, objStops)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            	View view = super.getView(position, convertView, parent);
            	TextView item = (TextView) view;

            	if (selectedStop != null) {
	                if (item.getText().equals(selectedStop.getName())) {
	                    item.setTextColor(Color.YELLOW);
	                    return view;
	                } else {
	                	item.setTextColor(Color.WHITE);
	                	return view;
	                }
            	} else {
            		item.setTextColor(Color.WHITE);
                	return view;
            	}
            }
        };
		lv.setAdapter(adapterStops);


		// Single click
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,int position, long id) {

				String str_select_stop = adapterStops.getItem(position);
				destinationStop = findIndividualStop(str_select_stop);
				if (IS_DIRECTION_SIMPLIFIED) {
					destinationStop.setDirectionDetailedNet(Direction.Expand(selectedStop.getDirectionDetailedActual()));
				} else {
					destinationStop.setDirectionDetailedNet(selectedDirection.getName());
				}

				dialog.dismiss();

				if(destinationStop.getStopId() == null ||
				    destinationStop.getStopId().trim().equals("")){
				    // no stop ids for predictions
					destinationStop = findOppStopIfNoStopID(destinationStop);
                }

				// The comparison is by stop ID, so the departure stop, which is the first row of
				// this list, is refused with a message.
				if(destinationStop.getStopId() != null && destinationStop.getStopId().equals(selectedStop.getStopId())){
					Toast.makeText(Find.this.context, "Destination stop cannot be the same as your selected departure stop.", Toast.LENGTH_LONG).show();
					return;
				}
				
				askUserWhereHeIs();

			}
		});

        lv.setSelectionFromTop(0, 0);
        lv.setFastScrollEnabled(true);
        searchBox.requestFocus();

        if(PreferencesUtil.isChkboxAutoKey() && dialog.getWindow() != null){
            dialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        topBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Select top most item
				lv.setSelectionFromTop(0, 0);
			}
		});

        bottomBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				lv.setSelectionFromTop(objStops.size(), 0);
			}
		});

		dialog.show();
	}
    
    /**
     * Offers three ways to identify the vehicle. At the stop uses the selected stop's first
     * vehicle; the ID option asks for a typed number; on the vehicle starts a location search
     * whose result reaches GetClosestVehicle through onNewLocationFound.
     */
    private void askUserWhereHeIs(){
		if(selectedStop ==null || destinationStop == null){
			Toast.makeText(context, "You did not properly set a starting stop and/or destination stop.", Toast.LENGTH_LONG).show();
			return;
		}
			Spanned hintMsg = Html
					.fromHtml("<small><b>Route</b>: " +
							selectedStop.getDirectionDetailedNet(true) +
							"<br><br><b>Destination:</b> " + destinationStop.getName() +
							"<br><br></small>" +
							"Are you waiting for the <b>next bus</b>, already <b>en route</b> <small>(uses location)</small> or have the <b>vehicle ID</b>?");

			new AlertDialog.Builder(this)
			.setTitle("Where are you?").setMessage(hintMsg)
			.setIcon(android.R.drawable.ic_dialog_map)
			.setPositiveButton("At Stop Waiting", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// save it for later in cache
					cacheDestinationStop(destinationStop, selectedStop.getFirstVehicle());
					showWhenUserWillArrive(selectedStop.getFirstVehicle(), destinationStop);

					dialog.dismiss();
				}
			})
			.setNegativeButton("Enter Vehicle ID", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					getVehicleID();
				}
			})
			.setNeutralButton("On Vehicle", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getLocation(false);
					dialog.dismiss();
				}
			}).show();

	}

    /**
     * Confirms an update!
     */
    public void confirmUpdateRoute() {
        // Nothing is downloaded until the user confirms, and updateRoute still checks for a route
        // and a connection.
        Spanned hintMsg = Html.fromHtml("Are you sure you want to update route data?<br><br><small> Requires data connection.");

        new AlertDialog.Builder(this)
                .setTitle("Are you sure?").setMessage(hintMsg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateRoute(true);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

    }
	
	/**
	 * Whatever is typed, including an empty string, is cached with the destination and used to
	 * match the vehicle's predictions.
	 */
	private void getVehicleID() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Vehicle ID");
		alert.setMessage("Use this if you aren't getting good results with the 'On Vehicle' option. The 4-digit ID is usually found near the front of the bus or streetcar.");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// save it for later in cache
				String vID = input.getText().toString();
				cacheDestinationStop(destinationStop, vID);
				showWhenUserWillArrive(vID, destinationStop);
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
		
	}
	

	/**
	 * Accepts input of 2 to 5 characters; example: "1234" is searched, while "1" and "123456" get
	 * the invalid-ID toast.
	 */
	private void getStopID() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Search by stop ID");
		alert.setMessage("Stop IDs are typically found on TTC signs sometimes mounted on wooden posts near the stop.");
		alert.setIcon(android.R.drawable.ic_menu_search);

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);

		alert.setPositiveButton("Find Routes", new   DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String stopID = input.getText().toString();
                if (input != null && input.length() > 1 && input.length() < 6) {
                    findPredictionByStopID(stopID);
                } else {
                    Toast.makeText(context,"Invalid stop ID, please specify a 4 or 5 digit number.", Toast.LENGTH_LONG).show();
                }
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
		
	}
    
    /**
     * Tells the user the chosen stop cannot give arrival times and suggests switching direction.
     */
    protected void makeNoStopIDAlert() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("No stop ID found");
		alertDialog.setMessage("The stop you have selected does not support arrival time info.\n" +
                "\nPlease try switching directions.");
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});
		alertDialog.setIcon(R.drawable.map_stop_choice);
		alertDialog.show();
	}
    
    /**
     * Example: tag "1234_ar" is looked up as "1234". Tags without the suffix, and any error,
     * return the stop unchanged; the lookup itself may return null.
     */
    private Stop findOppStopIfNoStopID(Stop curStop) {
        try {
            if(curStop.getTag().endsWith("_ar")){
                String tag = curStop.getTag().replace("_ar", "");
                // use opposite
                return Util.dh.selectStopByTag(tag);
            }
        } catch (Exception e){}

        return curStop;
	}

	// helpers

    protected CharSequence formatStop(String strVal) {

        // Words up to and including an "At" token are drawn very small. The first word after it
        // starts a new bold line, and the rest stay bold. Example: "King St At Yonge St" shows
        // small "King St At", then "Yonge St" in bold on the next line. Only an exact "At" token
        // starts the bold part, so "Atlantic Ave" passes the first check but has every word drawn
        // small.
        String[] filterTemp = strVal.split(" ");
        ArrayList<String> result = new ArrayList<String>();
        int maxIndex = filterTemp.length;
        int atIndex = 99999;
        boolean fromCrossStreet = false;

		if(!strVal.contains("At")){ // no cross street: bold the whole name
			return Html.fromHtml("<b>"+strVal+"</b>");
		}

        for (int i = 0; i < maxIndex; i++) {

            if (filterTemp[i].equals("At")) {
                atIndex = i;
            }


            String strUpdated;

            if (i > atIndex) {
                if (!fromCrossStreet) {
                    strUpdated = "<br><b>" + filterTemp[i] + "</b>";

                    fromCrossStreet = true;
                } else {
                    strUpdated = "<b>" + filterTemp[i] + "</b>";
                }

            } else {
                strUpdated = "<small><small>" + filterTemp[i] + "</small></small>";
            }
            result.add(strUpdated);

        }

        return Html.fromHtml(Util.join(result, " "));
    }

    /**
     * Reloads from the database when the list is missing or has fewer than 50 routes. Names
     * shorter than 24 characters are kept, and longer ones are cut to their first 23. On a
     * missing-data error the previous strRoutes is returned, which may be null.
     */
    private String[] getArrayRoutes(Context context) {

        try {
            if (objRoutes == null || objRoutes.size() < 50) {
                objRoutes = Util.dh.selectAllRoutes();
            }
            strRoutes = new String[objRoutes.size()];
            for (int i = 0; i < objRoutes.size(); i++) {
                Route d = objRoutes.get(i);
                // truncate string to 23 characters

                if(d.toString().length() < 24){
                    strRoutes[i] = d.toString();
                } else {
                    strRoutes[i] = d.toString().substring(0,23);
                }
            }
        } catch (NoEntriesDBException ne) {
            Util.showNoEntryMsg(ne.toString(), context);
            CorruptDataDialog.buildAlertMessageRouteDataCorrupt(this);
        }

        return strRoutes;
    }

    /**
     * Advanced mode gives one row per direction in database order. Simple mode uses only the first
     * direction's paired labels. An empty list in simple mode, or an error, returns the array from
     * the previous call.
     */
    private String[] getArrayDirections(Context context, String routeTag) {

        try {
            objDirections = Util.dh.selectAllDirections(routeTag);
			
			if (!Find.IS_DIRECTION_SIMPLIFIED) {
				strDirections = new String[objDirections.size()];
				for (int i = 0; i < objDirections.size(); i++) {
					Direction d = objDirections.get(i);
					strDirections[i] = d.toString();
				}
			} else { // simple mode

                if(objDirections.size() > 0) { // to prevent weird crash about index empty
                    Direction d = objDirections.get(0); // get first
                    strDirections = d.getPairDirection();
                }
                // just need the first one !!
			}

        } catch (Exception ne) {
        	CrashReporter.log(ne);
            Util.showNoEntryMsg(ne.toString(), context);
            CorruptDataDialog.buildAlertMessageRouteDataCorrupt(this);
        }

        return strDirections;
	}

    /**
     * Reads the stop objects that setObjStops placed on the direction, so that call must come
     * first; the rows are the stops' toString values, which findIndividualStop matches against.
     */
    private String[] getArrayStops(Context context, Direction d) {
        {
            objStops = d.getObjStops();
        }
        strStops = new String[objStops.size()];

        for (int i = 0; i < objStops.size(); i++) {
            Stop s = objStops.get(i);
            strStops[i] = s.toString();
        }

        return strStops;
    }
    
    /**
     * Keeps the stops from the first one whose name equals the current stop's name to the end.
     * Example: A, B, C, D with current B gives B, C, D. For route tag "191" every stop is kept.
     * With no match the result is empty; an error returns null.
     */
    private String[] getArrayStopsForFutre(Stop curStop, List<Stop> stops) {
    	List<Stop> tempStops = new ArrayList<Stop>();
		String[] sStops = null;
    	try {
        	String selectedStopName = curStop.getName();
        	boolean startComparing = false;
        	
        	for (int i = 0; i < objStops.size(); i++) {
        		Stop s = stops.get(i);
        		if(s.getName().compareTo(selectedStopName) == 0){
        			startComparing = true;
        		}
        		
				if (startComparing
						|| (curStop.getRouteTag() != null && "191"
								.equals(curStop.getRouteTag()))) {
					tempStops.add(s);
				}
        	}
        	
        	sStops = new String[tempStops.size()];
        	for (int i  = 0; i < sStops.length; i++) {
        		sStops[i] = tempStops.get(i).toString();
        	}
        	return tempStops.toArray(sStops);
		} catch (Exception e) {
			Log.e("TNT", e.toString());
		}
    	
    	return sStops;
	}

    /**
     * Action 1 (new direction) keeps the stop when the same text exists in the new stop list and
     * restarts its refresher, and otherwise clears it. Action 2 (new route) clears direction and
     * stop. Action 3 clears all three levels. Each branch that clears the stop also stops the
     * refresh loop and drops the cached destination.
     */
    private void resetSelectedItems(int action) {

        if (action == 1) { // direction has changed
            if (strSelectedStop != null && selectedDirection != null
                    && strSelectedStop.trim().compareTo("") != 0) {

                getArrayStops(Find.this, selectedDirection);

                // Update selectedStop
                selectedStop = findIndividualStop(strSelectedStop);

                if (selectedStop != null) {
                    btnChoseStop.setText(formatStop(strSelectedStop));
                    // Set new detailed direction
                    if (IS_DIRECTION_SIMPLIFIED) {
                        selectedStop.setDirectionDetailedNet(Direction.Expand(selectedStop.getDirectionDetailedActual()));
                    } else {
                        selectedStop.setDirectionDetailedNet(selectedDirection.getName());
                    }

                    updateGUIStatus();
                    checkIfStopIsFav(); // updates the favourite icon
                    setRefresher();
                } else {
                    strSelectedStop = "";
                    selectedStop = null;
                    btnChoseStop.setText(SELECT_STOP);
					clearCachedDestStop();

				}
            } else {
                stopRepeatingTask();
                strSelectedStop = "";
                selectedStop = null;
                btnChoseStop.setText(SELECT_STOP);
				clearCachedDestStop();

			}
        }

        if (action == 2) { // route has changed
			stopRepeatingTask();
            strSelectedStop = "";
            selectedStop = null;
            btnChoseStop.setText(SELECT_STOP);
            strSelectedDirection = "";
            selectedDirection = null;
            btnChoseDirection.setText(SELECT_DIR);
			clearCachedDestStop();
        }

        if(action == 3){
			stopRepeatingTask();
			strSelectedStop = "";
			selectedStop = null;
			btnChoseStop.setText(SELECT_STOP);
			strSelectedDirection = "";
			selectedDirection = null;
			btnChoseDirection.setText(SELECT_DIR);
			strSelectedRoute = "";
			strSelectedRouteRaw = "";
			selectedRoute = null;
			btnChoseRoute.setText(SELECT_ROUTE);
			clearCachedDestStop();
		}

	}

    /**
     * Exact text match against objStops; returns null for an empty list, an empty name or no
     * match.
     */
    private Stop findIndividualStop(String selectedStop) {
        if (objStops != null && objStops.size() > 0
                && !Util.IsNullOrEmpty(selectedStop)) {
            for (Stop d : objStops) {
                if (d.toString().compareTo(selectedStop) == 0) {
                    return d;
                }
            }
        }
        return null;
    }

    // Timer refresh

    void startRepeatingTask()
	{
	     // The first run happens at once on the calling thread; the runnable then posts itself for
	     // later runs.
	     if(selectedStop != null){
				m_statusChecker.run(); 
	     }
	}

	/**
	 * Removes any pending run; a fetch already started still finishes.
	 */
	void stopRepeatingTask()
	{
		m_handler.removeCallbacks(m_statusChecker);
	}
    
    /**
     * Removing before starting keeps only one chain pending; without it each new selection would
     * add another chain running every 11 seconds.
     */
    private void setRefresher(){
    	
    	stopRepeatingTask();
    	startRepeatingTask();
    	
    }

	/**
	 * Acts as a toggle. A running timer is stopped; otherwise a timer starts for the selected
	 * stop. Without a full selection the button can only stop a running timer.
	 */
	public void startTimer(View v){

        if (selectedDirection != null && selectedStop != null) {
            if (Util.UTIL_INSTANCE.getIntent() != null) {
                Util.StopTimer(ttcApp, btnSetTimer);
            } else {
                Util.setTimerOuter(selectedStop, ttcApp, btnSetTimer, null);
            }
        } else {
            if (Util.UTIL_INSTANCE.getIntent() != null) {
                Util.StopTimer(ttcApp, btnSetTimer);
            }
        }
		refreshTimerBtn();
	}
	
	/**
	 * Same toggle as startTimer, but for the destination stop, with the vehicle ID passed along.
	 */
	private void startTimerForDestinaton(Stop destinationStop, String vehicleID) {
		if (destinationStop != null) {
			if (Util.UTIL_INSTANCE.getIntent() != null) {
				Util.StopTimer(ttcApp, btnSetTimer);
			} else {
				Util.setTimerOuter(destinationStop, ttcApp, btnSetTimer,
						vehicleID);
			}
		} else {
			if (Util.UTIL_INSTANCE.getIntent() != null) {
				Util.StopTimer(ttcApp, btnSetTimer);
			}
		}

		refreshTimerBtn();
	}

	/**
	 * Only advanced mode narrows the fetch to the chosen branch's name; in simple mode, or with no
	 * direction, it returns null.
	 */
	private String getDirDetailedForPrediction() {

		if(!IS_DIRECTION_SIMPLIFIED){ // advanced mode
			if(selectedDirection!= null){
				return selectedDirection.getName();
			}
		}

		return null;
	}

	/**
	 * Compares the stored version code with the installed one and does nothing when they match. On
	 * a change it sets SHOWN_ADD to true and, on a first install (stored 0), records now as the
	 * last ad time. It saves the new code and shows the news dialog only when the previous code
	 * was below 415. Example: stored 410 shows it, stored 420 does not.
	 */
	private void doSpecialAnnouncement()
	{
			int savedVersionCode = PreferenceAccess.getLastVersionCode(this);
			int appVershionCode = 0;
			try
			{
				appVershionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			}
			catch(PackageManager.NameNotFoundException e)
			{
				Log.w(specialAnnouncementTag, "$ Exception caz of appVershionCode : " + e);
			}

			if(savedVersionCode == appVershionCode)
			{
				Log.d(specialAnnouncementTag, "$$ savedVersionCode == appVershionCode");
			}
			else
			{
				Log.d(specialAnnouncementTag, "$$ savedVersionCode != appVershionCode");
				CrashReporter.log("Previous app version was "+savedVersionCode);
				Constants.SHOWN_ADD = true; // prevent ad from showing
				if(savedVersionCode == 0){ // no version saved yet
                    updateInterstitialAdShownDate(this, System.currentTimeMillis());
                }
			    PreferenceAccess.setLastVersionCode(this, appVershionCode);

				AlertDialog.Builder adb =  new AlertDialog.Builder(this);
				adb.setTitle("News");
				adb.setCancelable(true);
				adb.setMessage(Html.fromHtml("We will always support this app, but have you tried Transit Now on Google Play?" +
						"<br><br>We're also on iOS too and have a Bike Share app called Cycle Now!"))
				.setPositiveButton("Try new app", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						NewAppSuggester.goToNewAppPlayStore(Find.this);
						dialog.dismiss();
					}
				})
				.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				final AlertDialog ad = adb.create();

				if(savedVersionCode == 0 || savedVersionCode < 415) { // only when coming from a version code below 415
                    ad.show();
                }
			}
	}

    /**
     * Writes the timestamp into a private preferences file; apply saves it in the background
     * without blocking the caller.
     */
    public static void updateInterstitialAdShownDate(Context context,
            long value) {
        SharedPreferences prefs = context.getSharedPreferences("revmob",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();

        e.putLong("dateAdShown", value);
        e.apply();
    }

	/**
	 * When a data sync finishes, it clears the whole selection and history and drops objRoutes so
	 * the next load reads the new data. It also closes an open route dialog, whose list would be
	 * out of date.
	 */
	class DataSyncBroadCastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				clearStop();
				objRoutes = null; // reset
				if(routeDialog != null && routeDialog.isShowing()) {
					routeDialog.dismiss();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Kept as a field so the sync receiver can close the route dialog.
	 */
	private Dialog routeDialog;
	/**
	 * Disabled by remote config; otherwise it checks the selected route's data, and any error is
	 * only logged.
	 */
	private void runDataChecker(boolean isManualTrigger) {

		if (!remoteAppConfig.isSpecificRouteCheckerEnabled()) {
			return;
		}

		try {
			CheckDataRoutine.run(this, strSelectedRoute, isManualTrigger);
        } catch (Exception e){
            Log.e("TNT", e.toString());
        }
    }

	/**
	 * Finds the nearest routes and their stops in the database using the route-count and distance
	 * preferences. The first entry that is not a route title becomes closestStop. On the main
	 * thread it hands the whole list to the nearby screen and shows the stop here.
	 */
	private class GetClosestStop extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(Find.this);
		private ArrayList<Item> result;
		private boolean refreshDialogLocation = false;
		private String resOfGetLocation;
		private Location location;
		private ArrayList<Route> routesToCheck;

		private boolean corruptData;

		public GetClosestStop(boolean refreshLoc, Location locationInput) {
			dialog.setMessage(NearbyStops.SEARCH_MSG);
			this.refreshDialogLocation = refreshLoc;
			this.location = locationInput;
		}

		@Override
		protected void onPreExecute() {
			corruptData = false;
			mainThreadDisable = true;
			this.dialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			lat = this.location.getLatitude();
			lon = this.location.getLongitude();

			long start = System.currentTimeMillis();
			// refresh our list
			try { // look in db
				this.routesToCheck = Util.dh.findClosestRoutesAndStops(lon, lat, PreferencesUtil.getNumRoutes(), PreferencesUtil.getDistanceBetween());

			} catch (Exception e) {
				// Any database failure is reported in onPostExecute as corrupt data instead of
				// throwing on the background thread.
				corruptData = true;
				return null;
			}

			{ // use many routes for nearby
				this.result = Util.dh.findClosestStopsGivenRoutes(lon, lat, 30, routesToCheck, PreferencesUtil.isPrefGroupByRouteNearby());
			}

			long endTime = System.currentTimeMillis();
			long elapsedSec = (endTime - start) / 1000L;

			{
				// set our closest stop
				if (result != null && result.size() > 0) {
					for (Item i : result) {
						if (!i.isRouteTitle()) {
							closestStop = (Stop) i;
							break;
						}
					}
				}
			}

			this.resOfGetLocation = "Closest stop: "
					+ closestStop.getName() + closestStop.getRouteTag();

			Log.w("TNT-TimeTaken", "to find routes and stops: " + (elapsedSec));

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// A corrupt-data result shows the dialog and skips both the nearby list and the
			// selection update.
			if (corruptData) {
				CorruptDataDialog
						.buildAlertMessageRouteDataCorrupt(Find.this);
				return;
			}
            NearbyStops.setListOfStops(this.result); // set the results for next view
			updateUIWhenGivenStop(null);
            if (!PreferencesUtil.isShownNearbyMsg()) {
				Util.makeGenericOKAlert(Find.this, "More Nearby Stops",
						"Not the stop you were looking for?<br><br>" +
								"Try switching to the nearby tab for a list of useful stops.",
						R.drawable.mystopgrey);
			}
			// The flag is saved after every search, so the nearby tip appears only on the first
			// one.
			prefUtil.editShownNearbyMsg(true);
		}
	}

	/**
	 * Fetches vehicle positions for the stop's route and direction, then picks the vehicle closest
	 * to the user's fix. On success it caches and shows the arrival dialog for the chosen
	 * destination; otherwise it shows a toast.
	 */
	private class GetClosestVehicle extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(Find.this);
		private Location location;
		private ArrayList<VehicleLocation> vehicles;
		private VehicleLocation smallestV;
		private String dir;
		private Vector<String> routes;

		public GetClosestVehicle(Location location, String direction, Vector<String> routes) {
			dialog.setMessage(VehicleLocation.SEARCH_MSG);
			this.location = location;
			this.dir = direction;
			this.routes = routes;
		}

		@Override
		protected void onPreExecute() {
			mainThreadDisable = true;
			this.dialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			lat = this.location.getLatitude();
			lon = this.location.getLongitude();

			long start = System.currentTimeMillis();
			// refresh our list

			int retries = 0;
			// Up to two attempts; after two failures vehicles stays null and the closest-vehicle
			// step is skipped.
			while(retries < 2) {
				try {
					vehicles = Util.getVehicleLocations(routes, dir);
					break;
				} catch (Exception e) {
					retries++;
				}
			}

			if (vehicles != null && vehicles.size() > 0) {
				GeoCoordinate curC = new GeoCoordinate(lat, lon);

				double smallestDis = Double.MAX_VALUE;
				smallestV = null;
				// Loop through and find closest vehicle.
				for (VehicleLocation v : vehicles) {
					double dis = new GeoCoordinate(Double.parseDouble(v.getLat()), Double.parseDouble(v.getLon())).distance(curC);

					// The first vehicle is always taken, then replaced by any closer one; example:
					// vehicles 120 m and 40 m away gives the 40 m one.
					if (dis < smallestDis || smallestV == null) {
						smallestV = v;
						smallestDis = dis;
					}
				}
			}

			long now = System.currentTimeMillis();
			long elapsedSec = (now - start) / 1000L;

			Log.w("TNT-TimeTaken", "Find closest vehicle: " + (elapsedSec));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(smallestV != null){
				cacheDestinationStop(destinationStop, smallestV.getId());
				showWhenUserWillArrive(smallestV.getId(), destinationStop);
			} else {
				Toast.makeText(Find.this, "Can't find the vehicle you're sitting in. Are you connected?", Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}
	}
	
	/**
	 * Fetches the destination stop's predictions off the main thread and finds the entry for the
	 * tracked vehicle. It shows the minutes, clock time and last update, and fills the share text.
	 * If that vehicle has no entry it shows a not-available message. With no data at all the text
	 * is left unchanged; the progress bar is hidden in every case.
	 */
	private class FindPredForDestStop extends AsyncTask<Void, Void, Void> {
		
		private TextView txtMainInfo, txtLastUpdated, emailData;
		private String vID;
		private ProgressBar pbWIA;
		private Stop destinationStop;
		private Prediction pWIA;

		public FindPredForDestStop(TextView txtMainInfo, TextView txtLastUpdated, String vID,ProgressBar pbWIA, Stop destinationStop, TextView emailData) {
			this.txtMainInfo = txtMainInfo;
			this.txtLastUpdated = txtLastUpdated;
			this.vID = vID;
			this.pbWIA = pbWIA;
			this.destinationStop = destinationStop;
			this.emailData = emailData;
		}
		
		@Override
		protected void onPreExecute() {
			pbWIA.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			pWIA = Util.findPredictionNet(destinationStop, null);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The map tip is shown only the first time a matching vehicle prediction is displayed.
			if(pWIA.isHasData()){
				SubPrediction sp = pWIA.getSubPredByVehicleID(vID);
				if(sp != null){
				    String htmlQA = "<b><font color='"+ Prediction.getColor(sp.getMinutes()) + "'>";
				    Spanned msg= Html.fromHtml("<font color='#ffffff'><small>You'll arrive in</small></font><br> " + htmlQA + sp.getMinutes()+" minutes<br>("+sp.getClockTime(true)+")</font></b>");
					txtMainInfo.setText(msg);
					Spanned msgLast = Html.fromHtml("<center><small><b>Last Updated:</b> </small>" +Util.getCurrentTimeStamp() +"  <small><b>Vehicle ID:</b> </small>" + vID +"</center>");
					txtLastUpdated.setText(msgLast);
					emailData.setText("Arriving at "+destinationStop.getName()+" around "+sp.getClockTime(false)+" (about "+ sp.getMinutes()+" min from "+Util.getCurrentTimeStamp()+") generated by Transit Now Toronto app. On vehicle #"+vID);
					if(!PreferencesUtil.isShownThereYetTip()){
						Util.makeGenericOKAlert(Find.this, "Map Tip", "<b>Easily track the progression of your trip visually with this map feature. </b><br><br>" +
								"Click the bottom <b>map button</b> to view where your <b>vehicle</b> is located and where your <b>destination</b> stop lies ahead.", R.drawable.mapselected);
						prefUtil.editShownThereYetTip(true);
					}
					
				} else {
					Spanned msg= Html.fromHtml("<small>Prediction not available.<br>Maybe your vehicle is not en route yet. Please try again later.</small>");
					txtMainInfo.setText(msg);
				}
                
			}

            if (pbWIA != null) {
                pbWIA.setVisibility(ProgressBar.GONE);
            }
		}
	}
}
