/*
 * Robolectric tests drive the indoor location manager with injected sensor events, ranged beacons
 * and GPS fixes, and check step detection, dead reckoning, the moving state, holding mode, speed
 * and when GPS listening is started, kept or ended. Each test calls start, which can grant fine
 * location and enable the GPS provider, loads the demo namespace, installs a delegate and motion
 * and compass listeners that append to shared lists, and then starts the manager. Sensor samples
 * go through the shadow SensorManager after the shadow clock is advanced by hand, so step timing
 * follows clock time rather than looper time. Position updates are split by origin: the tests
 * treat 0 as beacon, 1 as step and 2 as GPS updates. tearDown stops the manager so sensor and GPS
 * listeners do not carry into the next test.
 */
package com.elderex.indoorlocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;


import com.elderex.beacon.ScanningStrategy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Motion monitoring, dead reckoning and the GPS fallback, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MotionTest.LegacyGpsStatusShadow.class)
public class MotionTest {

    /** Robolectric's LocationManager throws on the GpsStatus listener calls at sdk 35; a phone accepts them. */
    @Implements(LocationManager.class)
    public static class LegacyGpsStatusShadow extends ShadowLocationManager {
        /**
         * Returning true reports the listener as registered, so the manager's GPS start goes on as
         * it would on a phone; no GpsStatus events are ever sent to it.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    /**
     * The records are synchronized lists because callbacks append to them while the test reads
     * them; of and events iterate over a copy rather than the live list.
     */
    private final List<ElderexPositionUpdate> positions = Collections.synchronizedList(new ArrayList<>());
    /**
     * Entries carry a kind prefix such as "map ", "moving ", "orientation ", "mode " or "course ",
     * so events(prefix) can pick out one kind in arrival order.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<ElderexStep> steps = Collections.synchronizedList(new ArrayList<>());
    private final List<Float> vertical = Collections.synchronizedList(new ArrayList<>());
    private final List<Float> speeds = Collections.synchronizedList(new ArrayList<>());
    private final List<Float> compass = Collections.synchronizedList(new ArrayList<>());

    private SensorManager sensorManager;
    private Sensor accelerometer, magnetometer, gravity, linear;
    private LocationManager locationManager;
    private ElderexIndoorLocationSDK sdk;
    private ElderexIndoorLocationManager manager;

    @Before
    public void setUp() {
        // All four sensors are added to the shadow SensorManager before any manager starts, so the
        // start can find and register listeners for each of them.
        sensorManager = (SensorManager) TestSupport.app().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gravity = addSensor(Sensor.TYPE_GRAVITY);
        linear = addSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        locationManager = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        // manager stays null when a test fails before start, hence the check.
        if (manager != null) manager.stop();
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    /**
     * The permission and the provider must be set before the SDK loads and the manager starts, so
     * that start can register for GPS; with false neither is set.
     */
    private void start(boolean gpsAllowed) throws Exception {
        if (gpsAllowed) {
            shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        }
        sdk = TestSupport.loadDemo();
        manager = sdk.getIndoorLocationManager();
        manager.setIndoorLocationDelegate(new ElderexIndoorLocationDelegate() {
            public void positionChanged(ElderexPositionUpdate u) { positions.add(u); }
            public void closestBeaconChanged(ElderexPositionUpdate u) { }
            public void closestZoneChanged(ElderexPositionUpdate u) { }
            public void zonesChanged(List<ElderexZone> zones) { }
            public void closestNavigablePointChanged(ElderexPositionUpdate u) { }
            public void beaconsUpdated(List<ILBeacon> beacons) { }
            // Recorded as uuid and level, e.g. "map m1 0" for map m1 on level 0.
            public void mapChanged(String uuid, int level) { events.add("map " + uuid + " " + level); }
            public void movementChanged(boolean moving) { events.add("moving " + moving); }
        });
        manager.setMotionListener(new ElderexMotionMonitorListener() {
            public void onVerticalAccelerationUpdate(float value) { vertical.add(value); }
            public void onStepDetected(ElderexStep step) { steps.add(step); }
            // Azimuth is rounded to whole degrees so a test can match an exact string such as
            // "orientation 90".
            public void onOrientationUpdated(double azimuth, double roll, double pitch) { events.add("orientation " + Math.round(azimuth)); }
            public void onHoldingModeChanged(String mode) { events.add("mode " + mode); }
            public void onSpeedChanged(float value) { speeds.add(value); }
            public void onCourseChanged(double course) { events.add("course " + Math.round(course)); }
            public void onMovementChanged(boolean moving) { }
        });
        // Each compass value is appended; the tests read only the latest one.
        manager.setCompassListener(compass::add);
        restart();
    }

