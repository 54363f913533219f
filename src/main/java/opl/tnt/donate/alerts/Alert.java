/*
 * Holds one alert as received from the feed, keeping priority and type as raw strings. getPriority
 * and getAlertType turn those strings into enum constants on each call. Instead of throwing, they
 * fall back to a default, so a missing or unknown value from the feed still gives a usable alert.
 * The public fields and setters let the fetcher fill an instance step by step after the no-arg
 * constructor.
 */
package opl.tnt.donate.alerts;

import java.util.List;

/**
 * The model representing an alert with a piece of text and a priority
 *
 */
public class Alert {
    public String priority;
    public String message;
    public long end_date;
    public long start_date;
    public List<String> alertable_tags;
    public String type;
    public String id;

    public Alert() {
    }

    public Alert(String priority, String message, long end_date, long start_date, List<String> alertable_tags, String type, String id) {
        this.priority = priority;
        this.message = message;
        this.end_date = end_date;
        this.start_date = start_date;
        this.alertable_tags = alertable_tags;
        this.type = type;
        this.id = id;
    }

    public String getText() {
        return message;
    }

    /**
     * Null, or any string that valueOf rejects (matching is exact and case-sensitive), gives HIGH
     * rather than an exception.
     */
    public AlertPriority getPriority() {
        if (priority == null) {
            return AlertPriority.HIGH;
        }
        try {
            return AlertPriority.valueOf(priority);
        } catch (IllegalArgumentException iae) {
            return AlertPriority.HIGH;
        }
    }

    /**
     * Uses the same fallback rule as getPriority, defaulting to ALERT; for example "diversion" in
     * lower case maps to ALERT, not DIVERSION.
     */
    public AlertType getAlertType() {
        if (type == null) {
            return AlertType.ALERT;
        }
        try {
            return AlertType.valueOf(type);
        } catch (IllegalArgumentException iae) {
            return AlertType.ALERT;
        }
    }

    public List<String> getAlertableTags() {
        return alertable_tags;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAlertableTags(List<String> alertable_tags) {
        this.alertable_tags = alertable_tags;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEnd_date(long end_date) {
        this.end_date = end_date;
    }

    public void setStart_date(long start_date) {
        this.start_date = start_date;
    }

    /**
     * Writes the same field as setAlertableTags.
     */
    public void setAlertable_tags(List<String> alertable_tags) {
        this.alertable_tags = alertable_tags;
    }
}
