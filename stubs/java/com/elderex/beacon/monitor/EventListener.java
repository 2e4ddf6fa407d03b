/*
 * Stand-in for the maker's BLE scanning library and the Bluetooth radio (not the real library).
 * Receives what UBeaconMonitor reports from its 1 s scanning cycle over the beacons handed in through
 * submitScanResult. Calls may come on any thread (the monitor's own thread here).
 */
package com.elderex.beacon.monitor;

import com.elderex.beacon.Region;
import com.elderex.beacon.UBeacon;

import java.util.List;

public interface EventListener {
    /** Monitoring has started. */
    void onMonitorReady();

    /** The region's ranged list turned from empty to non-empty. */
    void enteredRegion(Region region);

    /** Once per cycle for each monitored region; an empty list when nothing of the region was seen. */
    void rangedBeacons(Region region, List<UBeacon> beacons);

    /** The region's ranged list turned from non-empty to empty. */
    void exitedRegion(Region region);
}