    /**
     * Used again after stop; the start callbacks are ignored and readiness is judged by polling
     * isStarted for up to 10 s.
     */
    private void restart() throws Exception {
        manager.start(new ElderexStartCallback() {
            public void onSuccess() { }
            public void onFailure() { }
            public void onRestartedAfterContentAutoUpdated() { }
        });
        TestSupport.idleUntil(manager::isStarted, 10000);
    }

    /** Runs the looper's clock on (beacon monitoring begins 5 s after the start). */
    private static void idleSeconds(int seconds) {
        // This advances the looper clock and runs every task that falls due within that span, such
        // as the delayed start of beacon monitoring.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Hands beacons of map m1 (strongest: minor 1 at (100,100)) to the monitor until the condition holds. */
    private static void rangeUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Every call in this class hands in the same beacon set, so the map detected from beacons
        // is always m1.
        TestSupport.rangeUntil(condition, timeoutMillis, 100, -55, -62);
    }

    private static void rangeFor(long millis) throws InterruptedException {
        // The deadline is wall-clock time, and the timeout is 5 s longer, so the condition ends
        // the loop; rangeFor(3500) ranges for 3.5 s under an 8.5 s timeout.
        long end = System.currentTimeMillis() + millis;
        rangeUntil(() -> System.currentTimeMillis() >= end, millis + 5000);
    }

    private List<ElderexPositionUpdate> of(int origin) {
        List<ElderexPositionUpdate> list = new ArrayList<>();
        // The copy is taken first so the loop never iterates the synchronized list while a
        // callback adds to it.
        for (ElderexPositionUpdate u : new ArrayList<>(positions)) if (u.getUpdateOrigin() == origin) list.add(u);
        return list;
    }

    private List<String> events(String prefix) {
        List<String> list = new ArrayList<>();
        for (String e : new ArrayList<>(events)) if (e.startsWith(prefix)) list.add(e);
        return list;
    }

    private void send(Sensor sensor, float x, float y, float z) {
        // The event goes synchronously to the listeners registered for this sensor on the shadow
        // manager.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build(), sensor);
    }

    /** Vertical linear acceleration, one sample per 100 ms of clock time; the looper is not run. */
    private void walk(int samples, double hz, double amplitude) {
        // Sample i holds amplitude·sin(2π·hz·i/10); at 1.8 Hz a period spans 1/1.8 ≈ 0.556 s, or
        // about 5.6 samples, so 50 samples (5 s) carry about 9 peaks. The clock moves before each
        // send, so no two samples share a time.
        for (int i = 1; i <= samples; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            send(linear, 0f, 0f, (float) (amplitude * Math.sin(2 * Math.PI * hz * i / 10.0)));
        }
    }

    private void setUser(double height, String gender) {
        // The tests depend only on height and gender, which set the step length as height times a
        // factor: 0.415 for male, 0.413 for female and 0.414 for unknown, per the assertions.
        sdk.setUserInformation(new ElderexUser() {
            public String getId() { return "u1"; }
            public Map<String, String> getProperties() { return null; }
            public Collection<String> getTags() { return null; }
            public double getHeight() { return height; }
            public String getGender() { return gender; }
        });
    }

    private void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Both clocks are read now, so the fix is as fresh as the moment it is simulated.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }

