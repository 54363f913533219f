/*
 * Shows the user's favourite stops as a list, ordered either by a sort preference or by distance
 * from the device's location. Each onResume re-reads preferences, registers with the parent's
 * location notifier and rebuilds the list through updateListOfStops. For distance sorting, that
 * path shows results from a cached or last known location at once, then asks for a fresh fix,
 * which arrives in onNewLocationFound. The static listOfItems backs the adapter and is read by
 * position in the click and context-menu handlers, where route-title header rows are skipped.
 * Dialogs prompt for enabling location, granting permission, sorting tips and deletions, and write
 * the user's choices back to preferences.
 */
package opl.tnt.donate;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import opl.textc.R;
import opl.tnt.donate.location.LocationApplicationManager;
import opl.tnt.donate.location.LocationNotifier;
import opl.tnt.donate.location.LocationSettingsHelper;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.FavouritePreferencesManager;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.SmsSender;
import opl.tnt.donate.util.StopAdapter;
import opl.tnt.donate.util.Util;

/**
 * Acts as a LocationNotifier listener so the parent's notifier can deliver fixes to
 * onNewLocationFound, but only while registered between onResume and onPause.
 */
public class MyStops extends ListActivity implements LocationNotifier.LocationListener {
  private static final String TAG = "MyStops";
  /**
	 * This list contains listOfItems that are shown in the ListView forms
	 */
  public static ArrayList<Item> listOfItems = new ArrayList<Item>();
  public static int NUM_FAVS = 0;
  /**
   * Index reported to Util.trackTab on every resume.
   */
  private static final int TAB_INDEX = 0;
  private ListView lv;
  /**
   * Position of the row most recently tapped with a normal click.
   */
  private int posInList = 0;
  private Context thisContext = this;
  /**
   * Derived in onResume from the shortcut preference string and passed to every StopAdapter built
   * here.
   */
  private boolean leftShortcutEnabled = false, rightShortcutEnabled = false;
  private StopAdapter adap;
  /**
   * Ensures showLoadFavDialog tries to restore saved favourites at most once per instance.
   */
  public boolean askedUserAboutLoadingFavourites = false;
  private LocationSettingsHelper locationSettingsHelper;
  private LocationApplicationManager locationApplicationManager;
  
  /**
   * Lets getLocation prompt about missing permission once per instance. After that it goes
   * straight on to requesting a location.
   */
  private boolean askedForLocationPermissions = false;
  
  /**
	 * True if we are online
	 */
  private boolean isOnline;
  private PreferencesUtil prefUtil;
  private SharedResources sharedResources;
  private BackupFavouritesManager backupFavouritesManager;
  private TextTCApp ttcApp;
  
  ArrayList<Item> items = new ArrayList<Item>();
  
  @Override
  protected void onStart() {
    super.onStart();
  }
  
