package opl.tnt.donate.subway.model;

import java.util.List;

/**
 * The first and last trains of one line at a station, one row per direction and kind.
 */
public class SubwayLineSchedule {
    private final String name;
    private final int lineNumber;
    private final List<SubwayLineScheduleTableRowData> rows;
    private final SubwayLineColorEnum color;

    /**
     * color may be null when the line has no known label.
     */
    public SubwayLineSchedule(String name, int lineNumber, List<SubwayLineScheduleTableRowData> rows,
            SubwayLineColorEnum color) {
        this.name = name;
        this.lineNumber = lineNumber;
        this.rows = rows;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public List<SubwayLineScheduleTableRowData> getRows() {
        return rows;
    }

    public SubwayLineColorEnum getColor() {
        return color;
    }
}
