/*
 * Robolectric tests load the demo namespace, hand beacon scan results to UBeaconMonitor as a
 * phone's scanner would, and check start and stop, positions from beacons in several modes of
 * operation, beacon validity and outliers, map switching, the jump hold-off, the attractor, the
 * particle filter and raw ranged-beacon notification. A delegate and a raw notifier record every
 * callback into copy-on-write lists; order interleaves position, map and raw-round entries so a
 * test can compare when they came. feed resubmits the same beacons every 500 ms while idling the
 * main looper until a condition holds, and round submits once and returns the index of the raw
 * round that carried them. Most tests begin with startMonitoring, which waits for the start to
 * succeed and then for beacon monitoring to begin. tearDown stops the manager and restores the
 * static RSSI and accuracy thresholds.
 */
package com.elderex.indoorlocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.elderex.beacon.ScanningStrategy;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.monitor.UBeaconMonitor;
import com.elderex.indoorlocation.obfuscated.MotionSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Start/stop, position from beacons, attractor, particle filter and raw ranged beacons on the demo
 * namespace, beacons handed to the BLE stand-in as a phone's scanner would, and the rules they rest on: beacon
 * validity and outliers, map-detection hysteresis (detectMapUuid), the jump hold-off.
 */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {

    /**
     * Set by each test; tearDown acts only when a test got far enough to set it.
     */
    private ElderexIndoorLocationManager im;
    /** Delegate and notifier events in the order the main looper delivered them. */
    private final List<String> order = new CopyOnWriteArrayList<>();
    private final List<ElderexPositionUpdate> positions = new CopyOnWriteArrayList<>();
    /** Per beaconsUpdated call: "major/minor weight valid used", taken when it arrives (the beacons are live). */
    private final List<List<String>> updates = new CopyOnWriteArrayList<>();
    /**
     * A set, so it records only whether each kind of callback happened, not how often.
     */
    private final Set<String> calls = Collections.synchronizedSet(new HashSet<String>());
    /** beaconsUpdated with an empty list: GpsStartTask's report that GPS is being started. */
    private final AtomicInteger gpsStarts = new AtomicInteger();
    /**
     * Compared by identity, so round can tell that the very instances of one submit call reached a
     * ranging round, not equal beacons from an earlier call.
     */
    private final Set<UBeacon> rangedUBeacons = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * One entry per raw notification, each beacon written as "major/minor rssi".
     */
    private final List<List<String>> raw = new CopyOnWriteArrayList<>();

    private final ElderexIndoorLocationDelegate delegate = new ElderexIndoorLocationDelegate() {
        public void positionChanged(ElderexPositionUpdate u) {
            positions.add(u);
            order.add("pos " + xy(nav(u)));
        }
        public void closestBeaconChanged(ElderexPositionUpdate u) { calls.add("beacon " + u.getClosestBeacon().getMinor()); }
        public void closestZoneChanged(ElderexPositionUpdate u) { calls.add("closestZone"); }
        public void zonesChanged(List<ElderexZone> zones) { calls.add("zones " + zones.size()); }
        public void closestNavigablePointChanged(ElderexPositionUpdate u) { calls.add("navigable"); }
        public void beaconsUpdated(List<ILBeacon> beacons) {
            List<String> seen = new ArrayList<>();
            for (ILBeacon b : beacons) {
                // The weight is read through the implementation class; an entry looks like "100/2
                // <weight> - -" for a beacon neither validated nor used.
                seen.add(b.getMajor() + "/" + b.getMinor() + " " + ((com.elderex.indoorlocation.implementation.ILBeacon) b).weight
                        + (b.isValidatedForPositionCalculation() ? " valid" : " -") + (b.wasUsedForPositionComputation() ? " used" : " -"));
            }
            if (seen.isEmpty()) gpsStarts.incrementAndGet();
            else updates.add(seen);
        }
        public void mapChanged(String uuid, int level) { order.add("map " + uuid + "/" + level); }
        public void movementChanged(boolean moving) { }
    };

    private final ElderexRangedBeaconsNotifier rawNotifier = beacons -> {
        List<String> seen = new ArrayList<>();
        for (ILBeacon b : beacons) {
            rangedUBeacons.add(b.getUBeacon());
            // The RSSI is cut to an int so the strings match exact values such as "999/1 -60".
            seen.add(b.getMajor() + "/" + b.getMinor() + " " + (int) b.getRssi());
        }
        raw.add(seen);
        order.add("raw " + seen);
    };

    @After
    public void tearDown() {
        if (im != null) {
            im.stop();
            im.setRssiThreshold(-75);    // static thresholds, back to their defaults
            im.setAccuracyThreshold(12);
        }
    }

    private static ElderexPoint nav(ElderexPositionUpdate u) { return u.getClosestNavigablePoint().getCartesianCoordinates(); }

    /**
     * Coordinates are rounded so positions can be compared as strings such as "100,100".
     */
    private static String xy(ElderexPoint p) { return Math.round(p.x) + "," + Math.round(p.y); }

    private static void idleFor(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /** {major, minor, rssi, txPower}; the distance is 10^((txPower - rssi)/20) m. */
    private static int[] b(int major, int minor, int rssi, int txPower) { return new int[]{major, minor, rssi, txPower}; }

    /**
     * With the default txPower of -59, an RSSI of -60 means 10^(1/20) ≈ 1.12 m and -75 means
     * 10^(16/20) ≈ 6.3 m.
     */
    private static int[] b(int major, int minor, int rssi) { return b(major, minor, rssi, -59); }

    private static List<UBeacon> scan(String uuid, int[]... beacons) {
        List<UBeacon> scan = new ArrayList<>();
        for (int[] b : beacons) {
            scan.add(new UBeacon(uuid, b[0], b[1], b[2], b[3],
                    String.format("AA:BB:%02X:%02X:%02X:%02X", b[0] >> 8, b[0] & 0xFF, b[1] >> 8, b[1] & 0xFF)));
        }
        return scan;
    }

    private static List<UBeacon> submit(int[]... beacons) {
        List<UBeacon> scan = scan(TestSupport.PROXIMITY_UUID, beacons);
        // Results go into the singleton monitor, the same entry point a scan would use.
        UBeaconMonitor.getInstance(TestSupport.app()).submitScanResult(scan);
        return scan;
    }

    /** Hands the beacons in twice a second, as a scanning phone would, until the condition holds. */
    private static void feed(BooleanSupplier until, int[]... beacons) throws InterruptedException {
        // The 30 s limit is wall-clock time and fails the test through the assertion below.
        long end = System.currentTimeMillis() + 30000;
        long next = 0;
        while (!until.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The loop spins about every 10 ms to run looper tasks, but hands in beacons at most
            // every 500 ms.
            if (System.currentTimeMillis() >= next) {
                submit(beacons);
                next = System.currentTimeMillis() + 500;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Hands the beacons in once and waits for the ranging round that carries them; its index in {@link #order}. */
    private int round(int[]... beacons) throws InterruptedException {
        UBeacon first = submit(beacons).get(0);
        TestSupport.idleUntil(() -> rangedUBeacons.contains(first), 10000);
        // The notifier adds a "raw " entry when the round arrives, so the last one is the round
        // just awaited; the loop ends because such an entry must exist once the beacon was ranged.
        for (int i = order.size() - 1; ; i--) {
            if (order.get(i).startsWith("raw ")) return i;
        }
    }

    /** Starts the manager; the count of onSuccess calls. */
    private AtomicInteger start() {
        // The counter is raised from the callback, which a test reads after idling the looper.
        AtomicInteger successes = new AtomicInteger();
        im.start(new ElderexStartCallback() {
            public void onSuccess() { successes.incrementAndGet(); }
            public void onFailure() { }
            public void onRestartedAfterContentAutoUpdated() { }
        });
        return successes;
    }

    /** The demo namespace loaded as an app loads it, the manager started and the beacon region monitored. */
    private void startMonitoring(int mode) throws Exception {
        im = TestSupport.loadDemo().getIndoorLocationManager();
        im.setIndoorLocationDelegate(delegate);
        im.setRangedBeaconsNotifier(rawNotifier);
        im.setModeOfOperation(mode);
        AtomicInteger successes = start();
        // Waits for one onSuccess rather than polling isStarted.
        TestSupport.idleUntil(() -> successes.get() == 1, 10000);
        idleFor(6);    // RegionMonitorStartTask runs 5 s after the start
    }

    private ElderexPositionUpdate last() { return positions.isEmpty() ? null : positions.get(positions.size() - 1); }

    private List<String> lastUpdate() { return updates.get(updates.size() - 1); }

    private static String find(List<String> beacons, String id) {
        for (String b : beacons) if (b.startsWith(id + " ")) return b;
        return null;
    }

    @Test
    public void startWaitsForDataMonitorsTheApplicationUuidAndStopEndsIt() throws Exception {
        // The SDK without a namespace set, so start has no data to wait on yet.
        ElderexIndoorLocationSDK sdk = TestSupport.getSdk();
        im = sdk.getIndoorLocationManager();
        im.setIndoorLocationDelegate(delegate);
        im.setRangedBeaconsNotifier(rawNotifier);
        start();
        AtomicInteger successes = start();    // a second start while the first waits: still one start
        // Eleven seconds of looper time pass with no success, since the data has not been fetched.
        idleFor(11);
        assertEquals("no start before the data is fetched", 0, successes.get());
        assertFalse(im.isStarted());
        assertEquals("success", TestSupport.setNamespace(sdk, TestSupport.NS, "demo"));
        idleFor(5);
        assertEquals(1, successes.get());
        assertTrue(im.isStarted());
        SensorManager sensors = TestSupport.app().getSystemService(SensorManager.class);
        // Starting registers a MotionSensor listener with the SensorManager.
        assertTrue(shadowOf(sensors).getListeners().stream().anyMatch(l -> l instanceof MotionSensor));

        idleFor(6);
        List<UBeacon> mixed = scan("00000000-0000-0000-0000-000000000000", b(999, 2, -60));
        mixed.addAll(scan(TestSupport.PROXIMITY_UUID, b(999, 1, -60)));    // not in the beacon table: no map, so GPS stays wanted
        UBeaconMonitor.getInstance(TestSupport.app()).submitScanResult(mixed);
        // Waits for the beacon with the application's proximity UUID, the second in the list.
        TestSupport.idleUntil(() -> rangedUBeacons.contains(mixed.get(1)), 10000);
        assertFalse("other proximity UUIDs are not monitored", rangedUBeacons.contains(mixed.get(0)));

        im.stop();
        assertFalse(im.isStarted());
        // stop unregisters every sensor listener.
        assertTrue("sensors unregistered", shadowOf(sensors).getListeners().isEmpty());
        AtomicInteger again = start();    // stopped within 5 s of the start: monitoring never begins
        TestSupport.idleUntil(() -> again.get() == 1, 10000);
        im.stop();
        idleFor(6);
        int rounds = raw.size();
        long end = System.currentTimeMillis() + 2500;
        // For 2.5 s beacons keep coming while the looper runs, and none may cause a raw round.
        while (System.currentTimeMillis() < end) {
            submit(b(999, 1, -60));
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals("no ranging after stop", rounds, raw.size());
        int gps = gpsStarts.get();
        // The unlisted beacon gave no map, so GPS was started at least once, seen as an empty
        // beaconsUpdated.
        assertTrue("no map yet: GPS was started", gps > 0);
        idleFor(30);
        assertEquals("nothing starts GPS after stop", gps, gpsStarts.get());
    }

    @Test
    public void positionFromBeacons() throws Exception {
        startMonitoring(Configuration.MODE_STABLE);
        // both ranged 11 m away, so neither is an outlier of the centroid between them
        feed(() -> !positions.isEmpty() && !updates.isEmpty(), b(100, 1, -60, -39), b(100, 2, -61, -40));
        assertEquals("map m1/0", order.stream().filter(s -> s.startsWith("map")).findFirst().get());
        assertEquals("m1", im.getMap().getUuid());
        ElderexPositionUpdate u = positions.get(0);
        assertEquals(ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS, u.getUpdateOrigin());
        // weighted centroid: the k-th heaviest beacon counts weight/k
        double w1 = Double.parseDouble(find(lastUpdate(), "100/1").split(" ")[1]);
        double w2 = Double.parseDouble(find(lastUpdate(), "100/2").split(" ")[1]);
        assertTrue(w1 > w2 && w2 > 0);
        ElderexPoint estimated = u.getEstimatedPosition().getCartesianCoordinates();
        // Beacon 1 lies at x = 100 and beacon 2 at x = 500, both at y = 100, and the second counts
        // half its weight; with equal weights x would be (100 + 250) / 1.5 ≈ 233.3.
        assertEquals((w1 * 100 + w2 / 2 * 500) / (w1 + w2 / 2), estimated.x, 1e-6);
        assertEquals(100, estimated.y, 1e-6);
        assertNotNull(u.getEstimatedPosition().getGeographicalCoordinates());
        assertEquals("snapped to the navigation graph", "100,100", xy(nav(u)));
        assertEquals(1, u.getClosestBeacon().getMinor());
        assertEquals(1, u.getZones().size());
        assertEquals("Ground hall", u.getZones().get(0).getName());
        assertTrue(calls.containsAll(List.of("navigable", "zones 1", "closestZone", "beacon 1")));
        assertTrue(lastUpdate().containsAll(List.of("100/1 " + w1 + " valid used", "100/2 " + w2 + " valid used")));
        // The last position update is one of those the delegate received.
        assertTrue(positions.contains(im.getLastPositionUpdate()));
    }

    @Test
    public void beaconValidityThresholdsAndOutliers() throws Exception {
        startMonitoring(Configuration.MODE_STABLE);
        // -75 is not above the -75 threshold, so this beacon is invalid.
        int[] weak = b(100, 2, -75);        // RSSI not above -75, 6.3 m
        int[] far = b(100, 3, -65, -40);    // 17.8 m, beyond 12 m
        feed(() -> !updates.isEmpty() && lastUpdate().size() == 2, weak, far);
        assertTrue("no position from invalid beacons", positions.isEmpty());
        // " - -" marks a beacon neither validated nor used.
        assertTrue(find(lastUpdate(), "100/2").endsWith(" - -") && find(lastUpdate(), "100/3").endsWith(" - -"));

        im.setRssiThreshold(-80);
        // At -80 the weak beacon becomes valid while the far one, at 17.8 m, still exceeds the 12
        // m accuracy threshold.
        feed(() -> last() != null && find(lastUpdate(), "100/2").endsWith("valid used"), weak, far);
        // Only the weak beacon is used, so the position is its own, 500,100.
        assertEquals("500,100", xy(last().getEstimatedPosition().getCartesianCoordinates()));
        assertTrue(find(lastUpdate(), "100/3").endsWith(" - -"));

        // now both are valid; the first centroid lies ~35 m from the weak one, ranged at 6.3 m: > 20 m off, dropped
        im.setAccuracyThreshold(20);
        feed(() -> last().getEstimatedPosition().getCartesianCoordinates().x > 800
                && find(lastUpdate(), "100/3").endsWith("valid used"), weak, far);
        // With the weak beacon dropped as an outlier, the position is the far beacon's own x, 900.
        assertEquals(900, last().getEstimatedPosition().getCartesianCoordinates().x, 1e-6);
        assertTrue(find(lastUpdate(), "100/2").endsWith(" - -"));
    }

    @Test
    public void mapDetectionHysteresisTransitionZonesAndSetMap() throws Exception {
        startMonitoring(Configuration.MODE_STABLE);
        im.setTransitionZonesFloorSwitchingEnabled(true);
        feed(() -> last() != null, b(100, 3, -60));    // on m1 at (900,100): the shop, not a transition zone
        // Four m2 beacons at -55 outweigh the m1 beacon at -60.
        int[][] floor1 = {b(200, 1, -55), b(200, 2, -55), b(200, 3, -55), b(200, 4, -55), b(100, 3, -60)};
        // Four rounds in which the floor must stay on m1, as the shop is not a transition zone.
        for (int i = 0; i < 4; i++) round(floor1);     // outside a transition zone the floor does not change
        im.setTransitionZonesFloorSwitchingEnabled(false);
        round(floor1);
        round(floor1);
        int third = round(floor1);
        TestSupport.idleUntil(() -> order.contains("map m2/1"), 10000);
        // The map event comes right after the raw entry of the third round once zone switching is
        // off.
        assertEquals("switched in the 3rd confirming round, not before", third + 1, order.indexOf("map m2/1"));
        assertEquals("m2", im.getMap().getUuid());

        im.setMap("m1");    // a requested map wins over the beacons at once
        int next = round(floor1);
        TestSupport.idleUntil(() -> order.contains("map m1/0") && order.lastIndexOf("map m1/0") > next, 10000);
        // The requested map takes effect in the very next round, despite the m2 beacons.
        assertEquals(next + 1, order.lastIndexOf("map m1/0"));
    }

    @Test
    public void improbableJumpsAreHeldOff() throws Exception {
        // BLE corrective: a move over 5 m advances one graph node per update; only a short move or the jump clears
        // the hold-off count, so the 5th held-off update of this walk jumps at once
        startMonitoring(Configuration.MODE_BLE_CORRECTIVE);
        // West favours minor 1 at 100,100 and east favours minor 3 at 900,100.
        int[][] west = {b(100, 1, -60), b(100, 3, -75)};
        int[][] east = {b(100, 1, -75), b(100, 3, -60)};
        feed(() -> last() != null && xy(nav(last())).equals("100,100"), west);
        feed(() -> xy(nav(last())).equals("900,100"), east);
        feed(() -> xy(nav(last())).equals("100,100"), west);
        feed(() -> xy(nav(last())).equals("900,100"), east);
        List<String> path = new ArrayList<>();
        for (ElderexPositionUpdate u : positions) {
            if (path.isEmpty() || !path.get(path.size() - 1).equals(xy(nav(u)))) path.add(xy(nav(u)));
        }
        // The first four legs pass through 500,100 one node per update; the last goes from 100,100
        // straight to 900,100.
        assertEquals(List.of("100,100", "500,100", "900,100", "500,100", "100,100", "900,100"), path);
    }

    @Test
    public void attractorMode() throws Exception {
        startMonitoring(Configuration.MODE_ATTRACTOR);
        // Minor 1 must lead by 8 dB before the attractor places the user at its beacon.
        im.setAttractorRssiDifferenceThreshold(8);
        feed(() -> updates.size() >= 4, b(100, 1, -60), b(100, 2, -66));
        assertTrue("a 6 dB lead is below the threshold", positions.isEmpty());
        // A 10 dB lead passes the 8 dB threshold.
        feed(() -> last() != null, b(100, 1, -60), b(100, 2, -70));
        assertEquals(ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS_ATTRACTOR, last().getUpdateOrigin());
        assertEquals("100,100", xy(last().getEstimatedPosition().getCartesianCoordinates()));

        // With 3 checks, the lead must hold for 3 rounds before the position moves.
        im.setAttractorChecks(3);
        feed(() -> xy(nav(last())).equals("500,100"), b(100, 1, -70), b(100, 2, -60));
        assertEquals(ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS_ATTRACTOR, last().getUpdateOrigin());
        int leading = 0;
        // Counts raw rounds in which minor 2 led at -60 before the first position at 500,100.
        for (String e : order.subList(0, order.indexOf("pos 500,100"))) {
            if (e.startsWith("raw ") && e.contains("100/2 -60")) leading++;
        }
        assertTrue("moved after " + leading + " rounds", leading >= 3);
    }

    @Test
    public void particleFilter() throws Exception {
        startMonitoring(Configuration.MODE_STABLE);
        // a first motion sample makes step detection available
        SensorManager sensors = TestSupport.app().getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)).setValues(new float[]{0, 0, 0.1f})
                .setTimestamp(1).build());
        List<double[]> clouds = new CopyOnWriteArrayList<>();    // {count, distinct ids, mean x, mean y, sd x}
        im.setParticleFilterListener(particles -> {
            double sx = 0, sy = 0, sxx = 0;
            Set<Integer> ids = new HashSet<>();
            for (ElderexParticle p : particles) {
                sx += p.getPoint().x;
                sy += p.getPoint().y;
                sxx += p.getPoint().x * p.getPoint().x;
                ids.add(p.getId());
            }
            int n = particles.size();
            // The spread is the standard deviation of x, √(mean of x² − mean²).
            clouds.add(new double[]{n, ids.size(), sx / n, sy / n, Math.sqrt(sxx / n - (sx / n) * (sx / n))});
        });
        feed(() -> clouds.size() >= 3, b(100, 1, -60));
        double[] cloud = clouds.get(clouds.size() - 1);
        // 200 particles, each with its own id.
        assertEquals(200, cloud[0], 0);
        assertEquals(200, cloud[1], 0);
        // The cloud centres on the only beacon, at 100,100.
        assertEquals(100, cloud[2], 5);
        assertEquals(100, cloud[3], 5);
        assertTrue("default spread 0.15 m: " + cloud[4], cloud[4] < 5);

        im.setParticleFilterSpread(0.3, 3.0);    // 3 m ~ 30 px at rest
        int seen = clouds.size();
        feed(() -> clouds.size() >= seen + 2, b(100, 1, -60));
        cloud = clouds.get(clouds.size() - 1);
        assertTrue("spread 3 m: " + cloud[4], cloud[4] > 15);
        assertEquals(100, cloud[2], 15);
    }

    @Test
    public void rawRangedBeacons() throws Exception {
        startMonitoring(Configuration.MODE_BLE_CORRECTIVE);
        List<List<String>> second = new CopyOnWriteArrayList<>();
        im.setRangedBeaconsNotifier(beacons -> {
            List<String> seen = new ArrayList<>();
            for (ILBeacon b : beacons) seen.add(b.getMajor() + "/" + b.getMinor());
            second.add(seen);
        });
        // The scanning threshold of -70 keeps out the beacon at -72, so a round shows only 999/1.
        im.setBeaconScanningStrategy(new ScanningStrategy().setRssiThreshold(-70));
        long handedIn = System.currentTimeMillis();
        // Neither beacon is in the table, so there is no map and no position, only raw rounds.
        submit(b(999, 1, -60), b(999, 2, -72));    // not in the beacon table: tracked, no map
        TestSupport.idleUntil(() -> !raw.isEmpty() && raw.get(raw.size() - 1).equals(List.of("999/1 -60"))
                && second.contains(List.of("999/1")), 10000);

        // Removing one notifier leaves the second in place, and it still hears every round.
        im.removeRangedBeaconsNotifier(rawNotifier);
        int heard = raw.size();
        // The second notifier's last round turns empty when 999/1 times out.
        TestSupport.idleUntil(() -> second.get(second.size() - 1).isEmpty(), 15000);
        long gone = System.currentTimeMillis() - handedIn;
        // The beacon must drop out between 6 and 10 s after it was handed in, as it is no longer
        // resubmitted.
        assertTrue("dropped after the 6 s timeout: " + gone, gone >= 6000 && gone < 10000);
        assertEquals("a removed notifier hears no more rounds", heard, raw.size());
    }
}
