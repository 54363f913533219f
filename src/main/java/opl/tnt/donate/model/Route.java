package opl.tnt.donate.model;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A NextBus route: tag, title, its bounding box (index 1 the max corner, index 2 the min corner,
 * kept as the feed's text) and, from a route feed, its stops. distanceBetween only orders routes
 * by nearness.
 */
public class Route {
    private String tag;
    private String title;
    private String lat1, lon1, lat2, lon2;
    private List<Stop> listOfStops = new ArrayList<Stop>();
    private double distanceBetween;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLat1() {
        return lat1;
    }

    public void setLat1(String lat1) {
        this.lat1 = lat1;
    }

    public String getLon1() {
        return lon1;
    }

    public void setLon1(String lon1) {
        this.lon1 = lon1;
    }

    public String getLat2() {
        return lat2;
    }

    public void setLat2(String lat2) {
        this.lat2 = lat2;
    }

    public String getLon2() {
        return lon2;
    }

    public void setLon2(String lon2) {
        this.lon2 = lon2;
    }

    public List<Stop> getListOfStops() {
        return listOfStops;
    }

    public void setListOfStops(List<Stop> listOfStops) {
        this.listOfStops = listOfStops;
    }

    public double getDistanceBetween() {
        return distanceBetween;
    }

    public void setDistanceBetween(double distanceBetween) {
        this.distanceBetween = distanceBetween;
    }

    /**
     * The label the route pickers show and split on "-": the feed's title, e.g. "504-King".
     */
    @Override
    public String toString() {
        return title;
    }

    /**
     * The clause appended to "SELECT * FROM stopss": keeps the stops whose stop_tag (the route
     * tag) is one of the routes' tags, e.g. " WHERE stop_tag IN ('504','501')". An empty list
     * keeps no stop.
     */
    public static String getWhereClause(ArrayList<Route> routes) {
        StringBuilder clause = new StringBuilder(" WHERE stop_tag IN (");
        for (int i = 0; i < routes.size(); i++) {
            if (i > 0) {
                clause.append(',');
            }
            DatabaseUtils.appendEscapedSQLString(clause, routes.get(i).getTag());
        }
        return clause.append(')').toString();
    }
}
