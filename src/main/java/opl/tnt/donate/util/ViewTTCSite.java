package opl.tnt.donate.util;

import android.content.Intent;
import android.net.Uri;

import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Stop;

/**
 * Opens the TTC website's schedule page for a route, with the chosen direction and stop.
 */
public class ViewTTCSite {
    private static final String SCHEDULES_URL = "https://www.ttc.ca/routes-and-schedules";

    /**
     * Any of route, direction and stop may be missing (empty or null); the page then opens with
     * what is known, down to the list of all routes.
     */
    public static void viewSchedules(TextTCApp ttcApp, String route, Direction direction, Stop stop) {
        Uri.Builder uri = Uri.parse(SCHEDULES_URL).buildUpon();
        if (route != null && !route.isEmpty()) {
            uri.appendPath(route);
            if (direction != null) {
                uri.appendQueryParameter("direction", direction.getName());
            }
            if (stop != null) {
                uri.appendQueryParameter("stop", stop.getStopId());
            }
        }
        ttcApp.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
    }
}
