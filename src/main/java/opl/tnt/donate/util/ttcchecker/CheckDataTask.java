/*
 * Runs one route's staleness check off the UI thread and, if the route looks out of date, asks the
 * user to update it. doInBackground records the run time, builds a local RouteState from stored
 * counts and has NextbusDataChecker compare it with the remote route config. The verdict is kept
 * in the res field, which onPostExecute reads on the UI thread to decide whether to show the
 * prompt.
 */
package opl.tnt.donate.util.ttcchecker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import opl.tnt.donate.Find;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.Util;

public class CheckDataTask extends AsyncTask<Object, Void, Boolean>{

	private static final String TAG = "CheckDataTask";
	private Find findActivity;
	/**
	 * Carries the outcome to onPostExecute; doInBackground returns null in every path, so this
	 * field, not the Boolean parameter, decides what is shown.
	 */
	private Integrity res = null;
	private String routeTag = "";
	
	public CheckDataTask(Find findActivity) {
		this.findActivity = findActivity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Boolean doInBackground(Object... objs) {
		try {
			String ttcAgencyTag = (String) objs[0];
			// Arguments are positional, agency tag first and route tag second, matching how
			// CheckDataRoutine starts the task.
			routeTag = (String) objs[1];
			
			//save the time since we're currently running this
			CheckDataRoutine.saveRuntimePref(findActivity, routeTag);
			// Legacy mode makes the checker key remote directions by title and keep the longest
			// stop list per title, so the local map below, keyed by Direction.getName, is compared
			// against that.
			final boolean LEGACY_MODE = true;
			NextbusDataChecker checker = new NextbusDataChecker(LEGACY_MODE);
			RouteState localState = new RouteState();
			int numStops       = Util.dh.getStopCount(routeTag);
			ArrayList<Direction> directions = Util.dh.selectAllDirections(routeTag);
			Map<String, Integer> dirTagToNumStops = new HashMap<String, Integer>();
			for(Direction dir : directions) {
				dirTagToNumStops.put(dir.getName(), dir.getNumStops());
			}
			localState.setNumStops(numStops);
			localState.setDirTagToNumStops(dirTagToNumStops);
			localState.setNumDirections(dirTagToNumStops.size());
			// If the fetch or parse fails, this yields a valid Integrity with message "default",
			// so no prompt follows.
			res = checker.getIntegrityLegacy(ttcAgencyTag, routeTag, localState);
			
		} catch(Exception ex) {
			Log.e(TAG, ex.getMessage() == null ? 
					"SD Card failed" :  ex.getMessage());
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Boolean isDataValid) {
		try {
			
			// A null res means the background step threw before finishing; that case only logs.
			if(res != null && !res.isValid()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(findActivity);
				String msg = "Your TTC data for route " + routeTag + " is out of date.<br><br>" +
						"<small>This will take a second but you can always perform a route update " +
						"by accessing the bottom-right menu and selecting 'Update Route Data.'</small>";
				builder.setMessage(Html.fromHtml(msg))
				       .setCancelable(true)
				       .setPositiveButton("Update", new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, final int id) {
				               findActivity.updateRoute(false);
					       	   GoogleAnalyticsHelper.trackEvent("route_outofdate_prompt_accepted");      
				        	   dialog.dismiss();
				           }
				       })
				       .setNeutralButton("Later", new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, final int id) {
				        	   dialog.dismiss();
				        	   GoogleAnalyticsHelper.trackEvent("route_outofdate_prompt_ignored");      
				           }
				       });
				final AlertDialog alert = builder.create();
				alert.show();
				GoogleAnalyticsHelper.trackEvent("route_outofdate_prompt_shown");      				
			} else {
				Log.w(TAG, "Data wasn't stale, result for integrity was: " + (res == null ? null : res.getMsg()));
			}
		} catch(Exception ex) {
			Log.e(TAG, ex.getMessage() == null ? 
					"SD Card failed" :  ex.getMessage());
		}
	}

}
