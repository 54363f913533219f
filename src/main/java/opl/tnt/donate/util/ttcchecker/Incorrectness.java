package opl.tnt.donate.util.ttcchecker;

/**
 * What a route check found wrong, in the order RouteState tests it.
 */
public enum Incorrectness {
    NOTHING, STOP, DIRECTION, DIRTAG_TO_STOPS
}
