/*
 * Represents a known beacon from map content: its major/minor identity, its planar and geographic
 * position and its calibration, optionally joined to a live UBeacon scan record. Identity is the
 * major/minor pair alone, since equals, hashCode, setUBeacon and matchesUBeacon compare just those
 * two numbers. Signal readings such as RSSI, distance and battery come from the attached UBeacon
 * and fall back to fixed values when none is attached. isBeaconValidForPositionCalculation filters
 * beacons by signal strength and distance.
 */
package com.elderex.indoorlocation.implementation;

import android.bluetooth.BluetoothDevice;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.beacon.UBeacon;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

import java.util.Date;

@JsonObject
public class ILBeacon implements com.elderex.indoorlocation.ILBeacon {

    /**
     * These thresholds are public and non-final, and each validity check reads them, so changing
     * them affects all later checks.
     */
    public static double MIN_ACCEPTABLE_BEACON_RSSI = -75d;
    public static double MIN_ACCEPTABLE_BEACON_ACCURACY = 12d;

    @JsonField
    public int major;

    @JsonField
    public int minor;

    @JsonField
    public double pos_x;

    @JsonField
    public double pos_y;

    @JsonField
    public double calibration;

    private String mapUuid;

    /**
     * position and pos_x/pos_y hold the same point: setPosition updates both, and the JSON mapper
     * rebuilds position from pos_x/pos_y after parsing.
     */
    ElderexPoint position;
    private ElderexCoordinates2D geographicalPosition;

    /**
     * Holding user position calculation weight
     */
    public double weight = 0;

    /**
     * Indicates if beacon was validated for position calculation.
     */
    private boolean validatedForPositionCalculation = false;

    /**
     * Indicates if beacon was used for position calculation.
     */
    boolean usedForPositionComputation = false;

    private UBeacon uBeacon;

    public ILBeacon() {
        // for logansquare usage
    }

    public ILBeacon(UBeacon uBeacon) {
        this.major = uBeacon.getMajor();
        this.minor = uBeacon.getMinor();
        this.uBeacon = uBeacon;
    }

    public void setMapUuid(String uuid) {
        mapUuid = uuid;
    }

    @Override
    public String getMapUuid() {
        return mapUuid;
    }

    /**
     * Uses setPosition so that pos_x and pos_y agree with position from the start.
     */
    public ILBeacon(int major, int minor, double x, double y, double calibration) {
        this.major = major;
        this.minor = minor;
        setPosition(new ElderexPoint(x, y));
        this.calibration = calibration;
    }

    /**
     * Position, geographic position and UBeacon are copied by reference, so the copy shares those
     * objects with the source, and usedForPositionComputation starts at false.
     */
    public ILBeacon(ILBeacon copy) {
        this.major = copy.getMajor();
        this.minor = copy.getMinor();
        this.mapUuid = copy.getMapUuid();
        this.position = copy.getPosition();
        this.pos_x = copy.pos_x;
        this.pos_y = copy.pos_y;
        this.validatedForPositionCalculation = copy.isValidatedForPositionCalculation();
        this.geographicalPosition = copy.getGeographicalPosition();
        this.weight = copy.weight;
        this.calibration = copy.calibration;
        this.uBeacon = copy.getUBeacon();
    }

    public void setGeographicalPosition(ElderexCoordinates2D geographicalPosition) {
        this.geographicalPosition = geographicalPosition;
    }

    public void setUBeacon(UBeacon uBeacon) {
        // A scan record whose major/minor differ is silently ignored, which keeps the attached
        // record consistent with this beacon's identity.
        if (this.major == uBeacon.getMajor() && this.minor == uBeacon.getMinor()) {
            this.uBeacon = uBeacon;
        }
    }

    @Override
    public UBeacon getUBeacon() { return uBeacon; }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ILBeacon other = (ILBeacon) obj;
        if (this.major != other.major) {
            return false;
        }
        if (this.minor != other.minor) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use only major and minor; for example, major 2 and
        // minor 5 give 31*2+5 = 67.
        return 31 * major + minor;
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public double getRssi() {
        // With no UBeacon attached, the readings fall back to 0 for RSSI, CRC and TX power, to -1
        // for distance and battery, and to null for objects.
        return uBeacon != null ? uBeacon.getRssi() : 0d;
    }

    @Override
    public int getCrc16() {
        return uBeacon != null ? uBeacon.getCrc16() : 0;
    }

    @Override
    public String getProximityUuid() {
        return uBeacon != null ? uBeacon.getProximityUuid() : null;
    }

    @Override
    public double getDistance() {
        return uBeacon != null ? uBeacon.getDistance() : -1;
    }

    @Override
    public int getTxPower() {
        return uBeacon != null ? uBeacon.getTxPower() : 0;
    }

    @Override
    public ElderexPoint getPosition() {
        return position;
    }

    /**
     * position must not be null, because its x and y are read at once.
     */
    public void setPosition(ElderexPoint position) {
        this.position = position;
        this.pos_x = position.x;
        this.pos_y = position.y;
    }

    @Override
    public ElderexCoordinates2D getGeographicalPosition() {
        return geographicalPosition;
    }

    @Override
    public boolean isValidatedForPositionCalculation() {
        return validatedForPositionCalculation;
    }

    @Override
    public boolean wasUsedForPositionComputation() {
        return usedForPositionComputation;
    }

    @Override
    public int getBatteryLevel() {
        return uBeacon != null ? uBeacon.getBatteryLevel() : -1;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return uBeacon != null ? uBeacon.getBluetoothDevice() : null;
    }

    @Override
    public Date getLastSeen() {
        return uBeacon != null ? uBeacon.getLastSeen() : null;
    }

    public void isValidatedForPositionCalculation(boolean validatedForPositionCalculation) {
        this.validatedForPositionCalculation = validatedForPositionCalculation;
    }

    public void setMajor(int major) {
        // Keeps the attached UBeacon's identity in step with this beacon, so that later
        // matchesUBeacon and setUBeacon checks still agree.
        if (uBeacon != null) {
            uBeacon.setMajor(major);
        }
        this.major = major;
    }

    public void setMinor(int minor) {
        if (uBeacon != null) {
            uBeacon.setMinor(minor);
        }
        this.minor = minor;
    }

    public static boolean isBeaconValidForPositionCalculation(ILBeacon beacon) {
        // Both tests must pass and both comparisons are strict: for example, RSSI -70 with
        // distance 5 is valid, while RSSI -80 or a distance of 12 fails.
        if (beacon.getRssi() > MIN_ACCEPTABLE_BEACON_RSSI && beacon.getDistance() < MIN_ACCEPTABLE_BEACON_ACCURACY) {
            return true;
        } else {
            return false;
        }
    }

    public boolean matchesUBeacon(UBeacon uBeacon) {
        if ( major == uBeacon.getMajor() && minor == uBeacon.getMinor() ) {
            return true;
        }
        return false;
    }
}
