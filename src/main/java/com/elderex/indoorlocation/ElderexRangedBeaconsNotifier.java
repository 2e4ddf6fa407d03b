package com.elderex.indoorlocation;

import java.util.List;

/**
 * Interface for listeners of raw ranged beacons
 */
public interface ElderexRangedBeaconsNotifier {

    /**
     * Called on each ranging round with the beacons tracked at that moment.
     * @param beacons the tracked beacons
     */
    void didRangeBeacons(List<ILBeacon> beacons);
}
