package opl.tnt.donate.subway.model;

import java.util.List;

/**
 * A station and the first and last train schedules of its lines.
 */
public class SubwayStation {
    private final String name;
    private final List<SubwayLineSchedule> subwaySchedules;

    public SubwayStation(String name, List<SubwayLineSchedule> subwaySchedules) {
        this.name = name;
        this.subwaySchedules = subwaySchedules;
    }

    public List<SubwayLineSchedule> getSubwaySchedules() {
        return subwaySchedules;
    }
}
