/*
 * Pairs one RouteBranch with the list of RouteBranchStops on it, and Route holds a list of these
 * pairs. Both values are kept exactly as passed and returned unchanged.
 */
package opl.tnt.donate.subway.model.route;

import java.util.List;

public class RouteBranchesWithStops {

    private RouteBranch routeBranch;
    private List<RouteBranchStops> routeBranchStops;

    public RouteBranchesWithStops(RouteBranch routeBranch, List<RouteBranchStops> routeBranchStops) {
        this.routeBranch = routeBranch;
        this.routeBranchStops = routeBranchStops;
    }

    public RouteBranch getRouteBranch() {
        return routeBranch;
    }

    public List<RouteBranchStops> getRouteBranchStops() {
        return routeBranchStops;
    }
}
