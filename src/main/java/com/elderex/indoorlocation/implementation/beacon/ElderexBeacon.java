/*
 * Concrete beacon that holds two kinds of data: map configuration, which the JSON mapper loads
 * into the public annotated fields, and scan data such as RSSI, MAC, name and battery level. The
 * constructors cover the JSON path, a directly given map position, a scan result, and a copy of
 * another beacon. equals and hashCode identify a beacon by major, minor and MAC, while
 * equalsSecured drops minor. Position has no setter here; the constructors and the JSON mapper
 * assign it.
 */
package com.elderex.indoorlocation.implementation.beacon;

import android.bluetooth.BluetoothDevice;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

import java.util.Date;

@JsonObject
public class ElderexBeacon implements com.elderex.indoorlocation.ElderexBeacon {

    /**
     * Map coordinates read from JSON; the mapper turns them into position once after parsing, so
     * changing them later does not move position.
     */
    @JsonField
    public double pos_x;
    @JsonField
    public double pos_y;
    /**
     * Used by the positioning algorithm; when built from scan data it holds the integer tx power.
     */
    @JsonField
    public double calibration;
    @JsonField
    public int major;
    @JsonField
    public int minor;
    /**
     * Has no JSON annotation, so the mapper neither reads nor writes it; setMapUuid assigns it.
     */
    public String map_uuid;
    /**
     * Starts false and changes only through the boolean overload of
     * isValidatedForPositionCalculation.
     */
    private boolean validatedForPositionCalculation = false;
    /**
     * Package-private so the mapper in this package can assign it; it stays null after the default
     * or scan constructor unless something sets it.
     */
    ElderexPoint position;
    /* real geoPosition */
    private ElderexCoordinates2D geoPosition;
    private double weight = 0.0;
    private int batteryLevel = 0;
    private double rssi = 0.0;
    /**
     * Defaults to an empty string; it forms part of identity in equals, equalsSecured and
     * hashCode.
     */
    private String mac = "";
    private String proximityUUID = ""; // UUID
    private String name = ""; // name of the beacon
    /**
     * The -1 defaults here and for accuracy remain until the scan constructor or a setter supplies
     * values.
     */
    private int crc16 = -1; // crc
    private double accuracy = -1.0; // accuracy
    private BluetoothDevice nativeDevice;
    /**
     * Null until setLastSeen records a detection time.
     */
    private Date lastSeen = null;

    public ElderexBeacon() {
    }

    /**
     * Builds a beacon at a known map position; the scan fields keep their defaults.
     */
    public ElderexBeacon(int major, int minor, double posX, double posY, double calibration) {
        this.major = major;
        this.minor = minor;
        this.position = new ElderexPoint(posX, posY);
        this.calibration = calibration;
    }

    /**
     * Creates a beacon from scan data.
     *
     * @param major         beacon major
     * @param minor         beacon minor
     * @param proximityUUID beacon proximity UUID
     * @param name          beacon name
     * @param crc16         beacon crc16
     * @param accuracy      beacon accuracy
     * @param rssi          received signal strength indicator
     * @param mac           beacon MAC address
     * @param txPower       calibration of the beacon used by the positioning algorithm
     * @param batteryLevel  beacon battery level
     * @param device        native bluetooth device
     */
    public ElderexBeacon(int major,
                       int minor,
                       String proximityUUID,
                       String name,
                       int crc16,
                       double accuracy,
                       double rssi,
                       String mac,
                       int txPower,
                       int batteryLevel,
                       BluetoothDevice device) {
        this.major = major;
        this.minor = minor;
        this.proximityUUID = proximityUUID;
        this.name = name;
        this.crc16 = crc16;
        this.accuracy = accuracy;
        this.rssi = rssi;
        this.mac = mac;
        // tx power is widened to double and kept as calibration; for example, -59 becomes -59.0.
        this.calibration = txPower;
        this.batteryLevel = batteryLevel;
        this.nativeDevice = device;
    }

