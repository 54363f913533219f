/*
 * Shows a transit map tab that plots one of three things: the stops of one route in one direction,
 * the stops found near the user, or live vehicle positions for the chosen route, with the user's
 * own location on top. The lifecycle drives it: onCreate builds the icon overlays and controls,
 * onResume draws stops, and onPause, onStop and onDestroy stop polling and location updates. Every
 * draw path first calls cleanAllOverlays, then fills StopsOverlay layers and adds them to the
 * MapView's overlay list. Live mode uses a Handler-posted Runnable that starts GetRealtimeVehicles
 * every 11 seconds until its post is removed. State is shared with other tabs through
 * Util.UTIL_INSTANCE (nearest stops, stop to map, real-time flag, selected direction) and
 * SharedResources.
 */
package opl.tnt.donate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import opl.textc.R;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.AlertDialogTips;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.MapGestureDetectorOverlay;
import opl.tnt.donate.util.MyOnGestureListener;
import opl.tnt.donate.util.NoEntriesDBException;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.StopOverlayItem;
import opl.tnt.donate.util.StopsOverlay;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.corruptdata.CorruptDataDialog;

public class MapsActivity extends MapActivity {
	
	/** The code of this tab. */
	private static final int TAB_INDEX = 3;
	
	/**
	 * Application object cast to SharedResources; it holds the tab history used by onBackPressed
	 * and the destination stop drawn in live mode.
	 */
	private SharedResources sharedResources;
	/**
	 * Parent tab host, used to switch tabs after a nearby search and on back presses.
	 */
	private TextTCApp ttcApp;
	private PreferencesUtil prefUtil;
	
	private List<Overlay> mapOverlays;							// overlays drawn on the map 
	private Drawable drawable;									// image for the stop pins 
	private Drawable drawDestination;							// image for destination 
	private Drawable tarDrawable;								// tar = target stop 
	private Drawable upVehicle;									// image for vehicles heading north 
	
	/**
	 * Plain stop pins; cleared and refilled by every stop draw, and also handed to the long-press
	 * gesture listener.
	 */
	private StopsOverlay stopsOverlay;
	/**
	 * Holds the stop to map, and in live mode also the destination stop; it is added to the map
	 * only when that stop belongs to the selected route.
	 */
	private StopsOverlay targetStopOverlay;
	/**
	 * Four vehicle layers, one per travel direction; each refresh in drawVehicles fills exactly
	 * one of them.
	 */
	private StopsOverlay leftOverlay;
	private StopsOverlay rightOverlay;
	private StopsOverlay upOverlay;
	private StopsOverlay downOverlay;
	
	private MapView mapView;
	private RadioButton radioLeft;
	private RadioButton radioRight;
	private MyLocationOverlay mylocation;					// lets the user see their current location
	private MapController mapControl;
	
	private ArrayAdapter<String> adapter_stops;				// holds the routes found  
	private List<Stop> stops;								// non nearby stops  
	private Spinner spinnerRoute;							// displays the different route choices 
	private ProgressBar pb;									// progress circle shown during get stops
	
	/**
	 * Filled once by loadRoutes; it stays null if the database had no routes, and getRouteAtOpen
	 * then leaves selectedRoute unset.
	 */
	private List<Route> listOfRoutes = null;				// keep track of routes
	/**
	 * Position of selectedRoute in listOfRoutes; 0 picks the first route when nothing else chose
	 * one.
	 */
	private int curIndexOfSelectedRoute = 0;
	/**
	 * Set when a vehicle fetch succeeds. While it is true, radio clicks fetch vehicles instead of
	 * redrawing stops, and onPause/onStop hand it to Util so the next open resumes live mode.
	 */
	private boolean isRealTime = false;
	private int zoom = 16;									// initial zoom level
	private GeoPoint p;										// last known user location
	/**
	 * One-shot flag: drawVehicles centers the map only while it is true and then clears it, so the
	 * 11-second refreshes leave the user's panning alone.
	 */
	private boolean animateToRealtimeSpot = false;
	/**
	 * "nodir" is a sentinel for no checked direction radio; loadStops, drawVehicles and the
	 * vehicle fetch skip their work while it holds.
	 */
	private String currDirection = "nodir";						// holds direction chosen
	
	private Handler m_handler;								// handle the post updates for vehicle locations
	
	/**
	 * Route list behind the choose-route dialog, reloaded each time the dialog opens; strRoutes
	 * holds the matching display labels by index.
	 */
	private List<Route> objRoutes = null; 
	private String strRoutes[] = null; // hold route choices
	private ArrayAdapter<String> adapterRoutes = null;
	private Route selectedRoute = null;
	private Button btnChoseRoute = null;
	/**
	 * Tag, not title, of the selected route; getPositionOfSelectedItem compares it with tags
	 * extracted from strRoutes.
	 */
	private String strSelectedRoute = "";
	/**
	 * Snapshot of the stop to map taken in drawVehicles; GetRealtimeVehicles reads it to also
	 * query the other routes serving that stop.
	 */
	private Stop tarStop;									// target stop when real time is on
	
	
	/**
	 * Key stored in the app's shared preferences file once the user dismisses the long-press tip
	 * for good.
	 */
	private static final String SHOWN_FIND_STOPS_BY_LONG_PRESS_TIP = "shownFindStopsByLongPressTip";
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Queries only while the cache is null, so repeat calls cost nothing after one success. A
	 * NoEntriesDBException shows a message and leaves the cache null, so a later call retries.
	 */
	private void loadRoutes(){ // load all the routes
		if(listOfRoutes == null){
			try {
				DataHelper.initIfRequired(this);
				listOfRoutes = Util.dh.selectAllRoutes(); // select all routes into a list
			} catch (NoEntriesDBException e) {
				Util.showNoEntryMsg(e.toString(), this);
			}
		}
	}
	
