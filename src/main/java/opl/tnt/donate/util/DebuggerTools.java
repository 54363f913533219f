/*
 * Logging and notification helpers: makeToastAndLog writes a debug log entry when all three
 * arguments are non-null and an error entry otherwise, while the forced variant and the
 * three-argument notification method have empty bodies.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.util.Log;

public class DebuggerTools {

    private static final boolean VERBOSE_LOGGING						= false;

    private static final String TAG								= "DebuggerTools";

    public static void makeToastAndLog(Context context, String tag, String message) {
        if (context != null && tag != null && message != null) {
        Log.d(tag, message);
        } else {
            Log.e(tag, "Error making toast and log");
        }
    }

    public static void makeToastAndLogForced(Context context, String tag, String message) {
    }

    public static void showGenericNotification(String tickerText, Context context) {
        if (tickerText == null || context == null) {
            return;
        }
        showGenericNotification(tickerText, tickerText, context);
    }

    public static void showGenericNotification(String tickerText, String statusBarMessage, Context context) {
    }
    private static int currentTimeMillis() {
        // Taking the remainder first keeps the value within int range, so the cast does not wrap.
        return (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
    }
}
