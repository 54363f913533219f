/*
 * Wraps the list of branches, each paired with its stops, that make up a route. The list is stored
 * and returned as given, without copying.
 */
package opl.tnt.donate.subway.model.route;

import java.util.List;

public class Route {

    private List<RouteBranchesWithStops> routeBranchesWithStops;

    public Route(List<RouteBranchesWithStops> routeBranchesWithStops) {
        this.routeBranchesWithStops = routeBranchesWithStops;
    }

    public List<RouteBranchesWithStops> getRouteBranchesWithStops() {
        return routeBranchesWithStops;
    }
}
