package opl.tnt.donate.pred;

import java.util.Vector;

/**
 * The arrivals of one route at one stop, from the multi-stop predictions feed, grouped by
 * direction.
 */
public class PredictionsP {
    private String routeTag;
    private String routeTitle;
    private String stopTag;
    private String stopTitle;
    private Vector<DirectionP> directions = new Vector<DirectionP>();

    /**
     * The copy shares this object's directions vector; the parser gives each predictions element
     * a new one.
     */
    public PredictionsP copy() {
        PredictionsP p = new PredictionsP();
        p.routeTag = routeTag;
        p.routeTitle = routeTitle;
        p.stopTag = stopTag;
        p.stopTitle = stopTitle;
        p.directions = directions;
        return p;
    }

    public void add(DirectionP direction) {
        directions.add(direction);
    }

    public String getRouteTag() {
        return routeTag;
    }

    public void setRouteTag(String routeTag) {
        this.routeTag = routeTag;
    }

    public void setRouteTitle(String routeTitle) {
        this.routeTitle = routeTitle;
    }

    public String getStopTag() {
        return stopTag;
    }

    public void setStopTag(String stopTag) {
        this.stopTag = stopTag;
    }

    public void setStopTitle(String stopTitle) {
        this.stopTitle = stopTitle;
    }

    public Vector<DirectionP> getDirections() {
        return directions;
    }

    public void setDirections(Vector<DirectionP> directions) {
        this.directions = directions;
    }
}
