package opl.tnt.donate.nearby;

/**
 * Distance approximations used to order routes by nearness.
 */
public class Approximator {

    /**
     * Distance in metres from point to the segment segA-segB (for a route, the corners of its
     * bounding box). The point is projected onto the segment in a flat projection around it, with
     * longitude scaled by the cosine of its latitude; a projection outside the segment is clamped to
     * the nearer end.
     */
    public static double findClosestDistanceVectorMethod(GeoCoordinate segA, GeoCoordinate segB,
            GeoCoordinate point) {
        double cosLat = Math.cos(Math.toRadians(point.getLat()));
        // Vectors from the point to A and from A to B.
        double ax = (segA.getLon() - point.getLon()) * cosLat;
        double ay = segA.getLat() - point.getLat();
        double dx = (segB.getLon() - segA.getLon()) * cosLat;
        double dy = segB.getLat() - segA.getLat();
        double lengthSq = dx * dx + dy * dy;
        double t = lengthSq == 0 ? 0 : -(ax * dx + ay * dy) / lengthSq;
        t = Math.max(0, Math.min(1, t));
        GeoCoordinate closest = new GeoCoordinate(
                segA.getLat() + t * (segB.getLat() - segA.getLat()),
                segA.getLon() + t * (segB.getLon() - segA.getLon()));
        return point.distance(closest);
    }
}
