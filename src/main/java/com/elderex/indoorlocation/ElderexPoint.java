package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Class representing a point on a map in cartesian (pixel) coordinates, with y pointing down.
 * The point is mutable; two points are equal when both coordinates are equal.
 */
@JsonObject
public class ElderexPoint {

    @JsonField
    public double x;

    @JsonField
    public double y;

    public ElderexPoint() {}

    /**
     * Initialize point with x and y values
     * @param x
     * @param y
     */
    public ElderexPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Moves this point in place by the given offsets.
     * @param dx offset along x
     * @param dy offset along y
     */
    public void move(double dx, double dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(").append(x).append(", ").append(y).append(")");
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
        final ElderexPoint other = (ElderexPoint) obj;
        return Double.compare(this.x, other.x) == 0 && Double.compare(this.y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }
}
