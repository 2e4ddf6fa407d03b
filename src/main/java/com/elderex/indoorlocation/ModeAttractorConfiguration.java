package com.elderex.indoorlocation;

/**
 * Configuration used in the attractor mode of operation
 *
 */
public class ModeAttractorConfiguration implements Configuration {
    /**
     * {@inheritDoc}
     */
    @Override
    public long getBeaconTimeout() {
        return 6000L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHoldOffCounterMax() {
        return 5;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getImprobableDistanceBetweenFilteredUpdateAndBleUpdate() {
        return 20.0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getImprobableJump() {
        return 5.0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getMaxGpsError() {
        return 10.0;
    }

    @Override
    public boolean getAttractorModeFlag() {
        return true;
    }
}