    /**
     * Copies through the getters. position, geoPosition and the device end up as shared references
     * rather than new objects. lastSeen, map_uuid and the validation flag are not copied, so they
     * start at null, null and false.
     */
    public ElderexBeacon(ElderexBeacon clone) {
        this.major = clone.major();
        this.minor = clone.minor();
        this.proximityUUID = clone.proximityUUID();
        this.name = clone.name();
        this.crc16 = clone.crc16();
        this.accuracy = clone.accuracy();
        this.rssi = clone.rssi();
        this.mac = clone.mac();
        this.position = clone.position();
        this.geoPosition = clone.geographicalPosition();
        this.weight = clone.getWeight();
        this.calibration = clone.calibration();
        this.batteryLevel = clone.batteryLevel();
        this.nativeDevice = clone.nativeDevice();
    }

    public void setLastSeen(Date detectionTime) {
        this.lastSeen = detectionTime;
    }

    @Override
    public Date lastSeen() {
        return lastSeen;
    }

    public int minor() {
        return this.minor;
    }

    public int major() {
        return this.major;
    }

    public ElderexPoint position() {
        return this.position;
    }

    /**
     * Returns a real geographical position of the beacon.
     *
     * @return beacon's position in GPS coordinates (Latitude and Longitude)
     */
    public ElderexCoordinates2D geographicalPosition() {
        return this.geoPosition;
    }

    public void setGeographicalPosition(ElderexCoordinates2D geoPos) {
        this.geoPosition = geoPos;
    }

    public double rssi() {
        return this.rssi;
    }

    public int crc16() {
        return this.crc16;
    }

    public String proximityUUID() {
        return this.proximityUUID;
    }

    public String name() {
        return this.name;
    }

    public double accuracy() {
        return this.accuracy;
    }

    public String mac() {
        return this.mac;
    }

    public double calibration() {
        return this.calibration;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setRssi(double rssi) {
        this.rssi = rssi;
    }

    public double getWeight() {
        return this.weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setProximityUUID(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    public void setCrc16(int crc16) {
        this.crc16 = crc16;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    /**
     * Two beacons match when class, major, minor and MAC all agree; RSSI, position and the other
     * scan fields are ignored, so two readings of one beacon compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final ElderexBeacon other = (ElderexBeacon) obj;
        if ((this.major != other.major) ||
                (this.minor != other.minor)) {
            return false;
        }
        if (this.mac.equals(other.mac)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares; for example, major 1, minor 2 and an
        // empty MAC give 31 * (31 * 1 + 2) + 0 = 1023.
        return 31 * (31 * major + minor) + (mac == null ? 0 : mac.hashCode());
    }

    /**
     * Compares beacons by major and MAC address only.
     *
     * @param obj
     * @return true if the same beacon
     */
    public boolean equalsSecured(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ElderexBeacon other = (ElderexBeacon) obj;
        // Unlike equals, minor is not compared, so beacons with minors 1 and 2 but the same major
        // and MAC count as the same beacon.
        if (this.major != other.major) {
            return false;
        }
        if (this.mac.equals(other.mac)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isValidatedForPositionCalculation() {
        return this.validatedForPositionCalculation;
    }

    /**
     * This overload, which takes a boolean, works as the setter for the flag read by the method
     * above.
     */
    public void isValidatedForPositionCalculation(boolean validatedForPositionCalculation) {
        this.validatedForPositionCalculation = validatedForPositionCalculation;
    }

    @Override
    public int batteryLevel() {
        return this.batteryLevel;
    }

    @Override
    public BluetoothDevice nativeDevice() {
        return this.nativeDevice;
    }

    public void setNativeDevice(BluetoothDevice device) {
        this.nativeDevice = device;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setMapUuid(String mapUuid) {
        this.map_uuid = mapUuid;
    }
}
