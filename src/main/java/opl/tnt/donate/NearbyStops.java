/*
 * Lists bus stops near the device's current location inside a tabbed parent activity, with
 * per-stop actions in a context menu. The stop list is static, so it outlives any one instance;
 * onResume either reuses it or starts a search. A search takes a location from the application's
 * location manager, or asks the parent's location utility for one and waits for
 * onNewLocationFound. GetNearbyStops queries routes and then stops off the UI thread, stores the
 * result with a timestamp, rebuilds the adapter and copies the stops into the shared nearest-stops
 * list that the map tab reads.
 */
package opl.tnt.donate;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import opl.textc.R;
import opl.tnt.donate.location.LocationApplicationManager;
import opl.tnt.donate.location.LocationNotifier;
import opl.tnt.donate.location.LocationSettingsHelper;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.SmsSender;
import opl.tnt.donate.util.StopAdapter;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.corruptdata.CorruptDataDialog;

public class NearbyStops extends ListActivity implements LocationNotifier.LocationListener {

    /**
     * Time of the last setListOfStops call, read by isListOfStopsStaleOrEmpty to age the cached
     * list.
     */
    private static long stopListTimestamp;
    /**
     * Shared by every instance and by static callers; entries are either stops or route-title
     * rows, and list positions match adapter and arrayOfStops positions.
     */
    private static ArrayList<Item> listOfStops = new ArrayList<Item>();
    private static final String TAG = "NearbyStopsActivity";
    private StopAdapter adap;
    /**
     * Display names in the same order as listOfStops, rebuilt by refreshList and used as the
     * context menu header.
     */
    private String[] arrayOfStops;
    private ListView lv;
    private Context context;
    private boolean isOnline;
    private boolean leftShortcutEnabled;
    private boolean rightShortcutEnabled;
    private Context nearbyStopsContext;
    private int posInList;
    private PreferencesUtil prefUtil;
    private TextTCApp ttcApp;
    private LocationApplicationManager locationApplicationManager;
    private LocationSettingsHelper locationSettingsHelper;
    /**
     * Set when onResume starts a search and cleared in onStop, so a failed attempt is not retried
     * on every resume unless location permission has been granted.
     */
    private boolean triedToGetLocation;
    public static final CharSequence SEARCH_MSG = "Using your location to find nearby stops.";

    private TextView loadingIndicator;

    /**
     * Index passed to Util.trackTab in onResume to record that this tab was shown.
     */
    private static final int TAB_INDEX = 2;

    private SharedResources sharedResources;

    public NearbyStops() {
        super();
        nearbyStopsContext = this;
        posInList = 0;
        ttcApp = (TextTCApp) getParent();
        leftShortcutEnabled = false;
        rightShortcutEnabled = false;
        context = this;
        triedToGetLocation = false;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_stops);

        sharedResources = (SharedResources) getApplicationContext();
        prefUtil = PreferencesUtil.instance(getBaseContext());
        prefUtil.setupPrefs(this);

        ttcApp = (TextTCApp) getParent();

        // The manager stays null when the application is not a SharedResources; fetchNearbyStops
        // and onResume both check for null.
        if (getApplication() instanceof SharedResources) {
            locationApplicationManager = ((SharedResources) getApplication()).getLocationApplicationManager();
        }

        locationSettingsHelper = new LocationSettingsHelper(this);

        // The location settings check runs only when the GPS alert preference is on; its outcome
        // comes back through onActivityResult.
        if (PreferencesUtil.isGpsAlert()) {
            locationSettingsHelper.checkLocationSettings();
        }