	/**
	 * Runs on every return to the tab. It refreshes preferences and arms both one-shot flags so
	 * the next vehicle draw recenters and rezooms. mylocation must already exist, which holds
	 * because onCreate builds it before onStart runs.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		prefUtil = PreferencesUtil.instance(getBaseContext());
		prefUtil.setupPrefs(this);
		animateToRealtimeSpot = true;
		p = mylocation.getMyLocation();
		resetZoomForVehicles = true;
	}
	
	/**
	 * The nearby flag is consumed here, so only the first draw after it is set shows nearby stops;
	 * later resumes fall through to the selected route.
	 */
	private void drawAllStops(){
		if(Util.UTIL_INSTANCE.isSwitchedTonearestStops()){ // disp nearby
				Util.UTIL_INSTANCE.setSwitchedTonearestStops(false);
				drawNearbyStops();
		}else { // display selected route
				openRouteToDisplay();
		}
		
	}
	
	/**
	 * Zooms to 18 and centers on the first pin. With no nearby stops it centers on the user
	 * instead, which does nothing if no location fix has arrived yet.
	 */
	private void drawNearbyStops(){
		stopsOverlay.setDrawTextTitle(true);
		drawStopsAsItems(Util.UTIL_INSTANCE.getNearestStops(), true, false);
		mapControl.setZoom(18);
		try {
			if(Util.UTIL_INSTANCE.getNearestStops()==null || Util.UTIL_INSTANCE.getNearestStops().size()<=0 || stopsOverlay==null || stopsOverlay.size()<=0){
				findMe(null);
			}else{
				mapControl.setCenter(stopsOverlay.getItem(0).getPoint()); // animate to first pin
			}
		} catch (Exception e) {
				// just don't animate 
		}
	}
	
