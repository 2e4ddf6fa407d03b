package com.elderex.indoorlocation.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.elderex.beacon.UBeacon;
import com.elderex.beacon.monitor.UBeaconMonitor;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.ElderexIndoorLocationManager;
import com.elderex.indoorlocation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.ElderexPositionUpdate;
import com.elderex.indoorlocation.ElderexResultListener;
import com.elderex.indoorlocation.ElderexStartCallback;
import com.elderex.indoorlocation.ElderexUser;
import com.elderex.indoorlocation.ElderexZone;
import com.elderex.indoorlocation.ILBeacon;
import com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A sample app: loads the "demo" namespace from its assets (example/assets/demo), starts indoor
 * location, walks past the beacons of map m1 (level 0), then of map m2 (level 1), and prints what
 * the SDK reports. It checks nothing.
 *
 * Robolectric is the Android host; the methods marked "Host" do what a phone does by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private static final String PROXIMITY_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    // Scans along a walk, one row a second: the RSSI (dBm) of beacons 1..4 of the level.
    // Level 0: from beacon 1 past beacon 2 to beacon 3. Level 1: from beacon 3 past 2 and 4 to 1.
    // The SDK keeps beacons heard in the last 10 s and picks the map of the strongest, so the
    // level changes once level 1's beacons outshine those last heard on level 0 for 3 scans.
    private static final int[][] LEVEL_0_WALK = {
            {-60, -68, -76, -72}, {-63, -64, -74, -70}, {-68, -60, -70, -66}, {-72, -63, -64, -70},
            {-76, -68, -60, -72}};
    private static final int[][] LEVEL_1_WALK = {
            {-74, -64, -58, -66}, {-72, -62, -60, -64}, {-70, -60, -64, -62}, {-68, -62, -68, -60},
            {-66, -60, -70, -63}, {-62, -64, -72, -66}, {-60, -68, -74, -70}, {-58, -70, -76, -72}};

    private ElderexIndoorLocationManager manager;
    private String lastLine = "";

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        bindLocationServiceAsAndroidWould(app);

        // 1. Get the SDK, say who the user is, and load the sample namespace from the app's assets.
        ElderexIndoorLocationSDK sdk = ElderexIndoorLocationSDK.getSharedInstance(app);
        sdk.setUserInformation(new DemoUser());
        final String[] loaded = {null};
        sdk.setNamespace("demo", "demo", new ElderexResultListener() {
            public void success() {
                loaded[0] = "loaded";
            }

            public void error(String errorMessage) {
                loaded[0] = "not loaded: " + errorMessage;
            }
        });
        for (int i = 0; i < 200 && loaded[0] == null; i++) {
            runFor(100);
        }
        print("namespace demo " + loaded[0]);

        // 2. Listen to the SDK and start indoor location; beacon scanning begins 5 s later.
        manager = sdk.getIndoorLocationManager();
        manager.setIndoorLocationDelegate(new PrintingDelegate());
        manager.start(new ElderexStartCallback() {
            public void onSuccess() {
                print("started");
            }

            public void onFailure() {
                print("start failed");
            }

            public void onRestartedAfterContentAutoUpdated() {
                print("restarted after a content update");
            }
        });
        runFor(6000);

        // 3. Walk, on level 0 (map m1), then up the stairs on level 1 (map m2).
        print("-- walking on level 0");
        walk(100, LEVEL_0_WALK);
        print("-- up the stairs, walking on level 1");
        walk(200, LEVEL_1_WALK);

        // 4. Done: stop indoor location and release the SDK.
        manager.stop();
        sdk.release();
        print("stopped and released");
    }

    /** Hands the beacon scanner one scan a second: beacons major/1..4 at the RSSIs of each row. */
    private static void walk(int major, int[][] rows) {
        for (int[] rssi : rows) {
            List<UBeacon> scan = new ArrayList<>();
            for (int minor = 1; minor <= 4; minor++) {
                String mac = String.format(Locale.ROOT, "AA:BB:CC:DD:%02X:%02X", major / 100, minor);
                scan.add(new UBeacon(PROXIMITY_UUID, major, minor, rssi[minor - 1], -59, mac));
            }
            UBeaconMonitor.getInstance(RuntimeEnvironment.getApplication()).submitScanResult(scan);
            runFor(1000);
        }
    }

    /** Prints what the SDK reports: map changes, positions, zones and the closest beacon. */
    private class PrintingDelegate implements ElderexIndoorLocationDelegate {
        public void mapChanged(String newMapUuid, int newLevel) {
            print("map changed: " + newMapUuid + ", level " + newLevel);
        }

        public void positionChanged(ElderexPositionUpdate update) {
            ElderexPoint xy = update.getEstimatedPosition().getCartesianCoordinates();
            ElderexCoordinates2D geo = update.getEstimatedPosition().getGeographicalCoordinates().toDeg();
            print(String.format(Locale.ROOT, "position: map %s level %d x=%.0f y=%.0f lat=%.6f lon=%.6f",
                    manager.getMap().getUuid(), update.getEstimatedPosition().getLevel(), xy.x, xy.y,
                    geo.getLatitude(), geo.getLongitude()));
        }

        public void zonesChanged(List<ElderexZone> zones) {
            List<String> names = new ArrayList<>();
            for (ElderexZone zone : zones) {
                names.add(zone.getName());
            }
            print("zones: " + names);
        }

        public void closestBeaconChanged(ElderexPositionUpdate update) {
            ILBeacon beacon = update.getClosestBeacon();
            print("closest beacon: " + beacon.getMajor() + "/" + beacon.getMinor() + " on map " + beacon.getMapUuid());
        }

        // Not used by this app.
        public void closestZoneChanged(ElderexPositionUpdate update) { }
        public void closestNavigablePointChanged(ElderexPositionUpdate update) { }
        public void beaconsUpdated(List<ILBeacon> beacons) { }
        public void movementChanged(boolean userMoving) { }
    }

    /** The app's user, named in the SDK's position log. */
    private static class DemoUser implements ElderexUser {
        public String getId() { return "demo-user"; }
        public Map<String, String> getProperties() { return null; }
        public Collection<String> getTags() { return null; }
        public double getHeight() { return DEFAULT_USER_HEIGHT; }
        public String getGender() { return GENDER_UNKNOWN; }
    }

    /** Prints a line, unless it repeats the line before. Callbacks come on the main thread. */
    private void print(String line) {
        if (!line.equals(lastLine)) {
            System.out.println("[example] " + line);
            lastLine = line;
        }
    }

    /** Host: Robolectric's main looper is paused; its clock is moved along with the real one. */
    private static void runFor(long millis) {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (last < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    /** Host: on a phone Android binds the SDK's location service itself; Robolectric needs telling. */
    private static void bindLocationServiceAsAndroidWould(Application app) {
        ElderexIndoorLocationService service = Robolectric.buildService(ElderexIndoorLocationService.class).create().get();
        Intent intent = new Intent(app, ElderexIndoorLocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ElderexIndoorLocationService.class), service.onBind(intent));
    }
}
