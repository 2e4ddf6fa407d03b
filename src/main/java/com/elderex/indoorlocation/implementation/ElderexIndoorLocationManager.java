/*
 * Runs the indoor location lifecycle on top of one ElderexPositionProvider, created in stable
 * mode, and most setters forward their values to it. start() posts allDataFetchedChecker on a
 * Handler bound to the caller's looper. The checker re-checks the SDK preference "allDataFetched"
 * every 5 seconds; once it is set, the checker resets the provider, starts the motion sensors,
 * starts GPS when no map is selected and schedules beacon region monitoring 5 seconds later, then
 * reports through the start callback. stop() cancels these steps and sensors and clears started.
 * Map data lives in maps and beaconLookUpTable and is dropped by resetMapData().
 */
package com.elderex.indoorlocation.implementation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elderex.beacon.ScanningStrategy;
import com.elderex.indoorlocation.Configuration;
import com.elderex.indoorlocation.ModeAttractorConfiguration;
import com.elderex.indoorlocation.ModeBleCorrectiveConfiguration;
import com.elderex.indoorlocation.ModeStableConfiguration;
import com.elderex.indoorlocation.ElderexCompassListener;
import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.ElderexMotionMonitorListener;
import com.elderex.indoorlocation.ElderexParticleFilterListener;
import com.elderex.indoorlocation.ElderexPositionUpdate;
import com.elderex.indoorlocation.ElderexRangedBeaconsNotifier;
import com.elderex.indoorlocation.ElderexStartCallback;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.map.ElderexMap;
import com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService;
import com.elderex.indoorlocation.logger.Logger;
import com.elderex.indoorlocation.obfuscated.FileStore;
import com.elderex.indoorlocation.obfuscated.GpsLocationListener;
import com.elderex.indoorlocation.obfuscated.MapParser;
import com.elderex.indoorlocation.obfuscated.MotionListener;
import com.elderex.indoorlocation.obfuscated.MotionSensor;
import com.elderex.indoorlocation.obfuscated.DeviceSensors;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A main logic class of indoor location
 */
public class ElderexIndoorLocationManager implements com.elderex.indoorlocation.ElderexIndoorLocationManager {

    /**
     * Values accepted by setModeOfOperation(); any other value leaves the current configuration
     * unchanged.
     */
    public final static int MODE_STABLE = 0;
    public final static int MODE_BLE_CORRECTIVE = 1;
    public final static int MODE_ATTRACTOR = 2;

    Context context;
    ElderexIndoorLocationDelegate indoorLocationDelegate = null;
    public ElderexPositionProvider positionProvider;
    private ScanningStrategy scanningStrategy;
    /**
     * Null until MapListLoader assigns a list, and set back to null by resetMapData().
     */
    public CopyOnWriteArrayList<ElderexMap> maps;
    /**
     * Beacon look-up table entries grouped by map UUID.
     */
    public ConcurrentHashMap<String, List<BeaconLookUpTableEntry>> beaconLookUpTable;
    /**
     * started is true from a successful startup in allDataFetchedChecker until stop(); starting is
     * set once the data is fetched and cleared only when startup succeeds.
     */
    boolean started = false;
    private boolean starting = false;
    private Runnable regionMonitorStartTask; // the pending start of beacon monitoring
    /**
     * When true, the next successful startup reports onRestartedAfterContentAutoUpdated() instead
     * of onSuccess(), and the flag is reset.
     */
    boolean restartAfterUpdate = false;
    boolean useRectifiedMaps = true;
    ElderexStartCallback startCallback;
    /**
     * Created lazily in start() and reused afterwards; allDataFetchedChecker and its retries run
     * on it.
     */
    private Handler handler;

    /**
     * Initialize the ElderexIndoorLocationManager. An Activity or context can be passed. Usually the Application class.
     *
     * @param context is an Activity or Application
     */
    public ElderexIndoorLocationManager(Context context) {
        this.context = context;
        // The provider exists from construction on, so most setters use it without a null check;
        // stable mode is the initial configuration until setModeOfOperation() changes it.
        this.positionProvider = new ElderexPositionProvider(this, new ModeStableConfiguration());
    }

    @Override
    public void setIndoorLocationDelegate(ElderexIndoorLocationDelegate listener) {
        indoorLocationDelegate = listener;
    }

