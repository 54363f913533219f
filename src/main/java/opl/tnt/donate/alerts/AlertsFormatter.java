/*
 * Joins alerts into one HTML string for display, one block per alert in list order.
 */
package opl.tnt.donate.alerts;

import android.text.format.DateUtils;

import java.util.List;

/**
 * Some self-contained logic for formatting alerts a certain way
 *
 */
public class AlertsFormatter {
    public static String formatAlerts(List<Alert> alerts) {
        StringBuilder html = new StringBuilder();
        int numAlerts = alerts.size();
        for (int i = 0; i < numAlerts; i++) {
            Alert alert = alerts.get(i);
            html.append("<big>");
            // URGENT alerts get white text; all others keep the surrounding text color.
            if (alert.getPriority() == AlertPriority.URGENT) {
                html.append("<font color='#FFFFFF'>").append(alert.getMessage()).append("</font>");
            } else {
                html.append(alert.getMessage());
            }
            html.append("</big>");

            // Only plain ALERT entries with a positive start_date, read as epoch milliseconds, get
            // a relative age line such as an abbreviated "5 min. ago".
            if (AlertType.ALERT.equals(alert.getAlertType()) && alert.start_date > 0) {
                html.append("<br>").append(DateUtils.getRelativeTimeSpanString(
                        alert.start_date,
                        System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE));
            }

            // Separators go only between blocks: three alerts get two "<br><br>" pairs, and an
            // empty list gives an empty string.
            if (i < numAlerts - 1) {
                html.append("<br><br>");
            }
        }
        return html.toString();
    }
}
