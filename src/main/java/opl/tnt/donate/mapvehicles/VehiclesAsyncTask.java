package opl.tnt.donate.mapvehicles;

import android.os.AsyncTask;

import java.util.List;
import java.util.Vector;

import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.Util;

/**
 * Fetches, off the main thread, the vehicles of the stop's route heading the stop's direction,
 * and with showShared those of every other route at the stop too. The listener gets them on the
 * main thread, or null when the fetch failed.
 */
class VehiclesAsyncTask extends AsyncTask<Void, Void, List<VehicleLocation>> {
    private final Stop stop;
    private final boolean showShared;
    private final VehiclesAsyncTaskListener listener;

    private VehiclesAsyncTask(Stop stop, boolean showShared, VehiclesAsyncTaskListener listener) {
        this.stop = stop;
        this.showShared = showShared;
        this.listener = listener;
    }

    static void run(Stop stop, boolean showShared, VehiclesAsyncTaskListener listener) {
        Util.executeAsyncTask(new VehiclesAsyncTask(stop, showShared, listener));
    }

    @Override
    protected List<VehicleLocation> doInBackground(Void... params) {
        Vector<String> routeTags = new Vector<String>();
        routeTags.add(stop.getRouteTag());
        if (showShared) {
            routeTags.addAll(Util.dh.selectRoutesOnStopID(stop.getStopId(), stop.getRouteTag()));
        }
        try {
            return Util.getVehicleLocations(routeTags, stop.getDirection());
        } catch (Exception e) {
            CrashReporter.report(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<VehicleLocation> vehicles) {
        listener.onVehiclesFetched(vehicles);
    }

    interface VehiclesAsyncTaskListener {
        void onVehiclesFetched(List<VehicleLocation> vehicles);
    }
}
