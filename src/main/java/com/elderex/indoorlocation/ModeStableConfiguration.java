/*
 * Supplies fixed tuning values for the stable mode, the most tolerant set here. Beacons time out
 * after 10 s, and a suspicious position must repeat 10 times in a row before it is accepted. Only
 * a 30 m gap between the BLE and filtered updates, or a 10 m jump, counts as improbable.
 */
package com.elderex.indoorlocation;

/**
 * Configuration used in the stable mode of operation
 *
 */
public class ModeStableConfiguration implements Configuration {

    /**
     * {@inheritDoc}
     */
    @Override
    public long getBeaconTimeout() {
        return 10000L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHoldOffCounterMax() {
        return 10;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getImprobableDistanceBetweenFilteredUpdateAndBleUpdate() {
        return 30.0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getImprobableJump() {
        return 10.0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getMaxGpsError() {
        // The 10 m limit on unnoticeable GPS error is the same as in the BLE corrective
        // configuration.
        return 10.0;
    }

    @Override
    public boolean getAttractorModeFlag() {
        return false;
    }
}
