/*
 * Runnable posted to the provider's handler that passes a map uuid and level to the delegate's
 * mapChanged, or does nothing without a delegate; changeMap posts null and 0 to signal no map.
 */
package com.elderex.indoorlocation.implementation;

final class MapChangedNotifier implements Runnable {
    private ElderexPositionProvider provider;
    private String mapUuid;
    private int level;

    MapChangedNotifier(ElderexPositionProvider provider, String mapUuid, int level) {
        this.provider = provider;
        this.mapUuid = mapUuid;
        this.level = level;
    }

    @Override
    public final void run() {
        if (this.provider.indoorLocationManager.indoorLocationDelegate != null)
            provider.indoorLocationManager.indoorLocationDelegate.mapChanged(this.mapUuid, this.level);
    }
}