    private int gpsListeners() {
        // This is 1 while the manager is listening to the GPS provider and 0 once it has removed
        // its listener.
        return shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    @Test
    public void stepsReachTheListenersAndMoveThePositionOnlyWhenBeaconsAreStale() throws Exception {
        start(false);
        setUser(1.80, ElderexUser.GENDER_MALE);
        idleSeconds(6);
        // Waits for a first beacon position; that fix is what makes the steps that follow too
        // early to move the position.
        rangeUntil(() -> !of(0).isEmpty(), 20000);
        // Device flat with its top to the east: azimuth 90°.
        send(accelerometer, 0f, 0f, 9.81f);
        send(magnetometer, -22f, 0f, -40f);

        // Beacon fix younger than 2 s: steps do not move the position.
        walk(20, 1.8, 2.0);
        assertTrue(steps.size() >= 3);
        // Runs the queued tasks so that any step update posted to the main looper arrives before
        // the count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, of(1).size());
        // Dead reckoning off: nor with stale beacons.
        manager.setPedestrianDeadReckoningEnabled(false);
        // Real time passes here, not only the shadow clock, so the beacon fix from above is more
        // than 2 s old.
        Thread.sleep(3000);
        walk(20, 1.8, 2.0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, of(1).size());

        manager.setPedestrianDeadReckoningEnabled(true);
        Thread.sleep(3000);
        int before = steps.size();
        walk(50, 1.8, 2.0);
        int walked = steps.size() - before;
        // 50 samples at 1.8 Hz hold about 9 peaks, and the bounds allow one step either way.
        assertTrue("steps " + walked, walked >= 8 && walked <= 10);
        ShadowLooper.idleMainLooper();
        // Each step moves the position one step length (height × 0.415, MALE) to the east.
        List<ElderexPositionUpdate> reckoned = of(1);
        // Exactly one step-origin update per detected step.
        assertEquals(walked, reckoned.size());
        for (int i = 1; i < reckoned.size(); i++) {
            ElderexCoordinates2D a = reckoned.get(i - 1).getEstimatedPosition().getGeographicalCoordinates();
            ElderexCoordinates2D b = reckoned.get(i).getEstimatedPosition().getGeographicalCoordinates();
            float[] result = new float[2];
            Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
            // With a 1.80 m male user a step is 1.80 × 0.415 = 0.747 m; distanceBetween returns
            // the distance and then the initial bearing, expected 90° for east.
            assertEquals(1.80 * 0.415, result[0], 0.02);
            assertEquals(90.0, result[1], 2.0);
        }
        for (ElderexStep step : steps) {
            assertEquals(1.80 * 0.415, step.length, 1e-9);
            assertEquals(90.0, step.azimuth, 1.0);
        }
        assertFalse(vertical.isEmpty());
        assertEquals(90.0, compass.get(compass.size() - 1), 1.0);
        // "mode unknown" is expected because this test sends no gravity samples.
        assertTrue(events.containsAll(Arrays.asList("course 90", "orientation 90", "mode unknown", "moving true")));
        assertTrue(manager.isMoving());
        assertTrue(speeds.get(speeds.size() - 1) > 0f);
    }

    @Test
    public void stepDetectionOnAWalkingSignal() throws Exception {
        start(false);
        // Too weak for steps. Every 100 ms sample reaches the listener; one at the same time is dropped.
        walk(50, 1.8, 1.0);
        // The clock is not advanced, so this sample shares the last sample's time; it is dropped,
        // so neither a step nor a 51st vertical value appears despite its size.
        send(linear, 0f, 0f, 3f);
        assertEquals(0, steps.size());
        assertEquals(50, vertical.size());

        // Walking at 1.8 Hz for 5 s: ~9 steps of the default length, speed = length / step period.
        walk(50, 1.8, 2.0);
        assertTrue("steps " + steps.size(), steps.size() >= 8 && steps.size() <= 10);
        for (ElderexStep step : steps) assertEquals(ElderexStep.STEP_LENGTH, step.length, 1e-9);
        ShadowLooper.idleMainLooper();
        assertTrue(manager.isMoving());
        assertEquals(Collections.singletonList("moving true"), events("moving "));
        float speed = speeds.get(speeds.size() - 1);
        // The bounds take a default step length of 0.75 m over a step period of 0.5 to 0.6 s, so
        // the speed must lie between 1.25 and 1.5 m/s.
        assertTrue("speed " + speed, speed >= 0.75 / 0.6 - 1e-3 && speed <= 0.75 / 0.5 + 1e-3);

        // 2 s without a step: no longer moving, speed 0.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        // One sample after the 2.5 s gap is needed for the manager to notice that no step came
        // within 2 s.
        send(linear, 0f, 0f, 0f);
        ShadowLooper.idleMainLooper();
        assertFalse(manager.isMoving());
        assertEquals(Arrays.asList("moving true", "moving false"), events("moving "));
        assertEquals(0f, speeds.get(speeds.size() - 1), 0f);

        // Peaks 200 ms apart: only those >= 300 ms after the last step count (5 of 10).
        setUser(1.60, ElderexUser.GENDER_FEMALE);
        steps.clear();
        // Values of 2 and 0 alternate every 100 ms, giving 10 peaks 200 ms apart; after a step at
        // t the peak at t+200 ms is too close and the one at t+400 ms counts, so every other peak
        // is a step: 5.
        for (int i = 0; i < 20; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            send(linear, 0f, 0f, i % 2 == 0 ? 2f : 0f);
        }
        assertEquals(5, steps.size());
        for (ElderexStep step : steps) assertEquals(1.60 * 0.413, step.length, 1e-9);
        setUser(2.0, ElderexUser.GENDER_UNKNOWN);
        walk(10, 1.8, 2.0);
        // A 2.0 m user of unknown gender gets 2.0 × 0.414 = 0.828 m per step.
        assertEquals(2.0 * 0.414, steps.get(steps.size() - 1).length, 1e-9);

        // Holding mode from gravity, reported on change only.
        send(gravity, 0.1f, 0.2f, 9.8f);
        send(gravity, 0.1f, 0.2f, 9.8f);
        send(gravity, 0f, 9f, 3f);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("mode unknown", "mode MODE_ON_TABLE", "mode MODE_POCKET"), events("mode "));
    }

