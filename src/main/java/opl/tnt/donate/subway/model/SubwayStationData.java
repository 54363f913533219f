/*
 * Describes a station by name, id, tag and alternate tag, all fixed at construction. It also
 * gathers the station's SubwayStationStop entries, which start empty and grow through addStop in
 * call order.
 */
package opl.tnt.donate.subway.model;

import java.util.ArrayList;
import java.util.List;

public class SubwayStationData {

    private final String name;
    private final String id;
    private final String tag;
    private final String altTag;
    private List<SubwayStationStop> subwayStationStops;

    public SubwayStationData(String name, String id, String tag, String altTag) {
        this.name = name;
        this.id = id;
        this.tag = tag;
        this.altTag = altTag;
        this.subwayStationStops = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String getAltTag() {
        return altTag;
    }

    public void addStop(SubwayStationStop stationStop) {
        this.subwayStationStops.add(stationStop);
    }

    /**
     * Returns the internal list itself, so any change a caller makes alters this station's stops.
     */
    public List<SubwayStationStop> getSubwayStationStops() {
        return subwayStationStops;
    }
}
