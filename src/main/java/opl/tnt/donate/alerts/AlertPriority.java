package opl.tnt.donate.alerts;

/**
 * The priority of an {@link Alert}, matched by its exact name in the feed.
 */
public enum AlertPriority {

    /**
     * Shown in a white font; an urgent subway closure goes to the top of the list.
     */
    URGENT,

    /**
     * Default for missing or unknown priorities.
     */
    HIGH
}