    @Override
    public com.elderex.indoorlocation.ElderexMap getMap() {
        return positionProvider != null && positionProvider.map != null ? positionProvider.map : null;
    }

    @Override
    public com.elderex.indoorlocation.ElderexMap getMapWithUuid(String mapUuid) {
        // Expects maps to have been loaded (non-null); a linear scan returns the first map whose
        // UUID equals mapUuid exactly, or null.
        for(ElderexMap m : maps) {
            if(m.getUuid().equals(mapUuid)) {
                return m;
            }
        }
        return null;
    }

    @Override
    public ElderexPositionUpdate getLastPositionUpdate(){ return positionProvider.lastPositionUpdate; }
    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start(ElderexStartCallback startCallback) {
        // The callback is stored even when the manager is already started or starting, so it
        // replaces the one a pending startup will call.
        this.startCallback = startCallback;
        if (!started && !starting) {
            // Looper.myLooper() is the calling thread's looper, so start() must be called on a
            // thread that has one; the checker and its 5 s retries then run on that thread.
            if(handler == null) {
                handler = new Handler(Looper.myLooper());
            } else {
                // A checker still waiting for data (started and starting both false) is removed
                // before posting, so repeated start() calls keep only one checker pending.
                handler.removeCallbacks(allDataFetchedChecker);
            }
            handler.post(allDataFetchedChecker);

            // Ask the service to post the logs
            Intent intent = new Intent(context, ElderexIndoorLocationService.class);
            intent.setAction(ElderexIndoorLocationService.ACTION_POST_LOGS);
            // Log posting is requested on every accepted start() call, whether or not startup
            // later succeeds.
            context.startService(intent);
        }
    }

    @Override
    public void stop() {
        // The checker is removed before the started check, so a startup still waiting for data is
        // cancelled even though started is false.
        if(handler != null) handler.removeCallbacks(allDataFetchedChecker);
        if (started) {
            ElderexPositionProvider provider = positionProvider;
            // Polling and the delayed region monitoring start were both posted on the provider's
            // handler, so they are removed there; removing regionMonitorStartTask also cancels
            // monitoring that has not begun yet.
            provider.handler.removeCallbacks(provider.pollingRunnable);
            provider.handler.removeCallbacks(regionMonitorStartTask);
            provider.beaconMonitor.removeEventListener(provider);
            provider.beaconMonitor.stopMonitoring(provider.region);
            if (provider.stepDetector != null) {
                provider.stepDetector.listeners.remove(provider);
                DeviceSensors stepDetector = provider.stepDetector;
                // running mirrors the registration done in allDataFetchedChecker; the flag is
                // cleared and the orientation provider and sensor listener are torn down only when
                // it is set.
                if (stepDetector.running) {
                    stepDetector.running = false;
                    MotionSensor motionSensor = stepDetector.motionSensor;
                    motionSensor.orientationProvider.stop();
                    motionSensor.sensorManager.unregisterListener(motionSensor);
                }
            }
            if (provider.gpsManager == null) {
                provider.gpsManager = new GpsLocationListener(provider.context, provider);
            }
            // GPS is stopped only if it is running, and gpsFixed is cleared together with stopping
            // updates.
            if (provider.gpsManager.running) {
                provider.gpsFixed = false;
                provider.gpsManager.stopUpdates();
                provider.handler.removeCallbacks(provider.pollingRunnable);
            }
            started = false;
        }
    }

    @Override
    public void setBeaconScanningStrategy(ScanningStrategy scanningStrategy) {
        this.scanningStrategy = scanningStrategy;
        // Fall back to a default strategy using the minimum acceptable beacon RSSI
        if(this.scanningStrategy == null) {
            this.scanningStrategy = new ScanningStrategy().setRssiThreshold((int) ILBeacon.MIN_ACCEPTABLE_BEACON_RSSI);
        }
        // Applied to the monitor immediately; allDataFetchedChecker applies the same stored
        // strategy again at startup.
        positionProvider.beaconMonitor.setScanningStrategy(this.scanningStrategy);
    }

    @Override
    public void setLoggingPositionsForAnalyticsEnabled(boolean loggingPositionsForAnalyticsEnabled) {
        positionProvider.setAnalyticsLoggingEnabled(loggingPositionsForAnalyticsEnabled);
    }

