package opl.tnt.donate.subway.model;

/**
 * One row of a line's schedule table: a label such as "First East", then the time on weekdays,
 * Saturdays and Sundays.
 */
public class SubwayLineScheduleTableRowData {
    private final String label;
    private final String weekday;
    private final String saturday;
    private final String sunday;

    public SubwayLineScheduleTableRowData(String label, String weekday, String saturday, String sunday) {
        this.label = label;
        this.weekday = weekday;
        this.saturday = saturday;
        this.sunday = sunday;
    }

    public String getLabel() {
        return label;
    }

    public String getWeekday() {
        return weekday;
    }

    public String getSaturday() {
        return saturday;
    }

    public String getSunday() {
        return sunday;
    }
}
