package opl.tnt.donate.util;

import android.util.Log;

/**
 * Reports errors and breadcrumbs. There is no crash service: everything goes to the log.
 */
public class CrashReporter {
    private static final String TAG = "CrashReporter";

    public static void report(Throwable throwable) {
        Log.e(TAG, "Reported: " + throwable, throwable);
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void log(Throwable throwable) {
        Log.w(TAG, String.valueOf(throwable), throwable);
    }

    /**
     * A message meant for the crash server only, not for the report shown with a crash.
     */
    public static void logServerOnly(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