    // Allows to set flags from outside of this class
    protected static void putFlag(String flag, boolean value) {
        ElderexIndoorLocationSDK instance = ElderexIndoorLocationSDK.getInstance();
        // Flags are namespaced in the SDK preferences by class name, so "Foo" is stored as
        // "ElderexIndoorLocationManagerFoo". An unset flag reads as false.
        flag = "ElderexIndoorLocationManager" + flag;
        SharedPreferences.Editor editor = instance.preferences.edit();
        editor.putBoolean(flag, value);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // getFlag() sees the new value right away.
        editor.apply();
    }

    protected static boolean getFlag(String flag) {
        ElderexIndoorLocationSDK instance = ElderexIndoorLocationSDK.getInstance();
        flag = "ElderexIndoorLocationManager" + flag;
        return instance.preferences.getBoolean(flag, false);
    }

    /**
     * Register given {@link ElderexRangedBeaconsNotifier}
     *
     * @param rangedBeaconsNotifier the ranged beacons notifier to register
     *
     * @see ElderexRangedBeaconsNotifier
     */
    @Override
    public void setRangedBeaconsNotifier(ElderexRangedBeaconsNotifier rangedBeaconsNotifier) {
        // The list is created on first registration; no duplicate check is made, so registering
        // the same notifier twice adds it twice.
        if (positionProvider.rangedBeaconsNotifiers == null) {
            positionProvider.rangedBeaconsNotifiers = new ArrayList<>();
        }
        positionProvider.rangedBeaconsNotifiers.add(rangedBeaconsNotifier);
    }

    /**
     * Unregister given {@link ElderexRangedBeaconsNotifier}
     *
     * @param rangedBeaconsNotifier the ranged beacons notifier to unregister
     *
     * @return always false
     *
     * @see ElderexRangedBeaconsNotifier
     */
    @Override
    public boolean removeRangedBeaconsNotifier(ElderexRangedBeaconsNotifier rangedBeaconsNotifier) {
        if (positionProvider.rangedBeaconsNotifiers != null) {
            positionProvider.rangedBeaconsNotifiers.remove(rangedBeaconsNotifier);
        }
        return false;
    }

    /**
     * Returns InputStream of the current map overlay asset or null if not available.
     *
     * @return InputStream of the current map overlay asset
     */
    @Override
    public InputStream getCurrentMapOverlayInputStream() {
        // Returns null when there is no current map; otherwise the stream comes from FileStore for
        // the UUID-based file name.
        if(positionProvider != null && positionProvider.map != null) {
            if (positionProvider.map != null) {
                // The overlay file name comes from the map UUID: map "abc" maps to
                // "overlay-abc.png" in the elderex_indoor_location store.
                String filename = "overlay-" + positionProvider.map.getUuid() + ".png";
                return FileStore.openInputStream(positionProvider.context, filename, "elderex_indoor_location");
            }
            return null;
        } else {
            return null;
        }
    }

    public final void buildBeaconLookUpTable() {
        // Entries are loaded from MapParser on every call, and the table is rebuilt from them
        // rather than merged with old contents.
        List<BeaconLookUpTableEntry> table = MapParser.loadBeaconLookUpTableEntries(context);
        // An existing map is cleared and reused rather than replaced, so code holding this
        // reference sees the rebuilt contents.
        if (beaconLookUpTable != null) {
            beaconLookUpTable.clear();
        } else {
            beaconLookUpTable = new ConcurrentHashMap<>();
        }

        // Group the entries by the UUID of their map
        for (BeaconLookUpTableEntry lookUpTableEntry : table) {
            if (beaconLookUpTable.containsKey(lookUpTableEntry.map_uuid)) {
                List<BeaconLookUpTableEntry> entries = beaconLookUpTable.get(lookUpTableEntry.map_uuid);
                if (entries == null) {
                    entries = new ArrayList<>();
                }
                entries.add(lookUpTableEntry);
            } else {
                List<BeaconLookUpTableEntry> entries = new ArrayList<>();
                entries.add(lookUpTableEntry);
                beaconLookUpTable.put(lookUpTableEntry.map_uuid, new ArrayList<>(entries));
            }
        }
    }

    @Override
    public void setTransitionZonesFloorSwitchingEnabled(boolean transitionZonesFloorSwitchingEnabled) {
        if(positionProvider != null) {
            // Stored on the provider as mapMatchingEnabled.
            positionProvider.mapMatchingEnabled = transitionZonesFloorSwitchingEnabled;
        }
    }

