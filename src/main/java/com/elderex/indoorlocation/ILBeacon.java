package com.elderex.indoorlocation;

import android.bluetooth.BluetoothDevice;

import com.elderex.beacon.UBeacon;

import java.util.Date;

/**
 * Interface representing single beacon.
 */
public interface ILBeacon {

    /**
     * Returns position item assigned to this beacon in client's panel.
     * Null if it wasn't found on beacons list.
     * @return position item for this beacon or null
     */
    ElderexPoint getPosition();

    /**
     * Get position changed into latitude-longitude coordinates.
     * Needs to have anchor coordinates set on map otherwise null is returned.
     * @return Geographical position of this beacon or null.
     */
    ElderexCoordinates2D getGeographicalPosition();

    /**
     * Returns major value of this beacon
     * @return major value
     */
    int getMajor();

    /**
     * Returns minor value of this beacon
     * @return minor value
     */
    int getMinor();

    /**
     * Returns latest rssi value
     * @return latest rssi
     */
    double getRssi();

    /**
     * Returns CRC16 sum of these beacon's UUID and instance codes.
     *
     * @return CRC16 id
     */
    int getCrc16();

    /**
     * Returns the proximity UUID of this beacon. Note that this UUID might differ from the currently used map UUID,
     * if the beacons ranged by {@link com.elderex.indoorlocation.ElderexIndoorLocationManager} do not relate
     * to any deployment
     * @return the proximity UUID of this beacon
     */
    String getProximityUuid();

    /**
     * Returns estimated distance
     * @return distance
     */
    double getDistance();

    /**
     * Returns tx power value
     * @return real tx power
     */
    int getTxPower();

    /**
     * Returns information if this beacon is valid to be used in position calculation
     * @return true if beacon is valid, false otherwise
     */
    boolean isValidatedForPositionCalculation();

    /**
     * Returns information if this beacon was used in most recent position computation
     * @return true if used for last position computation
     */
    boolean wasUsedForPositionComputation();

    /**
     * Get the battery level of this beacon
     * @return the battery level of this beacon, -1 if null or not supported
     */
    int getBatteryLevel();

    /**
     * Get the corresponding BluetoothDevice object
     * @return the corresponding BluetoothDevice
     */
    BluetoothDevice getBluetoothDevice();

    /**
     * Get the last scan time of this beacon
     * @return the last scan time of this beacon
     */
    Date getLastSeen();

    /**
     * Get the map UUID of this beacon. This field will be null if this beacon does not have any
     * corresponding map in the dashboard.
     * @return the map UUID of this beacon if found, otherwise, null
     */
    String getMapUuid();

    /**
     * Try to retrieve the {@link com.elderex.beacon.UBeacon} object corresponding to this beacon, if this beacon has
     * any matching configuration on the current dashboard, otherwise it will return null.
     * @return the {@link com.elderex.beacon.UBeacon} object corresponding to this beacon if found, otherwise, null.
     */
    UBeacon getUBeacon();
}
