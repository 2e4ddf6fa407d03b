package com.elderex.indoorlocation.obfuscated;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.coordinates.ElderexGeoAnchorPair;

/**
 * Converts map pixels to geographic coordinates through a similarity (scale, rotation, shift)
 * between the map and a Mercator plane, fixed by the map's two anchors. Map.getCartesianCoordinates
 * does the opposite direction with the same fields.
 *
 * Pixel y points down, Mercator y points north, so y differences change sign between the two.
 */
public class AnchorCoordinateConverter {

    /**
     * Factor applied to pixel y values before they are compared with metres.
     */
    public static double yScale = 1.0;

    /**
     * The first anchor's coordinates, in radians.
     */
    public ElderexCoordinates2D originCoordinates;

    /**
     * The first anchor's pixel position, y scaled by yScale.
     */
    public ElderexPoint pixelOrigin;

    /**
     * Pixel offsets of one metre east (xAxis) and one metre south (yAxis).
     */
    public ElderexPoint xAxis;
    public ElderexPoint yAxis;

    public double pixelsPerMeter;

    public AnchorCoordinateConverter(ElderexGeoAnchorPair anchors) {
        originCoordinates = anchors.fromAnchor.coordinates().toRadians();
        pixelOrigin = new ElderexPoint(anchors.fromAnchor.point2D().x, anchors.fromAnchor.point2D().y * yScale);
        ElderexPoint origin = project(originCoordinates);
        double s = scaleFactor(origin.y);
        ElderexPoint projectedTo = project(anchors.toAnchor.coordinates());
        // ground offset between the anchors in metres, x east and y south
        ElderexPoint w = new ElderexPoint((projectedTo.x - origin.x) * s, (origin.y - projectedTo.y) * s);
        // pixel offset between the anchors
        ElderexPoint u = new ElderexPoint(anchors.toAnchor.point2D().x - anchors.fromAnchor.point2D().x,
                (anchors.toAnchor.point2D().y - anchors.fromAnchor.point2D().y) * yScale);
        // u = z * w as complex numbers: z = u * conj(w) / |w|^2 holds the scale and the rotation
        double norm = dot(w, w);
        double re = dot(u, w) / norm;
        double im = (u.y * w.x - u.x * w.y) / norm;
        xAxis = new ElderexPoint(re, im);
        yAxis = new ElderexPoint(-im, re);
        pixelsPerMeter = Math.sqrt(re * re + im * im);
    }

    /**
     * Spherical Mercator projection in metres: (R·λ, R·ln tan(π/4 + φ/2)).
     */
    public static ElderexPoint project(ElderexCoordinates2D coordinates) {
        ElderexCoordinates2D c = coordinates.toRadians();
        double x = GeoMath.EARTH_RADIUS * c.getLongitude();
        double y = GeoMath.EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + c.getLatitude() / 2));
        return new ElderexPoint(x, y);
    }

    /**
     * Inverse of project; the result is in radians.
     */
    private static ElderexCoordinates2D unproject(ElderexPoint projected) {
        double lon = projected.x / GeoMath.EARTH_RADIUS;
        double lat = 2 * Math.atan(Math.exp(projected.y / GeoMath.EARTH_RADIUS)) - Math.PI / 2;
        return new ElderexCoordinates2D(lat, lon, true);
    }

    /**
     * Ground metres per Mercator metre at projected y (the cosine of the latitude).
     */
    public static double scaleFactor(double y) {
        return 1 / Math.cosh(y / GeoMath.EARTH_RADIUS);
    }

    public static double dot(ElderexPoint a, ElderexPoint b) {
        return a.x * b.x + a.y * b.y;
    }

    /**
     * Geographic coordinates, in degrees, of a map pixel position.
     */
    public ElderexCoordinates2D toGeoCoordinates(ElderexPoint point) {
        ElderexPoint p = new ElderexPoint(point.x - pixelOrigin.x, point.y * yScale - pixelOrigin.y);
        ElderexPoint origin = project(originCoordinates);
        double s = scaleFactor(origin.y);
        double px = origin.x + dot(xAxis, p) / (s * dot(xAxis, xAxis));
        double py = origin.y - dot(yAxis, p) / (s * dot(yAxis, yAxis));
        return unproject(new ElderexPoint(px, py)).toDeg();
    }
}
