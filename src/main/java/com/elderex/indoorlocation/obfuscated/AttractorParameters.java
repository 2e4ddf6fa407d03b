package com.elderex.indoorlocation.obfuscated;

import com.elderex.indoorlocation.implementation.ILBeacon;

import java.util.List;

/**
 * Input of one attractor round: the beacons matching the current map and the RSSI difference the
 * strongest beacon needs over the second one.
 */
public interface AttractorParameters {
    List<ILBeacon> getBeacons();

    int getRssiThreshold();
}
