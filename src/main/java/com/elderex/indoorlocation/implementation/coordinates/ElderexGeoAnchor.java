package com.elderex.indoorlocation.implementation.coordinates;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

/**
 * Pairs a latitude and longitude with an x and y position. The raw JSON fields and the coordinates
 * and point objects are held separately.
 */
@JsonObject
public class ElderexGeoAnchor {
    @JsonField
    public double lat;
    @JsonField
    public double lon;
    @JsonField
    public double x;
    @JsonField
    public double y;

    /**
     * These are not JSON fields. They are set by the two-argument constructor or derived when
     * parsing. The no-argument constructor leaves them null.
     */
    ElderexCoordinates2D coordinates;
    ElderexPoint point;

    public ElderexGeoAnchor() {

    }

    /**
     * Elderex Geo Anchor model
     *
     * @param coordinates coordinates object
     * @param point point object
     */
    public ElderexGeoAnchor(ElderexCoordinates2D coordinates, ElderexPoint point) {
        this.coordinates = coordinates;
        this.point = point;
    }

    /**
     * get 2D coordinates of anchor
     *
     * @return coordinates2D representing the lat and lng of anchor
     */
    public ElderexCoordinates2D coordinates() {
        return coordinates;
    }

    /**
     * get 2D point representing x and y of anchor in an 2D IPS
     *
     * @return point
     */
    public ElderexPoint point2D() {
        return point;
    }

    /**
     * Requires coordinates and point to be set, so an unparsed no-argument instance cannot be
     * printed.
     */
    @Override
    public String toString() {
        return "lat: " + coordinates.getLatitude() + "\n" +
                " lon: " + coordinates.getLongitude() + "\n" +
                " x: " + point.x + "\n" +
                " y: " + point.y;
    }
}
