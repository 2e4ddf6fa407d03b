package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.obfuscated.GeoMath;

/**
 * Class representing geographical coordinates of point on a map - ie. latitude and longitude
 */
@JsonObject
public class ElderexCoordinates2D {

    @JsonField
    protected double latitude;

    @JsonField
    protected double longitude;

    @JsonField
    protected boolean radians = true;

    public ElderexCoordinates2D() {}
    
    /**
     * Initialize coordinates with lat and long values
     * @param latitude
     * @param longitude
     */
    public ElderexCoordinates2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Initialize coordinates with lat and long values and information about their unit
     * @param latitude
     * @param longitude
     * @param radians
     */
    public ElderexCoordinates2D(double latitude, double longitude, boolean radians) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radians = radians;
    }

    /**
     * Returns latitude value
     * @return latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns longitude value
     * @return longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Convert this coordinates to radians and returns new instance with the result (this one
     * stays unmodified).
     * @return this object converted to radians.
     */
    public ElderexCoordinates2D toRadians() {
        if (!this.radians) {
            return new ElderexCoordinates2D(
                    this.latitude * Math.PI / 180.0,
                    this.longitude * Math.PI / 180.0, true
            );
        }

        return new ElderexCoordinates2D(this.latitude, this.longitude, true);
    }

    /**
     * Convert this coordinates to degrees and returns new instance with the result (this one
     * stays unmodified).
     * @return this object converted to degrees.
     */
    public ElderexCoordinates2D toDeg() {
        if (this.radians) {
            return new ElderexCoordinates2D(
                    this.latitude * 180.0 / Math.PI,
                    this.longitude * 180.0 / Math.PI, false
            );
        }

        return new ElderexCoordinates2D(this.latitude, this.longitude, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(").append(latitude).append(", ").append(longitude).append(")");
        return sb.toString();
    }

    /* Value equality comparison operators */

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ElderexCoordinates2D other = (ElderexCoordinates2D) obj;
        if (GeoMath.almostEqual(this.latitude, other.latitude, 8) &&
            GeoMath.almostEqual(this.longitude, other.longitude, 8) &&
            this.radians == other.radians) {
            return true;
        }
        return false;
    }
}
