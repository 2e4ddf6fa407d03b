/*
 * Runnable posted by the attractor task that hands the delegate a new list copied from the ranged
 * beacons, doing nothing when the list or the delegate is null.
 */
package com.elderex.indoorlocation.implementation;

import java.util.ArrayList;
import java.util.List;

final class AttractorResultTask implements Runnable {
    private List beacons;
    private ElderexPositionProvider provider;

    AttractorResultTask(ElderexPositionProvider provider, List beacons) {
        this.provider = provider;
        this.beacons = beacons;
    }

    @Override
    public final void run() {
        if ((this.beacons != null) && (provider.indoorLocationManager.indoorLocationDelegate != null)) {
            provider.indoorLocationManager.indoorLocationDelegate.beaconsUpdated(new ArrayList(this.beacons));
        }
    }
}