    @Override
    public void setUseRectifiedMaps(boolean useRectifiedMaps) {
        this.useRectifiedMaps = useRectifiedMaps;
    }

    @Override
    public void setMotionListener(ElderexMotionMonitorListener motionListener) {
        if(positionProvider != null) {
            positionProvider.motionListener = motionListener;
        }
    }

    @Override
    public void setParticleFilterListener(ElderexParticleFilterListener particleFilterListener) {
        if(positionProvider != null) {
            positionProvider.particleFilterListener = particleFilterListener;
        }
    }

    @Override
    public void setCompassListener(ElderexCompassListener compassListener){
        if(positionProvider != null) {
            positionProvider.compassListener = compassListener;
        }
    }

    @Override
    public void setParticleFilteringEnabled(boolean particleFilteringEnabled) {
        if(positionProvider != null) {
            // Turning the filter on drops the previous filter state
            if (!positionProvider.particleFilterEnabled && particleFilteringEnabled) {
                positionProvider.particleFilter = null;
            }
            positionProvider.particleFilterEnabled = particleFilteringEnabled;
        }
    }

    @Override
    public void setPedestrianDeadReckoningEnabled(boolean pedestrianDeadReckoningEnabled) {
        if(positionProvider != null) {
            positionProvider.stepUpdatesEnabled = pedestrianDeadReckoningEnabled;
        }
    }

    @Override
    public boolean isMoving() {
        return positionProvider != null && positionProvider.moving;
    }

    @Override
    public void setModeOfOperation(int modeOfOperation) {
        Configuration configuration = null;
        // Each call builds a fresh configuration object; for example, 1 selects
        // ModeBleCorrectiveConfiguration, while 3 matches no branch and the provider keeps its
        // current configuration.
        if (modeOfOperation == MODE_STABLE) {
            configuration = new ModeStableConfiguration();
        } else if (modeOfOperation == MODE_BLE_CORRECTIVE) {
            configuration = new ModeBleCorrectiveConfiguration();
        } else if (modeOfOperation == MODE_ATTRACTOR) {
            configuration = new ModeAttractorConfiguration();
        }
        if (configuration != null) {
            positionProvider.configuration = configuration;
        }
    }

    @Override
    public void setAccuracyThreshold(int thresholdMeters) {
        // Applied through a static method of ElderexPositionProvider, not on this instance's
        // provider.
        ElderexPositionProvider.setMinBeaconAccuracy(thresholdMeters);
    }

    @Override
    public void setRssiThreshold(int thresholdRssi) {
        // Like the accuracy threshold, this is set through a static method of
        // ElderexPositionProvider rather than on this manager's provider.
        ElderexPositionProvider.setMinBeaconRssi(thresholdRssi);
    }

    @Override
    public void setAttractorRssiDifferenceThreshold(int threshold) {
        positionProvider.rssiDiffThreshold = threshold;
    }

    @Override
    public void setAttractorChecks(int attractorChecksCount) {
        positionProvider.attractorThreshold = attractorChecksCount;
    }

    @Override
    public void setParticleFilterSpread(double spreadForSpeedMotion, double staticSpread) {
        // The first argument becomes particleMoveFactor (spread while moving) and the second
        // becomes particleNoise (static spread).
        positionProvider.particleMoveFactor = spreadForSpeedMotion;
        positionProvider.particleNoise = staticSpread;
    }

    @Override
    public void setLogger(Logger logger) {
        // Stop the previous logger before replacing it
        if (positionProvider.positionLogger != null) {
            positionProvider.positionLogger.stop();
        }
        // The new logger is only stored and is not started here; passing null just removes the
        // current one.
        positionProvider.positionLogger = logger;
    }

    @Override
    public void setMap(String mapUuid) {
        // Only records the UUID on the provider; no map is loaded or switched in this call.
        positionProvider.mapUuid = mapUuid;
    }

    public final void resetMapData() {
        // maps is cleared and set to null, while beaconLookUpTable is only cleared and stays
        // non-null once it has been built.
        if (maps != null) {
            maps.clear();
            maps = null;
        }
        if(beaconLookUpTable != null) beaconLookUpTable.clear();
        // The map is cleared before resetState(), so the reset runs with no current map.
        positionProvider.map = null;
        positionProvider.resetState();
    }

