/*
 * Collects the ScheduleGroup entries of a route in insertion order, starting from an empty list.
 */
package opl.tnt.donate.subway.model.schedule;

import java.util.ArrayList;
import java.util.List;

public class ScheduleForRoute {

    private final List<ScheduleGroup> scheduleGroupList;

    public ScheduleForRoute() {
        scheduleGroupList = new ArrayList<>();
    }

    public void addScheduleGroupList(ScheduleGroup scheduleGroup) {
        scheduleGroupList.add(scheduleGroup);
    }

    /**
     * Returns the internal list itself, so callers can add or remove groups directly.
     */
    public List<ScheduleGroup> getScheduleGroupList() {
        return scheduleGroupList;
    }
}
