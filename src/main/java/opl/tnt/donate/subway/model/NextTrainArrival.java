/*
 * Value holder for one upcoming-train record: a line, a direction code and its display text, a
 * stop code, and the next trains as one preformatted string. All five values are set in the
 * constructor and only read through getters, since there are no setters, and none is checked for
 * null.
 */
package opl.tnt.donate.subway.model;

public class NextTrainArrival {

    private String line;
    private String direction;
    private String nextTrains;
    private String directionText;
    private String stopCode;

    public NextTrainArrival(String line, String direction, String nextTrains, String directionText, String stopCode) {
        this.line = line;
        this.direction = direction;
        this.nextTrains = nextTrains;
        this.directionText = directionText;
        this.stopCode = stopCode;
    }

    public String getLine() {
        return line;
    }

    public String getDirection() {
        return direction;
    }

    public String getNextTrains() {
        return nextTrains;
    }

    public String getDirectionText() {
        return directionText;
    }

    public String getStopCode() {
        return stopCode;
    }
}
