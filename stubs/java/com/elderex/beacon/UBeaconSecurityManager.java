/*
 * Stand-in for the maker's BLE scanning library and the Bluetooth radio (not the real library).
 * The real library recovers the major of beacons with rotating (secured) advertisements. The stand-in
 * does not decode rotating advertisements: the major handed in is taken as the real one.
 */
package com.elderex.beacon;

public class UBeaconSecurityManager {

    /**
     * @return the major unchanged (rotating advertisements are not decoded)
     */
    public static int getMajorFromAdvertisement(int major, int minor) {
        return major;
    }
}
