/*
 * One timetable entry: a label, a crowding level and a period as strings, plus the list of stop
 * times as strings. ScheduleGroup collects these entries, and all four fields are set once in the
 * constructor.
 */
package opl.tnt.donate.subway.model.schedule;

import java.util.List;

public class Schedule {

    private String label;
    private String crowdingLevel;
    private String period;
    private List<String> stopTimes;

    public Schedule(String label, String crowdingLevel, String period, List<String> stopTimes) {
        this.label = label;
        this.crowdingLevel = crowdingLevel;
        this.period = period;
        this.stopTimes = stopTimes;
    }

    public String getLabel() {
        return label;
    }

    public String getCrowdingLevel() {
        return crowdingLevel;
    }

    public String getPeriod() {
        return period;
    }

    public List<String> getStopTimes() {
        return stopTimes;
    }
}
