/*
 * Turns BLE beacon ranging, GPS readings and step and motion events into position updates on
 * indoor maps for the manager's delegate. Each ranging batch runs on one worker thread. There,
 * ranged beacons are merged into a shared list guarded by its own lock, stale ones are dropped and
 * the map may be switched; the follow-up step then picks attractor or centroid positioning.
 * Centroid results are smoothed, passed through a step-driven particle filter and snapped to the
 * navigation graph with a jump hold-off, then logged and posted to the handler, which delivers the
 * position callbacks. GPS takes over when beacon positions go stale, which polling checks every
 * five seconds.
 */
package com.elderex.indoorlocation.implementation;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.elderex.beacon.Region;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconSecurityManager;
import com.elderex.beacon.monitor.EventListener;
import com.elderex.beacon.monitor.UBeaconMonitor;
import com.elderex.indoorlocation.Configuration;
import com.elderex.indoorlocation.ModeStableConfiguration;
import com.elderex.indoorlocation.ElderexCompassListener;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.ElderexMotionMonitorListener;
import com.elderex.indoorlocation.ElderexParticleFilterListener;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.ElderexPosition;
import com.elderex.indoorlocation.ElderexPositionUpdate;
import com.elderex.indoorlocation.ElderexStep;
import com.elderex.indoorlocation.implementation.centroid.ElderexCentroidPositionCalculator;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.map.ElderexMap;
import com.elderex.indoorlocation.implementation.particle.ElderexParticle;
import com.elderex.indoorlocation.implementation.util.ForegroundBackgroundStateMonitor;
import com.elderex.indoorlocation.logger.Logger;
import com.elderex.indoorlocation.logger.PositionLog;
import com.elderex.indoorlocation.obfuscated.AttractorParameters;
import com.elderex.indoorlocation.obfuscated.DeviceSensors;
import com.elderex.indoorlocation.obfuscated.GeoMath;
import com.elderex.indoorlocation.obfuscated.GpsLocationListener;
import com.elderex.indoorlocation.obfuscated.MapParser;
import com.elderex.indoorlocation.obfuscated.ParticleFilter;
import com.elderex.indoorlocation.obfuscated.PositionLogger;
import com.elderex.indoorlocation.obfuscated.ConfigFetcher;
import com.elderex.indoorlocation.obfuscated.LastKnownLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Made to take care of BLE beacons and GPS for positioning.
 */
