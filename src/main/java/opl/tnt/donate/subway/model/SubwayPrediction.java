/*
 * Mutable bean for one predicted train: the line, a scheduled time string, a minute count and a
 * direction, each filled through a setter. Until set, the strings are null and the minute is 0.
 */
package opl.tnt.donate.subway.model;

public class SubwayPrediction {

    private String subwayLine;
    private String scheduledTime;
    /**
     * Because this is a plain int, an unset prediction cannot be told apart from a train due in 0
     * minutes.
     */
    private int minute;
    private String trainDirection;

    public void setTrainDirection(String trainDirection) {
        this.trainDirection = trainDirection;
    }

    public String getTrainDirection() {
        return trainDirection;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getMinute() {
        return minute;
    }

    public String getSubwayLine() {
        return subwayLine;
    }

    public void setSubwayLine(String subwayLine) {
        this.subwayLine = subwayLine;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(String scheduledTime) {
        this.scheduledTime = scheduledTime;
    }
}
