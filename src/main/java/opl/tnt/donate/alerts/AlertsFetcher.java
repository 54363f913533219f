/*
 * Downloads the alerts JSON from one of two feed URLs, chosen by the day of the month. It builds
 * an Alerts object holding the feed's created_at string and one Alert per array entry. Any
 * network, HTTP-status or parsing failure is logged through CrashReporter and reaches the caller
 * as null.
 */
package opl.tnt.donate.alerts;

import android.util.Log;

import com.goebl.david.Webb;
import com.goebl.david.WebbException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import opl.tnt.donate.util.CrashReporter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class able to pull alerts from the remote alerts feed.
 *
 */
public class AlertsFetcher {
    private static final String ALERTS_PRIMARY_URL = "https://alerts-primary.example/v1/alerts/ttc.json";
    private static final String ALERTS_SECONDARY_URL = "https://alerts-secondary.example/v1/alerts/ttc.json";

    /**
     * Use the alternative provider on even days before the 19th of the month.
     */
    private static boolean useAlternativeProvider() {
        // Uses the device's default time zone. Example: on the 18th both checks pass and the
        // secondary feed is used; on the 19th or any odd day the primary one is.
        int dayInThisMonth = Calendar.getInstance().get(Calendar.DATE);
        boolean isBeforeCutoff = dayInThisMonth < 19;
        boolean isEvenDay = dayInThisMonth % 2 == 0;
        boolean useAlternativeProvider = isEvenDay && isBeforeCutoff;
        if (useAlternativeProvider) {
            Log.d("AlertsFetcher,", "Using alternate db from alerts.");
        }
        return useAlternativeProvider;

    }

    /**
     * Fetches and parses the current alerts.
     *
     * @return the alerts, or {@code null} if they could not be fetched or parsed
     */
    public static Alerts fetchAlerts() {
        try {
            String url = useAlternativeProvider() ? ALERTS_SECONDARY_URL : ALERTS_PRIMARY_URL;
            // ensureSuccess makes a non-success HTTP status throw, so it ends in the catch blocks
            // just like a parse error.
            JSONObject alertsData = Webb.create()
                    .get(url)
                    .ensureSuccess()
                    .asJsonObject()
                    .getBody();
            Alerts alerts = new Alerts();
            List<Alert> parsedAlerts = new ArrayList<>();
            alerts.setCreated_at(alertsData.getString("created_at"));
            alerts.setAlerts(parsedAlerts);

            JSONArray alertsArray = alertsData.getJSONArray("alerts");
            // Each entry must carry priority, message, type, start_date and id; a missing key
            // throws and discards the whole result, not just that entry.
            for (int i = 0; i < alertsArray.length(); ++i) {
                JSONObject alertObject = alertsArray.getJSONObject(i);
                Alert alert = new Alert();
                alert.setPriority(alertObject.getString("priority"));
                alert.setMessage(alertObject.getString("message"));
                alert.setType(alertObject.getString("type"));
                alert.setStart_date(alertObject.getLong("start_date"));
                alert.setId(alertObject.getString("id"));
                parsedAlerts.add(alert);
            }
            return alerts;
        } catch (WebbException e) {
            CrashReporter.log(e);
        } catch (Exception e) {
            CrashReporter.log(e);
        }
        return null;
    }
}
