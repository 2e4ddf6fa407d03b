/*
 * Robolectric tests that drive the SDK's setNamespace either from an assets-like folder or from a
 * local HTTP server. They then check the files written to the storage folder, the shared
 * preferences and the maps the manager reports. Content update checks are forced by backdating
 * last_content_update_time and then sending a connectivity-change broadcast or calling
 * setNamespace again. The advance helpers move the main looper's fake clock in small steps while
 * real time passes, so delayed work posted by background threads gets its turn.
 */
package com.elderex.indoorlocation;

import static com.elderex.indoorlocation.TestSupport.NS;
import static com.elderex.indoorlocation.TestSupport.app;
import static com.elderex.indoorlocation.TestSupport.idleUntil;
import static com.elderex.indoorlocation.TestSupport.setNamespace;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService;
import com.elderex.indoorlocation.obfuscated.ConnectivityReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** SDK entry, content from assets and server, updates, overlay and export, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * Milliseconds in an hour, used to backdate the last check: 25 * HOUR puts it more than a day
     * back, while HOUR alone leaves it within the day.
     */
    private static final long HOUR = 3600000L;
    /**
     * The same action the SDK's receiver is registered for, so broadcasting it acts like the
     * network coming back.
     */
    private static final String CONNECTIVITY_CHANGE = ConnectivityManager.CONNECTIVITY_ACTION;

    @Test
    public void sharedInstanceBindsServiceAndReleases() throws Exception {
        // loadDemo hands back an SDK whose demo namespace is already loaded; asking for the shared
        // instance again must return that same object and the same manager.
        ElderexIndoorLocationSDK sdk = TestSupport.loadDemo();
        assertSame(sdk, ElderexIndoorLocationSDK.getSharedInstance(app()));
        assertSame(sdk.getIndoorLocationManager(), ElderexIndoorLocationSDK.getSharedInstance(app()).getIndoorLocationManager());
        com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK impl =
                com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK.getInstance();
        // The bound service is held in a private field, so it is read through reflection to check
        // that binding finished.
        Field service = impl.getClass().getDeclaredField("service");
        service.setAccessible(true);
        assertTrue(impl.connected && service.get(impl) instanceof ElderexIndoorLocationService);
        // The first receiver for the connectivity action must be the SDK's ConnectivityReceiver;
        // the reconnect tests below depend on it.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(CONNECTIVITY_CHANGE)).get(0) instanceof ConnectivityReceiver);

        // release has to both unbind the service connection and unregister the receiver, which the
        // next two asserts check.
        sdk.release();
        assertTrue(shadowOf(app()).getUnboundServiceConnections().contains(impl.serviceConnection));
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(CONNECTIVITY_CHANGE)).isEmpty());
    }

    @Test
    public void loadsNamespaceFromAssetsWithOverlays() throws Exception {
        // an earlier load that was cut short left its application file behind
        store("").mkdirs();
        // A copy of the application file already sits in storage before the load, and the load
        // must still succeed and store everything else.
        Files.write(store("application-demo.json").toPath(), bytes(new File("example/assets/demo/application-demo.json")));
        // The overlay flag is true here because loadAssetsWithOverlays enables overlay fetching
        // before loading.
        ElderexIndoorLocationSDK sdk = loadAssetsWithOverlays();
        assertStored("m1", 100, true);
        assertStored("m2", 200, true);
        assertArrayEquals(bytes(new File("example/assets/demo/overlay-m2.png")), bytes(store("overlay-m2.png")));
        ElderexIndoorLocationManager manager = sdk.getIndoorLocationManager();
        // level returns -2 until the maps are loaded, so this polls until m1 is reported on level
        // 0 and m2 on level 1.
        idleUntil(() -> level(manager, "m1") == 0 && level(manager, "m2") == 1, 20000);
        // the stored data answers a second call: no assets are read (there are none in that folder)
        assertEquals("success", setNamespace(sdk, NS, "no-such-folder"));
    }

    @Test
    public void assetsWithABrokenMapOrWithoutTheApplicationEndInError() throws Exception {
        // A fresh SDK, so nothing stored from another test answers these calls.
        ElderexIndoorLocationSDK sdk = TestSupport.getSdk();
        File folder = new File(app().getFilesDir(), "broken"); // read like an assets folder
        assertTrue(folder.mkdirs());
        for (String name : new String[] {"application-demo.json", "map-m1.json"}) {
            Files.write(new File(folder, name).toPath(), bytes(new File("example/assets/demo/" + name)));
        }
        // A lone brace is not valid JSON, so copying m2 fails while the application file and m1
        // are fine; startsWith allows for detail after the map name.
        Files.write(new File(folder, "map-m2.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        assertTrue(setNamespace(sdk, NS, "broken").startsWith("error: Map copying error. Cannot copy map m2"));
        // The broken load leaves nothing behind that could answer a later call the way the
        // successful load above does, so an empty folder ends in the application error.
        assertEquals("error: Application data files that should be in the assets folder are corrupted or missing.",
                setNamespace(sdk, NS, "no-such-folder"));
    }

    @Test
    public void downloadsNamespaceFromServerWithAndWithoutOverlays() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            ElderexIndoorLocationSDK sdk = TestSupport.getSdk();
            // A null folder makes setNamespace download from the server instead of reading assets.
            assertEquals("success", setNamespace(sdk, NS, null));
            // No overlay yet: overlay fetching is only turned on for the second namespace below.
            assertStored("m1", 100, false);
            assertStored("m2", 200, false);
            ElderexIndoorLocationManager manager = sdk.getIndoorLocationManager();
            idleUntil(() -> level(manager, "m1") == 0 && level(manager, "m2") == 1, 20000);

            // The server answers per namespace by file name, so a copy of the demo application
            // under a new namespace_uid creates a second namespace with the same maps.
            server.write("application-demo2.json",
                    new JSONObject(server.read("application-demo.json")).put("namespace_uid", "demo2").toString());
            sdk.setMapOverlayFetchingEnabled(true);
            assertEquals("success", setNamespace(sdk, "demo2", null));
            assertTrue(store("application-demo2.json").isFile());
            for (String uuid : new String[] {"m1", "m2"}) {
                // Each downloaded overlay must equal the server's file byte for byte.
                assertArrayEquals(bytes(new File(server.dir, "overlay-" + uuid + ".png")), bytes(store("overlay-" + uuid + ".png")));
            }
        }
    }

    @Test
    public void unknownNamespaceOrMissingMapEndsInErrorAndReconnectResumes() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            ElderexIndoorLocationSDK sdk = TestSupport.getSdk();
            // Common prefix of the error for an unknown namespace; the query string that follows
            // depends on the rectified-only setting.
            String init = "error: Application fetching error. Cannot fetch url: " + server.url + "/u_applications/init_indoor_location.json";
            try {
                // With rectified-only fetching on, the request carries only_rectified=true;
                // turning it off drops that parameter, as the next call shows.
                assertEquals(init + "?only_rectified=true&api_version=4&namespace=nope", setNamespace(sdk, "nope", null));
                sdk.fetchRectifiedMapsOnly(false);
                assertEquals(init + "?api_version=4&namespace=nope2", setNamespace(sdk, "nope2", null));
            } finally {
                // Put back to true, the value the first call ran with, even when an assertion
                // above fails.
                sdk.fetchRectifiedMapsOnly(true);
            }

            // a listed map the server lacks fails the download; a reconnect fetches it again
            JSONObject application = new JSONObject(server.read("application-demo.json")).put("namespace_uid", "m3ns");
            // Parsing the map entry's text gives an independent copy, so renaming it to m3 leaves
            // m1's entry unchanged.
            JSONObject m3 = new JSONObject(application.getJSONArray("u_venues").getJSONObject(0).getJSONArray("u_maps")
                    .getJSONObject(0).toString()).put("uuid", "m3");
            application.getJSONArray("u_venues").getJSONObject(0).getJSONArray("u_maps").put(m3);
            server.write("application-m3ns.json", application.toString());
            // The server has no map-m3.json yet, so the whole namespace load fails on m3.
            assertEquals("error: Map fetching error. Cannot fetch url: " + server.url + "/floor_map_configuration/m3.json?api_version=4",
                    setNamespace(sdk, "m3ns", null));
            // The default of true makes this fail if the flag was never written, not only if it is
            // true.
            assertFalse(prefs().getBoolean("allDataFetched", true));
            // Serving m1's content as m3 makes the next attempt succeed; the copied beacons keep
            // major 100, which assertStored checks below.
            server.write("map-m3.json", server.read("map-m1.json"));
            app().sendBroadcast(new Intent(CONNECTIVITY_CHANGE));
            // Here the default is false, so only a stored true ends the wait.
            idleUntil(() -> prefs().getBoolean("allDataFetched", false), 30000);
            assertStored("m3", 100, false);
        }
    }

    @Test
    public void updatedMapIsFetchedRemovedMapDeletedAndStartedManagerRestarts() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            ElderexIndoorLocationSDK sdk = TestSupport.getSdk();
            assertEquals("success", setNamespace(sdk, NS, null));
            ElderexIndoorLocationManager manager = sdk.getIndoorLocationManager();
            // Keeps the callback events so the restart after the automatic update can be awaited.
            List<String> starts = startOnM1(manager);
            try {
                assertNull(manager.getCurrentMapOverlayInputStream()); // no overlay stored for m1
                // on the server m1 becomes newer (level 3) and m2 goes away
                JSONObject application = new JSONObject(server.read("application-demo.json"));
                JSONArray maps = application.getJSONArray("u_venues").getJSONObject(0).getJSONArray("u_maps");
                // A later updated_at marks m1 as newer, and removing index 1 drops m2 from the
                // venue.
                maps.getJSONObject(0).put("updated_at", "2024-06-01T00:00:00Z");
                maps.remove(1);
                server.write("application-demo.json", application.toString());
                // Level 3 tells the refetched m1 apart from the stored level 0.
                server.write("map-m1.json", new JSONObject(server.read("map-m1.json")).put("level", 3).toString());

                // a reconnect more than 24 h after the last check runs one now
                prefs().edit().putLong("last_content_update_time", System.currentTimeMillis() - 25 * HOUR).apply();
                app().sendBroadcast(new Intent(CONNECTIVITY_CHANGE));
                // The update runs in the background; the started manager reports the new content
                // through onRestartedAfterContentAutoUpdated.
                idleUntil(() -> starts.contains("restarted"), 30000);
                // Exactly one success followed by one restart: the update must not fail the
                // manager or restart it twice.
                assertEquals(Arrays.asList("success", "restarted"), starts);
                assertEquals(3, new JSONObject(read(store("map-m1.json"))).getInt("level"));
                // Removing a map from the server deletes both its map file and its beacon file.
                assertFalse(store("map-m2.json").exists() || store("beacons-m2.json").exists());
                assertEquals(1, new JSONObject(read(store("application-demo.json"))).getJSONArray("u_venues")
                        .getJSONObject(0).getJSONArray("u_maps").length());
                // -1 means the manager no longer knows m2 at all, not that maps are still loading.
                idleUntil(() -> level(manager, "m1") == 3 && level(manager, "m2") == -1, 20000);
            } finally {
                // Stopped in finally so a failed assertion does not leave positioning running for
                // the next test.
                manager.stop();
            }
        }
    }

    @Test
    public void updateCheckWhenDueFetchesOnlyMissingOrNewerMaps() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            ElderexIndoorLocationSDK sdk = TestSupport.getSdk();
            assertEquals("success", setNamespace(sdk, NS, null));
            // server: m1 changed under the same updated_at, m2 changed under an older one; m2's stored file is lost
            server.write("map-m1.json", new JSONObject(server.read("map-m1.json")).put("level", 5).toString());
            // m2's content changes while its updated_at is set older below; only its missing
            // stored file can bring the new level in.
            server.write("map-m2.json", new JSONObject(server.read("map-m2.json")).put("level", 6).toString());
            JSONObject application = new JSONObject(server.read("application-demo.json"));
            application.getJSONArray("u_venues").getJSONObject(0).getJSONArray("u_maps").getJSONObject(1)
                    .put("updated_at", "2023-01-01T00:00:00Z");
            server.write("application-demo.json", application.toString());
            // Deleting m2's stored map file makes it a missing map for the next check.
            assertTrue(store("map-m2.json").delete());

            // a check 1 h ago: the next one waits 23 h
            long hourAgo = System.currentTimeMillis() - HOUR;
            prefs().edit().putLong("last_content_update_time", hourAgo).apply();
            assertEquals("success", setNamespace(sdk, NS, null));
            // At most about 25 steps of 200 ms, about 5 s of fake time, far short of the 23 h
            // wait, so a check that runs here is one that was wrongly due.
            advanceFor(500);
            // The untouched timestamp shows that no check ran.
            assertEquals(hourAgo, prefs().getLong("last_content_update_time", 0));
            assertFalse(store("map-m2.json").exists());

            // a check over 24 h ago: the next one runs 1 s later
            prefs().edit().putLong("last_content_update_time", System.currentTimeMillis() - 25 * HOUR).apply();
            assertEquals("success", setNamespace(sdk, NS, null));
            // The stored application takes the server's older m2 date only once a check has run
            // and saved it.
            advanceUntil(() -> read(store("application-demo.json")).contains("2023-01-01T00:00:00Z"), 30000);
            // m2 is fetched again, at level 6, because its file was missing, even though its date
            // is older.
            assertEquals(6, new JSONObject(read(store("map-m2.json"))).getInt("level"));
            // m1 keeps level 0: an equal updated_at is not newer, so its changed content is not
            // fetched.
            assertEquals(0, new JSONObject(read(store("map-m1.json"))).getInt("level"));
        }
    }

    @Test
    public void updateCheckWithAMalformedDateOrAVenueWithoutMapsStillEnds() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            ElderexIndoorLocationSDK sdk = TestSupport.getSdk();
            assertEquals("success", setNamespace(sdk, NS, null));
            JSONObject application = new JSONObject(server.read("application-demo.json"));
            JSONObject venue = application.getJSONArray("u_venues").getJSONObject(0);
            // a venue date in another format: the check is still recorded
            venue.put("updated_at", "2024-06-01");
            server.write("application-demo.json", application.toString());
            long dayAgo = System.currentTimeMillis() - 25 * HOUR;
            prefs().edit().putLong("last_content_update_time", dayAgo).apply();
            assertEquals("success", setNamespace(sdk, NS, null));
            // The check must record its time even though the venue date could not be read in the
            // expected format.
            advanceUntil(() -> prefs().getLong("last_content_update_time", 0) > dayAgo, 30000);

            // the venue is left without maps: its maps are removed
            venue.put("updated_at", "2024-06-01T00:00:00Z").remove("u_maps");
            server.write("application-demo.json", application.toString());
            // Backdated again so the next setNamespace finds a check due.
            prefs().edit().putLong("last_content_update_time", dayAgo).apply();
            assertEquals("success", setNamespace(sdk, NS, null));
            // A venue without u_maps counts as a venue with no maps, so both stored maps are
            // deleted.
            advanceUntil(() -> !store("map-m1.json").exists() && !store("map-m2.json").exists(), 30000);
        }
    }

    @Test
    public void mapsWaitForTheApplicationFileRetryingEachSecond() throws Exception {
        ElderexIndoorLocationSDK sdk = TestSupport.getSdk();
        File application = store("application-demo.json");
        assertTrue(application.mkdirs()); // a folder in its place: the application file cannot be written
        AtomicReference<String> result = new AtomicReference<>();
        // Loads from the demo assets folder while the application file's path is blocked by a
        // directory.
        sdk.setNamespace(NS, "demo", listener(result));
        // Map copying runs on a thread with this name; waiting for it makes sure the retry loop
        // has started before the 2 s window is measured.
        advanceUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("fetchAndSaveMapsFromAssetsDirectory")), 10000);
        // About two retries pass with no result and no map file, so the maps really wait for the
        // application file.
        advanceFor(2000);
        assertNull(result.get());
        assertFalse(store("map-m1.json").exists());

        assertTrue(application.delete());
        // With a real file in place, the next one-second retry can go on and copy the maps.
        Files.write(application.toPath(), bytes(new File("example/assets/demo/application-demo.json")));
        advanceUntil(() -> result.get() != null, 20000);
        // The listener records "success" only when called on the main looper, so this also checks
        // the thread the result arrives on.
        assertEquals("success", result.get());
        // No overlays, because this SDK did not enable overlay fetching.
        assertStored("m1", 100, false);
        assertStored("m2", 200, false);
    }

    @Test
    public void overlayStreamIsTheStoredOverlayOfTheCurrentMap() throws Exception {
        ElderexIndoorLocationManager manager = loadAssetsWithOverlays().getIndoorLocationManager();
        // Before positioning starts there is no current map, so no stream.
        assertNull(manager.getCurrentMapOverlayInputStream());
        startOnM1(manager);
        // Opened in try-with-resources so the file stream is closed even when the comparison
        // fails.
        try (InputStream in = manager.getCurrentMapOverlayInputStream()) {
            assertArrayEquals(bytes(new File("example/assets/demo/overlay-m1.png")), in.readAllBytes());
        } finally {
            manager.stop();
        }
    }

    @Test
    public void exportWritesTheStoredFilesOnlyWithPermission() throws Exception {
        ElderexIndoorLocationSDK sdk = loadAssetsWithOverlays();
        // The folder under external storage that export writes to.
        File out = new File(Environment.getExternalStorageDirectory(), "elderex_indoor_location");
        sdk.exportApplicationDataToExternalStorage();
        // Without the write permission, export writes nothing, not even the folder.
        assertFalse(out.exists());

        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        sdk.exportApplicationDataToExternalStorage();
        assertEquals(NS, new JSONObject(read(new File(out, "application-demo.json"))).getString("namespace_uid"));
        for (String uuid : new String[] {"m1", "m2"}) {
            // Both sides are parsed and printed again, so the comparison ignores differences in
            // whitespace in the exported text.
            assertEquals(new JSONObject(read(store("map-" + uuid + ".json"))).toString(),
                    new JSONObject(read(new File(out, "map-" + uuid + ".json"))).toString());
            // Overlays are copied byte for byte.
            assertArrayEquals(bytes(store("overlay-" + uuid + ".png")), bytes(new File(out, "overlay-" + uuid + ".png")));
        }
    }

    // --- helpers ---

    /** The demo namespace from the assets with overlays on; success must come on the main looper. */
    private static ElderexIndoorLocationSDK loadAssetsWithOverlays() throws Exception {
        ElderexIndoorLocationSDK sdk = TestSupport.getSdk();
        // Overlay fetching is enabled before setNamespace so the assets copy includes the overlay
        // images.
        sdk.setMapOverlayFetchingEnabled(true);
        AtomicReference<String> result = new AtomicReference<>();
        sdk.setNamespace(NS, "demo", listener(result));
        // Polls the main looper until the listener has recorded a result.
        idleUntil(() -> result.get() != null, 20000);
        // Anything but "success" fails here, including a success delivered off the main looper and
        // any error.
        assertEquals("success", result.get());
        return sdk;
    }

    private static ElderexResultListener listener(AtomicReference<String> result) {
        return new ElderexResultListener() {
            @Override public void success() {
                // compareAndSet from null keeps only the first callback, so a second callback
                // cannot hide the first result.
                result.compareAndSet(null, Looper.myLooper() == Looper.getMainLooper() ? "success" : "success off the main looper");
            }
            @Override public void error(String message) { result.compareAndSet(null, "error: " + message); }
        };
    }

    /** Starts the manager and hands in beacons of m1 (major 100) until m1 is the current map. */
    private static List<String> startOnM1(ElderexIndoorLocationManager manager) throws Exception {
        // Copy-on-write because the start callbacks can be added from another thread while the
        // test reads the list.
        List<String> events = new CopyOnWriteArrayList<>();
        manager.start(new ElderexStartCallback() {
            @Override public void onSuccess() { events.add("success"); }
            @Override public void onFailure() { events.add("failure"); }
            @Override public void onRestartedAfterContentAutoUpdated() { events.add("restarted"); }
        });
        // start finishes asynchronously, so the test waits until the manager reports itself
        // started.
        idleUntil(manager::isStarted, 20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // monitoring begins 5 s after the start
        // Keeps handing in m1's beacons until the manager has picked a current map.
        TestSupport.rangeUntil(() -> manager.getMap() != null, 20000, 100, -60, -65);
        // The major 100 beacons must place the user on m1, not on m2.
        assertEquals("m1", manager.getMap().getUuid());
        return events;
    }

    /** Like TestSupport.idleUntil, but moves the fake clock too, so delayed posts of the workers fire. */
    private static void advanceUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Each pass moves the fake clock 200 ms and then sleeps 20 ms of real time so the worker
        // threads can run; for example, a 30000 ms timeout allows at most about 1500 passes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // Runs whatever was posted during the last pass before the final check.
        ShadowLooper.idleMainLooper();
        // Fails with "timed out" when the condition still does not hold after the final idle.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Moves the fake clock on, in steps, for the given real time. */
    private static void advanceFor(long millis) throws InterruptedException {
        // Same stepping as advanceUntil but without a condition; every pass of at least 20 ms real
        // time adds 200 ms of fake time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /** -1: no such map; -2: maps not loaded yet. */
    private static int level(ElderexIndoorLocationManager manager, String uuid) {
        // Before the maps are loaded, getMapWithUuid throws NullPointerException; turning that
        // into -2 lets idleUntil keep polling instead of failing.
        try {
            com.elderex.indoorlocation.ElderexMap map = manager.getMapWithUuid(uuid);
            return map == null ? -1 : map.getLevel();
        } catch (NullPointerException e) {
            return -2;
        }
    }

    private static void assertStored(String uuid, int major, boolean overlay) throws Exception {
        // The uuid is the failure message, so a missing file names the map.
        assertTrue(uuid, store("map-" + uuid + ".json").isFile());
        JSONArray entries = new JSONObject(read(store("beacons-" + uuid + ".json"))).getJSONArray("beaconLookUpTableEntriesList");
        // Each stored map must have four beacon entries, every one with the map's major and uuid.
        assertEquals(4, entries.length());
        for (int i = 0; i < entries.length(); i++) {
            assertEquals(major, entries.getJSONObject(i).getInt("major"));
            assertEquals(uuid, entries.getJSONObject(i).getString("map_uuid"));
        }
        // An overlay flag of false also asserts that no overlay file was written.
        assertEquals(overlay, store("overlay-" + uuid + ".png").isFile());
    }

    private static SharedPreferences prefs() {
        // The SDK's private preferences, where allDataFetched and last_content_update_time are
        // kept.
        return app().getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", 0);
    }

    private static File store(String name) {
        // All namespace content is stored flat in this one folder under the app's files directory.
        return new File(new File(app().getFilesDir(), "elderex_indoor_location"), name);
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** The file's text; "" while it is missing. */
    private static String read(File file) {
        try {
            // A missing file reads as empty text, so advanceUntil's contains check just keeps
            // waiting.
            return new String(bytes(file), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