	/**
	 * Location is re-enabled before drawing because every draw re-adds the mylocation overlay; tab
	 * index 3 is recorded for back navigation.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		enableLocationWork(); 
		drawAllStops();
		Util.trackTab(sharedResources, TAB_INDEX);
	}
	
	
	/**
	 * Builds one StopsOverlay per icon before any drawing, because cleanAllOverlays and the draw
	 * methods use all six. Routes are loaded and the radios wired before the location overlay is
	 * created. The initial mode icons follow the nearby flag, and the long-press tip is offered
	 * only when the upgrade tip was not shown.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // use super implementation first
        sharedResources = ((SharedResources)getApplicationContext());
        
        setContentView(R.layout.map);
        
        
        m_handler = new Handler();
        pb = (ProgressBar) findViewById(R.id.progressBarMap);
        hidePB();
        
        btnChoseRoute = (Button)findViewById(R.id.btnChoseRouteMap);
        
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.setBuiltInZoomControls(true);
		mapOverlays = mapView.getOverlays();
		
		ttcApp = (TextTCApp) getParent();
		
		// 1. RED ICON 
		drawable = this.getResources().getDrawable(R.drawable.red_ic_action_place);
		stopsOverlay = new StopsOverlay(drawable, this, ttcApp, false); 
        
		// 2. TARGET ICON
        drawDestination = getResources().getDrawable(R.drawable.target);
        // Centers the destination icon on its point: a 40 by 40 image gets bounds (-20, -20, 20,
        // 20) instead of hanging above the point.
        drawDestination.setBounds(-drawDestination.getIntrinsicWidth()/2, -drawDestination.getIntrinsicHeight()/2, drawDestination.getIntrinsicWidth()/2, drawDestination.getIntrinsicHeight()/2);
		tarDrawable = this.getResources().getDrawable(R.drawable.map_stop_target);
		targetStopOverlay = new StopsOverlay(tarDrawable, this, ttcApp, false);

        // 3. LEFT ICON 
        Drawable leftD = this.getResources().getDrawable(R.drawable.map_left);
        leftOverlay = new StopsOverlay(leftD, this, ttcApp, true);
        
        // 4. RIGHT ICON
        Drawable rightD = this.getResources().getDrawable(R.drawable.map_right);
        rightOverlay = new StopsOverlay(rightD, this, ttcApp, true);
        
        // 5. UP ICON
        upVehicle = this.getResources().getDrawable(R.drawable.map_up);
        upOverlay = new StopsOverlay(upVehicle, this, ttcApp, true);
        
        // 6. DOWN ICON
        Drawable downD = this.getResources().getDrawable(R.drawable.map_down);
        downOverlay = new StopsOverlay(downD, this, ttcApp, true);
        
        mapControl = mapView.getController(); // gets the map controller
        radioLeft = (RadioButton)findViewById(R.id.radio_dir_left); // create the radiobtns 
		radioRight = (RadioButton)findViewById(R.id.radio_dir_right);
		setRadioBtns(true);
		
		loadRoutes();
		radioLeft.setOnClickListener(radioListener);
		radioRight.setOnClickListener(radioListener);	
		
		mylocation = new MyLocationOverlay(this, mapView); 
		mapView.getOverlays().add(mylocation);
		mylocation.enableMyLocation(); 
		p = mylocation.getMyLocation(); // location may still be null at this point

		// if false then onResume will display routes else draw nearby stops and set to false to preserve
		// route mapping after switching back to this tab
		if(!Util.UTIL_INSTANCE.isSwitchedTonearestStops()){ // display route by default
			// Stop mode checks the first direction radio so that loadStops finds a direction; in
			// nearby mode only the mode icons change here.
			radioLeft.setChecked(true);
			stopButtonSelected();
		}else{
			realtimeButtonSelected();
		}

		animateToRealtimeSpot = true;
		
		if(!AlertDialogTips.showUpgradeMapsTip(this))
			buildAlertFindStopsByLongPress(this);

	}
		
	/**
	 * Shows the tip only when live mode is off and the flag is unset. "Don't show this again"
	 * stores the flag with commit; "Remind me later" stores nothing, so the tip returns on the
	 * next create.
	 */
	private void buildAlertFindStopsByLongPress(final Context context) {
    	final SharedPreferences settings = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT+ "_preferences", MODE_PRIVATE);
    	if(!isRealTime && !settings.getBoolean(SHOWN_FIND_STOPS_BY_LONG_PRESS_TIP, false)){
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle("Map Tip");
	        builder.setCancelable(true);
	        builder.setIcon(R.drawable.longpress);
	        builder.setMessage(Html.fromHtml("<b>Long press</b> anywhere on the map to find <b>nearby</b> stops."))
	        	   .setPositiveButton("Don't show this again", new DialogInterface.OnClickListener(){
				       public void onClick(DialogInterface dialog, int whichButton){			
	        	   			SharedPreferences.Editor editor = settings.edit();
	        	   			editor.putBoolean(SHOWN_FIND_STOPS_BY_LONG_PRESS_TIP, true);
							editor.commit();
				       }
				   });
	        builder.setNegativeButton("Remind me later", new DialogInterface.OnClickListener(){
			       public void onClick(DialogInterface dialog, int whichButton){
			       }
			   });
	        
	        
	        AlertDialog alert = builder.create();
	        alert.show();
    	}
	}
		
	private void hidePB(){
		pb.setVisibility(View.GONE);
	}
	
	private void showPB(){
		pb.setVisibility(View.VISIBLE);
	}

	/**
	 * Order matters here: the route is resolved first, then its direction labels are set, and only
	 * then does loadStops read the checked radio. When Util reports live mode was on, vehicles are
	 * fetched and the flag is reset so this fires once. Otherwise nearby stops take precedence
	 * over route stops if any exist.
	 */
	private void openRouteToDisplay() {
		boolean foundDirection = getRouteAtOpen();
		createDirectionOptions(selectedRoute);
		loadStops(foundDirection);
		if(Util.UTIL_INSTANCE.isRealTime()){
			animateToRealtimeSpot = true;
			getVehicleLocationsOuter();  // goes to GetRealtimeVehicles
			Util.UTIL_INSTANCE.setRealTime(false);
			return;
		}
		if(Util.UTIL_INSTANCE.getNearestStops()!=null && Util.UTIL_INSTANCE.getNearestStops().size()>0){
			drawNearbyStops();
		}else{
			stopsOverlay.setDrawTextTitle(false);
			drawStops(stops, true, true);
		}
	}
	
	/**
	 * With interval polling off, a single fetch runs; otherwise the repeating Runnable takes over
	 * and keeps fetching until stopped.
	 */
	private void getVehicleLocationsOuter(){
		if(!intervalPollingEnabled){
			Util.executeAsyncTask(new GetRealtimeVehicles(resetZoomForVehicles), new Void[0]);
			return;
		}
		
		startGettingLocations();
	}
	
	/**
	 * Runs the checker at once on the caller's thread; it then reposts itself through m_handler.
	 */
	private void startRepeatingTask() {
		m_statusChecker.run();
	}
	
	/**
	 * Removes only the pending posts; a fetch already running still finishes and draws.
	 */
	private void stopRepeatingTask() {
		m_handler.removeCallbacks(m_statusChecker);
	}
	
	/**
	 * Cancelling first keeps a single post chain, so pressing live mode twice does not double the
	 * request rate.
	 */
	private void startGettingLocations(){
		stopRepeatingTask();
		startRepeatingTask();
	}
	
	/**
	 * Returns true only when a direction chosen elsewhere names a loaded route; that route becomes
	 * selected and its index is recorded. Without such a direction, the route at
	 * curIndexOfSelectedRoute is used and false is returned. If the tag matches no route,
	 * selectedRoute keeps its old value.
	 */
	private boolean getRouteAtOpen(){
		if(listOfRoutes != null){ 
			Direction directionObj = Util.getInstance().getSelectedDirectionObj(); 
			if(directionObj==null){
				selectedRoute = listOfRoutes.get(curIndexOfSelectedRoute); // set the select route
				updateRouteButton(selectedRoute);
				return false; // does not chose the direction because none was chosen at this point 
	            }
			int index = 0;
			for(Route route : listOfRoutes){ // find the route by comparing tags 
					if(route.getTag().compareTo(directionObj.getRouteTag())==0){
						selectedRoute = route;
						updateRouteButton(route);
						curIndexOfSelectedRoute = index; // update the index of the selected route 
						return true; // true meaning found the route
	                }
					index++;
	            }
           }
		return false;
	}

	/**
	 * Linear search by tag. It returns 0 for a null route, an unloaded list or no match, so the
	 * first route is the fallback.
	 */
	private int getCurrIndexOfSelectedRoute(Route routeChosen){
		if(routeChosen!=null && listOfRoutes!=null){
			int index = 0;
			for(Route route : listOfRoutes){
				if(route.getTag().compareTo(routeChosen.getTag())==0){ // found it 
						return index;
	            }
				index++;
	        }
		}
		return 0; // default, route not found
	}
	
	
	
	private void updateRouteButton(Route route){
		strSelectedRoute = route.getTag();
		btnChoseRoute.setText(route.getTitle());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();
		
		switch(id){
			case R.id.menuHelp:
				Util.showSupportWebsite(null, this, "faq/#map");
				break;
			case R.id.menuSettings:
				Intent myIntent = new Intent(getBaseContext(), Preferences.class);
				startActivity(myIntent);
				break;
		}
		
		return true;
	}	

	/**
	 * With showDirection set, the direction chosen elsewhere is applied to the radios and then
	 * cleared, so later calls read the radios instead. The result is the selected route's stops
	 * for that direction; with "nodir" or no route, the previous stops list is kept.
	 */
	private void loadStops(boolean showDirection){
		if(selectedRoute!=null){
			if(showDirection){ // show the current selected route
				Util.getInstance().getSelectedDirectionObj();
				currDirection = Util.getInstance().getSelectedDirectionObj().getTitle();
				String dirTitleL = radioLeft.getText().toString();
				if(dirTitleL.compareTo(currDirection)==0){
					radioLeft.setChecked(true);
				}else{
					radioRight.setChecked(true);
				}
				Util.getInstance().setSelectedDirectionObj(null);
			}else{
				currDirection = getCurrDirection();
			}
			
			if(currDirection.compareTo("nodir")!=0){
				stops = Util.dh.selectStopsOnDirection(currDirection, selectedRoute.getTag());
			}
		}
	}
	
	/**
	 * Works like drawStops but on the mixed nearby list: route heading rows are skipped and every
	 * other item is cast to Stop. A null or empty list leaves the map as it was.
	 */
	private void drawStopsAsItems(List<Item> items, boolean center, boolean rezoom){
		if(items!=null && items.size()>0){
				cleanAllOverlays();
				for(Item item : items){
					if(item.isRouteTitle())
						continue;
					Stop stop = (Stop)item;
					GeoPoint point = new GeoPoint(stop.getGeoPointLat(), stop.getGeoPointLon());
					StopOverlayItem overlaystop = new StopOverlayItem(point, stop.getName(), stop.getDirection()	+ " " + stop.getRouteTag(), stop, null, null);
					stopsOverlay.addOverlay(overlaystop); 
				}
				drawStopsHelper(center, rezoom);
		}
		
	}
	
	/**
	 * Replaces all map layers with one pin per stop. A null or empty list leaves the map
	 * untouched, which is how a "nodir" state keeps the previous drawing.
	 */
	private void drawStops(List<Stop> stops, boolean center, boolean rezoom){
		if(stops!=null && stops.size()>0){
			cleanAllOverlays();
				
				for(Stop stop : stops){
					GeoPoint point = new GeoPoint(stop.getGeoPointLat(), stop.getGeoPointLon());
					StopOverlayItem overlaystop = new StopOverlayItem(point, stop.getName(),
							stop.getDirection() + " " + stop.getRouteTag(), stop, null, null);
					stopsOverlay.addOverlay(overlaystop);
				}
				drawStopsHelper(center, rezoom);
		}
	}
	
	/**
	 * Layers draw in the order they are added: pins, then the user's location, then the target
	 * stop, so the target lands on top. rezoom applies the zoom field, and centering sets zoom 16
	 * before moving. The method ends by switching the mode icons to stop mode.
	 */
	private void drawStopsHelper(boolean center, boolean rezoom){
		if(rezoom) // only zoom on render of stops, not every refresh interval
			mapControl.setZoom(zoom); // zoom controller also shown
		
		Stop tarStopToMap = Util.UTIL_INSTANCE.getStopToMap();
		// The stop to map is drawn only when its route tag equals the selected route's; stops from
		// other routes are ignored.
		if(selectedRoute!=null && (tarStopToMap!=null && tarStopToMap.getRouteTag().equals(selectedRoute.getTag()))){
			GeoPoint tarpoint = new GeoPoint(tarStopToMap.getGeoPointLat(), tarStopToMap.getGeoPointLon());
			
			StopOverlayItem overlaystarstop = new StopOverlayItem(tarpoint, tarStopToMap.getName(),
					tarStopToMap.getDirection() + " " + tarStopToMap.getRouteTag(), tarStopToMap, null, null);
			targetStopOverlay.addOverlay(overlaystarstop);
			targetStopOverlay.populateNow();
		}
		
		mapOverlays.add(stopsOverlay);
		mapOverlays.add(mylocation);
			
		if(selectedRoute!=null && (tarStopToMap!=null && tarStopToMap.getRouteTag().equals(selectedRoute.getTag()))){
			mapOverlays.add(targetStopOverlay); // allow the target stops overlay to be drawn 
		}
		
		if(center){ // shown the stop in the middle
			int index = stopsOverlay.size()/2;
			StopOverlayItem mitem = stopsOverlay.getItem(index);
			mitem.getStop().getName();
			// getIndexOfStopToZoomAt chooses the pin to center on; see that method for the rule.
			index = getIndexOfStopToZoomAt(stopsOverlay);
			mapControl.setZoom(16);
			mapControl.setCenter(stopsOverlay.getItem(index).getPoint()); // animate to the point
		}
		mapView.invalidate();
		stopButtonSelected();
	}
	
	/**
	 * With a stop to map, walks the pins by name and keeps the index of the pin just before the
	 * match: with 10 pins and a match at 4 it returns 3, and a match at 0 returns 0. If nothing
	 * matches, the loop ends at size-1, which is rejected, so the middle (size/2, here 5) is used.
	 * No stop to map also gives the middle.
	 */
	private int getIndexOfStopToZoomAt(StopsOverlay stopsOverlay){
		if(this.stopsOverlay==null)
			return 0;
		
		int size = stopsOverlay.size();
		int index = size/2; // get the middle
		
		Stop selectedStop = Util.UTIL_INSTANCE.getStopToMap();
		if(selectedStop != null){

			// walk the stops up to the selected one, keeping the index of the last stop passed
			String stopName1 = selectedStop.getName();
			int indexOfStop = 0;
			for(int i=0; i<size; i++){
				StopOverlayItem mitem = this.stopsOverlay.getItem(i);
				String stopName2 = mitem.getStop().getName();
				if(stopName2.equals(stopName1)){
					break;
				}
				indexOfStop = i;
			}
			if(indexOfStop != size-1){
				return indexOfStop;
			}
		}
		return index; // default to index of middle of the overlays
	}
	
	
	/**
	 * Reads the checked radio's label, such as "North" or "East", which doubles as the direction
	 * key for stop and vehicle queries. Returns "nodir" when none is checked.
	 */
	private String getCurrDirection(){
	    RadioGroup rg = (RadioGroup)findViewById(R.id.radio_group_direction);
	    RadioButton rb = (RadioButton)findViewById(rg.getCheckedRadioButtonId());
	    if(rb!=null)
	    	return rb.getText().toString();
	    else
	    	return "nodir";
	}
	
	/**
	 * Stops polling and location updates while hidden, and copies isRealTime into Util so
	 * openRouteToDisplay can restart vehicles on return.
	 */
	protected void onPause() {
		super.onPause();
		stopRepeatingTask(); // stop the pinging for updated vehicle locations
		Util.UTIL_INSTANCE.setRealTime(isRealTime);
		disableLocationWork();
	}
	
	private void disableLocationWork(){
		if(mylocation!=null)
			mylocation.disableMyLocation();
	}
	
	private void enableLocationWork(){
		if(mylocation!=null)
	            mylocation.enableMyLocation();
		}
		
	/**
	 * Same work as onPause, plus detaching the route filter watcher.
	 */
	protected void onStop() {
		super.onStop();
		stopRepeatingTask(); // stop the pinging for updated vehicle locations
		Util.UTIL_INSTANCE.setRealTime(isRealTime);
		disableLocationWork();
		removeFilter();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		stopRepeatingTask();
		disableLocationWork();
		removeFilter();
	}
	
	/**
	 * Both checks matter because filterText exists only after the route dialog has been opened
	 * once.
	 */
	private void removeFilter(){
		if(this.filterText!=null && this.filterTextWatcherRoutes!=null)
			this.filterText.removeTextChangedListener(this.filterTextWatcherRoutes);
	}

	/**
	 * tabTracker is a stack of visited tab indexes. With two or more entries, the top is popped
	 * and the new top is shown. With fewer, it pops whatever is there and lets the default back
	 * action run. Any exception falls back to the default action.
	 */
	@Override
	public void onBackPressed(){
		try {
			int size = sharedResources.tabTracker.size();
			if (sharedResources.tabTracker!=null && size>=2){
				TextTCApp ttcapp = (TextTCApp)this.getParent();
				sharedResources.tabTracker.remove(size-1);
				ttcapp.switchTab(sharedResources.tabTracker.get(sharedResources.tabTracker.size()-1));
			}else{
				if(size>0)
					sharedResources.tabTracker.remove(size-1);
				super.onBackPressed();
			}
		} catch (Exception e) {
			super.onBackPressed();
		}
	}
	
	private void setRadioBtns(boolean enabled){
		radioLeft.setEnabled(enabled);
		radioRight.setEnabled(enabled);
	}
	
	/**
	 * Searches nearby routes and stops off the main thread behind a progress dialog, then hands
	 * the results to the other tabs.
	 */
	public class GetNearbyStops extends AsyncTask<Void, Void, Void> {
		private ArrayList<Item> nearbyStops;
		private final ProgressDialog dialog;
		private double lat = 0;
		private double lon = 0;
		private Location location;
		private boolean corruptData = false;
		private ArrayList<Route> routes;
		
		
		/**
		 * When the fix is not accurate, a warning is appended to the search message.
		 */
		public GetNearbyStops(Context context, Location location, boolean accurate) {
			dialog = new ProgressDialog(context);
			String searchMsg = ""+NearbyStops.SEARCH_MSG;
			if(!accurate){
				searchMsg = searchMsg+Util.NOT_ACCURATE_MSG;
			}
			dialog.setMessage(searchMsg);
			this.location = location;
			
		}

		/**
		 * Resetting corruptData makes the flag describe only this run.
		 */
		protected void onPreExecute() {
			dialog.show();
			corruptData = false;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// Reads the fix in the background; the location passed to the constructor must be
			// non-null.
			lat = location.getLatitude();
			lon = location.getLongitude();
						
			long start, end;
			start = System.currentTimeMillis();
			// Any failure in the route search is treated as corrupt route data and ends the task
			// with nearbyStops still null.
			try {
				routes = Util.dh.findClosestRoutesAndStops(lon, lat, prefUtil.getNumRoutes(), prefUtil.getDistanceBetween());
			} catch (Exception e) {
				corruptData = true;
				return null;
			}
			// Stops are then searched only among the routes just found, honoring the
			// group-by-route preference; the elapsed time is logged.
			nearbyStops = Util.dh.findClosestStopsGivenRoutes(lon, lat, 30, routes, prefUtil.isPrefGroupByRouteNearby());
			end = System.currentTimeMillis();
			Log.w("TNT-TimeTaken", "NearbySearchAll: "+(end-start)+" ms");
			
		  	return null;
		}

		/**
		 * On success, the shared nearest-stops list is refilled in place so holders of that list
		 * see the new items, and tab 2 is opened. On failure, the corrupt-data dialog is shown
		 * instead.
		 */
		protected void onPostExecute(Void result) {
			if(nearbyStops != null){
				NearbyStops.setListOfStops(nearbyStops);
				ArrayList<Item> curr = Util.UTIL_INSTANCE.getNearestStops();
				curr.clear();
				for(int i=0; i<nearbyStops.size(); i++){
					curr.add(nearbyStops.get(i));
				}
				dialog.dismiss();
				ttcApp.switchTab(2);
			}
			
			if(corruptData){
				dialog.dismiss();
				CorruptDataDialog.buildAlertMessageRouteDataCorrupt(MapsActivity.this);
			}
		}
		
	}
		
	public void selectRouteForMap(View view) {
		makeChooseRoutesDialog(this);
	}
	
	/**
	 * Search box of the open route dialog, kept as a field so removeFilter can detach its watcher.
	 */
	private EditText filterText = null;
	
	private void loadPrefs(){
    	prefUtil = PreferencesUtil.instance(getBaseContext());
    	prefUtil.setupPrefs(this);
    }
	
	
	// Run this against all the elements and show all the ones that contain the search string.
	private TextWatcher filterTextWatcherRoutes = new TextWatcher() {
	    public void afterTextChanged(Editable s) {
	    }
	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
	    }
	    // Each keystroke narrows adapterRoutes through ArrayAdapter's filter; the adapter is set
	    // before the dialog is shown, so it exists once the user can type.
	    public void onTextChanged(CharSequence s, int start, int before,
	            int count) {
	    	adapterRoutes.getFilter().filter(s);
	    }
	};
	
	
	/**
	 * Builds a fresh route picker on each call. With no routes it only shows a toast and never
	 * shows the dialog.
	 */
	private void makeChooseRoutesDialog(Context context){
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.selection_route);
		dialog.setTitle("Choose a route");
		dialog.setCancelable(true);
		
		loadPrefs();
		filterText = (EditText)dialog.findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcherRoutes);
		ListView list = (ListView) dialog.findViewById(R.id.list_selections);
		String choices[] = getArrayRoutes(context);
		// With no route choices the dialog is never shown.
		if(choices==null || choices.length==0){
			Toast.makeText(this, "No routes found. Have you made sure you've sync the latest routes under settings? Contact support for help.", Toast.LENGTH_LONG).show();
			return;
		}
		adapterRoutes = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, choices);

		list.setAdapter(adapterRoutes);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Filtering changes positions, so the label is read from the adapter, which
				// returns the filtered item at that position; its tag then locates the Route
				// object.
				strSelectedRoute = Util.extractTag(adapterRoutes.getItem(position), MapsActivity.this).trim();
				selectedRoute = findRouteBasedOnTag(strSelectedRoute);
				
				btnChoseRoute.setText(adapterRoutes.getItem(position));			
				
				createDirectionOptions(selectedRoute);
				// A picked route reads its direction from the radios, draws with centering and
				// zoom, and leaves live mode. The index is updated last so a later open restores
				// this route.
				loadStops(false);
				stopsOverlay.setDrawTextTitle(false);
				drawStops(stops, true, true);
				isRealTime = false;
				
				dialog.dismiss();
				
				curIndexOfSelectedRoute = getCurrIndexOfSelectedRoute(selectedRoute);
			}
		});
		
		// Scrolls so the current route sits at the top; an unknown route scrolls to 0.
		list.setSelectionFromTop(getPositionOfSelectedItem("ROUTE"), 0);
		list.setFastScrollEnabled(true);
		
		dialog.show();
	}
	
	/**
	 * Matches extracted tags against strRoutes, the labels from the last getArrayRoutes call.
	 * Returns 0 for other selection types or no match.
	 */
	private int getPositionOfSelectedItem(String salectionType){
		if(salectionType.compareTo("ROUTE")==0){
			if (strSelectedRoute != null && strRoutes != null) {
				for (int i = 0; i < strRoutes.length; i++) {
					if (Util.extractTag(strRoutes[i], this).trim().compareTo(
							strSelectedRoute) == 0) {
						return i;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Labels of 24 characters or more are cut to their first 23, so a 30-character label keeps 23.
	 * On NoEntriesDBException a message is shown and the previous array is returned, which is null
	 * on first use.
	 */
	private String[] getArrayRoutes(Context context){
		try {
			objRoutes = Util.dh.selectAllRoutes();
			strRoutes = new String[objRoutes.size()];
			for (int i = 0; i < objRoutes.size(); i++) {
				Route route = objRoutes.get(i);
				if (route.toString().length() < 24)
					strRoutes[i] = (route.toString());
				else
					strRoutes[i] = (route.toString().substring(0, 23));
			}
			
		} catch (NoEntriesDBException e) {
			Util.showNoEntryMsg(e.toString(), context);
		}
		return strRoutes;
	}
	
	/**
	 * Returns null for an unknown tag, which leaves selectedRoute null for the caller.
	 */
	private Route findRouteBasedOnTag(String tag){ // get the obj based on the selection in the dialog
		for(Route route : objRoutes){
			if(route.getTag().compareTo(tag)==0){
				return route;
			}
		}
		return null;
	}
	
	/**
	 * Labels the radios North/South when the database reports north or south for the route, in any
	 * case, and East/West otherwise. These labels are the direction strings later used for stop
	 * and vehicle queries.
	 */
	private void createDirectionOptions(Route route){
		String dirNorthSouth = Util.dh.getDirectionOfRoute(route);
		radioLeft = (RadioButton)findViewById(R.id.radio_dir_left);
		radioRight = (RadioButton)findViewById(R.id.radio_dir_right);
		if(dirNorthSouth.toLowerCase().compareTo("south")==0 || dirNorthSouth.toLowerCase().compareTo("north")==0){
			radioLeft.setText("North");
			radioRight.setText("South");
		}else{
			radioLeft.setText("East");
			radioRight.setText("West");
		}
		setRadioBtns(true);
	}
	
	

	/**
	 * Recenters on the latest fix; does nothing before the first fix arrives.
	 */
	public void findMe(View v) {
		p = mylocation.getMyLocation(); // current location
		if(p != null){
			mapControl.animateTo(p);
		}
	}
	
	/**
	 * A direction change redraws the current mode without moving the camera: stop mode keeps zoom
	 * and center, while live mode refetches vehicles. With no route selected yet, it only tries to
	 * load routes.
	 */
	private View.OnClickListener radioListener = new View.OnClickListener(){
		public void onClick(View v) {
			RadioButton rb = (RadioButton)v;
			if(selectedRoute==null){
				loadRoutes();
				return;
			}
			
			loadStops(false);
			animateToRealtimeSpot = false;
			
			if(!isRealTime){
				stopsOverlay.setDrawTextTitle(false);
				drawStops(stops, false, false); // draw all stops 	
			}
			else
				showVehicles(null);
		}
	};
	
	/**
	 * Leaves live mode: polling stops, and the map is rezoomed only when coming from live mode, so
	 * pressing again in stop mode keeps the user's zoom.
	 */
	public void showStopsOnMap(View v){
		stopRepeatingTask();
		boolean zoom = !isRealTime;
		isRealTime = false;
		loadStops(false);
		stopsOverlay.setDrawTextTitle(false);
		drawStops(stops, false, zoom); // draw all stops 
	}
	
	/**
	 * Swaps both mode button icons to show stop mode as active; realtimeButtonSelected does the
	 * reverse.
	 */
	private void stopButtonSelected(){
		((ImageButton)findViewById(R.id.btn_showStopsOnMap)).setImageDrawable(this.getResources().getDrawable(R.drawable.red_ic_action_place));
		((ImageButton)findViewById(R.id.btn_realtime)).setImageDrawable(this.getResources().getDrawable(R.drawable.route));
	}
	
	private void realtimeButtonSelected(){
		((ImageButton)findViewById(R.id.btn_showStopsOnMap)).setImageDrawable(this.getResources().getDrawable(R.drawable.draw_on_map_smaller));
		((ImageButton)findViewById(R.id.btn_realtime)).setImageDrawable(this.getResources().getDrawable(R.drawable.route_dark));
	}

	/**
	 * When true, live mode polls repeatedly instead of fetching once.
	 */
	private boolean intervalPollingEnabled = true;
	/**
	 * Without a connected Wi-Fi or mobile network, live mode is left off and no message is shown.
	 */
	public void showVehicles(View v){ // grab the vehicle locations and draw them
		if(!HaveNetworkConnection()){
			isRealTime = false;
			return;
		}
		getVehicleLocationsOuter();
	}
	
	/**
	 * Also clears isRealTime, so radio clicks go back to redrawing stops.
	 */
	private void showErrorLoadingRealtime(){
		isRealTime = false;
		Toast mtoast = Toast.makeText(this, "Unable to retrieve vehicle locations.", Toast.LENGTH_SHORT);
		mtoast.show();
	}
		
	/**
	 * Cleared before each fetch and filled by GetRealtimeVehicles.
	 */
	ArrayList<VehicleLocation> vehicles = null;
	
	/**
	 * Redraws the whole map for live mode: one vehicle layer chosen by direction, the target and
	 * destination stops when they belong to the selected route, then the user location. With no
	 * vehicles or no direction, it reports an error and leaves live mode.
	 */
	private void drawVehicles(boolean rezoom){
		if(vehicles != null && currDirection.compareTo("nodir")!=0 && vehicles.size()>0){
				cleanAllOverlays();
				StopsOverlay overlayObj = null;
				// 1. replace the location overlays 
				for(VehicleLocation vehicleLoc : vehicles){
					GeoPoint point = new GeoPoint(vehicleLoc.getGeoPointLat(), vehicleLoc.getGeoPointLon());
					StopOverlayItem overlaystop = new StopOverlayItem(
							point, vehicleLoc.getRouteTag(),
							currDirection, null, vehicleLoc.getDirTag(), vehicleLoc);
					
					// The direction is the same for every vehicle, so all of them land in one
					// layer: west goes left, east goes right, north goes up, and anything else
					// goes down.
					if(Util.isDirWest(currDirection)){
						leftOverlay.addOverlay(overlaystop);
						overlayObj = leftOverlay;
					}else if(Util.isDirEast(currDirection)){
						rightOverlay.addOverlay(overlaystop);
						overlayObj = rightOverlay;
					}else if(Util.isDirNorth(currDirection)){
						upOverlay.addOverlay(overlaystop);
						overlayObj = upOverlay;
					}else{
						downOverlay.addOverlay(overlaystop);
						overlayObj = downOverlay;
					}
				}
				
				// 2. draw selected target stop location 
				Stop curr = Util.UTIL_INSTANCE.getStopToMap();
				// The stop is kept in tarStop for the next fetch. If it belongs to another route,
				// Util's stop to map is cleared so later draws drop it.
				tarStop = curr;
																			
				if(curr!=null && selectedRoute!=null && curr.getRouteTag().equals(selectedRoute.getTag())){
					GeoPoint tarpointDirection = new GeoPoint(curr.getGeoPointLat(), curr.getGeoPointLon());
					StopOverlayItem overlaystarstop = new StopOverlayItem(
							tarpointDirection, curr.getName(),
							curr.getDirection() + " " + curr.getRouteTag(),
							curr, null, null);
					this.targetStopOverlay.addOverlay(overlaystarstop); // allow target stop to be drawn in overlay
					// also drop a pointer for the destination stop
					if(sharedResources.destStop!=null && sharedResources.destStop.getRouteTag().equals(selectedRoute.getTag())){
						GeoPoint pointDest = new GeoPoint(sharedResources.destStop.getGeoPointLat(), sharedResources.destStop.getGeoPointLon());
						StopOverlayItem overlaystarstopDest = new StopOverlayItem(
							pointDest, sharedResources.destStop.getName(),
							sharedResources.destStop.getDirection() + " " + sharedResources.destStop.getRouteTag(),
							sharedResources.destStop, null, null);
							overlaystarstopDest.setMarker(drawDestination); //change the icon
							targetStopOverlay.addOverlay(overlaystarstopDest); // allow target stop to be drawn in overlay
					}
				}else{ // mismatch in route or none selected
					Util.UTIL_INSTANCE.setStopToMap(null);
				}
														
				if(tarStop!=null && selectedRoute!=null  && tarStop.getRouteTag().equals(selectedRoute.getTag())){
					mapOverlays.add(targetStopOverlay); // allow the target stops overlay to be drawn 
				}
				
				// Populates the chosen layer before it is measured or centered on.
				overlayObj.populateNow();
				
				// resetZoomForVehicles is armed in onStart, so zoom is reset once per return to
				// the tab, not on every poll.
				if(resetZoomForVehicles){ //rezoom
					mapControl.setZoom(zoom);
					resetZoomForVehicles = false;
				}
				
				mapOverlays.add(overlayObj); // add the vehicle locations
				
				mapOverlays.add(mylocation);
														   							
				mapView.invalidate(); // updates the overlays
				
				// The target stop was added to targetStopOverlay before the destination, so item 0
				// is the target. Otherwise the map centers on the middle vehicle, for example
				// index 3 of 7.
				if(animateToRealtimeSpot){ // only animate and animate to target stop if it was found
					if(tarStop!=null && tarStop.getRouteTag().equals(selectedRoute.getTag())){ // found the target stop
						mapControl.setCenter(targetStopOverlay.getItem(0).getPoint());
					}else{ // animate to middle of vehicle locations
						int index = overlayObj.size()/2;
						mapControl.setCenter(overlayObj.getItem(index).getPoint());
					}
					animateToRealtimeSpot = false;
				}
				realtimeButtonSelected();
		} else { // no vehicles to draw, make sure the right icons are shown
			isRealTime = false;
			showErrorLoadingRealtime();
		}
	}
	
	private boolean resetZoomForVehicles = false;
	
	/**
	 * Every draw starts here. It empties the map's overlay list and all six layers, then adds a
	 * fresh gesture overlay as the bottom layer so long presses keep working on the new drawing.
	 */
	private void cleanAllOverlays(){
		// CLEAR all the overlays, we don't want multiple icons for the location of the vehicle
		for (int i = 0; i < mapOverlays.size(); i++)
			mapOverlays.remove(i);
		mapOverlays.clear();
		
		stopsOverlay.deleteAllStops();
		targetStopOverlay.deleteAllStops();
		leftOverlay.deleteAllStops();
		rightOverlay.deleteAllStops();
		upOverlay.deleteAllStops();
		downOverlay.deleteAllStops();
		// this overlay replaces the default map touch handling with our own gesture listener
		MapGestureDetectorOverlay gesturesOverlay = new MapGestureDetectorOverlay(new MyOnGestureListener(this, this.mapView, stopsOverlay));
		mapOverlays.add(gesturesOverlay);
	}
	
	
	private class RouteAdapter extends ArrayAdapter<String> {
		private ArrayList<String> items;

		public RouteAdapter(Context context, int textViewResourceId, ArrayList<String> items) { 
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
	}
	
	/**
	 * Fetches vehicle positions for the selected route and direction off the main thread, showing
	 * the progress bar meanwhile.
	 */
	private class GetRealtimeVehicles extends AsyncTask<Void, Void, Void> {
		boolean success = false;
		private boolean rezoom;
		
		public GetRealtimeVehicles(boolean rezoom) {
			this.rezoom = rezoom;
		}

		protected void onPreExecute() {
			showPB();
			vehicles = null;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Without a route or a direction, nothing is fetched and live mode is turned off.
			if(selectedRoute!=null && currDirection.compareTo("nodir")!=0){ 
				
				Vector<String> routeTags = new Vector<String>();
				String tag = selectedRoute.getTag().trim();
				routeTags.add(tag);
				
				// also query the other routes serving the target stop
				if(tarStop!=null && selectedRoute!=null && tarStop.getRouteTag().equals(selectedRoute.getTag())){
					String stopID = tarStop.getStopId();
					// Route tags that the database links to the target stop's id are added to the
					// query.
					routeTags.addAll(Util.dh.selectRoutesOnStopID(stopID, tag));
				}

			    String dir = getCurrDirection();
			    
			    // Makes two attempts, sleeping 500 ms after a failure; the first success sets
			    // isRealTime and returns. Two failures leave isRealTime false.
			    for (int i = 0; i < 2; i++){
					try{
						vehicles = Util.getVehicleLocations(routeTags, dir);
						isRealTime = true;
						success = true;
						return null;
					} catch (Exception e){
						isRealTime = false;
						try {
							Thread.sleep(500);
						} catch (InterruptedException ex) {
						}
					}
			    }
				
			} else{
				isRealTime = false;
			}
			
			
			return null;
		}

		/**
		 * Draws only when the fetch turned live mode on; the progress bar is hidden either way.
		 */
		protected void onPostExecute(Void result) {
			if (isRealTime){
				drawVehicles(rezoom);
				if(!success)
					showErrorLoadingRealtime();
			}
			hidePB();
		}
	}
	
	/**
	 * Runs on the main thread through m_handler: it starts one fetch, then reposts itself after
	 * m_interval, so fetches repeat until stopRepeatingTask removes the post.
	 */
	Runnable m_statusChecker = new Runnable(){
		  public void run() {
			try {
		     	Util.executeAsyncTask(new GetRealtimeVehicles(resetZoomForVehicles), new Void[0]);
		    	m_handler.postDelayed(m_statusChecker, m_interval);
			} catch (Exception e){
					// failed, do not schedule another run
			}
		  }

		};
		/**
		 * Delay between fetches in milliseconds; 11000 is 11 seconds.
		 */
		private int m_interval = 11000;
	
	boolean HaveConnectedWifi = false;
	boolean HaveConnectedMobile = false;

	/**
	 * The flags are cleared on each call, so every call queries the networks again.
	 */
	private boolean HaveNetworkConnection(){
		HaveConnectedWifi = false;
		HaveConnectedMobile = false;
		if(HaveConnectedWifi == false && HaveConnectedMobile == false){
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any connected network whose type name is WIFI or MOBILE, in any case, makes the
			// result true.
			for(NetworkInfo info : cm.getAllNetworkInfo()){
				if(info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()){
					HaveConnectedWifi = true;
				}
				if(info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()){
					HaveConnectedMobile = true;
				}
			}
			if(HaveConnectedWifi == false && HaveConnectedMobile == false)
				return false;
		}
		return true;
	}

	/**
	 * Starts a nearby search at the given location, treating the fix as accurate so no warning is
	 * added to the message.
	 */
	public void findNearbyStops(Location location){
		Util.executeAsyncTask(new GetNearbyStops(this, location, true), new Void[0]);
	}
	
	
	
}
