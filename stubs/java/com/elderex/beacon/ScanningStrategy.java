/*
 * Stand-in for the maker's BLE scanning library and the Bluetooth radio (not the real library).
 * Holds the scan settings UBeaconMonitor applies to the beacons handed in through submitScanResult:
 * only the RSSI threshold, below which a beacon is left out of the ranged list.
 */
package com.elderex.beacon;

public class ScanningStrategy {
    // No threshold until one is set: every beacon passes.
    private int rssiThreshold = Integer.MIN_VALUE;

    public ScanningStrategy() {
    }

    /**
     * Beacons with an RSSI below this value (dBm) are not reported.
     *
     * @return this strategy
     */
    public ScanningStrategy setRssiThreshold(int rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
        return this;
    }

    /**
     * Not called by the SDK: UBeaconMonitor (another package) reads it in its scanning cycle.
     */
    public int getRssiThreshold() {
        return rssiThreshold;
    }
}
