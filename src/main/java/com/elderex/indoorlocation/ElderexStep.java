/*
 * Immutable record of one detected step, holding its time, heading and length, with value-based
 * equality.
 */
package com.elderex.indoorlocation;

import com.elderex.indoorlocation.obfuscated.GeoMath;

import java.util.Date;

public class ElderexStep {

    public final Date timeStamp;
    public final float azimuth;
    public final double length;

    /**
     * Public, non-final static default; any code may change it, and every later reader sees the
     * new value.
     */
    static public double STEP_LENGTH = 0.75;

    public ElderexStep(Date timeStamp, float azimuth, double length)    {
        this.timeStamp = timeStamp;
        this.azimuth = azimuth;
        this.length = length;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ElderexStep other = (ElderexStep) obj;
        // Azimuth and length are floating point, so they are matched through GeoMath.almostEqual
        // rather than exact equality, while timestamps must be exactly equal.
        if (!GeoMath.almostEqual(this.azimuth, other.azimuth, 8)) {
            return false;
        }
        if (!GeoMath.almostEqual(this.length, other.length, 8)) {
            return false;
        }
        if (!this.timeStamp.equals(other.timeStamp)) {
            return false;
        }
        return true;
    }
}
