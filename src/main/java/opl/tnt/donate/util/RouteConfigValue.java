/*
 * Holds, as one value, the routes and the directions gathered from route configs. The directions
 * are copied into a new list, so later changes to the passed collection do not reach this value.
 */
package opl.tnt.donate.util;

import java.util.ArrayList;
import java.util.Collection;

import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Route;

/**
 * The routes read from NextBus route configs, with their directions.
 */
public class RouteConfigValue {
    private final ArrayList<Route> routeConfigs;
    private final ArrayList<Direction> directions;

    public RouteConfigValue(ArrayList<Route> routeConfigs, Collection<Direction> directions) {
        // The route list is stored by reference, so the caller and this value share it and see
        // each other's changes.
        this.routeConfigs = routeConfigs;
        this.directions = new ArrayList<Direction>(directions);
    }

    public ArrayList<Route> getRouteConfigs() {
        return routeConfigs;
    }

    public ArrayList<Direction> getDirections() {
        return directions;
    }
}
