/*
 * Holds one vehicle's feed attributes as strings and turns its position into integer microdegrees
 * for map points. copy makes a field-by-field duplicate; since Java strings are immutable, the two
 * objects share nothing that can change. Bad or missing coordinates become 0 instead of throwing.
 */
package opl.tnt.donate.model;

/**
 * One vehicle from the vehicleLocations feed, with the attributes kept as the feed's text.
 */
public class VehicleLocation {
    public static final String SEARCH_MSG = "Using your location to find the vehicle you're in.";

    private String id;
    private String routeTag;
    private String dirTag;
    private String lat;
    private String lon;
    private String secsSinceReport;
    private String predictable;
    private String heading;
    private String speedKmHr;

    /**
     * Every field is copied, including predictable and speedKmHr, which have setters but no
     * getters.
     */
    public VehicleLocation copy() {
        VehicleLocation v = new VehicleLocation();
        v.id = id;
        v.routeTag = routeTag;
        v.dirTag = dirTag;
        v.lat = lat;
        v.lon = lon;
        v.secsSinceReport = secsSinceReport;
        v.predictable = predictable;
        v.heading = heading;
        v.speedKmHr = speedKmHr;
        return v;
    }

    /**
     * Latitude in microdegrees; a missing or unparsable value gives 0.
     */
    public int getGeoPointLat() {
        return toE6(lat);
    }

    /**
     * Longitude in microdegrees, with the same 0 fallback as the latitude.
     */
    public int getGeoPointLon() {
        return toE6(lon);
    }

    /**
     * Scales degrees by a million and truncates toward zero; for example, "43.5" gives 43500000
     * and "-79.25" gives -79250000.
     */
    private static int toE6(String degrees) {
        try {
            // The cast drops the fraction, so a result never rounds up to the next microdegree.
            return (int) (Double.parseDouble(degrees) * 1E6);
        } catch (Exception e) {
            // Catches both the NullPointerException from a null string and the
            // NumberFormatException from bad text, so a vehicle without coordinates maps to 0,0.
            return 0;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRouteTag() {
        return routeTag;
    }

    public void setRouteTag(String routeTag) {
        this.routeTag = routeTag;
    }

    public String getDirTag() {
        return dirTag;
    }

    public void setDirTag(String dirTag) {
        this.dirTag = dirTag;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getSecsSinceReport() {
        return secsSinceReport;
    }

    public void setSecsSinceReport(String secsSinceReport) {
        this.secsSinceReport = secsSinceReport;
    }

    public void setPredictable(String predictable) {
        this.predictable = predictable;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setSpeedKmHr(String speedKmHr) {
        this.speedKmHr = speedKmHr;
    }
}
