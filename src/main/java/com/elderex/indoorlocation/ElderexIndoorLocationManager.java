package com.elderex.indoorlocation;

import com.elderex.beacon.ScanningStrategy;
import com.elderex.indoorlocation.logger.Logger;

import java.io.InputStream;

/**
 * Main Indoor Location interface
 */
public interface ElderexIndoorLocationManager {

    /**
     * Allows you to retrieve current map from Indoor Location service.
     * @return the current map
     */
    ElderexMap getMap();

    /**
     * Called to start beacon scanning and Indoor Location service.
     */
    void start(ElderexStartCallback startCallback);

    /**
     * Called to stop beacon scanning and Indoor Location service.
     */
    void stop();

    /**
     * Returns flag which informs if Indoor Location Manager is started or not.
     *
     * @return true if started
     */
    boolean isStarted();

    /**
     * Called to set the Indoor Location delegate
     * @param delegate ElderexIndoorLocationDelegate
     */
    void setIndoorLocationDelegate(ElderexIndoorLocationDelegate delegate);

    /**
     * Called to set {@link com.elderex.indoorlocation.ElderexRangedBeaconsNotifier} listener
     * @param listener {@link com.elderex.indoorlocation.ElderexRangedBeaconsNotifier}
     */
    void setRangedBeaconsNotifier(ElderexRangedBeaconsNotifier listener);

    /**
     * Remove {@link com.elderex.indoorlocation.ElderexRangedBeaconsNotifier} from the list of listeners
     * @param listener
     * @return true if the listener was removed successfully, otherwise (ie. if the listener was
     * not found) return false
     */
    boolean removeRangedBeaconsNotifier(ElderexRangedBeaconsNotifier listener);

    /**
     * Use this method to specify a ScanningStrategy used for beacon scanning.
     *
     * @param strategy Scanning strategy to be used
     */
    void setBeaconScanningStrategy(ScanningStrategy strategy);

    /**
     * Use this method to get map overlay input stream
     * @return InputStream
     */
    InputStream getCurrentMapOverlayInputStream();

    /**
     * Use this method to enable or disable floor switching with transition zones.
     * If enabled, IndoorLocationSDK will recognize transition zones the user passes through and
     * switch to the target map of the transition automatically.
     *
     * @param shouldChange true if floors should be changing automatically
     */
    void setTransitionZonesFloorSwitchingEnabled(boolean shouldChange);

    /**
     * Attempt to prefer maps with coordinates rectification over requested in a call to
     * {@link ElderexIndoorLocationManager#setMap(String)} (ie. requesting maps with this uuid
     * AND latLng support).
     *
     * @param useRectifiedMaps flag whether prefer maps with rectification
     */
    void setUseRectifiedMaps(boolean useRectifiedMaps);

    /**
     * Use this method to set a {@link ElderexMotionMonitorListener} listener.
     *
     * @param listener {@link ElderexMotionMonitorListener} listener.
     */
    void setMotionListener(ElderexMotionMonitorListener listener);

    void setParticleFilterListener(ElderexParticleFilterListener listener);

    void setCompassListener(ElderexCompassListener listener);

    /**
     * This method turns on/off using particle filter
     * @param enabled
     */
    void setParticleFilteringEnabled(boolean enabled);

    /**
     * This method turns on/off pedestrian dead reckoning
     * @param enabled
     */
    void setPedestrianDeadReckoningEnabled(boolean enabled);

    /**
     * Returns {@link ElderexPositionUpdate} object containing underlying particle filter's current
     * estimate and status of currently used beacons.
     *
     * @return {@link ElderexPositionUpdate} object containing underlying particle filter's current
     * estimate.
     */
    ElderexPositionUpdate getLastPositionUpdate();

    /**
     * Informs if user is moving or not.
     *
     * @return true if user is moving otherwise false
     */
    boolean isMoving();

    /**
     * Sets map with specific uuid to be used for indoor location.
     *
     * @param uuid UUID of the map to be used in indoor location
     */
    void setMap(final String uuid);

    /**
     * Allows you to turn on/off sending position update to analytics service
     *
     * @param loggingPositionsForAnalyticsEnabled - allows to control disclosing data to analytics
     */
    void setLoggingPositionsForAnalyticsEnabled(boolean loggingPositionsForAnalyticsEnabled);

    /**
     * Retrieves map with given UUID from the available maps for configured namespace
     * @param uuid UUID of map to be retrieved
     * @return null if map with given UUID is not available, ElderexMap object otherwise
     */
    ElderexMap getMapWithUuid(String uuid);

    /**
     * Sets accuracy threshold for the beacons used in positioning (in meters)
     * @param accuracyThreshold value of the threshold in meters
     */
    void setAccuracyThreshold(int accuracyThreshold);

    /**
     * Sets RSSI threshold for the beacons used in positioning
     * @param rssiThreshold value of the threshold in dBm
     */
    void setRssiThreshold(int rssiThreshold);

    /**
     * Sets mode in which the IndoorLocationSDK will work, one of
     * {@link Configuration#MODE_STABLE}, {@link Configuration#MODE_BLE_CORRECTIVE}
     * and {@link Configuration#MODE_ATTRACTOR}.
     *
     * @param mode Type of the mode in which the Sdk will work
     */
    void setModeOfOperation(int mode);

    /**
     * This allows you to set own instance of returning logger
     *
     * @param logger - logger to set
     */
    void setLogger(final Logger logger);

    /**
     * This allows you to set particle filter std dev parameters
     * @param stdDevMajor
     * @param stdDevMinor
     */
    void setParticleFilterSpread(double stdDevMajor, double stdDevMinor);

    /**
     * This allows you to set Attractor mode Rssi threshold
     * @param attractorRssiDifferenceThreshold
     */
    void setAttractorRssiDifferenceThreshold(int attractorRssiDifferenceThreshold);

    /**
     * This allows you to set Attractor mode amount of beacons checked in round
     * @param attractorChecks
     */
    void setAttractorChecks(int attractorChecks);
}
