/*
 * Record of one stop within a station: an int direction, a stop name, a stop code and a line
 * string. All four are final and set only in the constructor.
 */
package opl.tnt.donate.subway.model;

public class SubwayStationStop {

    private final int direction;
    private final String stopName;
    private final String code;
    private final String line;

    public SubwayStationStop(int direction, String stopName, String code, String line) {
        this.direction = direction;
        this.stopName = stopName;
        this.code = code;
        this.line = line;
    }

    public int getDirection() {
        return direction;
    }

    public String getStopName() {
        return stopName;
    }

    public String getCode() {
        return code;
    }

    public String getLine() {
        return line;
    }
}
