/*
 * Runs a nearby-stop search for one Location off the main thread while a progress dialog is shown.
 * The constructor builds the dialog and keeps weak references to the activity, the dialog and the
 * listener. onPreExecute shows the dialog, doInBackground queries routes and then stops through
 * Util.dh, and onPostExecute publishes the result. On success the stops go to NearbyStops, to the
 * shared nearest-stops list and to the listener; if the route query throws, the dialog is
 * dismissed and a corrupt-data alert is shown instead.
 */
package opl.tnt.donate.nearbymap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import opl.tnt.donate.NearbyStops;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.corruptdata.CorruptDataDialog;

/**
 * Looks up the stops near a location in the background and reports them to a listener.
 */
public class GenericGetNearbyStopsTask extends AsyncTask<Void, Void, Void> {
    /**
     * Weak references let a finished activity or listener be collected while the search is still
     * running, so each one is checked for null before use.
     */
    private final WeakReference<Activity> activityWeak;
    private final WeakReference<ProgressDialog> dialog;
    private final WeakReference<NearbyStopsListener> nearbyStopsListenerWeak;
    private double lat = 0; //latitude of phone or passed address
    private double lon = 0; //longitude of phone or passed address
    private ArrayList<Item> nearbyStops; // List of nearby stops
    private ArrayList<Route> routes;
    private Location location;
    /**
     * Set in doInBackground when the route lookup throws and read in onPostExecute; onPreExecute
     * resets it before each run.
     */
    private boolean corruptData = false;

    public GenericGetNearbyStopsTask(Activity activityIn, Location locationIn, NearbyStopsListener nearbyStopsListenerIn) {
        activityWeak = new WeakReference<>(activityIn);
        ProgressDialog progressDialog = new ProgressDialog(activityIn);
        progressDialog.setMessage(NearbyStops.SEARCH_MSG);
        dialog = new WeakReference<>(progressDialog);
        nearbyStopsListenerWeak = new WeakReference<>(nearbyStopsListenerIn);
        this.location = locationIn;
    }

    @Override
    protected void onPreExecute() {
       ProgressDialog progressDialog = dialog.get();
       if (progressDialog != null) {
           progressDialog.show();
       }
       this.corruptData = false;
   }

    @Override
    protected Void doInBackground(Void... params) {
        this.lat = this.location.getLatitude();
        this.lon = this.location.getLongitude();

        long before = System.currentTimeMillis();
        try {
            // Stops are then searched only among these routes, so a failure here ends the search
            // with no stop list at all.
            this.routes = Util.dh.findClosestRoutesAndStops(this.lon, this.lat,"50","4");
        } catch (Exception e) {
            corruptData = true;
            return null;
        }
        // Reached only when the route lookup succeeded. On failure nearbyStops stays null, so
        // onPostExecute skips its whole update block and shows the corrupt-data alert.
        this.nearbyStops = Util.dh.findClosestStopsGivenRoutes(this.lon, this.lat,30,  this.routes, true);
        long after = System.currentTimeMillis();
        Log.w("TNT-TimeTaken", "NearbySearchAll: " + (after - before) + " ms");
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (this.nearbyStops != null) {
            NearbyStops.setListOfStops(this.nearbyStops);
            ArrayList<Item> nearestStops = Util.UTIL_INSTANCE.getNearestStops();
            // The shared list is emptied and refilled in place rather than replaced, so any code
            // that holds that same list object sees the new stops.
            nearestStops.clear();
            for (int i = 0; i < nearbyStops.size(); i++) {
                nearestStops.add(nearbyStops.get(i));
            }
            ProgressDialog progressDialog = dialog.get();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            NearbyStopsListener nearbyStopsListener = nearbyStopsListenerWeak.get();
            if (nearbyStopsListener != null) {
                nearbyStopsListener.onNearbyStopsFound(this.nearbyStops);
            }
        }

        Activity activity = activityWeak.get();
        // Both the dismiss and the alert are skipped when the activity has already been collected.
        if (corruptData && activity != null) {
            ProgressDialog progressDialog = dialog.get();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            CorruptDataDialog.buildAlertMessageRouteDataCorrupt(activity);
        }
    }

    public interface NearbyStopsListener {
        void onNearbyStopsFound(ArrayList<Item> nearbyStops);
    }
}
