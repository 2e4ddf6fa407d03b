/*
 * Stand-in for the maker's BLE scanning library and the Bluetooth radio (not the real library).
 * A Region names the beacons a UBeaconMonitor watches for: a proximity UUID (compared ignoring case)
 * and, when not null, a major and a minor. UBeaconMonitor filters the beacons handed in through
 * submitScanResult with it, in place of a radio's scan filter.
 */
package com.elderex.beacon;

public class Region {
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    /**
     * @param uniqueId      the region's name
     * @param proximityUuid the proximity UUID to watch for, or null for any
     * @param major         the major to watch for, or null for any
     * @param minor         the minor to watch for, or null for any
     */
    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Whether the beacon belongs to this region. Not called by the SDK: UBeaconMonitor (another
     * package) uses it in its scanning cycle.
     */
    public boolean matches(UBeacon beacon) {
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(beacon.getProximityUuid()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }
}
