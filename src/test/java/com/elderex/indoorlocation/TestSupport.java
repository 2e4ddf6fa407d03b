package com.elderex.indoorlocation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.elderex.beacon.UBeacon;
import com.elderex.beacon.monitor.UBeaconMonitor;
import com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Shared test plumbing: clears the SDK's singletons between tests (Robolectric keeps static state
 * across tests, a phone starts a new process), gets the SDK as an app does, loads the demo
 * namespace from the assets (example/assets/demo) and runs the content-server stand-in.
 */
final class TestSupport {

    static final String NS = "demo";
    static final String PROXIMITY_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private static final String[][] SINGLETONS = {
            {"com.elderex.indoorlocation.ElderexIndoorLocationSDK", "sharedInstance", "implementation"},
            {"com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK", "instance", "application", "currentRequest"},
            {"com.elderex.indoorlocation.obfuscated.ConfigFetcher", "requestQueue", "appContext"},
            {"com.elderex.indoorlocation.obfuscated.DeviceIdProvider", "id"},
            {"com.elderex.beacon.monitor.UBeaconMonitor", "instance"},
    };

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void resetSingletons() throws Exception {
        for (String[] entry : SINGLETONS) {
            Class<?> type = Class.forName(entry[0]);
            for (int i = 1; i < entry.length; i++) {
                Field field = type.getDeclaredField(entry[i]);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /** Gets the SDK as an app does, with the location service bound as Android would bind it. */
    static ElderexIndoorLocationSDK getSdk() throws Exception {
        resetSingletons();
        Application app = app();
        ElderexIndoorLocationService service = Robolectric.buildService(ElderexIndoorLocationService.class).create().get();
        Intent intent = new Intent(app, ElderexIndoorLocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ElderexIndoorLocationService.class), service.onBind(intent));
        return ElderexIndoorLocationSDK.getSharedInstance(app);
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Hands the BLE stand-in a scan of beacons major/1, major/2, ... at these RSSIs (txPower -59)
     * again and again, idling the main looper, until the condition holds.
     */
    static void rangeUntil(BooleanSupplier condition, long timeoutMillis, int major, int... rssi) throws InterruptedException {
        UBeaconMonitor monitor = UBeaconMonitor.getInstance(app());
        idleUntil(() -> {
            List<UBeacon> scan = new ArrayList<>();
            for (int minor = 1; minor <= rssi.length; minor++) {
                scan.add(new UBeacon(PROXIMITY_UUID, major, minor, rssi[minor - 1], -59,
                        "AA:BB:CC:DD:0" + major / 100 + ":0" + minor));
            }
            monitor.submitScanResult(scan);
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    /** Result of a setNamespace call: "success" or "error: msg". */
    static String setNamespace(ElderexIndoorLocationSDK sdk, String namespace, String assetsDir) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        ElderexResultListener listener = new ElderexResultListener() {
            @Override
            public void success() {
                result.set("success");
            }

            @Override
            public void error(String message) {
                result.set("error: " + message);
            }
        };
        if (assetsDir == null) {
            sdk.setNamespace(namespace, listener);
        } else {
            sdk.setNamespace(namespace, assetsDir, listener);
        }
        idleUntil(() -> result.get() != null, 20000);
        return result.get();
    }

    /** The SDK with the demo namespace loaded from the app's assets. */
    static ElderexIndoorLocationSDK loadDemo() throws Exception {
        ElderexIndoorLocationSDK sdk = getSdk();
        assertTrue(setNamespace(sdk, NS, "demo").equals("success"));
        return sdk;
    }

    /** The content-server stand-in (stubs/content-server) on a free port, serving a copy of the demo data. */
    static final class Server implements AutoCloseable {
        final File dir;
        final String url;
        private final Process process;

        Server() throws Exception {
            dir = Files.createTempDirectory("content").toFile();
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/content-server/ContentServer.java", dir.getPath(), "0").redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line = out.readLine();
            url = line.substring(line.indexOf("http://"));
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // keep the pipe open
                    }
                } catch (Exception ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            for (File file : new File("example/assets/demo").listFiles()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                if (file.getName().endsWith(".json")) {
                    bytes = new String(bytes, StandardCharsets.UTF_8).replace("http://localhost:8080", url)
                            .getBytes(StandardCharsets.UTF_8);
                }
                Files.write(new File(dir, file.getName()).toPath(), bytes);
            }
            System.setProperty("elderex.indoorlocation.server", url);
        }

        /** Replaces a served file's text. */
        void write(String name, String text) throws Exception {
            Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }

        String read(String name) throws Exception {
            return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        }

        @Override
        public void close() {
            process.destroy();
            System.clearProperty("elderex.indoorlocation.server");
        }
    }
}
