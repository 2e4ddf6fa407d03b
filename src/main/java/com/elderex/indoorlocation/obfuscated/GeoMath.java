package com.elderex.indoorlocation.obfuscated;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

/**
 * Static geometry helpers: number comparison and rounding, great-circle distance and offsets on a
 * sphere of radius EARTH_RADIUS, and plane distances between map points.
 */
public final class GeoMath {

    /**
     * Equatorial radius in metres, shared with AnchorCoordinateConverter.
     */
    public static final double EARTH_RADIUS = 6378137.0;

    private GeoMath() {}

    /**
     * True when a and b differ by less than 10^-d.
     */
    public static boolean almostEqual(double a, double b, int d) {
        return Math.abs(a - b) < Math.pow(10, -d);
    }

    /**
     * Rounds v to d decimals, so round(52.12345678, 6) gives 52.123457.
     */
    public static double round(double v, int d) {
        double factor = Math.pow(10, d);
        return Math.round(v * factor) / factor;
    }

    /**
     * Haversine distance in metres between two coordinates in radians.
     */
    public static Double geoDistance(ElderexCoordinates2D a, ElderexCoordinates2D b) {
        ElderexCoordinates2D from = a.toRadians();
        ElderexCoordinates2D to = b.toRadians();
        double lat1 = from.getLatitude();
        double lat2 = to.getLatitude();
        double sinHalfDeltaLat = Math.sin((lat2 - lat1) / 2);
        double sinHalfDeltaLon = Math.sin((to.getLongitude() - from.getLongitude()) / 2);
        double h = sinHalfDeltaLat * sinHalfDeltaLat
                + Math.cos(lat1) * Math.cos(lat2) * sinHalfDeltaLon * sinHalfDeltaLon;
        return Double.valueOf(2 * EARTH_RADIUS * Math.asin(Math.sqrt(h)));
    }

    /**
     * The point reached from start (radians) after the given metres along the bearing (radians,
     * clockwise from north). The result is in radians.
     */
    public static ElderexCoordinates2D offset(ElderexCoordinates2D start, double metres, double bearing) {
        ElderexCoordinates2D from = start.toRadians();
        double lat1 = from.getLatitude();
        double lon1 = from.getLongitude();
        double delta = metres / EARTH_RADIUS;
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(delta)
                + Math.cos(lat1) * Math.sin(delta) * Math.cos(bearing));
        double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(delta) * Math.cos(lat1),
                Math.cos(delta) - Math.sin(lat1) * Math.sin(lat2));
        return new ElderexCoordinates2D(lat2, lon2, true);
    }

    /**
     * Euclidean distance between two map points.
     */
    public static double cartesianDistance(ElderexPoint a, ElderexPoint b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Euclidean distance between two map points (same as cartesianDistance).
     */
    public static double distance(ElderexPoint a, ElderexPoint b) {
        return cartesianDistance(a, b);
    }
}
