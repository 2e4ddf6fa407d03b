package com.elderex.indoorlocation;

/**
 * Interface for listeners of compass updates
 */
public interface ElderexCompassListener {

    /**
     * Called when the course of the device changes.
     * @param degrees azimuth in degrees
     */
    void onAzimuthUpdated(float degrees);
}
