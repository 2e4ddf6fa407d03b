/*
 * Runnable posted to the provider's handler that passes one copied beacon list to every registered
 * ranged-beacons notifier in list order; each notifier receives the same list object.
 */
package com.elderex.indoorlocation.implementation;

import com.elderex.indoorlocation.ElderexRangedBeaconsNotifier;

import java.util.ArrayList;
import java.util.Iterator;

final class RangedBeaconsNotifyTask implements Runnable {
    private ElderexPositionProvider provider;
    private ArrayList beacons;

    RangedBeaconsNotifyTask(ElderexPositionProvider provider, ArrayList beacons) {
        this.provider = provider;
        this.beacons = beacons;
    }

    @Override
    public final void run() {
        Iterator it = this.provider.rangedBeaconsNotifiers.iterator();
        while (it.hasNext()) {
            ((ElderexRangedBeaconsNotifier) it.next()).didRangeBeacons(this.beacons);
        }
    }
}