    @Test
    public void gpsFixesArePositionsUntilBeaconsTakeOver() throws Exception {
        start(true);
        // No map yet: GPS starts with positioning.
        assertEquals(1, gpsListeners());
        fix(52.2310, 21.0090, 5f);
        TestSupport.idleUntil(() -> of(2).size() == 1, 5000);
        ElderexPositionUpdate update = of(2).get(0);
        // A GPS update has geographic coordinates only; there is no map for Cartesian ones.
        assertNull(update.getEstimatedPosition().getCartesianCoordinates());
        assertEquals(52.2310, update.getEstimatedPosition().getGeographicalCoordinates().getLatitude(), 1e-9);
        assertEquals(21.0090, update.getEstimatedPosition().getGeographicalCoordinates().getLongitude(), 1e-9);
        assertEquals(5.0, update.getAccuracy(), 1e-6);

        // An accurate GPS keeps the beacons out.
        idleSeconds(6);
        rangeFor(3500);
        assertEquals(Collections.emptyList(), events("map "));
        assertEquals(0, of(0).size());

        // Before any beacon fix every GPS fix counts; one worse than 10 m lets the beacons take over.
        fix(52.2301, 21.0101, 30f);
        TestSupport.idleUntil(() -> of(2).size() == 2, 5000);
        rangeUntil(() -> !of(0).isEmpty(), 20000);
        assertEquals(Collections.singletonList("map m1 0"), events("map "));
        assertNotNull(of(0).get(0).getEstimatedPosition().getCartesianCoordinates());
        // Once the beacons give a position on map m1, the GPS listener is removed.
        assertEquals(0, gpsListeners());
    }

