/*
 * Sets the provider's monitored region from the uuid, starts monitoring it, registers the listener
 * for ranging events and arms the 5-second GPS polling cycle. The region is set first because
 * rangedBeacons compares every batch against it.
 */
package com.elderex.indoorlocation.implementation;

import com.elderex.beacon.Region;

final class RegionMonitorStartTask implements Runnable {
    private String uuid;
    private ElderexPositionProvider listener;
    private ElderexPositionProvider provider;

    RegionMonitorStartTask(ElderexPositionProvider provider, String uuid, ElderexPositionProvider listener) {
        this.provider = provider;
        this.uuid = uuid;
        this.listener = listener;
    }

    @Override
    public final void run() {
        provider.region = new Region("IndoorLocationRegion", this.uuid, null, null);
        provider.beaconMonitor.startMonitoring(provider.region);
        provider.beaconMonitor.addEventListener(this.listener);
        provider.schedulePolling();
    }
}
