/*
 * Holds one stop of a route branch, with its id, code, name, position and list of scheduled time
 * strings; only the times and the code can be read back.
 */
package opl.tnt.donate.subway.model.route;

import java.util.List;

/**
 * A stop of a route branch and its scheduled times ("H:MM[:SS]", 24 h, local).
 */
public class RouteBranchStops {
    /**
     * The caller's list is stored as is, so later changes to it show up here.
     */
    private final List<String> routeStopTimes;
    private final int id;
    private final String code;
    private final String name;
    private final double latitude;
    private final double longitude;

    public RouteBranchStops(List<String> routeStopTimes, int id, String code, String name,
            double latitude, double longitude) {
        this.routeStopTimes = routeStopTimes;
        this.id = id;
        this.code = code;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public List<String> getRouteStopTimes() {
        return routeStopTimes;
    }

    public String getCode() {
        return code;
    }
}
