/*
 * Builds the app's main tabbed screen and decides during onCreate whether the local route database
 * must be replaced or synced before use. onCreate sets up preferences, remote config and the
 * database helper, then adds the tabs. It compares the database version, last-sync value and API
 * provider with what is expected, and starts a premade copy, full re-download or delta sync to
 * match. The sync listener callbacks then switch tabs and record whether a provider migration
 * succeeded. The isProviderMigrationInProgress and migrationDirection fields carry a provider
 * switch from detection to whichever callback or catch block ends it. onActivatedFetched repeats
 * the provider check once remote config activates and posts data-freshness warnings, while
 * onResume and onPause arm and cancel a delayed announcement.
 */
package opl.tnt.donate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import opl.textc.R;
import opl.tnt.donate.announce.IosAnnouncementGate;
import opl.tnt.donate.announce.RebuildAnnouncementGate;
import opl.tnt.donate.location.LocationActivityUtil;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.nearbymap.NearbyMapActivity;
import opl.tnt.donate.util.AdUtil;
import opl.tnt.donate.util.ChangeLog;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.CriticalAlertManager;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.DatabaseManager;
import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.FavouritePreferencesManager;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.NewAppSuggester;
import opl.tnt.donate.util.NextbusApiManager;
import opl.tnt.donate.util.NotificationUtil;
import opl.tnt.donate.util.PreferenceAccess;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.DataSyncAlarmManager;
import opl.tnt.donate.util.dataSync.DataSyncSettings;
import opl.tnt.donate.util.dataSync.ui.CopyPremadeAndSyncAsyncTask;
import opl.tnt.donate.util.dataSync.ui.CopyPremadeAndSyncListener;
import opl.tnt.donate.util.dataSync.ui.DeltaSyncAsyncTask;
import opl.tnt.donate.util.dataSync.ui.DeltaSyncListener;
import opl.tnt.donate.util.permissions.AlarmPermissionUtil;
import opl.tnt.donate.util.permissions.NotificationPermissionUtil;

/**
 * This activity passes itself as the listener to every sync task it starts and to the remote
 * config fetch, so results return through onSuccess, onFinishSyncOnly,
 * onFailCopyPremadeInAsyncTask, onFinishSync and onActivatedFetched.
 */
public class TextTCApp extends TabActivity implements CopyPremadeAndSyncListener, DeltaSyncListener, RemoteAppConfig.RemoteAppConfigListener {
    private static final String TAG = "TextTCApp";
    public static final String LOG_TAG_LOAD_DATA = "LoadingTTCData";

    /* Static Vars */
    public static boolean active = false;
    /**
     * Static, so it lasts for the whole process. onCreate sets it when it takes the upgrade path,
     * and checkForProviderChangeMidSession reads it to skip its failsafe so a migration begun at
     * launch is not started a second time. This class only ever sets it to true.
     */
    public static boolean UPDATE_DB_REQUIRED = false;
    public static ArrayList<Stop> NearestStops;
    /**
     * Assigned in onActivatedFetched by comparing the fixed constant used in databaseIsUpToDate
     * with the latest database value from remote config.
     */
    public static boolean HAS_LATEST_DB_LOCALLY;
    /**
     * Refreshed from remote config in onActivatedFetched; when true, that method shows a toast
     * saying routes are unavailable.
     */
    public static boolean NEXTBUS_DARK;
    /* Android Components */
    private PreferencesUtil prefUtil;
    private TabHost tabHost;
    private CriticalAlertManager criticalAlertManager;
    private LocationActivityUtil locationUtil;
    private AdView adView;

    /**
     * Util activities
     */
    private ArrayList<Route> routes;

    private SharedResources sharedResources;
    private RemoteAppConfig remoteAppConfig;
    private DataSyncSettings dataSyncSettings;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Static guard for buildUpgradeDbAlert so repeated calls do not stack several upgrade dialogs;
     * each button and the dismiss listener clear it.
     */
    private static boolean showingUpgradeDbMsg;
    
    // Transient flags to track provider migration during app initialization
    private volatile boolean isProviderMigrationInProgress = false;
    /**
     * Formatted as "<current>_to_<desired>", for example "v1_to_v2", and sent as the label of the
     * provider_migration_success or provider_migration_fail analytics event; reset to null once
     * either outcome is reported.
     */
    private volatile String migrationDirection = null;

