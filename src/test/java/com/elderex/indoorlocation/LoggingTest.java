/*
 * Robolectric tests of what the SDK does with positions and with the user: stored user data, a
 * custom logger, a WebSocket real-time logger, analytics batches sent to the server's log
 * endpoint, and the device id. A typical test loads the demo namespace and calls start, which
 * keeps the manager in a field for tearDown and plugs in a Recorder delegate. The test then feeds
 * beacons with walk until the Recorder has seen enough positions, and uses settle to idle the main
 * looper until the logger output catches up. tearDown detaches the logger, stops the manager,
 * closes whichever local servers a test opened and clears the server address property.
 */
package com.elderex.indoorlocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.log.model.LogItem;
import com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService;
import com.elderex.indoorlocation.logger.Logger;
import com.elderex.indoorlocation.logger.PositionLog;
import com.elderex.indoorlocation.logger.RealTimeLogger;
import com.elderex.indoorlocation.obfuscated.GeoMath;
import com.elderex.indoorlocation.obfuscated.PositionLogger;
import com.elderex.log.LogsManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** User information, custom and real-time loggers, analytics log upload, device id. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * Set by start so tearDown can stop positioning even when a test fails.
     */
    private ElderexIndoorLocationManager manager;
    private TestSupport.Server server;
    private HttpServer httpServer;

    @After
    public void tearDown() {
        if (manager != null) {
            manager.setLogger(null);
            manager.stop();
        }
        if (server != null) {
            server.close();
        }
        if (httpServer != null) {
            httpServer.stop(0);
            // Only the test that creates httpServer sets this property, so it is cleared together
            // with that server.
            System.clearProperty("elderex.indoorlocation.server");
        }
    }

    @Test
    public void userInformationIsStoredAndReachesEveryLoggedPosition() throws Exception {
        ElderexIndoorLocationSDK sdk = TestSupport.loadDemo();
        // The user has id walker-7, height 1.9 and gender MALE.
        sdk.setUserInformation(new User());
        String deviceId = deviceId();
        // The stored user JSON carries the device id as uuid next to the user's own id, height and
        // gender.
        JSONObject stored = new JSONObject(prefs().getString("user.data", null));
        assertEquals("walker-7", stored.getString("ext_id"));
        assertEquals(deviceId, stored.getString("uuid"));
        assertEquals(1.9, stored.getDouble("user_height"), 0);
        assertEquals("MALE", stored.getString("user_gender"));
        // The height must also reach the step detector's user profile, which is only reachable
        // through the implementation manager.
        assertEquals(1.9, ((com.elderex.indoorlocation.implementation.ElderexIndoorLocationManager) sdk
                .getIndoorLocationManager()).positionProvider.stepDetector.userProfile.height, 0);

        List<PositionLog> logs = new CopyOnWriteArrayList<>();
        Recorder recorder = start(sdk, new Logger() {
            @Override
            public void log(PositionLog log) {
                logs.add(log);
            }
        });
        // Beacons of major 100 keep the user on m1 until at least three positions have been
        // reported.
        walk(100, () -> recorder.positions.size() >= 3);
        // null clears the user: the stored data and the id in the logs that follow
        sdk.setUserInformation(null);
        // Clearing the user leaves an empty JSON object, not a missing key.
        assertEquals("{}", prefs().getString("user.data", null));
        // Logs at indexes below this count were made while walker-7 was still set.
        int before = logs.size();
        walk(100, () -> logs.size() > before + 2);
        manager.stop();
        // After the stop, the logs must match the positions one to one.
        settle(() -> logs.size() == recorder.positions.size());
        for (int i = 0; i < logs.size(); i++) {
            PositionLog log = logs.get(i);
            ElderexCoordinates2D point = recorder.positions.get(i).getClosestNavigablePoint().getGeographicalCoordinates();
            // user_uuid stays the device id in every log, after the user is cleared too; only
            // user_name follows the user.
            assertEquals(deviceId, log.user_uuid);
            assertEquals("demo", log.app_namespace);
            assertEquals("m1", log.map_uuid);
            // Coordinates come from the closest navigable point, rounded to six decimal places.
            assertEquals(GeoMath.round(point.getLatitude(), 6), log.lat, 0);
            assertEquals(GeoMath.round(point.getLongitude(), 6), log.lon, 0);
            assertEquals(ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS, log.origin);
            if (i < before) {
                assertEquals("walker-7", log.user_name);
            }
        }
        // The last log comes after the clear, so it has no user name.
        assertNull(logs.get(logs.size() - 1).user_name);
    }

    @Test
    public void realTimeLoggerSendsGreetingAndEveryPositionOverWebSocket() throws Exception {
        try (WebSocketServer ws = new WebSocketServer()) {
            Recorder recorder = start(TestSupport.loadDemo(), new RealTimeLogger(ws.url()));
            walk(100, () -> recorder.positions.size() >= 3);
            manager.stop();
            // One text per position plus the greeting sent when the logger connects.
            settle(() -> ws.texts.size() == recorder.positions.size() + 1);
            int logs = 0;
            for (String text : ws.texts) {
                if (text.startsWith("Hello")) {
                    // The greeting must carry the SDK version name and code.
                    assertTrue(text, text.contains("SDK version: 2.12.0 (147)"));
                } else {
                    // Every other text must parse as a PositionLog for m1.
                    assertEquals("m1", LoganSquare.parse(text, PositionLog.class).map_uuid);
                    logs++;
                }
            }
            assertEquals(recorder.positions.size(), logs); // one greeting, then every position
        }
    }

    @Test
    public void analyticsBatchReachesTheLogEndpointOnMapChange() throws Exception {
        server = new TestSupport.Server();
        ElderexIndoorLocationSDK sdk = TestSupport.loadDemo();
        LogsManager.start(TestSupport.app(), 1);
        sdk.getIndoorLocationManager().setLoggingPositionsForAnalyticsEnabled(true);
        // Clears earlier service starts so the next one read is the one made by start.
        shadowOf(TestSupport.app()).clearStartedServices();
        Recorder recorder = start(sdk, null);
        Intent posted = shadowOf(TestSupport.app()).getNextStartedService();
        // Starting positioning with analytics on starts the service to post the pending logs.
        assertEquals(ElderexIndoorLocationService.ACTION_POST_LOGS, posted.getAction());

        walk(100, () -> recorder.positions.size() >= 2);
        // Positions seen on m1 before the walk to m2 begins.
        int onFirstMap = recorder.positions.size();
        // Beacons of major 200 move the user to m2, which closes the m1 batch.
        walk(200, () -> recorder.maps.contains("m2"));
        List<LogItem> batches = receivedBatches();
        // Exactly one batch: the m1 history sent on the map change.
        assertEquals(1, batches.size());
        LogItem batch = batches.get(0);
        assertEquals("m1", batch.map_uuid);
        assertEquals("demo", batch.app_namespace);
        assertEquals(deviceId(), batch.user_uuid);
        assertEquals("2.12.0 (147)", batch.il_sdk_ver);
        // At least the positions counted before the walk to m2; more may be logged while the user
        // is still on m1.
        assertTrue(batch.position_history.size() >= onFirstMap);
        for (PositionLog log : batch.position_history) {
            assertEquals("m1", log.map_uuid);
        }
    }

    @Test
    public void bootReceiverStartsTheServiceThatPostsPendingBatches() throws Exception {
        server = new TestSupport.Server();
        Application app = TestSupport.app();
        LogsManager.start(app, 1);
        // a full batch left by an earlier run: finished into the batches file, not sent
        PositionLogger earlier = new PositionLogger(app, PositionLogger.uploadUrl());
        for (int i = 0; i < 50; i++) {
            // Fifty logs whose longitude grows by 1e-6 each.
            earlier.log(new PositionLog("demo", "device-1", "walker-7", "m1", 52.2299, 21.0101 + i / 1e6, 0, new int[]{1}));
        }

        // The boot broadcast reaches the SDK's boot receiver, which asks for the service to start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ElderexIndoorLocationService.ACTION_POST_LOGS, started.getAction());
        assertEquals(ElderexIndoorLocationService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the service is created and its start
        // command run here.
        Robolectric.buildService(ElderexIndoorLocationService.class, started).create().startCommand(0, 1);

        List<LogItem> batches = receivedBatches();
        assertEquals(1, batches.size());
        assertEquals(50, batches.get(0).position_history.size());
        assertEquals("walker-7", batches.get(0).position_history.get(49).user_name);
        // Entry 49: 21.0101 + 49 / 1e6 = 21.010149.
        assertEquals(21.010149, batches.get(0).position_history.get(49).lon, 1e-9);
    }

    @Test
    public void failedUploadComesBackAndIsQueuedAgainOthersAreDropped() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 on the loopback address lets the system pick a free port.
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpServer.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            received.add(exchange.getRequestURI().getPath() + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8));
            // Only the first request gets status 500; all later ones get 200.
            exchange.sendResponseHeaders(received.size() == 1 ? 500 : 200, -1);
            exchange.close();
        });
        httpServer.start();
        // Points the SDK's server address at this local server, so uploadUrl is built from it.
        System.setProperty("elderex.indoorlocation.server", "http://127.0.0.1:" + httpServer.getAddress().getPort());
        Application app = TestSupport.app();
        LogsManager.start(app, 1);
        String url = PositionLogger.uploadUrl();

        PositionLogger logger = new PositionLogger(app, url);
        logger.log(new PositionLog("demo", "device-1", "walker-7", "m1", 52.2299, 21.0101, 0, new int[]{1}));
        // flush sends the single log at once; that first upload fails with 500 and comes back to
        // the receiver.
        logger.flush();
        // failed uploads the receiver must leave alone: another owner's tag, another URL, a corrupt body
        String valid = "{\"map_uuid\":\"m1\",\"position_history\":[]}";
        problematic(app, new com.elderex.log.LogItem(url, valid, Collections.singletonList("someone-else")));
        problematic(app, new com.elderex.log.LogItem(url.replace("il_log_multi", "other"), valid,
                Collections.singletonList(PositionLogger.TAG)));
        problematic(app, new com.elderex.log.LogItem(url, "{broken", Collections.singletonList(PositionLogger.TAG)));

        // Waits for the resend, then gives 3 s more for any extra upload to arrive.
        settle(() -> received.size() >= 2);
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper();
        // Exactly two requests: the failed batch sent again, while the three other failed uploads
        // are not sent.
        assertEquals(2, received.size());
        // The resend repeats the same path and body.
        assertEquals(received.get(0), received.get(1));
        assertTrue(received.get(0).startsWith("/u_applications/il_log_multi {"));
        // The body starts after the first space, following the path.
        assertEquals("walker-7", LoganSquare.parse(received.get(1).substring(received.get(1).indexOf(' ') + 1),
                LogItem.class).position_history.get(0).user_name);
    }

    @Test
    public void deviceIdIsStableAndServedByOpenUdid() throws Exception {
        TestSupport.getSdk();
        // The id does not change between two reads.
        String id = deviceId();
        assertNotNull(id);
        assertEquals(id, deviceId());
        // A new SDK instance reads the stored id back.
        TestSupport.getSdk(); // a new process reads the stored id back
        assertEquals(id, deviceId());

        Intent intent = new Intent("org.OpenUDID.GETUDID");
        // Binding with the GETUDID action gives the service's binder.
        IBinder binder = Robolectric.buildService(OpenUDID.OpenUDID_service.class, intent).create().get().onBind(intent);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInt(42);
        // The reply echoes the int written first and then carries the device id.
        assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        assertEquals(42, reply.readInt());
        assertEquals(id, reply.readString());

        // a new id comes from ANDROID_ID only when it names one device (not the shared one, 15+ chars)
        Application app = TestSupport.app();
        List<String> ids = new ArrayList<>();
        for (String androidId : Arrays.asList("0123456789abcdef", "979b70e444b86aa5", "0123456789abcd", null)) {
            // Clearing the stored id makes each pass create a new one from the ANDROID_ID just
            // set.
            app.getSharedPreferences("openudid_prefs", 0).edit().clear().commit();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
            TestSupport.getSdk();
            ids.add(deviceId());
        }
        // A 16-character ANDROID_ID that is not the shared value becomes the id.
        assertEquals("0123456789abcdef", ids.get(0));
        for (String random : ids.subList(1, 4)) {
            // The shared value, the 14-character value and null each give a random hex id of at
            // most 16 characters instead.
            assertTrue(random, random.matches("[0-9a-f]{1,16}") && !random.startsWith("9774d56d") && !random.startsWith("0123456789"));
        }
        // The three random ids differ from one another.
        assertEquals(3, new HashSet<>(ids.subList(1, 4)).size());
    }

    // ---- helpers ----

    private static String deviceId() {
        // The id kept by the implementation SDK instance.
        return com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK.getInstance().getDeviceUuid();
    }

    private static SharedPreferences prefs() {
        return TestSupport.app().getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", 0);
    }

    private static void problematic(Application app, com.elderex.log.LogItem item) {
        Intent intent = new Intent(LogsManager.ACTION_PROBLEMATIC_LOG);
        intent.putExtra(LogsManager.EXTRA_LOG_ITEM, item);
        // Limited to this app's package.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
    }

    /** The batches the content-server stand-in received, once it received any. */
    private List<LogItem> receivedBatches() throws Exception {
        // The server writes each batch it receives as one JSON line.
        File file = new File(server.dir, "received-logs.jsonl");
        settle(file::exists);
        Thread.sleep(2500); // a later cycle would bring a second batch
        List<LogItem> batches = new ArrayList<>();
        for (String line : server.read("received-logs.jsonl").split("\n")) {
            batches.add(LoganSquare.parse(line, LogItem.class));
        }
        return batches;
    }

    /** Starts positioning with the logger; the BLE monitor starts within 6 s of looper time. */
    private Recorder start(ElderexIndoorLocationSDK sdk, Logger logger) {
        manager = sdk.getIndoorLocationManager();
        Recorder recorder = new Recorder();
        manager.setIndoorLocationDelegate(recorder);
        if (logger != null) {
            manager.setLogger(logger);
        }
        manager.start(new ElderexStartCallback() {
            @Override public void onSuccess() { }
            @Override public void onFailure() { }
            @Override public void onRestartedAfterContentAutoUpdated() { }
        });
        // Six seconds of looper time let the delayed start of monitoring run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(manager.isStarted());
        return recorder;
    }

    /** Hands in the four beacons of the map with this major (m1: 100, m2: 200) until the condition holds. */
    private static void walk(int major, BooleanSupplier until) throws Exception {
        // Four beacons of the given major with fixed signal values, until the condition holds or
        // 60 s pass.
        TestSupport.rangeUntil(until, 60000, major, -55, -60, -75, -70);
    }

    /** Waits (idling the main looper) until the condition holds; then idles once more. */
    private static void settle(BooleanSupplier condition) throws Exception {
        TestSupport.idleUntil(condition, 20000);
        // A further 1.5 s of idling lets late output arrive; the final check then catches counts
        // that went past the condition.
        idleFor(1500);
        assertTrue(condition.getAsBoolean());
    }

    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs tasks that are already due without moving the fake clock, unlike advanceFor in
            // ContentTest.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static final class Recorder implements ElderexIndoorLocationDelegate {
        /**
         * Copy-on-write because positions arrive from the SDK while the test reads the lists.
         */
        final List<ElderexPositionUpdate> positions = new CopyOnWriteArrayList<>();
        final List<String> maps = new CopyOnWriteArrayList<>();

        @Override public void positionChanged(ElderexPositionUpdate update) { positions.add(update); }
        @Override public void mapChanged(String newMapUuid, int newLevel) { maps.add(newMapUuid); }
        @Override public void closestBeaconChanged(ElderexPositionUpdate update) { }
        @Override public void closestZoneChanged(ElderexPositionUpdate update) { }
        @Override public void zonesChanged(List<ElderexZone> zones) { }
        @Override public void closestNavigablePointChanged(ElderexPositionUpdate update) { }
        @Override public void beaconsUpdated(List<ILBeacon> beacons) { }
        @Override public void movementChanged(boolean userMoving) { }
    }

    private static final class User implements ElderexUser {
        @Override public String getId() { return "walker-7"; }
        @Override public Map<String, String> getProperties() { return Collections.singletonMap("floor", "2"); }
        @Override public Collection<String> getTags() { return Collections.singletonList("visitor"); }
        @Override public double getHeight() { return 1.9; }
        @Override public String getGender() { return GENDER_MALE; }
    }

    /** A minimal RFC 6455 server for one client: the handshake, then the text frames it receives. */
    private static final class WebSocketServer implements AutoCloseable {
        final List<String> texts = new CopyOnWriteArrayList<>();
        /**
         * Backlog 1 on the loopback address at a free port; a single client is served.
         */
        private final ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

        WebSocketServer() throws Exception {
            Thread thread = new Thread(this::serve, "WebSocket test server");
            // Daemon, so a thread blocked in accept cannot keep the test JVM running.
            thread.setDaemon(true);
            thread.start();
        }

        String url() {
            return "ws://127.0.0.1:" + serverSocket.getLocalPort() + "/log";
        }

        private void serve() {
            try (Socket socket = serverSocket.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                StringBuilder head = new StringBuilder();
                // Reads byte by byte until the blank line that ends the HTTP headers.
                while (head.indexOf("\r\n\r\n") < 0) {
                    head.append((char) in.readUnsignedByte());
                }
                // The header name is matched case-insensitively.
                Matcher key = Pattern.compile("(?i)sec-websocket-key: *(\\S+)").matcher(head);
                assertTrue(key.find());
                // The accept value is the Base64 of the SHA-1 of the client key joined with the
                // protocol's fixed GUID.
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
                socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                        + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                while (true) {
                    // The low four bits of the first byte are the opcode; 1 is text and 8 is
                    // close.
                    int opcode = in.readUnsignedByte() & 0x0f;
                    int length = in.readUnsignedByte() & 0x7f; // client frames are masked
                    // 126 means the length follows in 2 bytes and 127 in 8; for example, a
                    // 300-byte text reads 126, then 300.
                    long size = length == 126 ? in.readUnsignedShort() : length == 127 ? in.readLong() : length;
                    byte[] mask = new byte[4];
                    // Client frames always carry a four-byte mask before the payload.
                    in.readFully(mask);
                    byte[] payload = new byte[(int) size];
                    in.readFully(payload);
                    for (int i = 0; i < payload.length; i++) {
                        // Each payload byte is XORed with mask byte i % 4.
                        payload[i] ^= mask[i % 4];
                    }
                    if (opcode == 8) {
                        return;
                    }
                    // Only text frames are kept; frames with any other opcode are read and
                    // dropped.
                    if (opcode == 1) {
                        texts.add(new String(payload, StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception ignored) {
                // the client went away
            }
        }

        @Override
        public void close() throws Exception {
            // Closing the server socket also ends a serve thread that is still waiting in accept.
            serverSocket.close();
        }
    }
}
