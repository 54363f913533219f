/*
 * Groups Schedule entries under one service id and label, and ScheduleForRoute keeps a list of
 * these groups. The schedules list is stored as passed, not copied.
 */
package opl.tnt.donate.subway.model.schedule;

import java.util.List;

public class ScheduleGroup {

    private int serviceId;
    private String label;
    private List<Schedule> schedules;

    public ScheduleGroup(int serviceId, String label, List<Schedule> schedules) {
        this.serviceId = serviceId;
        this.label = label;
        this.schedules = schedules;
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getLabel() {
        return label;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }
}
