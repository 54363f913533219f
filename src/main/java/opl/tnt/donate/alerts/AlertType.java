package opl.tnt.donate.alerts;

/**
 * The various types of alert that are supported by {@link Alert}
 *
 */
public enum AlertType {

    /**
     * Default for missing or unknown types, and the only dated type.
     */
    ALERT,

    SUBWAY_CLOSURE,

    NEXTBUS_MESSAGE,

    DIVERSION
}