public class ElderexPositionProvider
        implements
        EventListener,
        ElderexMotionMonitorListener,
        GpsLocationListener.GpsCallback {
    /**
     * Log tag, also used by GpsStartTask when GPS is unsupported.
     */
    static final String TAG = ElderexPositionProvider.class.getCanonicalName();

    /**
     * Raised by snapToNavigablePoint for each improbable path jump. When it reaches the configured
     * hold-off maximum, the position jumps to lastPoint and the count returns to 0; any normal
     * move also zeroes it.
     */
    private int jumpHoldOffCount = 0; // counter for filtering incidents of sudden magnitude position changes
    /**
     * filterPosition restarts the filter at lastPoint on the 11th step-less call in a row;
     * resetParticleFilter also zeroes it.
     */
    private int noParticleUpdateCount = 0; // counter incremented when no steps have been detected since the last filtering
    /**
     * With a known lastPoint, onLocation skips accurate readings while this is below 4, so the
     * fifth in a row is used. Each inaccurate reading after beacon positioning has begun takes one
     * back before GPS is released.
     */
    private int gpsHoldCount = 0; // counter for filtering out short-time interferences from GPS location
    /**
     * Counts rounds whose strongest usable beacon is weaker than -75; above 5 it enables the
     * outdoor GPS fallback in computePosition.
     */
    private int weakBeaconCount = 0; // counter for weak beacons detected
    private float speed = 0.0f; // current speed reported by the motion monitor
    /**
     * Set by computePosition when no beacon survives selection or the distance check; while true,
     * onStepDetected may dead-reckon even if beacons were seen in the last 2 s.
     */
    private boolean beaconsStale = false; // beacons detected too weak to position using them

    /**
     * Also decides whether snapToNavigablePoint filters beacon positions and whether resetState
     * drops the filter.
     */
    boolean particleFilterEnabled = true; // switches particle filter use
    boolean stepUpdatesEnabled = true; // switches position change on step detection
    /**
     * While true, BeaconRangingTask skips map detection and computePosition computes but does not
     * publish; resetPollingCycle clears it when it stops GPS.
     */
    boolean gpsFixed = false; // set while GPS locations are used for positioning
    boolean mapMatchingEnabled = false;
    private boolean analyticsLoggingEnabled = false;
    boolean moving = false; // movement detected by motion monitor

    /**
     * 0 means no beacon position yet. startGpsUpdates and onLocation treat that case specially,
     * and isLocationStale sees it as older than any cutoff.
     */
    private long lastBeaconTimeMillis = 0L; // when was the last beacon based position computed?
    /**
     * Compared with 10 s and 15 s limits in BeaconRangingTask.onPostExecute, where beacons can
     * take back over from GPS.
     */
    private long lastGpsTimeMillis = 0L; // when was the last GPS location used?

    Context context; // application context
    ParticleFilter particleFilter;
    /**
     * Created on first use as a single worker, so ranging, attractor and centroid tasks run one
     * after another in submission order.
     */
    private ExecutorService executor;
    /**
     * Container for raw ranged beacons from monitor.
     */
    private final ArrayList beacons = new ArrayList();
    /**
     * Its candidate and confirmation counters are zeroed whenever changeMapIfNeeded switches map.
     */
    private final MapParser mapDetector = new MapParser();
    /**
     * List of recent positions in the order of time.
     */
    private ArrayList<ElderexPosition> recentPositions;

    /**
     * Null until changeMap finds a map, and resetState clears it. Many methods catch the
     * NullPointerException that follows if it is cleared while they run.
     */
    ElderexMap map; // currently used map
    Configuration configuration;      // SDK configuration
    UBeaconMonitor beaconMonitor;   // BLE monitor
    /**
     * Set by RegionMonitorStartTask; rangedBeacons drops any batch whose region id differs from
     * this one.
     */
    Region region;  // currently monitored map region
    /**
     * Source of the delegate, the map list and the beacon look-up table.
     */
    ElderexIndoorLocationManager indoorLocationManager; // superior object

    private final ForegroundBackgroundStateMonitor foregroundMonitor;   // application foreground-background monitor

    // SDK inner libs
    private ConfigFetcher fuzzyController;             // fuzzy logic engine weighting beacons by their RSSI
    /**
     * Created on first use by startGpsListener, resetPollingCycle or getGpsListener; its running
     * flag decides whether GPS is started or stopped.
     */
    GpsLocationListener gpsManager;                 // GPS tracker
    /**
     * Supplies the queued steps that filterPosition consumes, plus the moving and
     * stepDetectionAvailable flags that smoothPoint and snapToNavigablePoint check.
     */
    public DeviceSensors stepDetector;     // step and direction detector
    private PositionLogger analyticsLogger;
    Logger positionLogger;
    /**
     * For example, strongest -60 and second -66 differ by 6, so the strongest beacon's position is
     * used; -60 against -63 gives no position in that round.
     */
    int rssiDiffThreshold = 5; // minimal RSSI difference between the two strongest beacons for the attractor to pick the strongest one
    private int attractorCounter = 0; // counter used to validate Beacon Attractor state change
    /**
     * With 2, the first round for a new leading beacon only sets the counter to 1. The second
     * gives 2 and publishes, then the counter restarts at 0, so a steady beacon publishes every
     * second round.
     */
    int attractorThreshold = 2; // number of consecutive attractions needed to validate the attractor
    private String attractorBeaconAddress = null; // address of the beacon by which the attractor mechanics is attracted

    /**
     * Baseline for the change checks in notifyPositionUpdate; onStepDetected needs it set and not
     * from GPS.
     */
    ElderexPositionUpdate lastPositionUpdate;
    /**
     * Handed to map detection as the current map uuid.
     */
    String mapUuid; // map uuid handed to the map detection
    /**
     * Holds the raw beacon centroid, the filtered GPS point or the dead-reckoned point. It is also
     * the fallback target for filter restarts and rejected jumps.
     */
    private ElderexPoint lastPoint; // last position before filtering
    private ElderexPoint lastNavigablePoint; // last position after filtering to navigable position
    /**
     * Accuracy of the last GPS reading, reset to 100. GPS updates carry it, and it is compared
     * with the maximum GPS error to let beacons take over.
     */
    private float lastAccuracy = 100.0f;
    /**
     * Created in the constructor, so it posts to the constructing thread's looper; position, map,
     * movement and ranged-beacon callbacks are delivered there.
     */
    Handler handler; // handler of the creating thread
    ElderexParticleFilterListener particleFilterListener; // listener for particle updates

    ElderexCompassListener compassListener; // listener for compass azimuth updates
    ElderexMotionMonitorListener motionListener; // listener for the implementations, does not complain if not present
    /**
     * When null or empty, notifyRangedBeacons skips copying beacons.
     */
    ArrayList rangedBeaconsNotifiers; // container for delegates listening to raw ranged beacons
    /**
     * Every 5 s it checks isLocationStale. Once stale, it starts GPS and stops reposting itself
     * until schedulePolling or resetPollingCycle queues it again.
     */
    Runnable pollingRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLocationStale()) {
                startGpsListener();
            } else
                handler.postDelayed(this, 5000L);
        }
    };
    private ArrayList pendingBeacons = new ArrayList();
    /**
     * Particle spread in metres is particleMoveFactor times speed plus particleNoise, converted to
     * pixels by the map. At 1.0 m/s that is 0.3 * 1.0 + 0.15 = 0.45 m; at rest it is 0.15 m.
     */
    double particleMoveFactor = 0.3;
    double particleNoise = 0.15;

    /**
     * Maps an RSSI to a beacon weight through the fuzzy engine. Any RSSI above -35 is clamped to
     * -35, so all stronger signals get the same weight. A NaN output falls back to the output
     * maximum, and the result is 0 without a fuzzy controller. Input and output are static fields
     * of ConfigFetcher, so every caller shares one engine state.
     */
    private double getBeaconWeight(double arg) {
        if (fuzzyController != null) {
            if (arg > -35.0)
                arg = -35.0;
            ConfigFetcher.rssiInput.setInputValue(arg);
            ConfigFetcher.fuzzyEngine.process();
            if (!Double.valueOf(ConfigFetcher.rssiOutput.getOutputValue()).isNaN())
                return ConfigFetcher.rssiOutput.getOutputValue();
            else
                return ConfigFetcher.rssiOutput.getMaximum();
        } else
            return 0;
    }

    /**
     * Constructor.
     *
     * @param manager        -      indoor location manager
     * @param configuration  -      configuration of the IL solution
     */
    ElderexPositionProvider(ElderexIndoorLocationManager manager, ModeStableConfiguration configuration){
        this.indoorLocationManager = manager;
        this.context = indoorLocationManager.context;
        this.configuration = configuration;
        fuzzyController = new ConfigFetcher();
        recentPositions = new ArrayList<>();
        beaconMonitor = UBeaconMonitor.getInstance(context);
        // A no-argument Handler binds to the current thread's looper, so the provider must be
        // built on a thread that has one, such as the main thread.
        handler = new Handler();
        stepDetector = new DeviceSensors(context);

        // Restores the persisted flag that setAnalyticsLoggingEnabled writes.
        this.analyticsLoggingEnabled = ElderexIndoorLocationManager.getFlag("loggingPositionsForAnalyticsEnabled");

        this.foregroundMonitor = new ForegroundBackgroundStateMonitor(this.context, new ForegroundBackgroundStateMonitor.EventListener() {
            @Override
            public void onStateChanged(int state) {
                // On STATE_FOREGROUND the last navigable point is dropped and the filter restarts at
                // lastPoint, so the next update is not jump-checked against an older position.
                // Other states are ignored.
                switch (state) {
                    case ForegroundBackgroundStateMonitor.STATE_FOREGROUND:
                        clearNavigablePoint();
                        resetParticleFilter(lastPoint);
                        break;
                    case ForegroundBackgroundStateMonitor.STATE_BACKGROUND:
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Resets all indoor location data.
     */
    final void resetState() {
        // Clears all position tracking so the next fix starts fresh. The beacon list is cleared
        // under its own lock, which removeStaleBeacons, notifyRangedBeacons and the ranging merge
        // and map fill also take. The particle filter is dropped only while particle filtering is
        // enabled.
        lastPoint = null;
        lastNavigablePoint = null;
        jumpHoldOffCount = 0;
        attractorCounter = 0;
        attractorBeaconAddress = null;
        synchronized (beacons) {
            beacons.clear();
        }
        recentPositions.clear();
        if (this.particleFilterEnabled && (particleFilter != null))
            particleFilter = null;
        // Callers such as changeMapIfNeeded set the next map right after, through changeMap.
        map = null;
    }

    final void changeMap(String mapUuid) {
        // A null or empty uuid posts mapChanged with null and level 0; an unknown uuid leaves map
        // null and posts nothing.
        if ((mapUuid != null) && (!mapUuid.equals(""))) {
            map = findMap(mapUuid);
            if (map != null) {
                map.setUuid(mapUuid);
                int level = map.getLevel();
                // Posted so the delegate hears mapChanged on the handler thread.
                handler.post(new MapChangedNotifier(this, mapUuid, level));
            }
        } else {
            handler.post(new MapChangedNotifier(this, null, 0));
        }
    }

    public void onMonitorReady() {
    }

    public void enteredRegion(final Region region) {
    }

    /**
     * Beacon range signal
     * @param region  - monitored region
     * @param uBeacons - list of received beacons
     */
    public void rangedBeacons (Region region, final List<UBeacon> uBeacons) {
        // region must be set before ranging starts, or this comparison throws a
        // NullPointerException.
        if (!region.getUniqueId().equals(this.region.getUniqueId())) return;

        BeaconRangingTask beaconRangingTask = new BeaconRangingTask();
        // Each batch becomes a task on the single worker, so batches are processed one at a time
        // in arrival order.
        beaconRangingTask.executeOnExecutor(getExecutor(), uBeacons);
    }

    public void exitedRegion(Region region) {
    }

    /**
     * Searches for ElderexMap in manager, if no maps are available there, the method tries to find
     * one from cache. If that does not produce result, a null value is returned.
     *
     * @param  mapUuid mapUuid to search for
     * @return         found map
     */
    private ElderexMap findMap(String mapUuid) {
        // When the manager holds a list, only it is searched; an unmatched uuid gives null without
        // trying the cache.
        if (indoorLocationManager.maps != null) {
            for (ElderexMap map : indoorLocationManager.maps) {
                if (map.getUuid().equals(mapUuid))
                    return map;
            }
            return null;
        } else {
            // The cached map is returned at once while MapListLoader runs on a new thread with the
            // manager.
            ElderexMap map = MapParser.loadMap(context, mapUuid);
            Thread thread = new Thread(new MapListLoader(indoorLocationManager));
            thread.start();
            return map;
        }
    }

    /**
     * Creates position update (ElderexPositionUpdate) using given arguments
     *
     * @param geoPos    -   position to create the update from
     * @param source    -   source of position calculation
     * @param beacons   -   list of beacons used to calculate position
     *
     * @return position update
     */
    private ElderexPositionUpdate createPositionUpdate(ElderexPosition geoPos, int source, List<ILBeacon> beacons) {
        try {
            ElderexPoint cartPos = geoPos.getCartesianCoordinates();
            // Snapping may run the particle filter and the jump hold-off; a null result drops the
            // whole update.
            ElderexPoint navPos = snapToNavigablePoint(cartPos, source, (beacons != null) ? beacons.size() : 0);
            if (navPos == null)
                return null;
            ElderexPosition navPosition = new ElderexPosition(navPos, this.map.getGeoCoordinates(navPos), this.map.getLevel(), this.map.getExternalLevelId());
            // The snapped point joins the last-three history before averaging, so the average
            // includes it. For example, history x values 2, 4 and 9 average to 5, and that point
            // is then snapped again.
            addRecentPosition(navPosition);
            ElderexPoint cartesianCoordinatesSmoothed = this.map.getClosestNavigablePointFromPosition(getAveragePoint(this.recentPositions)) ;
            ElderexPosition closestNavigablePosition = new ElderexPosition(cartesianCoordinatesSmoothed, this.map.getGeoCoordinates(cartesianCoordinatesSmoothed), this.map.getLevel(), this.map.getExternalLevelId());

            ElderexZone closestZone = this.map.closestZone(navPos);
            // The closest beacon is sought among all ranged beacons, not only those used for this
            // position.
            ILBeacon closestBeacon = this.findClosestBeacon(navPos, new ArrayList(this.beacons));

            List zones = this.map.getZonesForPosition(navPosition.getCartesianCoordinates());

            return new ElderexPositionUpdate(geoPos, closestNavigablePosition, navPosition, closestBeacon, closestZone, zones, new Date(), source, calculateProbability());
        }
        catch(NullPointerException e)
        {
            Log.e(TAG, "Position update creation faiuled: ElderexMap instance became null");
            return null;
        }
    }

    /**
     * Maps the strongest ranged RSSI to 2 / signalError. Above -40 gives 2.0, -52 gives 0.5 and so
     * 4.0, and -68 gives 10.0; -70 or weaker, or no beacons, gives 20.0.
     */
    private double calculateProbability() {
        double signalError = 0.1;
        if (this.beacons.size() > 0) {
            double rssi = ((ILBeacon) MapParser.sortByRssi(new ArrayList(this.beacons)).get(0)).getRssi();
            if (rssi > -40.0) {
                signalError = 1.0;
            } else if (rssi > -50.0) {
                signalError = 0.8;
            } else if (rssi > -55.0) {
                signalError = 0.5;
            } else if (rssi > -60.0) {
                signalError = 0.4;
            } else if (rssi > -65.0) {
                signalError = 0.3;
            } else if (rssi > -70.0) {
                signalError = 0.2;
            } else if (rssi > -75.0) {
                signalError = 0.1;
            }
        }
        return  2.0 / signalError;
    }

    /*
     *
     * Filters beacons to ensure that only usable ones are left, then limits the list size to four,
     * in order to minimize CPU overhead.
     *
     * @param beacons of ranged {@link com.elderex.indoorlocation.implementation.ILBeacon} objects
     *
     * @return a list with valid beacons inside
     *
     */
    private static ArrayList selectBeaconsForPositioning (List beacons) {
        // Every input beacon's validation flag is rewritten. Trimming drops from the end, so
        // callers that sort by RSSI first keep the four strongest.
        ArrayList beaconList = new ArrayList();
        int i = 0;
        while (i < beacons.size()) {
            ILBeacon beacon = (ILBeacon)beacons.get(i);
            if (ILBeacon.isBeaconValidForPositionCalculation(beacon)) {
                beacon.isValidatedForPositionCalculation(true);
                beaconList.add(beacon);
            }
            else
                beacon.isValidatedForPositionCalculation(false);
            i++;
        }
        while (beaconList.size() > 4)
            beaconList.remove(beaconList.size() - 1);
        return beaconList;
    }

    /**
     * Positions particles according to the steps taken and position provided, effectively returning
     * a position that might have been just one of them.
     *
     * @param cartesianCoordinates of position provided by BLE beacons
     *
     * @return ElderexPoint calculated by the particle filter
     */
    private ElderexPoint filterPosition (ElderexPoint cartesianCoordinates) throws NullPointerException {
        // Order matters. Steps move the particles first, then update takes the measured point,
        // resampling spreads them by the current speed, and the estimate is pushed out of
        // non-walkable zones.
        try {
            // A missing filter starts at the measured point.
            if (particleFilter == null)
                resetParticleFilter(cartesianCoordinates);
            ArrayList steps = new ArrayList(this.stepDetector.getSteps());
            if (steps.size() > 0) {
                noParticleUpdateCount = 0;
                moveParticles(steps);
                steps.clear();
            } else {
                noParticleUpdateCount++;
                // On the 11th step-less call in a row, the filter restarts at lastPoint and
                // lastPoint is returned, ignoring this measurement.
                if (noParticleUpdateCount > 10) {
                    clearNavigablePoint();
                    resetParticleFilter(lastPoint);
                    return lastPoint;
                }
            }
            repositionParticles();
            particleFilter.update(cartesianCoordinates);
            // Spread uses the speed stored by onSpeedChanged, so faster walking resamples wider.
            particleFilter.resample(this.map.convertMetersDistanceToPixels(particleMoveFactor * this.speed + particleNoise));
            repositionParticles();
            ElderexPoint p = this.map.movePointOutsideNonWalkableZones(particleFilter.computeEstimate());
            // Stored so the next moveParticles chain starts from this estimate.
            particleFilter.estimate = p;
            return p;
        } catch(NullPointerException e) {
            Log.e(TAG, "Particle filtering failed: ElderexMap instance became null");
            // Without a map, the measurement is returned unfiltered.
            return cartesianCoordinates;
        }
    }

    /**
     * Iterates through steps performed in order of their appearance. Start point is the last estimate
     * of the particle filter, and every next step is based on the the position calculated
     * from previous step.
     *
     * @param steps - list of steps to be offset
     */
    private void moveParticles (ArrayList steps) {
        // Every particle shifts by the same delta, so the cloud keeps its shape. For example, a
        // 0.7 m step at 90 degrees offsets the start; the end is pushed out of non-walkable zones,
        // and the next step starts from that end. A step whose offset fails is skipped.
        ElderexPoint start = this.particleFilter.estimate;
        for (int i = 0; i < steps.size(); i++) {
            ElderexStep step = (ElderexStep) steps.get(i);
            ElderexPoint end = offsetPoint(start, step.length, step.azimuth);
            if (end != null) {
                end = this.map.movePointOutsideNonWalkableZones(end);
                double dx = end.x - start.x;
                double dy = end.y - start.y;
                // The particle list's own monitor is held while shifting.
                synchronized (particleFilter.particles) {
                    Iterator it = particleFilter.particles.iterator();
                    while (it.hasNext()) {
                        ((ElderexParticle) it.next()).point.move(dx, dy);
                    }
                    start = end;
                }
            }
        }
    }

    /**
     * Calculates the closest beacon to given position.
     *
     * @param aPosition - position, the distance to which the beacons are compared
     * @param aList - list of {@link com.elderex.indoorlocation.implementation.ILBeacon} objects to be checked
     *
     * @return ILBeacon beacon found to be the closest or null
     */
    private synchronized ILBeacon findClosestBeacon (ElderexPoint aPosition, ArrayList aList) {
        // Beacons without a position are skipped and ties keep the earlier beacon; an empty or
        // positionless list gives null.
        double distance = Double.POSITIVE_INFINITY;
        ILBeacon closestBeacon = null;
        for (ILBeacon beacon : (ArrayList<ILBeacon>)aList) {
            if (beacon.getPosition() == null) continue;
            double dist = GeoMath.cartesianDistance(aPosition, beacon.getPosition());
            if (dist < distance) {
                closestBeacon = beacon;
                distance = dist;
            }
        }
        return closestBeacon;
    }

    /**
     * Fits given 2D point to a navigable point.
     *
     * @param aPoint      - point to fit
     * @param source      - origin of the position update
     * @param beaconsUsed - number of beacons used to calculate the point
     *
     * @return navigable point or null
     */
    private ElderexPoint snapToNavigablePoint (ElderexPoint aPoint, int source, int beaconsUsed) {
        try {
            // Without a navigation graph there is nothing to snap to, so null is returned and the
            // update is dropped.
            if (this.map.getNavigationGraph() == null) return null;

            ElderexPoint newPos = this.map.getClosestNavigablePointFromPosition(aPoint);

            // Attractor mode returns the plain snap, skipping filtering, the jump check,
            // lastNavigablePoint and the particle listener.
            if (configuration.getAttractorModeFlag()) {
                return newPos;
            }

            // origin 0: position calculated from beacons
            if (this.particleFilterEnabled && (source == ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS)) {
                // Only beacon updates are filtered, and only while steps can be detected.
                if (this.stepDetector.stepDetectionAvailable) {
                    newPos = this.map.getClosestNavigablePointFromPosition(filterPosition(aPoint));
                    if ((this.map != null) && this.map.isRectified()) {
                        // With more than one beacon, a filtered point farther than the configured
                        // improbable distance from the raw point discards the filter. The snap of
                        // lastPoint is used, the filter restarts there, and the method returns
                        // without notifying the particle listener.
                        if ((beaconsUsed > 1) && GeoMath.geoDistance(this.map.getGeoCoordinates(newPos).toRadians(), this.map.getGeoCoordinates(aPoint).toRadians()) > configuration.getImprobableDistanceBetweenFilteredUpdateAndBleUpdate()) {
                            newPos = this.map.getClosestNavigablePointFromPosition(this.lastPoint);
                            resetParticleFilter(newPos);
                            this.jumpHoldOffCount = 0;
                            this.lastNavigablePoint = newPos;
                            return newPos;
                        }
                    }
                }
                else if (this.particleFilterEnabled) {
                    resetParticleFilter(newPos);
                }
            }
            // The jump check needs a rectified map, a previous navigable point and a changed
            // position. Path length is summed as geographic distance between consecutive graph
            // points.
            if (!(newPos == null || (!this.map.isRectified()) || this.lastNavigablePoint == null)) {
                if (!this.lastNavigablePoint.equals(newPos)) {
                    ArrayList steps = (ArrayList) this.map.getPathForPoints(this.lastNavigablePoint, newPos);
                    if (steps != null) {
                        double length = 0.0d;
                        for (int i = 0; i < steps.size() - 1; i++) {
                            ElderexPoint currentPos = (ElderexPoint) steps.get(i);
                            if (i + 1 <= steps.size()) {
                                ElderexPoint nextPos = (ElderexPoint) steps.get(i + 1);
                                length += GeoMath.geoDistance(this.map.getGeoCoordinates(currentPos).toRadians(), this.map.getGeoCoordinates(nextPos).toRadians());
                            }
                        }
                        // Example with improbable jump 10, hold-off maximum 3 and path length 15:
                        // the first two such rounds advance only one hop along the path. The third
                        // resets the count and snaps lastPoint, which for beacon updates is
                        // already the new raw centroid.
                        if (length > configuration.getImprobableJump()) {
                            this.jumpHoldOffCount++;
                            if (this.jumpHoldOffCount < configuration.getHoldOffCounterMax()) {
                                // steps.get(1) is the first hop after the starting point; a
                                // single-point path stays put.
                                if (steps.size() > 1)
                                    newPos = (ElderexPoint) steps.get(1);
                                else
                                    newPos = (ElderexPoint) steps.get(0);
                            }
                            else {
                                this.jumpHoldOffCount = 0;
                                newPos = this.map.getClosestNavigablePointFromPosition(this.lastPoint);
                            }
                            // The filter restarts at the held or snapped point.
                            resetParticleFilter(newPos);
                        }
                        else {
                            this.jumpHoldOffCount = 0;
                        }
                    }
                    else {
                        this.jumpHoldOffCount = 0;
                    }
                }
            }

            // Becomes the baseline for the next jump check.
            this.lastNavigablePoint = newPos;
            if (this.particleFilterListener != null) {
                // The listener gets a snapshot of the particles.
                List list = new ArrayList();
                Iterator it = this.particleFilter.particles.iterator();
                while (it.hasNext()) {
                    list.add(it.next());
                }
                this.particleFilterListener.didUpdateParticles(list);
            }
            return newPos;
        }
        catch(NullPointerException e)
        {
            Log.e(TAG, "Fitting to navigable point failed: ElderexMap became null");
            return null;
        }
    }

    /**
     * Creates the particle filter or resets the existing one.
     *
     * @param cartesianCoordinates - new particle filter position
     */
    private void resetParticleFilter(ElderexPoint cartesianCoordinates) {
        // Zeroing the step-less counter gives a restarted filter a fresh 10-round allowance.
        // Spread follows the same speed formula as resampling.
        this.noParticleUpdateCount = 0;
        try {
            if (particleFilter == null) {
                particleFilter = new ParticleFilter(cartesianCoordinates, this.map.convertMetersDistanceToPixels(particleMoveFactor * this.speed + particleNoise));
            } else {
                particleFilter.reset(cartesianCoordinates, this.map.convertMetersDistanceToPixels(particleMoveFactor * this.speed + particleNoise));
            }
            // New particles may land in non-walkable zones, so they are moved out right away.
            repositionParticles();
        }
        catch(NullPointerException e)
        {
            // Without a map, the filter is left as it was, possibly still null.
            Log.e(TAG, "Resetting particle filter failed: ElderexMap instance became null");
        }
    }

    /**
     * This method makes sure that no particle is positioned in an uninhabitable space.
     */
    private void repositionParticles() {
        // Only particles inside a non-walkable zone are moved; the others keep their place.
        Iterator it = particleFilter.particles.iterator();
        while (it.hasNext()) {
            ElderexParticle particle = (ElderexParticle) it.next();
            if (this.map.isInsideNonWalkableZone(particle.getPoint()))
                particle.point = this.map.movePointOutsideNonWalkableZones(particle.getPoint());
        }
    }

    /**
     * Method smoothing out the position transition. Does nothing if step detection is unavailable.
     *
     * @param end   -   calculated end of position transition
     * @param start -   last point before transition
     *
     * @return smoothed position to where this transition should lead
     */
    private ElderexPoint smoothPoint(ElderexPoint end, ElderexPoint start) {
        // Example with start (0, 0) and end (10, 0). When the detector reports no movement, the
        // result is start plus 0.2 * 0.6 = 12% of the change, (1.2, 0). When moving and the
        // distance exceeds the improbable jump, it is 20%, (2, 0); otherwise it is (10, 0).
        // Without a start or step detection, end is returned.
        if ((start != null) && (this.stepDetector.stepDetectionAvailable)) {
            // -1 marks an unknown distance, kept when the map is missing or unrectified or the
            // distance is null; its absolute value 1 is then compared with the improbable jump.
            double distance = -1.0d;
            try {
                if (((this.map != null) && this.map.isRectified()) && (GeoMath.geoDistance(this.map.getGeoCoordinates(start).toRadians(), this.map.getGeoCoordinates(end).toRadians()) != null)) {
                    distance = GeoMath.geoDistance(this.map.getGeoCoordinates(start).toRadians(), this.map.getGeoCoordinates(end).toRadians());
                }
            } catch(NullPointerException e) {
                // distance stays unknown
            }
            if ((!this.stepDetector.moving)) {
                return new ElderexPoint(start.x + (((end.x - start.x) * 0.2d) * 0.6d), start.y + (((end.y - start.y) * 0.2d) * 0.6d));
            }
            if (Math.abs(distance) > configuration.getImprobableJump())
                return new ElderexPoint(start.x + ((end.x - start.x) * 0.2d), start.y + ((end.y - start.y) * 0.2d));
        }
        return end;
    }

    /**
     * Average position from last 3 positions
     *
     * @param positions list of positions to get average position from
     *
     * @return average point or null if there are no recent positions
     */
    private final ElderexPoint getAveragePoint(List positions) {
        double sumX = 0.0d;
        double sumY = 0.0d;
        ElderexPoint average = null;
        // Averages the recentPositions field, which holds up to three positions; with none, it
        // returns null.
        if (this.recentPositions.size() > 0) {
            for(int i = 0; i < this.recentPositions.size(); i++) {
                sumX += this.recentPositions.get(i).getCartesianCoordinates().x;
                sumY += this.recentPositions.get(i).getCartesianCoordinates().y;
            }
            average = new ElderexPoint(sumX / this.recentPositions.size(), sumY / this.recentPositions.size());
        }
        return average;
    }

    @Override
    public final void onLocation(Location location) {
        // Null readings, such as a missing last known location, are ignored.
        if (location == null) return;

        // Stored before any filtering, so rejected readings still update the accuracy used
        // elsewhere.
        lastAccuracy = location.getAccuracy();

        // An inaccurate reading once beacon positioning has begun takes one from the hold count,
        // or releases GPS when the count is already 0. Before any beacon position, inaccurate
        // readings are still used.
        if (!(location.getAccuracy() < configuration.getMaxGpsError()) && lastBeaconTimeMillis != 0L) {
            if (gpsHoldCount > 0) {
                gpsHoldCount--;
                return;
            }
            gpsFixed = false;
            return;
        }
        // With a known position, accurate readings are held back while the count is below 4, so
        // four are absorbed and the fifth is used.
        if (gpsHoldCount < 4 && lastPoint != null) {
            gpsHoldCount++;
            return;
        }
        // Without a position, the reading is taken at once and the count set to 4, so later
        // readings pass until an inaccurate one lowers it.
        if (lastPoint == null)
            gpsHoldCount = 4;
        ElderexCoordinates2D coordinates = new ElderexCoordinates2D(location.getLatitude(), location.getLongitude(), false);
        // Only an inaccurate reading before any beacon position leaves gpsFixed clear.
        if (!gpsFixed && lastBeaconTimeMillis != 0L || !gpsFixed && location.getAccuracy() < configuration.getMaxGpsError()) {
            gpsFixed = true;
        }
        // On rectified maps, the reading passes through the particle filter. If the result drifts
        // beyond the improbable distance from the reading, the raw point is used and the filter
        // restarts there.
        if ((this.map != null) && this.map.isRectified()) {
            ElderexPoint cartesianCoordinates = this.map.getCartesianCoordinates(coordinates.toRadians());
            this.lastPoint = filterPosition(cartesianCoordinates);
            if (GeoMath.geoDistance(this.map.getGeoCoordinates(this.lastPoint).toRadians(), coordinates.toRadians()) > configuration.getImprobableDistanceBetweenFilteredUpdateAndBleUpdate()) {
                this.lastPoint = cartesianCoordinates;
                resetParticleFilter(this.lastPoint);
            }
            coordinates = this.map.getGeoCoordinates(this.lastPoint);
        }

        final ElderexCoordinates2D finalCoordinates = coordinates;
        // The GPS update has no cartesian point, level 0 and no zones, and passes lastAccuracy
        // where beacon updates pass calculateProbability.
        handler.post(new Runnable() {
            public void run() {
                ElderexPosition position = new ElderexPosition(null, finalCoordinates, 0, null);
                // origin 2: GPS
                logPosition(GeoMath.round(position.getGeographicalCoordinates().getLatitude(), 6),
                        GeoMath.round(position.getGeographicalCoordinates().getLongitude(), 6),
                        ElderexPositionUpdate.UPDATE_ORIGIN_GPS, new int[0]);
                notifyPositionUpdate(new ElderexPositionUpdate(position, position, position, null, null, new ArrayList(), new Date(), ElderexPositionUpdate.UPDATE_ORIGIN_GPS, lastAccuracy));
                if (map != null) {
                    // With a map present, this resets state, clears the map and posts mapChanged
                    // with null, since a null uuid never triggers the border-zone check.
                    changeMapIfNeeded(null);
                }
            }
        });
        // Set at once, before the posted notification runs.
        this.lastGpsTimeMillis = System.currentTimeMillis();
    }

    final void setAnalyticsLoggingEnabled(boolean enabled) {
        this.analyticsLoggingEnabled = enabled;
        // The flag is persisted so the constructor restores it.
        ElderexIndoorLocationManager.putFlag("loggingPositionsForAnalyticsEnabled", enabled);
    }

    /**
     * Writes a static field of ILBeacon, so it affects every validity check in the process, not
     * just this provider.
     */
    static void setMinBeaconAccuracy(int accuracy) {
        ILBeacon.MIN_ACCEPTABLE_BEACON_ACCURACY = accuracy;
    }

    static void setMinBeaconRssi(int rssi) {
        ILBeacon.MIN_ACCEPTABLE_BEACON_RSSI = rssi;
    }

    private void addRecentPosition(final ElderexPosition position) {
        // Keeps the last three positions; a fourth add removes the oldest at index 0.
        synchronized(recentPositions) {
            recentPositions.add(position);
            if (recentPositions.size() > 3)
                recentPositions.remove(0);
        }
    }

    @Override
    public final void onGpsEvent(int event) {
        // Only the started event matters; other GPS status events are ignored.
        if (event == GpsStatus.GPS_EVENT_STARTED) {
            startGpsUpdates();
        }
    }

    final void startGpsUpdates() {
        // Replays the last known location into onLocation only before any beacon position and only
        // with fine location permission.
        if (lastBeaconTimeMillis == 0 && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onLocation(LastKnownLocation.getLastKnownLocation(context));
        }
    }

    // checks only the first zone of the oldest recent position
    private boolean isInTransitionZone () {
        if ((this.recentPositions == null) || this.recentPositions.size() <= 0) {
            return false;
        }
        // A missing map or zone list counts as not being in a transition zone.
        try {
            Iterator it = this.map.getZonesForPosition(this.recentPositions.get(0).getCartesianCoordinates()).iterator();
            if (it.hasNext() && ((com.elderex.indoorlocation.ElderexZone) it.next()).getTags().contains("transition")) {
                return true;
            }
            return false;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Calculates the offset point using current map and given arguments
     *
     * @param startPoint    -   point to calculate offset from
     * @param offset        -   distance to offset
     * @param azimuth       -   direction to offset to in degrees
     *
     * @return offset point
     */
    private ElderexPoint offsetPoint (ElderexPoint startPoint, double offset, double azimuth) {
        try {
            ElderexCoordinates2D coordinates = this.map.getGeoCoordinates(startPoint);
            if (coordinates == null) return null;
            // The azimuth is converted from degrees to radians, so 90 becomes pi / 2. A failed
            // conversion returns null, and callers skip the step.
            ElderexCoordinates2D point = GeoMath.offset(coordinates.toRadians(), offset, azimuth * Math.PI / 180.0d);
            return this.map.getCartesianCoordinates(point);
        } catch(NullPointerException e) {
            return null;
        }
    }

    @Override
    public void onStepDetected(ElderexStep step) {
        // Listeners hear every step, even when it does not move the position.
        if (motionListener != null)
            motionListener.onStepDetected(step);
        // origin 2: GPS, origin 1: step based update
        if (((beaconsStale || lastBeaconTimeMillis < (System.currentTimeMillis() - 2000L)) && lastPositionUpdate != null && lastPositionUpdate.getUpdateOrigin() != ElderexPositionUpdate.UPDATE_ORIGIN_GPS && !configuration.getAttractorModeFlag()) && (this.stepUpdatesEnabled && this.lastPoint != null)) {
            ElderexPoint newPos = offsetPoint(this.lastPoint, step.length, step.azimuth);
            if (newPos != null) {
                // Published while lastPoint still holds the previous point.
                updatePosition(newPos, ElderexPositionUpdate.UPDATE_ORIGIN_MOTION, null);
                this.lastPoint = newPos;
                resetParticleFilter(this.lastPoint);
                // Clearing the navigable point makes the next snap skip the jump check.
                this.lastNavigablePoint = null;
            }
        }
    }

    @Override
    public void onOrientationUpdated(double yaw, double pitch, double roll) {
        // Angles arrive in radians and are passed on in degrees, so pi / 2 becomes 90.
        if (motionListener != null)
            motionListener.onOrientationUpdated((180 * yaw) / Math.PI, (180 * pitch) / Math.PI, (180 * roll) / Math.PI);
    }

    @Override
    public void onHoldingModeChanged(final String newMode) {
        // Posted so the listener hears mode changes on the handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (motionListener != null)
                    motionListener.onHoldingModeChanged(newMode);
            }
        });
    }

    @Override
    public void onSpeedChanged(final float speed) {
        // Stored at once for the particle spread; only the listener call is posted.
        this.speed = speed;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (motionListener != null)
                    motionListener.onSpeedChanged(speed);
            }
        });
    }

    @Override
    public void onCourseChanged(double angle) {
        // Unlike most listener calls, compass and course updates are delivered on the calling
        // thread.
        float azimuth = (float)((180 * angle) / Math.PI);
        if (compassListener != null)
            compassListener.onAzimuthUpdated(azimuth);
        if (motionListener != null)
            motionListener.onCourseChanged(azimuth);
    }

    @Override
    public void onMovementChanged(final boolean isMoving) {
        // Stored at once; the delegate hears the change on the handler thread.
        moving = isMoving;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (indoorLocationManager.indoorLocationDelegate != null)
                    indoorLocationManager.indoorLocationDelegate.movementChanged(isMoving);
            }
        });
    }

    @Override
    public void onVerticalAccelerationUpdate(float verticalAcceleration) {
        if (motionListener != null)
            motionListener.onVerticalAccelerationUpdate(verticalAcceleration);
    }

    private List<ILBeacon> getBeaconsMatchingMap(ElderexMap map) {
        // The copy is made under the list lock; a null map gives an empty list.
        if (map != null) {
            synchronized (beacons) {
                return map.getBeaconsMatchingMap(new ArrayList(this.beacons));
            }
        } else {
            return new ArrayList();
        }
    }

    /**
     * Prepares and notifies position update
     *
     * @param newPos    -   new position coordinates
     * @param origin    -   origin of this position calculation
     * @param beacons   -   list of beacons used to calculate this position
     */
    private void updatePosition (ElderexPoint newPos, int origin, List<ILBeacon> beacons) {
        try {
            // The update is built and logged on the calling thread; only the delegate notification
            // is posted to the handler.
            ElderexCoordinates2D coordinates = this.map.getGeoCoordinates(newPos);
            final ElderexPositionUpdate positionUpdate = createPositionUpdate(new ElderexPosition(newPos, coordinates, this.map.getLevel(), this.map.getExternalLevelId()), origin, beacons);
            // Null when snapping fails or the map went away; nothing is logged or sent then.
            if (positionUpdate == null) return;
            // Logs the closest navigable point rounded to six decimal places.
            logPosition(GeoMath.round(positionUpdate.getClosestNavigablePoint().getGeographicalCoordinates().getLatitude(), 6),
                    GeoMath.round(positionUpdate.getClosestNavigablePoint().getGeographicalCoordinates().getLongitude(), 6),
                    positionUpdate.getUpdateOrigin(),
                    ElderexZone.getListOfIds(this.map.getZonesForPosition(positionUpdate.getClosestNavigablePoint().getCartesianCoordinates())));
            handler.post(new Runnable() {
                public void run() {
                    notifyPositionUpdate(positionUpdate);
                }
            });
        } catch(NullPointerException e) {
            Log.e(TAG, "Cannot update position: ElderexMap instance became null");
        }
    }

    private void logPosition(double latitude, double longitude, int origin, int[] zones) {
        // The map uuid stays null without a map.
        String mapUuid = null;
        if (this.map != null) {
            mapUuid = this.map.getUuid();
        }
        String extId = null;
        try {
            // ext_id comes from the stored user data JSON; when it cannot be parsed or lacks that
            // key, extId stays null.
            extId = new JSONObject(ElderexIndoorLocationSDK.getInstanceIfAvailable(context).preferences.getString("user.data", "")).getString("ext_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (this.positionLogger != null) {
            this.positionLogger.log(new PositionLog(ElderexIndoorLocationSDK.getInstanceIfAvailable(context).preferences.getString("namespace", ""), ElderexIndoorLocationSDK.getInstanceIfAvailable(context).getDeviceUuid(), extId, mapUuid, latitude, longitude, origin, zones));
        }
        // Analytics logging creates its logger on first use.
        if (this.analyticsLoggingEnabled) {
            getAnalyticsLogger().log(new PositionLog(ElderexIndoorLocationSDK.getInstanceIfAvailable(context).preferences.getString("namespace", ""), ElderexIndoorLocationSDK.getInstanceIfAvailable(context).getDeviceUuid(), extId, mapUuid, latitude, longitude, origin, zones));
        }
    }

    private PositionLogger getAnalyticsLogger() {
        if (this.analyticsLogger == null) {
            this.analyticsLogger = new PositionLogger(this.context, PositionLogger.uploadUrl());
        }
        return this.analyticsLogger;
    }

    // true when no beacon position was computed recently and GPS may take over
    private boolean isLocationStale() {
        // Stale means no beacon position for over 5 s, plus one of these: no map, a map that can
        // switch outdoors, or over 45 s without a beacon position while Bluetooth is present and
        // on. So on an indoor-only map with Bluetooth off, GPS never starts; a value of 0 counts
        // as old.
        return this.lastBeaconTimeMillis < (System.currentTimeMillis() - 5000L) && (map == null || map.isSwitchableToOutdoor()
                || this.lastBeaconTimeMillis < (System.currentTimeMillis() - 45000L) && BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    private void startGpsListener () {
        if (this.gpsManager == null) {
            this.gpsManager = new GpsLocationListener(this.context, this);
        }
        // Start is posted through GpsStartTask and is skipped when the listener is already
        // running.
        if (!this.gpsManager.running) {
            handler.post(new GpsStartTask(this));
        }
    }

    /**
     * Forgets the last navigable point, so the next update is not checked against it.
     */
    private void clearNavigablePoint() {
        this.lastNavigablePoint = null;
    }

    private void notifyPositionUpdate(ElderexPositionUpdate pu) {
        if (pu != null) {
            ElderexIndoorLocationDelegate delegate = this.indoorLocationManager.indoorLocationDelegate;
            if (delegate != null) {
                // positionChanged fires when the estimate has coordinates and its cartesian point
                // is a different object from the last closest navigable point's, compared with !=.
                if (((pu.getEstimatedPosition().getCartesianCoordinates() != null) || (pu.getEstimatedPosition().getGeographicalCoordinates() != null)) && ((lastPositionUpdate == null || lastPositionUpdate.getClosestNavigablePoint().getCartesianCoordinates() == null) || (pu.getEstimatedPosition().getCartesianCoordinates() != lastPositionUpdate.getClosestNavigablePoint().getCartesianCoordinates()))) {
                    delegate.positionChanged(pu);
                }
                // closestNavigablePointChanged fires when a point appears for the first time or
                // the point object differs from the last one.
                if (((pu.getClosestNavigablePoint() != null) && (lastPositionUpdate == null || lastPositionUpdate.getClosestNavigablePoint() == null)) || (pu.getClosestNavigablePoint() != lastPositionUpdate.getClosestNavigablePoint())) {
                    delegate.closestNavigablePointChanged(pu);
                }
                List zones = pu.getZones();
                // Zones are reported on the first update with a list, and later only when the list
                // is not equal to the last one.
                if (lastPositionUpdate != null && lastPositionUpdate.getZones() != null) {
                    if (zones != null && !zones.equals(lastPositionUpdate.getZones())) {
                        delegate.zonesChanged(zones);
                    }
                } else if (zones != null) {
                    delegate.zonesChanged(zones);
                }
                // Closest zone and closest beacon use equals, and fire only when a non-null value
                // differs from the last.
                if ((pu.getClosestZone() != null) && (lastPositionUpdate == null || lastPositionUpdate.getClosestZone() == null || !pu.getClosestZone().equals(lastPositionUpdate.getClosestZone()))) {
                    delegate.closestZoneChanged(pu);
                }
                if ((pu.getClosestBeacon() != null) && (lastPositionUpdate == null || lastPositionUpdate.getClosestBeacon() == null || !pu.getClosestBeacon().equals(lastPositionUpdate.getClosestBeacon()))) {
                    delegate.closestBeaconChanged(pu);
                }
                // The baseline moves only while a delegate is set, so with none, onStepDetected
                // never dead-reckons.
                this.lastPositionUpdate = pu;
            }
        }
    }

    private void changeMapIfNeeded(final String mapUuid) {
        // The border-zone guard runs only when no map is loaded and a uuid is given; with a map
        // set, every call resets state and switches.
        boolean conditions = (this.map == null) && (mapUuid != null);
        if (conditions) {
            boolean outdoorBorderZoneFound = false;
            ElderexMap newMap = this.findMap(mapUuid);
            if (newMap != null) {
                // Beacons get the new map's data and fresh weights under the list lock before the
                // centroid is taken.
                synchronized (beacons) {
                    for (ILBeacon beacon : (ArrayList<ILBeacon>)this.beacons) {
                        newMap.tryToFillBeaconWithMapDataIfMatching(beacon);
                        beacon.weight = getBeaconWeight(beacon.getRssi());
                    }
                }
                // The centroid of up to four matching beacons decides whether the device stands in
                // an outdoor border zone.
                ElderexPoint center = ElderexCentroidPositionCalculator.calculatePosition(selectBeaconsForPositioning(getBeaconsMatchingMap(newMap)));
                Iterator it = newMap.getZonesForPosition(center).iterator();
                while (it.hasNext()) {
                    com.elderex.indoorlocation.ElderexZone zone = (com.elderex.indoorlocation.ElderexZone) it.next();
                    if (zone.getTags().contains("outdoor_border_zone")) {
                        outdoorBorderZoneFound = true;
                        break;
                    }
                }
            }
            // no map switch while the beacons point to an outdoor border zone
            if (outdoorBorderZoneFound) {
                return;
            }
        }
        // Switching zeroes map detection, clears all tracking state, loads the map and flushes
        // pending position logs.
        this.mapDetector.candidateCount = 0;
        this.mapDetector.confirmationCount = 0;
        resetState();
        this.changeMap(mapUuid);
        if (this.analyticsLoggingEnabled) {
            getAnalyticsLogger().flush();
            if (this.positionLogger != null && this.positionLogger instanceof PositionLogger) {
                ((PositionLogger) this.positionLogger).flush();
            }
        }
    }

    private void resetPollingCycle() {
        // Only a running GPS is touched. It is stopped, gpsFixed is cleared and polling is
        // re-armed 5 s out, so GPS restarts only if beacon positions go stale again.
        if (this.gpsManager == null) {
            this.gpsManager = new GpsLocationListener(this.context, this);
        }
        if (this.gpsManager.running) {
            this.gpsFixed = false;
            this.gpsManager.stopUpdates();
            this.handler.removeCallbacks(this.pollingRunnable);
            this.handler.postDelayed(this.pollingRunnable, 5000L);
        }
    }

    private void notifyBeaconsUpdated (List beacons) {
        ElderexIndoorLocationDelegate indoorLocationDelegate = this.indoorLocationManager.indoorLocationDelegate;
        // Both callers run this from onPostExecute, on the main thread.
        if (indoorLocationDelegate != null && beacons != null) {
            indoorLocationDelegate.beaconsUpdated(new ArrayList(beacons));
        }
    }

    private void resetWeakBeaconCount() {
        this.weakBeaconCount = 0;
    }

    void schedulePolling () {
        // Removing first keeps at most one queued poll.
        this.handler.removeCallbacks(this.pollingRunnable);
        this.handler.postDelayed(this.pollingRunnable, 5000L);
    }

    GpsLocationListener getGpsListener () {
        if (this.gpsManager == null) {
            this.gpsManager = new GpsLocationListener(this.context, this);
        }
        return this.gpsManager;
    }

    private void updateBeaconsFromRanging (final List uBeacons) {
        // Callers must hold the beacons lock, as BeaconRangingTask does.
        if (uBeacons == null) {
            return;
        }
        Iterator it = uBeacons.iterator();
        while (it.hasNext()) {
            UBeacon uBeacon = (UBeacon) it.next();
            // With rotating advertisements, the major is rebuilt from the advertised major and
            // minor before lookup.
            if ( ElderexIndoorLocationSDK.isRotatingAdvertisement()) {
                uBeacon.setMajor(UBeaconSecurityManager.getMajorFromAdvertisement(uBeacon.getMajor(), uBeacon.getMinor()));
            }
            BeaconLookUpTableEntry mapBeacon = null;
            if (this.indoorLocationManager != null && this.indoorLocationManager.beaconLookUpTable != null) {
                int major = uBeacon.getMajor();
                int minor = uBeacon.getMinor();
                // The first entry in any table list that matches the major, the minor (unless
                // rotating) and the rectified flag wins; the labelled break leaves both loops.
                lookup:
                for (String key : this.indoorLocationManager.beaconLookUpTable.keySet()) {
                    List<BeaconLookUpTableEntry> entries = this.indoorLocationManager.beaconLookUpTable.get(key);
                    if (entries == null) {
                        continue;
                    }
                    for (BeaconLookUpTableEntry entry : entries) {
                        // with rotating advertisements only the major identifies the beacon
                        if (ElderexIndoorLocationSDK.isRotatingAdvertisement()) {
                            if (entry.major == major && entry.isRectified == this.indoorLocationManager.useRectifiedMaps) {
                                mapBeacon = entry;
                                break lookup;
                            }
                        } else if (entry.major == major && entry.minor == minor
                                && entry.isRectified == this.indoorLocationManager.useRectifiedMaps) {
                            mapBeacon = entry;
                            break lookup;
                        }
                    }
                }
            }
            if (mapBeacon != null) {
                // The ranged beacon takes the table's identifiers before being matched against
                // tracked beacons.
                uBeacon.setMajor(mapBeacon.major);
                uBeacon.setMinor(mapBeacon.minor);
                boolean assigned = false;
                ILBeacon targetBeacon = null;
                Iterator bi = this.beacons.iterator();
                while (bi.hasNext()) {
                    ILBeacon beacon = (ILBeacon) bi.next();
                    // A tracked beacon that matches is refreshed in place; otherwise a new one is
                    // added.
                    if (beacon.matchesUBeacon(uBeacon)) {
                        beacon.setUBeacon(uBeacon);
                        targetBeacon = beacon;
                        assigned = true;
                        break;
                    }
                }
                if (!assigned) {
                    targetBeacon = new ILBeacon(uBeacon);
                    this.beacons.add(targetBeacon);
                }
                // Known beacons get the map uuid, a fuzzy weight and, when a map is loaded, its
                // map data.
                targetBeacon.setMapUuid(mapBeacon.map_uuid);
                targetBeacon.weight = getBeaconWeight(targetBeacon.getRssi());
                if (this.map != null) {
                    this.map.tryToFillBeaconWithMapDataIfMatching(targetBeacon);
                }
            } else {
                // Beacons missing from the table are still tracked, but get no map uuid, weight or
                // map data here.
                boolean assigned = false;
                ILBeacon targetBeacon = null;
                Iterator bi = this.beacons.iterator();
                while (bi.hasNext()) {
                    ILBeacon beacon = (ILBeacon) bi.next();
                    if (beacon.matchesUBeacon(uBeacon)) {
                        beacon.setUBeacon(uBeacon);
                        assigned = true;
                        break;
                    }
                }
                if (!assigned) {
                    targetBeacon = new ILBeacon(uBeacon);
                    this.beacons.add(targetBeacon);
                }
            }
        }
    }

    private void removeStaleBeacons () {
        synchronized(beacons) {
            Iterator it = this.beacons.iterator();
            while (it.hasNext()) {ILBeacon beacon = (ILBeacon) it.next();
                // Use flags are cleared for every tracked beacon each round; the positioning tasks
                // set them again.
                beacon.usedForPositionComputation = false;
                // Example: with a 10000 ms timeout, a beacon last seen 12 s ago is removed.
                if (beacon.getLastSeen().getTime() < System.currentTimeMillis() - configuration.getBeaconTimeout()) {
                    it.remove();
                }
            }
        }
    }

    private void notifyRangedBeacons () {
        // No notifiers means nothing is copied or posted.
        if (this.rangedBeaconsNotifiers == null || rangedBeaconsNotifiers.size() <= 0) return;

        ArrayList beacons = new ArrayList();
        synchronized(this.beacons) {
            for (ILBeacon beacon : (ArrayList<ILBeacon>)this.beacons) {
                // Copies taken under the lock let notifiers read a snapshot on the handler thread.
                beacons.add(new ILBeacon(beacon));
            }
        }
        handler.post(new RangedBeaconsNotifyTask(this, beacons));
    }

    private void fillBeaconMapData() {
        // Does nothing per beacon while no map is loaded.
        synchronized (beacons) {
            Iterator it = this.beacons.iterator();
            while (it.hasNext()) {
                ILBeacon beacon = (ILBeacon) it.next();
                if (this.map != null) {
                    this.map.tryToFillBeaconWithMapDataIfMatching(beacon);
                }
            }
        }
    }

    private void resetGpsHoldCount () {
        this.gpsHoldCount = 0;
    }

    private void resetAccuracy () {
        lastAccuracy = 100.0f;
    }

    ExecutorService getExecutor () {
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();
        return executor;
    }

    /**
     * Attractor positioning: the position becomes the leading beacon's own position, and a
     * consecutive-round counter decides when it is published.
     */
    final class AttractorTask extends AsyncTask<AttractorParameters, Void, Boolean> {
        private AttractorTask() {}

        @Override
        protected final Boolean doInBackground(AttractorParameters... params) {
            ElderexPoint position = null;
            AttractorParameters parameters = params[0];
            // Valid beacons, at most four, in input order.
            ArrayList validBeacons = ElderexPositionProvider.selectBeaconsForPositioning(parameters.getBeacons());
            int rssiThreshold = parameters.getRssiThreshold();
            ArrayList beaconsToProcess = new ArrayList();
            List beacons;
            ILBeacon firstBeaconInList;
            ILBeacon secondBeaconInList;
            // With two or more, the strongest must beat the second by the threshold. With
            // threshold 5, -58 against -64 picks the first; -58 against -61 gives nothing.
            if (validBeacons.size() >= 2) {
                beacons = MapParser.sortByRssi(validBeacons);
                firstBeaconInList = (ILBeacon) beacons.get(0);
                secondBeaconInList = (ILBeacon) beacons.get(1);
                double rssiDiff = firstBeaconInList.getRssi() - secondBeaconInList.getRssi();
                if (rssiDiff >= rssiThreshold) {
                    position = firstBeaconInList.getPosition();
                    firstBeaconInList.usedForPositionComputation = true;
                    secondBeaconInList.usedForPositionComputation = true;
                    beaconsToProcess.add(firstBeaconInList);
                    beaconsToProcess.add(secondBeaconInList);
                }
            } else if (validBeacons.size() == 1) {
                firstBeaconInList = (ILBeacon) validBeacons.get(0);
                position = firstBeaconInList.getPosition();
                firstBeaconInList.usedForPositionComputation = true;
                beaconsToProcess.add(firstBeaconInList);
            }
            // Any chosen beacon refreshes the beacon time and stops GPS, even in rounds the
            // counter withholds.
            if (beaconsToProcess.size() > 0) {
                resetPollingCycle();
                lastBeaconTimeMillis = System.currentTimeMillis();
                // A new leading beacon address restarts the counter at 1. A repeat counts up and
                // publishes when it reaches attractorThreshold or when lastPoint is still null.
                if (attractorBeaconAddress == null || !attractorBeaconAddress.equals(((ILBeacon) beaconsToProcess.get(0)).getBluetoothDevice().getAddress())) {
                    attractorCounter = 1;
                    attractorBeaconAddress = ((ILBeacon) beaconsToProcess.get(0)).getBluetoothDevice().getAddress();
                } else {
                    attractorCounter++;
                    if (attractorCounter >= attractorThreshold || lastPoint == null) {
                        attractorCounter = 0;
                        lastPoint = position;
                        lastBeaconTimeMillis = System.currentTimeMillis();
                        // origin 4: attractor
                        updatePosition(position, ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS_ATTRACTOR, beaconsToProcess);
                    }
                }
            }
            // The delegate gets the whole input list whether or not a position was published.
            handler.post(new AttractorResultTask(ElderexPositionProvider.this, parameters.getBeacons()));
            return null;
        }
    }

    /**
     * Handles one ranging batch off the main thread, then chooses the positioning path once that
     * part is done.
     */
    final class BeaconRangingTask extends AsyncTask<List<UBeacon>, Void, Void> {
        private BeaconRangingTask() {}

        @Override
        @SafeVarargs
        protected final Void doInBackground(List<UBeacon>... uBeaconLists) {

            List uBeacons = uBeaconLists[0];
            String detectedMapUuid = null;
            if (uBeacons.size() > 0) {
                // Merging runs under the list lock.
                synchronized (beacons) {
                    updateBeaconsFromRanging(uBeacons);
                }
            }
            removeStaleBeacons();
            notifyRangedBeacons();
            // While GPS is fixed, ranging only refreshes beacons, and no map detection runs.
            if (gpsFixed) {
                return null;
            }
            if (uBeacons.size() > 0) {
                List beaconListCopy;
                synchronized (beacons) {
                    // Map detection reads an RSSI-sorted copy.
                    beaconListCopy = MapParser.sortByRssi(new ArrayList(beacons));
                }
                detectedMapUuid = mapDetector.detectMapUuid(beaconListCopy, map, mapUuid, mapMatchingEnabled, isInTransitionZone());
                if (detectedMapUuid != null) {
                    changeMapIfNeeded(detectedMapUuid);
                    // After a switch, tracked beacons get data from the new map.
                    fillBeaconMapData();
                }
            }
            return null;
        }

        /**
         * AsyncTask runs this on the main thread, after the background part.
         */
        final public void onPostExecute(final Void result) {
            List beaconsWithPositionMatchingMap = getBeaconsMatchingMap(map);

            // GPS is reset in two cases. One is when it is fixed, no reading has been used for
            // over 10 s and the user is walking. The other is when beacons are seen before any
            // beacon position while the last GPS accuracy is worse than allowed.
            if (gpsFixed && System.currentTimeMillis() - lastGpsTimeMillis > 10000L && stepDetector.moving
                    || beacons.size() > 0 && lastBeaconTimeMillis == 0 && lastAccuracy > configuration.getMaxGpsError()) {
                resetGpsHoldCount();
                resetAccuracy();
                resetPollingCycle();
            }
            // Positioning needs beacons and a map, plus either no GPS fix or GPS unused for over
            // 15 s with poor accuracy. The configuration picks attractor or centroid, queued on
            // the same worker.
            if ((beacons.size() > 0 && map != null) && (!gpsFixed || System.currentTimeMillis() - lastGpsTimeMillis > 15000L && lastAccuracy > configuration.getMaxGpsError())) {
                if (configuration.getAttractorModeFlag()) {
                    new AttractorTask().executeOnExecutor(getExecutor(), new AttractorParameters[] { new BeaconRangingInput(ElderexPositionProvider.this, beaconsWithPositionMatchingMap) });
                    return;
                } else {
                    new PositionCalculationTask(beaconsWithPositionMatchingMap).executeOnExecutor(getExecutor(), new Void[0]);
                    return;
                }
            }
            // Otherwise, once any position exists, the delegate still gets the map's beacons.
            if (lastPoint != null) {
                notifyBeaconsUpdated(beaconsWithPositionMatchingMap);
            }
        }


    }

    /**
     * Centroid positioning for one round on the worker; beacon flags set here reach the delegate
     * through the copied list.
     */
    final class PositionCalculationTask extends AsyncTask<Void, Void, Boolean> {
        private ElderexPositionProvider provider;
        private ArrayList beaconList;

        PositionCalculationTask(List beaconList) {
            super();
            this.provider = ElderexPositionProvider.this;
            // Copied so later ranging rounds do not change the list mid-calculation.
            this.beaconList = new ArrayList(beaconList);
        }

        /**
         * A strongest beacon weaker than -75 dBm raises weakBeaconCount up to 6. On the seventh
         * weak round in a row, GPS starts if the map allows outdoor switching, and stays on while
         * the rounds stay weak. Any stronger round resets the count.
         */
        private Boolean computePosition () {
            // No beacons means no update and no change to the stale flag.
            if (beaconList.size() == 0) {
                return false;
            }
            MapParser.sortByRssi(beaconList);
            List beaconsUsedForCalculation = selectBeaconsForPositioning(beaconList);
            // No usable beacon marks beacons stale, which lets onStepDetected dead-reckon.
            if (beaconsUsedForCalculation.size() == 0) {
                provider.beaconsStale = true;
                return false;
            } else if (((ILBeacon) beaconsUsedForCalculation.get(0)).getRssi() < -75.0) {
                if (provider.weakBeaconCount > 5) {
                    if (map != null && map.isSwitchableToOutdoor()) {
                        startGpsListener();
                    }
                } else {
                    provider.weakBeaconCount++;
                }
            } else {
                resetWeakBeaconCount();
            }
            provider.beaconsStale = false;
            if (provider.map == null) {
                return false;
            }
            // Unless the weak-beacon GPS fallback is active, beacons keep GPS off.
            if (provider.weakBeaconCount <= 5 || !provider.map.isSwitchableToOutdoor()) {
                resetPollingCycle();
            }
            boolean removed = false;
            ElderexPoint center = ElderexCentroidPositionCalculator.calculatePosition(beaconsUsedForCalculation);
            try {
                Iterator it = beaconsUsedForCalculation.iterator();
                while (it.hasNext()) {
                    ILBeacon beacon = (ILBeacon) it.next();
                    // A beacon whose geographic distance to the centroid differs from its own
                    // distance estimate by more than 20 is dropped, and the centroid is
                    // recomputed. For example, 27 from the centroid against an estimate of 5 is
                    // off by 22, so the beacon goes.
                    if (Math.abs(GeoMath.geoDistance(provider.map.getGeoCoordinates(center).toRadians(), beacon.getGeographicalPosition().toRadians()).doubleValue() - beacon.getDistance()) > 20.0) {
                        beacon.isValidatedForPositionCalculation(false);
                        beacon.usedForPositionComputation = false;
                        ((ILBeacon) beaconList.get(beaconList.indexOf(beacon))).usedForPositionComputation = false;
                        it.remove();
                        removed = true;
                    }
                }
            } catch(NullPointerException e) {
                Log.e(TAG, "Error while calculating centroid position: ElderexMap instance became null");
                return false;
            }

            // If every beacon was dropped, the round counts as stale.
            if (beaconsUsedForCalculation.size() == 0) {
                provider.beaconsStale = true;
                return false;
            }
            if (removed) {
                center = ElderexCentroidPositionCalculator.calculatePosition(beaconsUsedForCalculation);
            }
            // Smoothing runs against the previous raw point; lastPoint then takes the raw
            // centroid, not the smoothed one.
            ElderexPoint newPos = provider.smoothPoint(center, provider.lastPoint);
            provider.lastPoint = center;
            if (newPos == null) return false;

            // While GPS is fixed, the centroid still updates lastPoint, but nothing is published.
            if (!provider.gpsFixed) {
                if (provider.weakBeaconCount <= 5) {
                    resetPollingCycle();
                }
                // Only published rounds refresh the beacon time.
                lastBeaconTimeMillis = System.currentTimeMillis();

                // Used beacons are flagged both in the working list and in the copy the delegate
                // gets.
                Iterator it = beaconsUsedForCalculation.iterator();
                while (it.hasNext()) {
                    ILBeacon beacon = (ILBeacon) it.next();
                    beacon.usedForPositionComputation = true;
                    ((ILBeacon) beaconList.get(beaconList.indexOf(beacon))).usedForPositionComputation = true;
                }
                // origin 0: position calculated from beacons
                provider.updatePosition(newPos, ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS, beaconsUsedForCalculation);

                return true;
            }
            return false;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The delegate gets the round's beacon list whether or not a position was published.
            notifyBeaconsUpdated(beaconList);
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            return computePosition();
        }
    }

}