    @Test
    public void gpsGateAfterABeaconFix() throws Exception {
        start(true);
        idleSeconds(6);
        rangeUntil(() -> !of(0).isEmpty(), 20000);
        manager.stop();
        // After a stop and restart, the manager listens to GPS again while keeping its earlier
        // beacon fix.
        restart();
        assertEquals(1, gpsListeners());

        // After a beacon fix only fixes better than 10 m count.
        fix(52.2310, 21.0090, 40f);
        // Looper tasks run, yet a 40 m fix yields no update because a beacon fix has been seen.
        ShadowLooper.idleMainLooper();
        assertEquals(0, of(2).size());
        idleSeconds(3);
        fix(52.2311, 21.0091, 5f);
        TestSupport.idleUntil(() -> of(2).size() == 1, 5000);
        // stop() ends GPS.
        manager.stop();
        assertEquals(0, gpsListeners());

        restart();
        fix(52.2312, 21.0092, 5f);
        TestSupport.idleUntil(() -> of(2).size() == 2, 5000);
        // Wall-clock time of the last accurate fix; the checks below measure its 10 s age from
        // here.
        long fixedAt = System.currentTimeMillis();
        idleSeconds(6);
        int maps = events("map ").size();
        // With an accurate fix the beacons stay out while the fix is recent, even when moving...
        walk(20, 1.8, 2.0);
        assertTrue(manager.isMoving());
        rangeFor(4000);
        assertEquals(1, gpsListeners());
        // ... and while the user stands still, however old the fix is.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        send(linear, 0f, 0f, 0f);
        assertFalse(manager.isMoving());
        // Ranging goes on until the fix is over 12 s old; standing still, GPS stays on and no map
        // event is added.
        rangeUntil(() -> System.currentTimeMillis() > fixedAt + 12000, 20000);
        assertEquals(1, gpsListeners());
        assertEquals(maps, events("map ").size());
        // Moving, with the fix older than 10 s: the beacons take over.
        walk(20, 1.8, 2.0);
        int beacons = of(0).size();
        rangeUntil(() -> of(0).size() > beacons, 20000);
        assertEquals(maps + 1, events("map ").size());
        assertEquals(0, gpsListeners());
    }

    @Test
    public void stopKeepsGpsOffAndWeakBeaconsOnAnOutdoorMapKeepItOn() throws Exception {
        start(true);
        assertEquals(1, gpsListeners());
        manager.stop();
        idleSeconds(6);
        // Six seconds of looper time after stop must not bring the GPS listener back.
        assertEquals("nothing polls GPS back on after stop", 0, gpsListeners());

        // Strongest beacon below -75 dBm on a map that may switch to outdoor: the 7th weak round starts GPS.
        manager.setRssiThreshold(-80);
        // Both thresholds go to -80 so beacons at -78 and -79 dBm are ranged, while staying below
        // the -75 dBm level that counts as weak.
        manager.setBeaconScanningStrategy(new ScanningStrategy().setRssiThreshold(-80));
        restart();
        idleSeconds(6);
        List<Integer> seen = new ArrayList<>();    // GPS listener counts, as they change
        // track records the GPS listener count each time it changes and marks the current map as
        // switchable to outdoor each round; it returns true once three counts are recorded.
        BooleanSupplier track = () -> {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != gpsListeners()) seen.add(gpsListeners());
            ElderexMap map = manager.getMap();
            if (map != null) ((com.elderex.indoorlocation.implementation.map.ElderexMap) map).switchable_to_outdoor = true;
            return seen.size() == 3;
        };
        TestSupport.rangeUntil(track, 30000, 100, -78, -79);
        long end = System.currentTimeMillis() + 4000;
        // For 4 more seconds the loop goes on while exactly three counts are recorded; a fourth
        // change makes track false and ends it early, and the assertion below then fails.
        TestSupport.rangeUntil(() -> !track.getAsBoolean() || System.currentTimeMillis() >= end, 10000, 100, -78, -79);
        // The static threshold is set back to -75 before the assertion, so a failure still leaves
        // the default for later tests.
        manager.setRssiThreshold(-75);
        assertEquals("on at start, off on the first beacon round, then on for good", Arrays.asList(1, 0, 1), seen);
    }
}
