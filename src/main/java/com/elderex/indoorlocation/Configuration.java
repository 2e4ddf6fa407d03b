package com.elderex.indoorlocation;

/**
 * Interface used as a source of configuration options for the positioning strategy
 *
 */
public interface Configuration {
    int MODE_STABLE = 0;
    int MODE_BLE_CORRECTIVE = 1;
    int MODE_ATTRACTOR = 2;

    /**
     * Used to get time in milliseconds after which beacon will be considered as lost
     *
     * @return time in milliseconds after which beacon will be considered as lost
     */
    long getBeaconTimeout();

    /**
     * Used to get the number of "probably invalid locations in a row" which position must meet
     * in order to be accepted.
     *
     * @return Number of confirmations that position is invalid before it is accepted as valid
     */
    int getHoldOffCounterMax();

    /**
     * The distance between BLE position update and PDR filtered update to already be considered
     * as suspicious.
     *
     * @return distance in meters which will be considered suspicious in comparison between
     * BLE position update and PDR filtered update
     */
    double getImprobableDistanceBetweenFilteredUpdateAndBleUpdate();

    /**
     * Change of position which is considered to be highly improbable, in meters.
     *
     * @return a change of position considered highly improbable
     */
    double getImprobableJump();

    /**
     * Get the maximum GPS error that a user is able to notice in their positioning
     *
     * @return error in meters supposed to be unnoticeable
     */
    double getMaxGpsError();

    /**
     * Returns the information about Attractor mode
     *
     * @return true if Attractor Mode is on
     */
    boolean getAttractorModeFlag();
}