        lv = getListView();
        registerForContextMenu(lv);

        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Position is kept before the lookup; route-title rows are filtered out inside
                // findPredictionsWithChoice.
                posInList = position;
                findPredictionsWithChoice(position);

            }
        });

        loadingIndicator = (TextView) findViewById(R.id.gps_loading_indicator);

        Util.setVolumeStream(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes results on to the settings helper, so the settings check started in onCreate can
        // finish.
        locationSettingsHelper.handleActivityResults(requestCode, resultCode, this);
    }

    protected void findPredictionsWithChoice(int position) {
        // An empty list or a tap on a route-title row does nothing; only Stop entries are opened
        // in the find tab.
        if (listOfStops.size() != 0) {
            if (!listOfStops.get(position).isRouteTitle()) {
                Stop choice = (Stop) listOfStops.get(position);

                Util.ShowStopInFind((Stop) listOfStops.get(position), ttcApp);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Uses the name array, which refreshList keeps index-aligned with the adapter's rows.
        menu.setHeaderTitle(arrayOfStops[info.position]);
        String[] menuItems = getResources().getStringArray(R.array.menuNearbyStops);
        for (int i = 0; i < menuItems.length; i++) {
            // Each item's id is its index in the menuNearbyStops array, which
            // onContextItemSelected uses to pick both the label and the action.
            menu.add(Menu.NONE, i, i, menuItems[i]);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A menu opened before any stops were loaded is consumed without any action.
        if (listOfStops.size() == 0) {
            return true;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        String[] menuItems = getResources().getStringArray(R.array.menuNearbyStops);
        String menuItemName = menuItems[menuItemIndex];
        String listItemName = arrayOfStops[info.position];

        Stop stopSelected = null;
        // Route-title rows leave stopSelected null, so the switch below is skipped and the menu is
        // simply consumed.
        if (!listOfStops.get(info.position).isRouteTitle()) {
            stopSelected = (Stop) listOfStops.get(info.position);
        }
        if (stopSelected != null) {


            // Cases follow the order of menuNearbyStops: 0 map, 1 similar stops, 2 SMS, 3 show in
            // find, 4 add favourite; any other index does nothing.
            switch (menuItemIndex) {
                case 0:
                    Util.plotMapWithChoice(context, stopSelected, prefUtil, ttcApp);
                    break;
                case 1:
                    findStopData(stopSelected);
                    break;
                case 2:
                    sendSMS(stopSelected);
                    break;
                case 3:
                    Util.ShowStopInFind(stopSelected, ttcApp);
                    break;
                case 4:
                    addToFavourite(stopSelected);
                    break;
            }
        }
        return true;
    }

    private void addToFavourite(Stop stopSelected) {
        if (stopSelected != null) {
            Util.addFavouriteWithPrompt(true, this, stopSelected, null);
        }
    }

    private void sendSMS(Stop stopSelected) {
        if (stopSelected != null) {
            SmsSender.sendSmsForPredictions(NearbyStops.this,
                    stopSelected.getStopId().trim());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Location callbacks are accepted only between onResume and onPause; onPause unregisters
        // the same listener.
        if (ttcApp != null) {
            ttcApp.getLocationUtil().getNotifier().register(this);
        }

        this.isOnline = Util.isOnline(this);
        prefUtil = PreferencesUtil.instance(getBaseContext());
        prefUtil.setupPrefs(this);
        // Maps the shortcut preference to the two flags handed to StopAdapter; any value other
        // than the three named ones turns both shortcuts on.
        if (PreferencesUtil.getShortcut().equals("bothDisabled")) {
            this.leftShortcutEnabled = false;
            this.rightShortcutEnabled = false;
        } else if (PreferencesUtil.getShortcut().equals("rightDisabled")) {
            this.leftShortcutEnabled = true;
            this.rightShortcutEnabled = false;
        } else if (PreferencesUtil.getShortcut().equals("leftDisabled")) {
            this.leftShortcutEnabled = false;
            this.rightShortcutEnabled = true;
        } else {
            this.leftShortcutEnabled = true;
            this.rightShortcutEnabled = true;
        }

        // Runs on the first resume after onStop, or on any resume once permission is granted.
        if(!triedToGetLocation || LocationSettingsHelper.isLocationPermissionsGranted(this)) {
            // No cached stops means a search is needed whatever the location state.
            if (listOfStops == null || listOfStops.size() < 1) {
                triedToGetLocation = true;

                fetchNearbyStops(PreferencesUtil.isGpsAlert());
            } else if (locationApplicationManager == null || !locationApplicationManager.isLocationStale()) {
                refreshList();
            } else {
                triedToGetLocation = true;

                fetchNearbyStops(PreferencesUtil.isGpsAlert());
            }
        }

        // The hint appears only when permission is missing and the platform would not show a
        // rationale.
        if(!LocationSettingsHelper.isLocationPermissionsGranted(context)
                && !LocationSettingsHelper.shouldShowRequestPermissionRationale(this)) {
            loadingIndicator.setText("Since location is not granted, use the map to pin a custom location.");
        }

        Util.trackTab(sharedResources, NearbyStops.TAB_INDEX);
    }

    @Override
    public void onBackPressed() {

        try {
            int cntTabs = sharedResources.tabTracker.size();

            // tabTracker works as a tab history: with two or more entries the current tab is
            // popped and the previous one shown, e.g. [0,2] becomes [0] and tab 0 is selected.
            if (sharedResources.tabTracker != null && cntTabs >= 2) {
                TextTCApp myca = (TextTCApp) getParent();
                sharedResources.tabTracker.remove(cntTabs - 1);
                myca.switchTab(sharedResources.tabTracker.get(sharedResources.tabTracker.size() - 1));
            } else {
                // With fewer than two entries the last is dropped and the platform's normal back
                // handling runs.
                if (cntTabs > 0) {
                    sharedResources.tabTracker.remove(cntTabs - 1);
                }
                super.onBackPressed();
            }
        } catch (Exception e) {
            // For some reason, we can get a null pointer exception here
            try {
                // Any failure in the history handling falls back to plain back navigation; a
                // second failure is only logged.
                super.onBackPressed();
            } catch (Exception ee) {
                CrashReporter.log(ee);
            }
        }
    }

    private void findStopData(Stop stopSelected) {
        if (stopSelected != null) {
            Util.startSimilarStopActivity(NearbyStops.this, stopSelected);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (ttcApp != null) {
            ttcApp.getLocationUtil().getNotifier().unregister(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Lets the next onResume attempt a location search again.
        triedToGetLocation = false;
    }

    private void fetchNearbyStops(boolean dialogOnError) {
        Location location = null;

        if (locationApplicationManager != null) {
            location = locationApplicationManager.getLocation();
        }

        // Without a location, a request is made and the search starts later from
        // onNewLocationFound, when a location arrives.
        if (location == null) {
            Log.d(TAG, "No location found, unable to fetch nearby stops.");
            ttcApp.getLocationUtil().requestLocation();
        } else {
            Util.executeAsyncTask(new GetNearbyStops(nearbyStopsContext, location));
        }
    }

    @Override
    public void onNewLocationFound(Location location) {
        Log.d(TAG, "New location found.");
        // Locations are used only while this activity is the parent's current one, so a hidden tab
        // does not start searches.
        if (this == ttcApp.getCurrentActivity() && location != null) {
            Util.executeAsyncTask(new GetNearbyStops(nearbyStopsContext, location));
        } else {
            Log.d(TAG, "Ignoring new location or location was null.");
        }
    }

    /**
     * Shows a progress dialog, runs the route and stop queries in doInBackground, then updates the
     * list and dismisses the dialog on the UI thread.
     */
    public class GetNearbyStops extends AsyncTask<Void, Void, Void> {
        private double lat;
        private double lon;
        private Context context;
        private final ProgressDialog dialog;
        private boolean corruptData;
        private ArrayList<Item> nearbyStops;
        private ArrayList<Route> routes;
        private Location location;

        /**
         * lat and lon start at zero and are only filled from the location when the task runs.
         */
        GetNearbyStops(Context context, Location loc) {
            this.lat = 0.0;
            this.lon = 0.0;
            this.context = context;
            dialog = new ProgressDialog(context);
            dialog.setMessage(SEARCH_MSG);
            location = loc;
        }

        protected void onPreExecute() {
            dialog.show();
            // Reset before each run so a previous failure cannot show the corrupt-data dialog
            // again.
            corruptData = false;
        }

        @Override
        protected Void doInBackground(Void... unused) {

            this.lat = location.getLatitude();
            this.lon = location.getLongitude();

            long lStartTime = System.currentTimeMillis();

            // findClosestRoutes
            try {
                // A failing route lookup sets corruptData and returns early, leaving nearbyStops
                // null so onPostExecute skips the list update and shows the corrupt-data dialog.
                routes = Util.dh.findClosestRoutesAndStops(lon, lat,
                        PreferencesUtil.getNumRoutes(),
                        PreferencesUtil.getDistanceBetween());
            } catch (Exception e) {
                corruptData = true;
                return null;
            }

            // Find all stops on those routes
            nearbyStops = Util.dh.findClosestStopsGivenRoutes(lon,
                    lat, 30, routes,
                    PreferencesUtil.isPrefGroupByRouteNearby());

            long lEndTime = System.currentTimeMillis();

            // Logs the elapsed time of both queries in milliseconds.
            Log.w("TNT-TimeTaken", "NearbySearchAll: " + (lEndTime - lStartTime) + " ms");
            return null;
        }

        protected void onPostExecute(Void unused) {

            // The loading text is hidden whether or not the search succeeded.
            loadingIndicator.setVisibility(View.INVISIBLE);

            // A successful search replaces the static list and its timestamp before the adapter is
            // rebuilt.
            if (nearbyStops != null) {
                setListOfStops(nearbyStops);
                refreshList();

                // The shared nearest-stops list is cleared and refilled in place, not replaced, so
                // anyone holding that list sees the new stops.
                ArrayList<Item> nearestStopsInTab = Util.UTIL_INSTANCE.getNearestStops();
                nearestStopsInTab.clear();
                for (int i = 0; i < nearbyStops.size(); i++) {
                    nearestStopsInTab.add(nearbyStops.get(i));
                }
            }

            if (corruptData) {
                CorruptDataDialog.buildAlertMessageRouteDataCorrupt(NearbyStops.this);
            }
            try {
                // Dismissing can fail if the activity has gone away meanwhile; the exception is
                // logged, not rethrown.
                dialog.dismiss();
            } catch (Exception e) {
                CrashReporter.log(e);
            }
        }
    }

    /**
     * Returns one name per list entry, using the custom name unless it is null or empty;
     * route-title positions stay null so indexes still match the list, and an empty list gives a
     * single placeholder entry.
     */
    private String[] getNamesIntoArray(List<Item> list) {
        if (list.size() == 0) {
            String[] arrayName = { "No stops found, add some!" };
            return arrayName;
        } else {
            String[] arrayName = new String[list.size()];

            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).isRouteTitle()) {
                    Stop stop = (Stop) list.get(i);
                    String customName = stop.getCustomName();

                    if (customName == null || customName.compareTo("") == 0) {
                        customName = stop.getName();
                    }
                    arrayName[i] = customName;
                }
            }

            return arrayName;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_nearby, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menuSettings:
                startActivity(new Intent(getBaseContext(), Preferences.class));
                break;
            case R.id.menuHelp:
                Util.showSupportWebsite(null, this, "faq/#nearby");
                break;
        }
        return true;
    }

    public void refreshNearby(View view) {
        // Starts a search with the current location, or requests one if none is available.
        fetchNearbyStops(false);
    }

    public void mapNearby(View view) {
        plotNearestOnMap();
    }

    private void plotNearestOnMap() {
        // The map tab needs stops to show, so without any the user gets a toast instead of a tab
        // switch.
        if (listOfStops != null && listOfStops.size() > 0) {
            switchTabInActivity(3);
        } else {
            Toast.makeText(NearbyStops.this, "Update first.",
                    Toast.LENGTH_SHORT).show();
        }

    }

    public void switchTabInActivity(int indexTabToSwitchTo) {
        // Copies the cached stops into the shared list and sets the switched flag before changing
        // tabs.
        ArrayList<Item> nearestStopsInTab = Util.UTIL_INSTANCE.getNearestStops();
        nearestStopsInTab.clear();
        for (int i = 0; i < listOfStops.size(); i++) {
            nearestStopsInTab.add(listOfStops.get(i));
        }
        Util.UTIL_INSTANCE.setSwitchedTonearestStops(true);
        ttcApp.switchTab(indexTabToSwitchTo);
    }

    private void refreshList() {
        loadingIndicator.setVisibility(View.INVISIBLE);
        this.isOnline = Util.isOnline(this);
        // Names are rebuilt before the adapter so context menu headers match the new rows.
        arrayOfStops = getNamesIntoArray(listOfStops);

        adap = new StopAdapter(this, listOfStops, sharedResources,
                this.isOnline, prefUtil, leftShortcutEnabled,
                rightShortcutEnabled, false, ttcApp);
        setListAdapter(adap);
    }

    /**
     * Replaces the shared list and timestamps it; the list itself is stored, not copied.
     */
    public static void setListOfStops(ArrayList<Item> list) {
        listOfStops = list;
        stopListTimestamp = System.currentTimeMillis();
    }

    /**
     * Counts the list as stale once more than 120000 ms (two minutes) have passed since it was
     * set: set at t, it is fresh at t+90 s and stale at t+121 s; a null or empty list is also
     * counted as stale.
     */
    public static boolean isListOfStopsStaleOrEmpty() {
        if (listOfStops != null) {
            if (listOfStops.isEmpty() || (System.currentTimeMillis() - stopListTimestamp) > 120000L) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Hands out the shared list itself, so changes by callers affect this screen.
     */
    public static ArrayList<Item> getListOfStops() {
        return listOfStops;
    }

}
