/*
 * Bundles the beacons for one attractor run with the provider's RSSI difference threshold, read at
 * each call, as the parameters the attractor task consumes.
 */
package com.elderex.indoorlocation.implementation;

import com.elderex.indoorlocation.obfuscated.AttractorParameters;

import java.util.List;

final class BeaconRangingInput implements AttractorParameters {
    private List beacons;
    private ElderexPositionProvider provider;

    BeaconRangingInput(ElderexPositionProvider provider, List beacons) {
        this.provider = provider;
        this.beacons = beacons;
    }

    @Override
    public final List<ILBeacon> getBeacons() {
        return this.beacons;
    }

    @Override
    public final int getRssiThreshold() {
        return provider.rssiDiffThreshold;
    }
}