    // On-launch announcement trigger. Both this and resume are on the main
    // thread, so a plain field is safe without volatile.
    private final Handler announcementHandler = new Handler(Looper.getMainLooper());
    /**
     * True only between onResume and onPause, so a delayed announcement that fires after the
     * screen has left the foreground does nothing.
     */
    private boolean activityResumed = false;
    /**
     * Shows at most one announcement each time it fires. IosAnnouncementGate is checked first, and
     * RebuildAnnouncementGate is tried only if the first is not eligible. Any exception is logged
     * instead of being allowed to crash the main thread.
     */
    private final Runnable announcementRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Also stops when the activity is finishing or destroyed, because a launch started
                // from a dead activity would be tied to a window that no longer exists.
                if (!activityResumed || isFinishing() || isDestroyed()) {
                    return;
                }
                if (IosAnnouncementGate.isEligible(TextTCApp.this)) {
                    IosAnnouncementGate.launch(TextTCApp.this, IosAnnouncementGate.currentRevision());
                } else if (RebuildAnnouncementGate.isEligible(TextTCApp.this)) {
                    RebuildAnnouncementGate.launch(TextTCApp.this);
                }
            } catch (Exception e) {
                Log.w(TAG, "Announcement trigger failed", e);
            }
        }
    };

    @Override
    protected void onResume() {
        // removeCallbacks before postDelayed means each resume restarts the 3500 ms countdown
        // rather than queuing extra runs. For example, resume at 0 s, pause at 2 s (cancelled),
        // then resume at 5 s makes the announcement fire at 8.5 s.
        super.onResume();
        if (adView != null && Constants.OS_GT_FROYO) {
            adView.resume();
        }
        // Preferences are fetched and applied again on every resume, not only in onCreate.
        prefUtil = PreferencesUtil.instance(getBaseContext());
        prefUtil.setupPrefs(this);

        activityResumed = true;
        announcementHandler.removeCallbacks(announcementRunnable);
        announcementHandler.postDelayed(announcementRunnable, 3500);
    }

    public LocationActivityUtil getLocationUtil() {
        return locationUtil;
    }

    /**
     * Shows a dialog that cannot be cancelled by tapping outside it. The typed key is lowercased,
     * so letter case is ignored, and then compared with a fixed literal. On a match, the return
     * value of editCdKey decides which toast appears. Any other key, or the Cancel button, calls
     * cancel() and sends the user to the home screen.
     */
    private void getCDKey() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setCancelable(false);
        alert.setTitle("Enter serial key");
        alert.setMessage("Please enter your given serial key.");
        alert.setIcon(android.R.drawable.ic_menu_search);

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String key = input.getText().toString().toLowerCase();

				if (key.equals("sample-serial-key")) {
					if (prefUtil.editCdKey(key)) {
						Toast.makeText(TextTCApp.this, "Serial key was successfully entered. Restart app to run it properly.", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(TextTCApp.this, "Serial key was incorrect or has expired.", Toast.LENGTH_LONG).show();
					}
				} else {
					cancel();
				}
			}
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cancel();
			}
        });

        alert.show();
    }

    /**
     * Starts the home-screen intent with NEW_TASK, which moves the user out of the app without
     * finishing this activity.
     */
    private void cancel() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Static flag that is true between onStart and onStop, so code elsewhere can tell whether
        // the main screen is visible.
        active = true;
        // criticalAlertManager and locationUtil are both created in onCreate, which must have
        // completed for these calls to work.
        criticalAlertManager.show();
        locationUtil.requestLocation();
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
        locationUtil.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so AlarmPermissionUtil can handle the result of the permission screens it
        // opens.
        AlarmPermissionUtil.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so NotificationPermissionUtil can react to the grant or denial of its runtime
        // requests.
        NotificationPermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are loaded and applied first because migratePreferenceChanges reads the
        // direction mode through PreferencesUtil's static getter.
        prefUtil = PreferencesUtil.instance(getBaseContext());
        prefUtil.setupPrefs(this);
        migratePreferenceChanges(prefUtil);
        showWelcomeScreen();
        
        // Record app launch time for iOS announcement timing
        IosAnnouncementGate.recordAppLaunch(this);

        setContentView(R.layout.main);

        // The config object is handed to Util and NextbusApiManager before the fetch starts,
        // because onActivatedFetched, the fetch's callback, relies on
        // NextbusApiManager.getInstance() and on Util reading the desired provider from this
        // object.
        remoteAppConfig = new RemoteAppConfig();
        Util.setRemoteAppConfig(remoteAppConfig);

        NextbusApiManager.initialize(remoteAppConfig, this);

        remoteAppConfig.fetchAndActivateConfig(this);

        dataSyncSettings = new DataSyncSettings(this);

        locationUtil = new LocationActivityUtil(this);

        // Util.dh is the static database helper the rest of the app uses. If it cannot be built
        // the app cannot run, so the failure is tracked and reported, FatalCrashActivity is
        // opened, and the early return skips tabs, ads and sync.
        try {
            Util.dh = new DataHelper(this);
        } catch (Exception e) {
            GoogleAnalyticsHelper.trackEvent("fatal_crash_init_db_startup");

            CrashReporter.report(e);

            startActivity(new Intent(this, FatalCrashActivity.class));
            finish();
            return;
        }

        Resources res = getResources();

        // Share resources and context with the Util layer
        initUtilClass(res);

        // Tabs are added in a fixed order: 0 favourites (MyStops), 1 Find, 2 NearbyStops, 3 map, 4
        // More. The setCurrentTab calls in this class use these indices.
        tabHost = getTabHost();

        // Create strings for tabs
        String tab1 = res.getString(R.string.tab1);
        String tab2 = res.getString(R.string.tab2);
        String tab3 = res.getString(R.string.tab3);
        String tab4 = res.getString(R.string.tabClosestStops);
        String tab5 = res.getString(R.string.tabMap);
        String tab6 = res.getString(R.string.tabMore);

        // Resusable Intent for each tab
        Intent intent;

        // Initialize a Spec for each tab and add it to the TabHost
        intent = new Intent().setClass(this, MyStops.class);
        TabHost.TabSpec spec1 = tabHost.newTabSpec(tab1).setIndicator("", res.getDrawable(R.drawable.ic_fav)).setContent(intent);
        tabHost.addTab(spec1);

        intent = new Intent().setClass(this, Find.class);
        TabHost.TabSpec spec3 = tabHost.newTabSpec(tab3).setIndicator("", res.getDrawable(R.drawable.ic_find)).setContent(intent);
        tabHost.addTab(spec3);

        intent = new Intent().setClass(this, NearbyStops.class);
        TabHost.TabSpec spec4 = tabHost.newTabSpec(tab4).setIndicator("", res.getDrawable(R.drawable.ic_nearby)).setContent(intent);
        tabHost.addTab(spec4);

        // MapsActivity is chosen only on API 28 or lower with the new-maps preference off. If
        // resolving or adding that tab throws any Exception or Error, NearbyMapActivity is added
        // instead, so the map tab always exists and the indices of the tabs after it stay the
        // same.
        try {
            // Use new map for Android 10+ (API 29+) or when new maps are enabled
            Class<?> mapActivityClass = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P 
                && !PreferenceAccess.isNewMapsEnabled(this))
                ? MapsActivity.class 
                : NearbyMapActivity.class;
            intent = new Intent().setClass(this, mapActivityClass);
            final TabHost.TabSpec spec5 = tabHost.newTabSpec(tab5)
                    .setIndicator("", res.getDrawable(R.drawable.ic_map)).setContent(intent);
            tabHost.addTab(spec5);
        } catch (Exception e) {
            CrashReporter.log("Unable to load maps activity tab.");
            CrashReporter.report(e);
            intent = new Intent().setClass(this, NearbyMapActivity.class);
            final TabHost.TabSpec spec5 = tabHost.newTabSpec(tab5)
                    .setIndicator("", res.getDrawable(R.drawable.ic_map)).setContent(intent);
            tabHost.addTab(spec5);
        } catch (Error e) {
            // Extra failsafe for errors when loading maps
            CrashReporter.log("Unable to load maps activity tab.");
            // A fresh Exception with a fixed message is reported in place of the Error, so the
            // report carries that message rather than the Error's own stack trace.
            final Exception mockEx = new Exception("Error throw when load maps activity");
            CrashReporter.report(mockEx);

            intent = new Intent().setClass(this, NearbyMapActivity.class);
            final TabHost.TabSpec spec5 = tabHost.newTabSpec(tab5)
                    .setIndicator("", res.getDrawable(R.drawable.ic_map)).setContent(intent);
            tabHost.addTab(spec5);
        }

        intent = new Intent().setClass(this, MoreActivity.class);
        TabHost.TabSpec spec6 = tabHost.newTabSpec(tab6).setIndicator("", res.getDrawable(R.drawable.ic_more)).setContent(intent);
        tabHost.addTab(spec6);

        tabHost.getTabWidget().getChildCount();

        // True when the last-synced value is at least the fixed constant in databaseIsUpToDate.
        boolean isDbUpToDate = databaseIsUpToDate();
        CrashReporter.log("Database up to date " + isDbUpToDate);

        boolean atVersion = Util.dbIsAtVersion("161");

        // Check if provider preference has changed
        String currentProvider = Util.getCurrentApiProvider(this);
        String desiredProvider = Util.getCurrentDesiredProvider(remoteAppConfig);
        // The comparison ignores case, so "V2" and "v2" count as the same provider here.
        boolean providerMismatch = !currentProvider.equalsIgnoreCase(desiredProvider);

        // If provider has changed, update current provider
        if (providerMismatch) {
            String migrationMsg = "API provider mismatch detected: current=" + currentProvider + ", desired=" + desiredProvider;
            Log.w("TNT-Debug", migrationMsg);
            CrashReporter.log(migrationMsg);
            // The stored current provider is switched before any database work. currentProvider
            // still holds the old value, which the synchronous copy path passes to
            // copyPremadeDBWithProviderRollback.
            Util.setCurrentApiProvider(this, desiredProvider);
            CrashReporter.log("Updated current provider to: " + desiredProvider);
            
            // Show toast to inform user about provider switch
            isProviderMigrationInProgress = true;
            migrationDirection = currentProvider + "_to_" + desiredProvider;
            if ("v2".equals(desiredProvider)) {
                Toast.makeText(this, R.string.provider_migration_to_v2, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.provider_migration_to_v1, Toast.LENGTH_LONG).show();
            }
        }

        // If db is not at 161 version or remote config wants us to upgrade or provider has changed
        if((!atVersion && (remoteAppConfig.isUpgradeDbEnforced() || !isDbUpToDate)) || Util.dbEmpty() || providerMismatch) {
            StringBuilder upgradeMsg = new StringBuilder();
            upgradeMsg.append("At version ");
            upgradeMsg.append(atVersion);
            upgradeMsg.append(", provider changed: ");
            upgradeMsg.append(providerMismatch);

            Log.w("TNT-Debug", upgradeMsg.toString());
            CrashReporter.log(upgradeMsg.toString());

            // Marks the launch as upgrading, which also stops the mid-session failsafe from
            // starting a second migration.
            UPDATE_DB_REQUIRED = true;

            // If copy premade DB is possible use it anyways even with provider mismatch
            if(CopyPremadeAndSyncAsyncTask.canRunCopyPremade()) {
                // Run copy premade + delta sync in async task
                if(remoteAppConfig.isCopyPremadeOnUpgradeAsync()) {
                    CrashReporter.log("Running copy premade async");
                    // The copy runs inside the task here, constructed with false. The synchronous
                    // path below copies on this thread first and then starts the task with true.
                    new CopyPremadeAndSyncAsyncTask(this, this, false).execute();
                } else {
                    // Run synchronously in the initialization, should be blocking until updated
                    try {
                        CrashReporter.log("Running copy premade sync.");
                        String previousProvider = currentProvider; // Store for rollback if needed
                        // Runs on the main thread and blocks startup until the copy finishes. The
                        // task started after it is logged as the sync-only step and reports back
                        // through onFinishSyncOnly.
                        Util.copyPremadeDBWithProviderRollback(this, previousProvider);
                        final CopyPremadeAndSyncAsyncTask syncTask = new CopyPremadeAndSyncAsyncTask(this, this, true);
                        CrashReporter.log("Running sync only task");
                        syncTask.execute();
                    } catch (final Error e) {
                        // Error and Exception are handled the same way: the migration is tracked
                        // as failed and cleared, a toast is shown, and the upgrade alert offers
                        // manual options. The Error branch reports a fixed IllegalStateException
                        // instead of the Error itself.
                        if(isProviderMigrationInProgress) {
                            GoogleAnalyticsHelper.trackEvent("provider_migration_fail", migrationDirection);
                            isProviderMigrationInProgress = false;
                            migrationDirection = null;
                        }
                        Toast.makeText(this, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
                        CrashReporter.report(new IllegalStateException("Error thrown when copying premade."));
                        buildUpgradeDbAlert(this);
                    } catch (final Exception e) {
                        if(isProviderMigrationInProgress) {
                            GoogleAnalyticsHelper.trackEvent("provider_migration_fail", migrationDirection);
                            isProviderMigrationInProgress = false;
                            migrationDirection = null;
                        }
                        CrashReporter.report(e);
                        Toast.makeText(this, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
                        buildUpgradeDbAlert(this);
                    }
                }
            } else if(Util.dbEmpty()) {
                // Database is empty, _re-download
                CrashReporter.log("Db is empty, forcing download.");
                // With no premade copy available, an empty database can only be filled by deleting
                // and downloading the whole route database.
                DatabaseManager.deleteAndReDownloadNextBusDBForUI(this);
            } else if(!isDbUpToDate) {
                // Only sync if db is out of date. Ignore db redownload.
                // Run delta sync in async task
                new DeltaSyncAsyncTask(this, this, true).execute();
            } else {
                CrashReporter.log("Ignore forced db re-sync all update.");
            }
        } else {
            // Normal start with no upgrade needed. Find (tab 1) opens when Util.UTIL_INSTANCE
            // holds an intent, favourites (tab 0) when any exist, and Nearby (tab 2) otherwise. On
            // the upgrade path the tab is set later by the sync callbacks.
            logDatabaseSyncMessage(atVersion);

            if(Util.UTIL_INSTANCE != null && Util.UTIL_INSTANCE.getIntent() != null) {
                tabHost.setCurrentTab(1);
            } else if(Util.dbHasFavs()) {
                tabHost.setCurrentTab(0);
            } else {
                tabHost.setCurrentTab(2);
            }
        }

        // Ads are added only for non-pro builds on platforms where Constants.OS_GT_FROYO holds.
        // The banner is inserted as the first child of mainLayout.
        if (!Constants.IS_PRO && Constants.OS_GT_FROYO) {

            final LinearLayout layout = findViewById(R.id.mainLayout);

            // Relies on the application object being a SharedResources, which supplies the shared
            // AdRequest and stores the loaded interstitial.
            sharedResources = (SharedResources) getApplicationContext();

            adView = new AdView(this);

            adView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
            
            // Set adaptive banner size if enabled via Remote Config
            AdSize adSize;
            if (remoteAppConfig.isAdaptiveAdsEnabled()) {
                adSize = getAdSize();
            } else {
                adSize = AdSize.SMART_BANNER; // Default to SMART_BANNER if flag is disabled
            }
            adView.setAdSize(adSize);

            layout.addView(adView, 0);

            // A failed load is reported, but the banner view stays in the layout.
            try {
                final AdRequest request = sharedResources.getAdRequest();
                adView.loadAd(request);
            } catch (Exception e) {
                CrashReporter.report(e);
            }

            AdUtil.addBottomPadding(adView, remoteAppConfig, this);

            // Must run after sharedResources is assigned above, since it builds its request from
            // it and stores the loaded ad there.
            loadFullScreenAD();
        }

        // The nightly sync alarm is scheduled on every launch that gets this far, along with the
        // notification channels.
        DataSyncAlarmManager syncAlarmManager = new DataSyncAlarmManager(getApplicationContext(), remoteAppConfig);
        syncAlarmManager.setNightlyAlarmForDataSync();

        // Create notification channels
        NotificationUtil.createNotificationChannels(getApplicationContext());

        // Initialize critical alert manager
        criticalAlertManager = new CriticalAlertManager(remoteAppConfig, this);
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.75 gives 392.7, which is truncated to 392 dp, and the anchored adaptive size is
     * requested for that width in the current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Return the adaptive banner size for the calculated width
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Only reached on the non-upgrade path, so a false atVersion here means the database is below
     * version 161 but was recently synced. It is logged and shown as a debug notification instead
     * of being resynced.
     */
    private void logDatabaseSyncMessage(boolean atVersion) {
        if(!atVersion) {
            CrashReporter.log("Local db was not at version 161 but was synced. Ignored syncing latest on bootup.");
            DebuggerTools.showGenericNotification("Local db was not at version 161 but was synced. Ignored syncing latest on bootup.", this);
        }
    }

    /**
     * Numeric comparison of the last-synced value with a fixed constant. The same constant is
     * compared with remote config's latest database value in onActivatedFetched.
     */
    private boolean databaseIsUpToDate() {
        return dataSyncSettings.getDateLastSynced() >= 20260726;
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (adView != null && Constants.OS_GT_FROYO) {
            // The banner is destroyed before super.onDestroy so the ad view releases its resources
            // while the activity still exists.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pauses the banner and cancels any pending announcement, so nothing from this screen is
        // launched while it is in the background.
        if (adView != null && Constants.OS_GT_FROYO) {
            adView.pause();
        }
        activityResumed = false;
        announcementHandler.removeCallbacks(announcementRunnable);
        super.onPause();
    }

    /**
     * Moves anyone still on the "normal" direction mode to "advanced". It runs on every launch but
     * writes only when the stored value is "normal", so repeating it changes nothing.
     */
    private void migratePreferenceChanges(PreferencesUtil prefUtil) {
        if (PreferencesUtil.getLstDirectionMode().equals("normal")) {
            prefUtil.editDirectionMode("advanced");
        }
    }

    /**
     * Preloads an interstitial at most once per Util.THREE_DAYS_MS, based on "dateAdShown" in the
     * "revmob" preferences. The default of 0 means a fresh install always passes. This method only
     * loads the ad into SharedResources; it neither shows it nor updates dateAdShown.
     */
    private void loadFullScreenAD() {
        SharedPreferences prefs = getSharedPreferences("revmob", Context.MODE_PRIVATE);
        long previousDateAdShown = prefs.getLong("dateAdShown", 0);

        // If more than 3 days has passed.
        long dateDiff = System.currentTimeMillis() - previousDateAdShown;
        // For example, with a stored time two days ago the difference is below the three-day
        // threshold and nothing is loaded.
        boolean dateCheckPassed = dateDiff >= Util.THREE_DAYS_MS;

        if (dateCheckPassed) {
            try {
                final AdRequest request = sharedResources.getAdRequest();

                // prepare the ad ready to be shown at the correct time
                InterstitialAd.load(this, "YOUR_ADMOB_INTERSTITIAL_UNIT_ID", request, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitial) {
                        Log.i(TAG, "onAdLoaded");

                        // sharedResources is assigned only in the ads branch of onCreate, so it is
                        // checked before the loaded ad is stored.
                        if(sharedResources != null) {
                            sharedResources.setFullScrenAd(interstitial);
                        }

                        // Every full-screen callback only logs, so showing, dismissing or failing
                        // to show the ad changes no state here.
                        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                // Called when a click is recorded for an ad.
                                Log.d(TAG, "Ad was clicked.");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Log.d(TAG, "Ad dismissed fullscreen content.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                Log.e(TAG, "Ad failed to show fullscreen content.");
                            }

                            @Override
                            public void onAdImpression() {
                                // Called when an impression is recorded for an ad.
                                Log.d(TAG, "Ad recorded an impression.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d(TAG, "Ad showed fullscreen content.");
                            }
                        });
                    }
                });

            } catch (final Exception e) {
                CrashReporter.log("Failed to load ad.");
                CrashReporter.report(e);
            } catch (final Error e) {
                CrashReporter.log("Failed to load ad.");
                CrashReporter.report(new Exception("Error loading ads."));
            }
        }
    }

    /**
     * Shows no dialog itself. On the first run reported by ChangeLog it sets Constants.SHOWN_ADD
     * to true.
     */
    private void showWelcomeScreen() {
        ChangeLog cl = new ChangeLog(this);
        if (cl.firstRun()) {
            Constants.SHOWN_ADD = true;
        }
    }

    /**
     * Builds a one-button info dialog from the whatsNewTitle and whatsNewText string resources.
     */
    public void createWelcomeScreen() {
        String welcomeTitle = this.getResources().getString(R.string.whatsNewTitle);
        String welcomeText = this.getResources().getString(R.string.whatsNewText);

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(welcomeTitle)
                .setMessage(welcomeText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * All three switchTab methods call setCurrentTab with the index as given, using the tab order
     * from onCreate.
     */
    public void switchTab(int tab) {
        tabHost.setCurrentTab(tab);
    }

    public void switchTabBackButton(int tab) {
        tabHost.setCurrentTab(tab);
    }

    public void switchTabNotNearest(int tab) {
        tabHost.setCurrentTab(tab);
    }

    /**
     * Stores this activity and its resources in static Util fields so the Util layer can reach a
     * Context and strings. It must run before anything that reads Util.CONTEXT or Util.TTC_NUM.
     */
    private void initUtilClass(Resources res) {
        Util.RESOURCES = getResources();
        Util.CONTEXT = this;
        Util.TTC_NUM = res.getString(R.string.ttc_number);
    }

    /**
     * Records a pending provider migration as successful, then opens the Find tab.
     */
    @Override
    public void onSuccess() {
        if (isProviderMigrationInProgress) {
            GoogleAnalyticsHelper.trackEvent("provider_migration_success", migrationDirection);
            isProviderMigrationInProgress = false;
            migrationDirection = null;
        }
        tabHost.setCurrentTab(1);
    }

    /**
     * Called when the sync-only task finishes.
     */
    @Override
    public void onFinishSyncOnly(Boolean downloadLatestSync) {
        // A null or false result counts as a failed migration. In both cases the Find tab is
        // opened.
        if (isProviderMigrationInProgress) {
            if (downloadLatestSync != null && downloadLatestSync) {
                GoogleAnalyticsHelper.trackEvent("provider_migration_success", migrationDirection);
            } else {
                GoogleAnalyticsHelper.trackEvent("provider_migration_fail", migrationDirection);
            }
            isProviderMigrationInProgress = false;
            migrationDirection = null;
        }
        tabHost.setCurrentTab(1);
    }

    @Override
    public void onFailCopyPremadeInAsyncTask() {
        CrashReporter.log("Copy pre made fail, try again.");
        if (isProviderMigrationInProgress) {
            GoogleAnalyticsHelper.trackEvent("provider_migration_fail", migrationDirection);
            isProviderMigrationInProgress = false;
            migrationDirection = null;
        }
        try {
            Util.copyPremadeDB();

            final CopyPremadeAndSyncAsyncTask syncObj = new CopyPremadeAndSyncAsyncTask(this, this, true);

            syncObj.execute();
        } catch (final Exception e) {
            CrashReporter.report(e);
            GoogleAnalyticsHelper.trackEvent("copy_premade_fail");
        } catch (final Error e) {
            CrashReporter.report(new Exception("Error thrown in onFailCopyPremadeInAsyncTask"));
            GoogleAnalyticsHelper.trackEvent("copy_premade_fail");
        }
    }

    /**
     * Build helpful local alert to ensure routes are up to date
     */
    public void buildUpgradeDbAlert(final Activity activity) {
        // If a dialog is already showing, this call does nothing. The flag is cleared by each
        // button and by the dismiss listener, so a later call can show the dialog again.
        if(showingUpgradeDbMsg) {
            return;
        }

        showingUpgradeDbMsg = true;

        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle("Update Routes Required");
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setMessage("Please ensure you are on latest app version on <a href='https://play.google.com/store/apps/details?id=opl.textc'>Google Play Store</a>.<br><br><small>Fix by picking ONE of the following:<br></small><b>- Download new routes (recommended)<br><br></b><b>- Restore original routes (not recommended)<br><br></b><b>- Switch to the modern <a href='https://play.google.com/store/apps/details?id=com.opl.transitnow'>Transit Now 2.0 app</a><br><br></b><small><b>Why is this happening?</b><br>Your route data is out of sync with Nextbus. The app caches route data for performance and offline use. Transit Now needs to be synced with Nextbus TTC route data for smooth operation.</small>");
        ad.setPositiveButton("Sync Latest", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();

                // Favourites are backed up before the user confirms, and the result chooses which
                // confirmation message appears.
                final boolean savedFavs = FavouritePreferencesManager.saveFavs(activity);
                showingUpgradeDbMsg = false;
                GoogleAnalyticsHelper.trackEvent("oreo_update_sync_new");
                new AlertDialog.Builder(activity)
                    .setTitle("Sync")
                    .setMessage(savedFavs ? "It's recommended to use 'Quick Sync' instead of the slower 'Download All' unless this warning keeps appearing.\n\nSyncing route data can take a couple minutes. Your favourites will be backed up to local storage. Would you like to proceed?" : "Saving your favourites prior to syncing route data is recommended in case you quit the app too early during the sync.\n\nDo you still want to continue with data sync?")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingUpgradeDbMsg = false;
                                        dialog.dismiss();
                                        // Confirming deletes and re-downloads the whole route
                                        // database; declining only closes the confirmation.
                                        DatabaseManager.deleteAndReDownloadNextBusDBForUI(activity);
                                    }
                                }).setNegativeButton(android.R.string.no, null).show();
            }
        });
        ad.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showingUpgradeDbMsg = false;
                dialog.cancel();
                GoogleAnalyticsHelper.trackEvent("oreo_update_later");
            }
        });
        ad.setNeutralButton("Upgrade App", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showingUpgradeDbMsg = false;
                NewAppSuggester.goToNewAppPlayStore(activity);
                dialog.dismiss();
                GoogleAnalyticsHelper.trackEvent("oreo_update_upgrade_app");
            }
        });

        // Any Exception or Error from registering the dismiss listener is ignored, in which case
        // only the buttons clear the flag.
        try {
            ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showingUpgradeDbMsg = false;
                }
            });
        } catch(Exception | Error tooOld) {

        }

        AlertDialog downloadAlert = ad.create();

        try {
            downloadAlert.show();
        } catch(Exception e) {
            CrashReporter.report(e);
        }

        // Tracked after the show attempt, so the prompt event is logged even if showing the dialog
        // threw.
        GoogleAnalyticsHelper.trackEvent("oreo_update_prompt");
    }

    @Override
    public void onFinishSync(Boolean isQuickSyncSuccessful) {
        // On success the Find tab opens. On failure the user is offered the upgrade alert with
        // full re-download and app upgrade options.
        if (isQuickSyncSuccessful) {
            tabHost.setCurrentTab(1);
            GoogleAnalyticsHelper.trackEvent("quick_sync_on_boot_success");
        } else {
            CrashReporter.log("Failed to use quick sync, offering user to redownload all.");
            GoogleAnalyticsHelper.trackEvent("quick_sync_on_boot_failed");
            buildUpgradeDbAlert(this);
        }
    }

    /**
     * Used for nextbus alerts must happen at this stage and not beforehand
     * by using android config file for values and fetching them to set the fields here.
     */
    @Override
    public void onActivatedFetched() {
        // Trigger a health check using the NextbusApiManager instance
        NextbusApiManager.getInstance().runHealthCheckAsync(this);

        // Show critical alerts from remote config.
        if (criticalAlertManager != null) {
            criticalAlertManager.show();
        }

        if (remoteAppConfig != null) {
            NEXTBUS_DARK = remoteAppConfig.isNextbusDark();
        }

        // Runs on every activation. It returns early when UPDATE_DB_REQUIRED is set, leaving a
        // migration chosen in onCreate to that path.
        checkForProviderChangeMidSession();

        if (NEXTBUS_DARK) {
            Toast.makeText(this, "NextBus routes are not available. Please try again. TTC are working on a fix!",
                    Toast.LENGTH_LONG).show();
        }

        if (remoteAppConfig != null) {
            // True when the fixed constant is at least the latest database value in remote config.
            HAS_LATEST_DB_LOCALLY = 20260726 >= remoteAppConfig.getLatestDBDate();

            // The warning toast appears only when the last-synced value is strictly lower than
            // remote config's latest. For example, equal values produce no warning.
            if (dataSyncSettings.getDateLastSynced() < remoteAppConfig.getLatestDBDate()) {
                Toast.makeText(this,
                        "Warning: Route data is OUT OF DATE, go to Settings -> TTC Routes -> Delta Sync.",
                        Toast.LENGTH_LONG).show();
                GoogleAnalyticsHelper.trackEvent("notonlatestdb_prompt");
            }
        }
    }

    /**
     * Check if API provider has changed in Firebase Remote Config compared to current provider.
     * If it changed mid-session, trigger database copy and migration immediately.
     * Failsafe in case migration was not already completed at launch.
     */
    private void checkForProviderChangeMidSession() {
        if (remoteAppConfig == null) {
            return;
        }

        // This is the failsafe for a provider change that arrives with remote config after launch.
        // It proceeds only when the providers differ, Util.dh exists and onCreate did not already
        // take the upgrade path.
        String currentProvider = Util.getCurrentApiProvider(this);
        String desiredProvider = Util.getCurrentDesiredProvider(remoteAppConfig);

        // Nothing to do if providers match, no database helper is ready, or DB is already flagged for updates
        if (currentProvider.equals(desiredProvider) || Util.dh == null || UPDATE_DB_REQUIRED) {
            Log.i("V2_MIGRATION", "checkForProviderChangeMidSession: No failsafe migration needed - providers match or conditions not met");
            return;
        }

        // Provider change detected! Trigger immediate database migration
        CrashReporter.log("Provider mismatch detected mid-session (failsafe): current=" + currentProvider + ", desired=" + desiredProvider);

        // Update current provider immediately
        Util.setCurrentApiProvider(this, desiredProvider);

        // Show toast to inform user about provider migration
        isProviderMigrationInProgress = true;
        // Uses the same "<current>_to_<desired>" label as onCreate, so launch-time and mid-session
        // migrations report under the same event names.
        migrationDirection = currentProvider + "_to_" + desiredProvider;
        if ("v2".equals(desiredProvider)) {
            Toast.makeText(this, R.string.provider_migration_to_v2, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.provider_migration_to_v1, Toast.LENGTH_LONG).show();
        }

        // Track the migration
        GoogleAnalyticsHelper.trackEvent("provider_migration_immediate");

        // Trigger database copy premade and sync (similar to onCreate provider change logic)
        Log.i("V2_MIGRATION", "checkForProviderChangeMidSession: Triggering database copy premade and sync");
        try {
            CrashReporter.log("Running copy premade sync for provider migration.");
            // currentProvider still holds the old value, which is passed so the copy can restore
            // it. The sync-only task that follows reports through onFinishSyncOnly.
            Util.copyPremadeDBWithProviderRollback(this, currentProvider);
            final CopyPremadeAndSyncAsyncTask syncTask = new CopyPremadeAndSyncAsyncTask(this, this, true);
            CrashReporter.log("Running sync only task for provider migration");
            syncTask.execute();
        } catch (final Error e) {
            // The migration flags were set just above, so failure is tracked unconditionally
            // before the same toast and upgrade alert used in onCreate.
            GoogleAnalyticsHelper.trackEvent("provider_migration_fail", migrationDirection);
            isProviderMigrationInProgress = false;
            migrationDirection = null;
            Toast.makeText(this, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
            CrashReporter.report(new IllegalStateException("Error thrown when copying premade during provider migration."));
            buildUpgradeDbAlert(this);
        } catch (final Exception e) {
            GoogleAnalyticsHelper.trackEvent("provider_migration_fail", migrationDirection);
            isProviderMigrationInProgress = false;
            migrationDirection = null;
            CrashReporter.report(e);
            Toast.makeText(this, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
            buildUpgradeDbAlert(this);
        }
    }

}
