package com.elderex.indoorlocation;

import java.util.List;

/**
 * Interface defining delegate for Indoor Location events
 */
public interface ElderexIndoorLocationDelegate {
    /**
     * Called on each position filtered update
     * @param positionUpdate
     */
    void positionChanged(ElderexPositionUpdate positionUpdate);

    /**
     *
     * Called on each position BLE update.
     * @param positionUpdate
     */
    void closestBeaconChanged(ElderexPositionUpdate positionUpdate);

    /**
     * Called if property closestZone changed
     * @param positionUpdate
     */
    void closestZoneChanged(ElderexPositionUpdate positionUpdate);

    /**
     * Called whenever some changes in the list of zones close to the user occurs.
     * @param zones
     */
    void zonesChanged(List<ElderexZone> zones);

    /**
     * Called if property closestNavigablePoint changed
     * @param positionUpdate
     */
    void closestNavigablePointChanged(ElderexPositionUpdate positionUpdate);

    /**
     * Called in each BLE position iteration.
     * @param beacons
     */
    void beaconsUpdated(List<ILBeacon> beacons);

    /**
     * Called if the map/level changed
     * @param newMapUuid the uuid of the new map
     * @param newLevel the number of the new level
     */
    void mapChanged(String newMapUuid, int newLevel);

    /**
     * Called if user movement changed.
     * @param userMoving informs if user is moving or not.
     */
    void movementChanged(boolean userMoving);
}
