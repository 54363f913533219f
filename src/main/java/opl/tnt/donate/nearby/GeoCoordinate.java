/*
 * An immutable latitude and longitude pair in degrees that measures haversine distance to another
 * pair on a sphere of mean Earth radius.
 */
package opl.tnt.donate.nearby;

/**
 * A latitude and longitude in degrees.
 */
public class GeoCoordinate {
    /**
     * Mean Earth radius in metres; every distance scales with it.
     */
    private static final double EARTH_RADIUS_M = 6371000;

    private final double lat;
    private final double lon;

    public GeoCoordinate(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * Great-circle (haversine) distance to other, in metres.
     */
    public double distance(GeoCoordinate other) {
        double dLat = Math.toRadians(other.lat - lat);
        double dLon = Math.toRadians(other.lon - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(other.lat))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Clamping sqrt(a) to 1 keeps asin defined when rounding pushes it just above 1 for nearly
        // antipodal points.
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
