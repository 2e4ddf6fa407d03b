/*
 * Bundles the result of one positioning step: the raw estimated position, a smoothed one and the
 * closest navigable point, plus an accuracy figure, the nearest beacon and zone, the zones
 * currently occupied, a timestamp and a code for the data source that produced it. Values are set
 * once in the constructor and only read afterwards through getters.
 */
package com.elderex.indoorlocation;

import java.util.Date;
import java.util.List;

/**
 * Object describing the user position status.
 */
public class ElderexPositionUpdate {

    //public static scope constants
    public static final int UPDATE_ORIGIN_BEACONS = 0;
    /**
     * Origin codes are plain ints, and the constructor stores updateOrigin without checking it
     * against these values.
     */
    public static final int UPDATE_ORIGIN_MOTION = 1;
    public static final int UPDATE_ORIGIN_GPS = 2;
    public static final int UPDATE_ORIGIN_UNKNOWN = 3;
    public static final int UPDATE_ORIGIN_BEACONS_ATTRACTOR = 4;

    //non-static scope variables
    private ElderexPosition estimatedPosition; //instance of ElderexPosition class
    private ElderexPosition smoothedPosition;  // smoothed position
    private ElderexPosition closestNavigablePoint;     // closest navigable point
    private double accuracy;
    private ILBeacon closestBeacon; //closest beacon
    private ElderexZone closestZone; //closest zone
    private List<ElderexZone> zones; //current zones
    private Date timestamp; //timestamp of position event
    private int updateOrigin; //data source of the update

    /**
     * Argument order differs from field order: accuracy comes last, after updateOrigin. No
     * argument is checked for null.
     */
    public ElderexPositionUpdate(ElderexPosition estimatedPosition, ElderexPosition smoothedPosition, ElderexPosition closestNavigablePoint,
                               ILBeacon closestBeacon, ElderexZone closestZone, List<ElderexZone> currentZones, Date timestamp,
                               int updateOrigin, double accuracy){
        this.estimatedPosition = estimatedPosition;
        this.smoothedPosition = smoothedPosition;
        this.closestNavigablePoint = closestNavigablePoint;
        this.closestBeacon = closestBeacon;
        this.closestZone = closestZone;
        // The caller's list is kept by reference, so later changes to it show through getZones.
        this.zones = currentZones;
        this.timestamp = timestamp;
        this.updateOrigin = updateOrigin;
        this.accuracy = accuracy;
    }

    public ElderexPosition getEstimatedPosition() { return this.estimatedPosition; }
    public ElderexPosition getSmoothedPosition() { return this.smoothedPosition; }
    public ElderexPosition getClosestNavigablePoint() { return this.closestNavigablePoint; }
    public ILBeacon getClosestBeacon() { return this.closestBeacon; }
    public ElderexZone getClosestZone() { return this.closestZone; }
    public List<ElderexZone> getZones() { return this.zones; }
    public Date getTimestamp() { return this.timestamp; }
    public int getUpdateOrigin() { return this.updateOrigin; }
    public double getAccuracy() {
        return accuracy;
    }
}