  /**
	 * Called when the activity is first created.
	 */
  @Override
  public void onCreate(final Bundle icicle) {
    super.onCreate(icicle);
    
    // The cast assumes the application object is a SharedResources and throws ClassCastException
    // otherwise, unlike the guarded check used for getApplication below.
    sharedResources = ((SharedResources) getApplicationContext());
    
    locationSettingsHelper = new LocationSettingsHelper(this);
    
    setContentView(R.layout.favs);
    
    // Preferences are loaded here and loaded again in onResume, so values changed in the
    // Preferences screen are picked up on return.
    prefUtil = PreferencesUtil.instance(getBaseContext());
    prefUtil.setupPrefs(this);
    
    // Handles the results of the backup read and write requests that arrive in onActivityResult.
    backupFavouritesManager = new BackupFavouritesManager(this.getParent());
    
    // This activity runs inside a TextTCApp parent. ttcApp is null if it is started on its own,
    // which is why onPause, onResume and the location lookups check for null.
    ttcApp = (TextTCApp) this.getParent();
    
    // Without this, locationApplicationManager stays null and showByLastLocation falls back to the
    // parent's last known location task.
    if(getApplication() instanceof SharedResources) {
      locationApplicationManager = ((SharedResources) getApplication()).getLocationApplicationManager();
    }
    
    lv = getListView();
    // Needed so a long press on a row calls onCreateContextMenu and onContextItemSelected.
    registerForContextMenu(lv);
    lv.setTextFilterEnabled(true);
    
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        posInList = position;
        findPredictionsWithChoice(position);
      }
    });
    
    // Set the volume stream used by this activity.
    Util.setVolumeStream(this);
  }
  
  /**
   * Route-title rows are headers, not Stop objects, so casting them would fail. An empty list or a
   * header row does nothing; any other row is cast to Stop and handed to Util.ShowStopInFind along
   * with the parent.
   */
  protected void findPredictionsWithChoice(int selectedPos) {
    // This can be the case if there are no favs.
    if(listOfItems.size() == 0) {
      return;
    } else if(listOfItems.get(selectedPos).isRouteTitle()) {
      return;
    } else {
      Util.ShowStopInFind((Stop) listOfItems.get(selectedPos), ttcApp);
    }
  }
  
  /**
	 * Called when a user presses and hold on a list item.
	 */
  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v,
      final ContextMenu.ContextMenuInfo menuInfo) {
    // info.position indexes listOfItems directly, which holds because the adapter is built over
    // that same list.
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    
    // Header rows get an empty menu title because they have no stop name.
    final String title = (listOfItems.get(info.position).isRouteTitle()) ? ""
        : ((Stop) listOfItems.get(info.position)).getName();
    menu.setHeaderTitle(title);
    
    // Each item's id is its index in R.array.menu. onContextItemSelected uses that id both to look
    // up the name and to pick the switch case, so the array's order must match cases 0 to 6.
    final String[] menuItems = getResources().getStringArray(R.array.menu);
    
    for(int i = 0; i < menuItems.length; i++) {
      menu.add(Menu.NONE, i, i, menuItems[i]);
    }
  }
  
  /**
	 * User clicks on a menu item after click and hold
	 */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // Guards the lookups below against an empty list.
    if(listOfItems.size() == 0) {
      return true;
    }
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    final int menuItemIndex = item.getItemId();
    final String[] menuItems = getResources().getStringArray(R.array.menu);
    final String menuItemName = menuItems[menuItemIndex];
    
    Stop selectedStop = null;
    // A long press on a header leaves selectedStop null, so the switch is skipped and no action
    // runs.
    if(!listOfItems.get(info.position).isRouteTitle()) {
      selectedStop = (Stop) listOfItems.get(info.position);
    }
    
    if(selectedStop != null) {
      // Cases 2 and 3 pass the row position rather than the stop, and those methods repeat the
      // empty and header checks themselves.
      switch(menuItemIndex) {
        case 0:
          Util.setTimerOuter(selectedStop, ttcApp, null, null);
          break;
        case 1:
          Util.plotMapWithChoice(thisContext, selectedStop, prefUtil, ttcApp);
          break;
        case 2:
          findStopData(info.position);
          break;
        case 3:
          sendSMS(info.position);
          break;
        case 4:
          Util.ShowStopInFind(selectedStop, ttcApp);
          break;
        case 5:
          Util.makeEditStopDialog(this, selectedStop);
          break;
        case 6:
          deleteStop(selectedStop);
          break;
        default:
          break;
      }
    }
    return true;
  }
  
  /**
	 * Bring up dialogs for user to choose an arrival time
	 */
  private void setTimer(final Stop stop) {
    // A non-null intent in Util.UTIL_INSTANCE means a countdown is already running. In that case
    // only a toast is shown and no second timer dialog opens.
    if(Util.UTIL_INSTANCE.getIntent() == null) {
      Util.makeTimerDialog(this, stop, null, null);
    } else {
      Toast.makeText(
          getApplicationContext(),
          "There's already a count down for a stop. Hit menu to cancel if needed.",
          Toast.LENGTH_SHORT).show();
    }
  }
  
  /**
	 * Starts an intent to find info about another stop with similar path or
	 * desc.
	 */
  private void findStopData(final int position) {
    if(listOfItems.size() == 0) {
      return;
    } else {
      if(listOfItems.get(position).isRouteTitle()) {
        return;
      }
      Util.startSimilarStopActivity(this, (Stop) listOfItems.get(position));
    }
  }
  
  /**
	 * Starts an intent to find info about another stop with similar path or
	 * desc.
	 */
  private void findStopData(final Stop stop) {
    if(stop != null) {
      Util.startSimilarStopActivity(this, stop);
    }
  }
  
  /**
	 * Sends an SMS asking for predictions of the selected stop.
	 */
  private void sendSMS(final int selectedPos) {
    if(listOfItems.size() == 0) {
      return;
    } else {
      if(listOfItems.get(selectedPos).isRouteTitle()) {
        return;
      }
      // The stop id is trimmed before it is sent, so surrounding whitespace stored with the stop
      // never reaches the message.
      final String stopCode = ((Stop) listOfItems.get(selectedPos)).getStopId()
          .trim();
      SmsSender.sendSmsForPredictions(this, stopCode);
    }
  }
  
  /**
	 * A custom dialog box that warns the user they are about to delete a stop.
	 * Upon confirmation, it is deleted.
	 */
  private void deleteStop(final Stop stop) {
    
    // The deletion runs only from the positive button. "No" passes a null listener, which just
    // dismisses the dialog.
    new AlertDialog.Builder(this)
        .setTitle("Confirm Delete")
        .setMessage("Do you want to delete " + stop.getName())
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.yes,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int i) {
                // A result of zero rows brings up an error toast, but the list is rebuilt either
                // way so the screen matches the database.
                final int rowsDeleted = Util.dh.deleteStop(stop);
                if(rowsDeleted == 0) {
                  Toast.makeText(getApplicationContext(),
                      "Error: nothing deleted", Toast.LENGTH_SHORT).show();
                }
                updateListOfStops();
              }
            }).setNegativeButton(android.R.string.no, null).show();
  }
  
  /**
	 * Stops listening for location updates.
	 */
  @Override
  protected void onPause() {
    super.onPause();
    if(ttcApp != null) {
      // Pairs with the register call in onResume, so location fixes reach this activity only while
      // it is in the foreground.
      ttcApp.getLocationUtil().getNotifier().unregister(this);
    }
  }
  
  /*
	 * When the user gets back to the activity. (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
  @Override
  protected void onResume() {
    super.onResume();
    // Refreshed here because the adapter uses it to decide how rows are shown.
    isOnline = Util.isOnline(this);
    
    prefUtil = PreferencesUtil.instance(getBaseContext());
    prefUtil.setupPrefs(this);
    
    // Maps the preference to the two flags. For example, "rightDisabled" gives left true and right
    // false. Any value other than the three named ones enables both.
    String value = PreferencesUtil.getShortcut();
    if(value.equals("bothDisabled")) {
      leftShortcutEnabled = false;
      rightShortcutEnabled = false;
    } else if(value.equals("rightDisabled")) {
      leftShortcutEnabled = true;
      rightShortcutEnabled = false;
    } else if(value.equals("leftDisabled")) {
      leftShortcutEnabled = false;
      rightShortcutEnabled = true;
    } else {
      leftShortcutEnabled = true;
      rightShortcutEnabled = true;
    }
    
    if(ttcApp != null) {
      ttcApp.getLocationUtil().getNotifier().register(this);
    }
    
    // The whole list is rebuilt on every resume, which also covers changes made in other tabs.
    updateListOfStops();
    
    Util.trackTab(sharedResources, TAB_INDEX);
  }
  
  private Intent timerIntent = null;
  private Context context = this;
  
  /**
   * Returns at once after the user has picked "Ignore", because that choice sets the same flag
   * checked here. The settings screen is opened with request code 0, which onActivityResult does
   * not match, so returning from it only leads to onResume rebuilding the list.
   */
  private void buildAlertMessageNoNetwork(Context context, TextTCApp parentActivity) {
    if(PreferencesUtil.isShownFavsByLocation()) {
      return;
    }
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("Sort Favourites by Location");
    builder.setIcon(R.drawable.ic_gps);
    builder.setCancelable(true);
    builder.setMessage(Util.NO_NETWORK_ENABLED_MSG_MY_STOPS)
        .setPositiveButton("Enable Location",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog,
                  final int id) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
              }
            })
        .setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The instance is fetched again and setupPrefs rerun after the edit, the same pattern
            // this class follows after each preference write.
            prefUtil.editShownSortFavouritesByLocation(true);
            prefUtil = PreferencesUtil.instance(MyStops.this.context);
            prefUtil.setupPrefs(MyStops.this.context);
          }
        })
        .setNegativeButton("Later", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int id) {
            dialog.cancel();
          }
        });
    final AlertDialog alert = builder.create();
    alert.show();
  }
  
  /**
   * Shares the isShownFavsByLocation flag with the location-services dialog, so "Never ask again"
   * here also silences that dialog, and the reverse.
   */
  private void buildAlertMessageNoPermission() {
    if(PreferencesUtil.isShownFavsByLocation()) {
      return;
    }
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Sort Favourites by Location");
    builder.setCancelable(true);
    builder.setMessage("To sort your favourites by your location, Transit Now will need permission to access your location.")
        .setPositiveButton("Grant Permission",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog,
                  final int id) {
                locationSettingsHelper
                    .verifyAndRequestLocationPermissions();
              }
            })
        .setNeutralButton("Never ask again", new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            prefUtil.editShownSortFavouritesByLocation(true);
            prefUtil = PreferencesUtil.instance(context);
            prefUtil.setupPrefs(MyStops.this.context);
          }
        })
        .setNegativeButton("Later", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int id) {
            dialog.cancel();
          }
        });
    final AlertDialog alert = builder.create();
    alert.show();
  }
  
  /**
   * The checks run in order. If location services are off, the settings dialog appears. If
   * permission is missing and has not been asked about yet, a prompt or toast appears. Otherwise a
   * fresh fix is requested from the parent, and the result comes back through onNewLocationFound.
   */
  private void getLocation() {
    if(!LocationSettingsHelper.isLocationEnabled(this)) {
      buildAlertMessageNoNetwork(this, ttcApp);
      return;
    }
    
    if(!askedForLocationPermissions
        && !LocationSettingsHelper.isLocationPermissionsGranted(this)) {
      askedForLocationPermissions = true;
      // Once the user has turned off these prompts, a toast pointing to app settings is shown
      // instead of the dialog.
      if(PreferencesUtil.isShownFavsByLocation()) {
        Toast.makeText(
            this,
            "Unable to sort favourites by location, grant permission in app settings.",
            Toast.LENGTH_LONG).show();
      } else {
        buildAlertMessageNoPermission();
      }
      return;
    }
    
    if(ttcApp != null) {
      ttcApp.getLocationUtil().requestLocation();
    }
  }
  
  private void setAdapter() {
    // A new adapter is built over the shared listOfItems on each call, using the current online
    // and shortcut state.
    adap = new StopAdapter(this, listOfItems, sharedResources, isOnline,
        prefUtil, leftShortcutEnabled,
        rightShortcutEnabled, true, ttcApp);
    setListAdapter(adap);
    setDirStopInMaps();
  }
  
  /**
   * distanceTo returns metres, and the comparison is strict. Two fixes 500 m apart with a limit of
   * 500 are not far apart, while 501 m are. A null location counts as far apart, so the first fix
   * after a null lastLocation always triggers a reload.
   */
  public static boolean areFarApart(Location location1, Location location2, int distToBeConsideredFarApart) {
    if(location1 != null && location2 != null) {
      float distance = location1.distanceTo(location2);
      return distance > distToBeConsideredFarApart;
    }
    return true; // Assume they are far apart.
  }
  
  private void setDirStopInMaps() {
    if(listOfItems != null && listOfItems.size() > 0) {
      for(final Item s : listOfItems) {
        if(!s.isRouteTitle()) {
          break;
        }
      }
    }
  }
  
  /**
	 * Updates the list of stops in the GUI, sorted by distance or by the
	 * chosen sort order.
	 */
  public void updateListOfStops() {
    /*
		 * Update value for if network is available or not
		 */
    isOnline = Util.isOnline(this);
    
    // Sorting by distance takes the location path below. Any other sort value is passed straight
    // to the database query as the ordering.
    if(prefUtil.getLstPrefSortStops().compareTo(Util.SORT_BY_DISTANCE) == 0) {
      // Shows results from a cached fix right away, then getLocation asks for a fresh one that may
      // reorder the list later.
      showByLastLocation();
      getLocation();
    } else {
      listOfItems.clear();
      // Ensures Util.dh is ready before it is queried. The location path above relies on it being
      // set up already.
      DataHelper.initIfRequired(this);
      listOfItems.addAll(Util.dh.selectFavStops(
          prefUtil.getLstPrefSortStops(), null));
      // Runs after the list is filled, so it sees an empty result and can try to restore saved
      // favourites.
      showLoadFavDialog();
      setListAdapter(new StopAdapter(this, listOfItems, sharedResources,
          isOnline, prefUtil, leftShortcutEnabled,
          rightShortcutEnabled, true, ttcApp));
      // For example, 4 favourites with the tip not yet dismissed brings up the tip; 3 or fewer
      // never does.
      if(!PreferencesUtil.isShownSortFavTip() && listOfItems.size() > 3) {
        buildAlertSortFavTip();
      }
    }
  }
  
  /**
	 * Called when user selects refresh button
	 */
  public void onClickRefresh(final View v) {
    // Handler for the refresh view's onClick. It rebuilds the list the same way as a resume.
    updateListOfStops();
  }
  
  public void onClickSave(final View v) {
    Util.saveFavourites(this);
  }
  
  private void showLoadFavDialog() {
    if(TextTCApp.UPDATE_DB_REQUIRED) {
      Log.d(TextTCApp.LOG_TAG_LOAD_DATA, "Ignoring show load fav dialog.");
    } else if(!askedUserAboutLoadingFavourites
        && (listOfItems == null || listOfItems.size() < 1)) {
      // Set before loading because a successful load calls updateListOfStops, which re-enters this
      // method. The flag stops a second attempt if the list is still empty afterwards.
      askedUserAboutLoadingFavourites = true;
      
      // Try to load saved favourites when the user has none
      try {
        boolean loadedFavs = FavouritePreferencesManager.loadFavs(this, false);
        if(loadedFavs) {
          updateListOfStops();
        } else {
          Toast.makeText(
              context,
              "You have zero favourites. Try adding one through the Find tab. "
                  + "Add as many as you want and sort them by distance for easy access.",
              Toast.LENGTH_LONG).show();
        }
      } catch(Exception e) {
        // Any failure while loading is reported and swallowed, so the list stays as it was.
        CrashReporter.report(e);
      }
    }
  }
  
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
      final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Routes the results of the backup file requests to the manager; other request codes are
    // ignored here.
    if(requestCode == BackupFavouritesManager.WRITE_FAVOURITES_REQUEST_CODE) {
      backupFavouritesManager.handleWriteFavouritesRequest(resultCode, data);
    } else if(requestCode == BackupFavouritesManager.READ_FAVOURITES_REQUEST_CODE) {
      backupFavouritesManager.handleReadFavouritesRequest(resultCode, data);
    }
  }
  
  /**
   * A blank custom name falls back to the stop's regular name. An empty list yields a single
   * placeholder entry instead of an empty array.
   */
  private String[] getNamesIntoArray(final List<Stop> stops) {
    if(stops.size() == 0) {
      return new String[] { "No stops found, add some!" };
    }
    final String[] names = new String[stops.size()];
    for(int i = 0; i < stops.size(); i++) {
      final Stop stop = stops.get(i);
      String value = stop.getCustomName();
      if(value.trim().compareTo("") == 0 || value == null) {
        value = stop.getName();
      }
      names[i] = value;
    }
    return names;
  }
  
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    // Options menu entries are handled by id in onOptionsItemSelected.
    inflater.inflate(R.menu.menu, menu);
    return true;
  }
  
  /*
	 * User selects a menu option
	 */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Handle item selection
    switch(item.getItemId()) {
      
      case R.id.menuSettings:
        startActivity(new Intent(getBaseContext(), Preferences.class));
        break;
      
      case R.id.menuRefresh:
        updateListOfStops();
        break;
      
      case R.id.menuSavFavs:
        Util.saveFavourites(this);
        break;
      
      case R.id.menuStopTimer:
        // Cancels a running countdown started through the context menu's first entry.
        Util.StopTimer(ttcApp, null);
        break;
      
      case R.id.menuHelp:
        Util.showSupportWebsite(null, this, "faq/#mystops");
        break;
      
      case R.id.menuClearFavs:
        deleteAllStops();
        break;
    }
    
    return true;
  }
  
  /**
   * Everything is removed only after confirmation, then the list is rebuilt, which can lead to the
   * empty-favourites handling in showLoadFavDialog.
   */
  private void deleteAllStops() {
    new AlertDialog.Builder(this)
        .setTitle("Confirm Delete")
        .setMessage("Do you want to delete all your favourite stops?")
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.yes,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int i) {
                Util.dh.deleteAllFav();
                updateListOfStops();
              }
            }).setNegativeButton(android.R.string.no, null).show();
  }
  
  /**
   * "Sort by location" stores the distance sort and rebuilds at once. The negative button stores
   * the shown flag. Cancelling leaves both untouched, so the tip comes back on a later update
   * while there are more than 3 favourites.
   */
  private void buildAlertSortFavTip() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Tip: Sort Favourites By Distance");
    builder.setCancelable(true);
    builder.setIcon(R.drawable.favyellow);
    
    builder.setMessage(Html.fromHtml("Would you like to sort your favourites by location?"))
        .setPositiveButton("Sort by location",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog,
                  final int id) {
                prefUtil.editSortFavChoice(Util.SORT_BY_DISTANCE);
                prefUtil = PreferencesUtil.instance(getBaseContext());
                prefUtil.setupPrefs(MyStops.this);
                updateListOfStops();
              }
            })
        .setNegativeButton("Never show this tip again",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog,
                  final int id) {
                prefUtil.editShownSortFavTip(true);
                prefUtil = PreferencesUtil.instance(getBaseContext());
                prefUtil.setupPrefs(MyStops.this);
              }
            });
    final AlertDialog alert = builder.create();
    alert.show();
  }
  
  /**
   * Fix the current list was sorted by. onNewLocationFound compares new fixes against it.
   */
  Location lastLocation = null;
  /**
   * Tries three sources in order: the location manager's cached fix, then the parent's last known
   * location task, then a fixed "stop_tag, direction" order with no location.
   */
  private void showByLastLocation() {
    Location lastLoc = null;
    if(locationApplicationManager != null) {
      lastLoc = locationApplicationManager.getLocation();
    }
    
    if(lastLoc != null) {
      // Get results with last location right away, update with a new search in another thread in case user moved a decent distance.
      lastLocation = lastLoc;
      showStops(Util.dh.selectFavStops(prefUtil.getLstPrefSortStops(), lastLoc));
    } else {
      Task<Location> task = ttcApp == null ? null : ttcApp.getLocationUtil().getLastKnownLocation();
      if(task == null) {
        showStops(Util.dh.selectFavStops("stop_tag, direction", null));
      } else {
        // The listener runs later, so the list briefly keeps its previous contents until the task
        // completes.
        task.addOnCompleteListener(new OnCompleteListener<Location>() {
          @Override
          public void onComplete(Task<Location> task) {
            try {
              // getResult throws when the task failed, for example when location permission is
              // missing. The catch below then falls back to the fixed ordering.
              Location lastLocation = task.getResult();
              
              if(lastLocation != null) {
                // Stored on the activity field, not the local variable that shadows it, so later
                // fixes are compared against this one.
                MyStops.this.lastLocation = lastLocation;
                showStops(Util.dh.selectFavStops(prefUtil.getLstPrefSortStops(), lastLocation));
              } else {
                showStops(Util.dh.selectFavStops("stop_tag, direction", null));
              }
            } catch(Exception e) {
              Log.d(TAG, "Permission for location denied, using regular sort.");
              showStops(Util.dh.selectFavStops("stop_tag, direction", null));
            }
          }
        });
      }
    }
  }
  
  private void showStops(ArrayList<Stop> stops) {
    // A null result leaves the current list and adapter as they are. An empty one clears the list.
    if(stops != null) {
      listOfItems.clear();
      listOfItems.addAll(stops);
      showLoadFavDialog();
      setAdapter();
    }
  }
  
  @Override
  public void onBackPressed() {
    /*
		 * Overriding onBackPressed so the tab tracker can be updated.
		 */
    try {
      // tabTracker is a stack of visited tab indexes. For example, with [0, 2] the top entry 2 is
      // removed and the parent switches to tab 0. With fewer than two entries, the remaining one
      // is popped and default back handling runs.
      int size = sharedResources.tabTracker.size();
      if(sharedResources.tabTracker != null && size >= 2) {
        TextTCApp tabs = ((TextTCApp) getParent());
        sharedResources.tabTracker.remove(size - 1);
        tabs.switchTab(sharedResources.tabTracker.get(sharedResources.tabTracker.size() - 1));
      } else {
        if(size > 0) {
          sharedResources.tabTracker.remove(size - 1);
        }
        boolean isProForCategory = Constants.IS_PRO;
        super.onBackPressed();
      }
    } catch(Exception e) {
      // Any failure in the tab handling falls back to the default back behaviour, and only a
      // failure there is reported.
      try {
        super.onBackPressed();
      } catch(Exception ex) {
        CrashReporter.report(ex);
      }
    }
  }
  
  @Override
  public void onNewLocationFound(Location location) {
    Log.d(TAG, "New location found.");
    // Fixes are applied only while this activity is the parent's current one, so another visible
    // tab never triggers a reload here.
    if(ttcApp.getCurrentActivity() == this && location != null) {
      // With a 500 m threshold, a fix 300 m from lastLocation keeps the current list, while one
      // 800 m away reloads it sorted by the new position.
      if(areFarApart(location, lastLocation, 500)) {
        DebuggerTools.makeToastAndLogForced(context, TAG, "New location is different from last location, loading favs again.");
        lastLocation = location;
        
        listOfItems.clear();
        // Queries the database directly with the new fix instead of going through showStops, then
        // runs the same empty-list check and adapter rebuild.
        listOfItems.addAll(Util.dh.selectFavStops(
            prefUtil.getLstPrefSortStops(), location));
        showLoadFavDialog();
        setAdapter();
      } else {
        DebuggerTools.makeToastAndLogForced(context, TAG, "Did not use retrieved location because last location was close by, not reloading favs");
      }
    } else {
      Log.d(TAG, "Ignoring new location or location was null.");
    }
  }
  
}
