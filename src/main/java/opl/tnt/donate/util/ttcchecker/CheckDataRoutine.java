package opl.tnt.donate.util.ttcchecker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import opl.tnt.donate.Find;
import opl.tnt.donate.util.Util;

public class CheckDataRoutine {

	private final static String SHARED_PREF_KEY_CUSTOM = "revmob";
	private final static String	PREFKEY_DATE_CHECK_RAN = "dateCheckRan";
	private final static boolean DEBUG = false;
	private final static String TAG = "CheckDataRoutine";
	
	/**
	 * Starts the background check for one route at most once a day per route, unless forced. Any failure here
	 * only shows a toast and is not rethrown.
	 */
	public static void run(Find findActivity, String routeTag, boolean force) {
		try {
			if(!isAllowedToRun(findActivity, routeTag, force)) {
				/**
				 * not allowed to run yet
				 */
				Log.w(TAG, "DataChecker did NOT run because " +
						"it wasnt 1 day yet for "+ routeTag);
				return;
			}
			Util.executeAsyncTask(new CheckDataTask(findActivity), "ttc", routeTag);

			Log.w(TAG, "DataChecker ran for "+ routeTag);
		} catch(Exception ex) {
			Util.doToast("There was an issue running Route Validator, please notify author.", 
					findActivity);
		}
	}
	
	/**
	 * Records now as the last run time for this route. CheckDataTask calls this at the start of
	 * its work, so a run counts even if the check later fails.
	 */
	public static void saveRuntimePref(Activity activity, String routeTag) {
		SharedPreferences myPrefs = activity.getSharedPreferences(SHARED_PREF_KEY_CUSTOM,
				  Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = myPrefs.edit();
		ed.putLong(getPrefKey(routeTag), System.currentTimeMillis());
		ed.apply();
	}
	
	/**
	 * One key per route, e.g. route 504 gives "dateCheckRan,504", so each route has its own daily
	 * limit.
	 */
	private static String getPrefKey(String routeTag) {
		return PREFKEY_DATE_CHECK_RAN +","+ routeTag;
	}

	public static boolean isAllowedToRun(Activity activity, String routeTag, boolean forced) {
		SharedPreferences myPrefs = activity.getSharedPreferences(SHARED_PREF_KEY_CUSTOM,
				  Context.MODE_PRIVATE);
		// A route never checked reads as 0, so the elapsed time is huge and the check is allowed.
		long lastRun = myPrefs.getLong(getPrefKey(routeTag), 0);
		long timeElapsed = System.currentTimeMillis() - lastRun;
		/*already ran within the last day, so don't run unless forced*/
		if(!forced && timeElapsed < Util.ONE_DAY_MS) {
			return false;
		}

		if (!Util.isOnline(activity)) {
			return false;
		}
		return true;
	}
	
}