    private Runnable allDataFetchedChecker = new Runnable() {
        @Override
        public void run() {
            // The SDK instance is looked up on every run, including retries.
            ElderexIndoorLocationSDK sdk = ElderexIndoorLocationSDK.getInstanceIfAvailable(context);

            // Until all data has been fetched, check again every 5 seconds; then start tracking the position.
            if (!sdk.preferences.getBoolean("allDataFetched", false)) {
                // Re-posting this runnable keeps startup waiting; stop() and a repeated start()
                // remove it from the handler.
                handler.postDelayed(this, 5000L);
                return;
            }
            // From here on, further start() calls are ignored until startup succeeds.
            starting = true;

            if (positionProvider != null) {
                positionProvider.resetState();
            }

            positionProvider.resetState();
            // Without a strategy from setBeaconScanningStrategy(), the same default as in that
            // method is built here.
            if (scanningStrategy == null) {
                scanningStrategy = new ScanningStrategy().setRssiThreshold((int) ILBeacon.MIN_ACCEPTABLE_BEACON_RSSI);
            }
            positionProvider.beaconMonitor.setScanningStrategy(scanningStrategy);

            boolean ok;
            // Without an SDK application, sensors, GPS and beacon monitoring are skipped, but ok
            // is true, so startup is still reported as successful.
            if (ElderexIndoorLocationSDK.getApplication() != null) {
                DeviceSensors stepDetector = positionProvider.stepDetector;
                // The provider is added as a step listener at most once across restarts.
                if (!stepDetector.listeners.contains(positionProvider)) {
                    stepDetector.listeners.add(positionProvider);
                }
                if (!stepDetector.running) {
                    // running is set before the sensors are registered; stop() checks it to decide
                    // whether to unregister.
                    stepDetector.running = true;
                    stepDetector.motionSensor = new MotionSensor(stepDetector.context, new MotionListener(stepDetector));
                    MotionSensor motionSensor = stepDetector.motionSensor;
                    motionSensor.orientationProvider.start();
                    boolean primaryRegistered = motionSensor.sensorManager.registerListener(motionSensor,
                            motionSensor.linearAccelerationSensor, motionSensor.sampleInterval);
                    boolean secondaryRegistered = motionSensor.sensorManager.registerListener(motionSensor,
                            motionSensor.gravitySensor, motionSensor.sampleInterval);
                    // Use the fallback sensor only if neither of the others could be registered
                    if (!primaryRegistered && !secondaryRegistered) {
                        motionSensor.sensorManager.registerListener(motionSensor,
                                motionSensor.accelerometer, motionSensor.sampleInterval);
                    }
                }
                positionProvider.beaconMonitor.init(positionProvider.context);
                String proximityUuid = ElderexIndoorLocationSDK.getProximityUuid();
                // GPS is started only when no map is selected, and the start is posted to the
                // provider's handler rather than run here.
                if (positionProvider.map == null) {
                    if (positionProvider.gpsManager == null) {
                        positionProvider.gpsManager = new GpsLocationListener(positionProvider.context, positionProvider);
                    }
                    if (!positionProvider.gpsManager.running) {
                        positionProvider.handler.post(new GpsStartTask(positionProvider));
                    }
                }
                // A null or empty proximity UUID logs an error and leaves ok false, so started
                // stays false, starting stays true and no callback is invoked.
                if (proximityUuid == null || proximityUuid.equals("")) {
                    Log.e(ElderexPositionProvider.TAG,
                            "Proximity UUID not available. Cannot start beacon monitoring for Indoor Location.");
                    ok = false;
                } else {
                    // Beacon monitoring begins 5 s after the start is reported, not immediately;
                    // a stop() before then cancels it.
                    regionMonitorStartTask = new RegionMonitorStartTask(positionProvider, proximityUuid, positionProvider);
                    positionProvider.handler.postDelayed(regionMonitorStartTask, 5000L);
                    ok = true;
                }
            } else {
                ok = true;
            }

            if (ok) {
                started = true;
                starting = false;

                // Tell the user, that the manager started successfully.
                if (!restartAfterUpdate) {
                    if (startCallback != null) startCallback.onSuccess();
                // Otherwise the manager was restarted after a content update
                } else {
                    // The flag is cleared so that the following start reports onSuccess() again.
                    restartAfterUpdate = false;
                    if (startCallback != null) startCallback.onRestartedAfterContentAutoUpdated();
                }
            }
        }
    };

}
