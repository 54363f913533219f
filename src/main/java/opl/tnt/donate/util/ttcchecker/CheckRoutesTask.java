/*
 * Checks off the UI thread whether the local database holds the full route list. doInBackground
 * returns false for too few or mismatched routes, true for a match, and null when no verdict is
 * possible; onPostExecute turns false into the corrupt-data dialog and the other two into log
 * lines.
 */
package opl.tnt.donate.util.ttcchecker;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import opl.tnt.donate.Find;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.corruptdata.CorruptDataDialog;

public class CheckRoutesTask extends AsyncTask<Object, Void, Boolean>{

	/**
	 *  cache the number of routes found online
	 */
	private static Integer NUMBER_OF_ROUTES_IN_ONLINE = null;
	/**
	 * Overwritten from the remote config by every constructor call, so the threshold in use comes
	 * from the most recently built task.
	 */
	private static int MIN_NUM_ROUTES_REQUIRED = 150;
	
	private static final String TAG = "CheckRoutesTask";
	/**
	 * Held weakly so a pending task does not keep the activity alive; both callbacks stop early
	 * once it has been collected.
	 */
	private WeakReference<Find> findActivity;
	
	public CheckRoutesTask(Find findActivity, RemoteAppConfig config) {
		this.findActivity = new WeakReference<Find>(findActivity);
		MIN_NUM_ROUTES_REQUIRED = config.getMinNumRoutesRequired();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Boolean doInBackground(Object... objs) {
		Find find = findActivity.get();
		if(find == null) return null;
		try {
			int numRoutesInDB = Util.dh.getNumRoutes();
			// This floor is checked before going online, so a small database is reported invalid
			// even offline. Example: with the default 150, a database of 120 routes returns false
			// at once.
			if(numRoutesInDB < MIN_NUM_ROUTES_REQUIRED) {
				CrashReporter.log(String.format(
						"There are %s routes in the db which is less than %s",
						numRoutesInDB, MIN_NUM_ROUTES_REQUIRED));
				return false;
			}
			if(!Util.isOnlineAsyncStrict(find)) {
				CrashReporter.log("User is offline, cannot determine if local num of " +
						"routes is equal to remote.");
				return null;
			}
			
			//route number match? 
			if(NUMBER_OF_ROUTES_IN_ONLINE != null) {
				// The remote count is cached in a static field after the first successful fetch,
				// so later tasks in the same process compare against it without a request.
				if(numRoutesInDB != NUMBER_OF_ROUTES_IN_ONLINE) {
					CrashReporter.log(String.format(
						"There are %s routes in the db which is less than %s",
						numRoutesInDB, NUMBER_OF_ROUTES_IN_ONLINE));
				}
				return numRoutesInDB == NUMBER_OF_ROUTES_IN_ONLINE;
			}
			
			NextbusDataChecker checker = new NextbusDataChecker(true);
			String ttcAgency = (String) objs[0];
			try {
				int numRoutesInRemote = checker.getNumRoutesLegacy(ttcAgency);
				// A failed stream makes getNumRoutesLegacy return -1, which also lands here; such
				// counts are not cached, so the next task fetches again.
				if(numRoutesInRemote < 10) {
					CrashReporter.log("Number of routes from remote source is less than 10, "
							+ "very odd.");
					return null;
				}
				NUMBER_OF_ROUTES_IN_ONLINE = numRoutesInRemote;
				if(numRoutesInDB != NUMBER_OF_ROUTES_IN_ONLINE) {
					CrashReporter.log(String.format(
							"There are %s routes in the db which is less than %s",
							numRoutesInDB, MIN_NUM_ROUTES_REQUIRED));
				}
				return numRoutesInDB == NUMBER_OF_ROUTES_IN_ONLINE;
			} catch(Exception ex) {
				CrashReporter.log("Failed to fetch num of routes from remote.");
				CrashReporter.report(ex);
				return null;
			}
		} catch(Exception ex) {
			CrashReporter.log("Unknown error occurred during route number validation.");
			CrashReporter.report(ex);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Boolean isDataValid) {
		Find find = findActivity.get();
		if(find == null) return;
		
		if(isDataValid == null) {
			CrashReporter.log("Unable to determine if num of routes is synced with remote.");
		} else if (!isDataValid) {
			CrashReporter.log("Num of routes is NOT synced with remote.");
			CorruptDataDialog.buildAlertMessageRouteDataCorrupt(find);
		} else {
			Log.i(TAG, "User DB has all routes, all good!");
		}
	}
	
}
