/*
 * Stand-in: stands in for the SDK's content server (the indoor-location management server). It
 * serves application, map and overlay files from a local data folder and collects uploaded
 * position logs, so the SDK can download, update and upload against it. It is a small test
 * program, not that server.
 *
 * Standalone, JDK only. Run:
 *     java stubs/content-server/ContentServer.java <data-folder> [port]
 * (port 8080 by default; 0 picks a free port). The first line it prints is
 *     Listening on http://localhost:<port>
 * and the SDK is pointed at it with the system property
 *     elderex.indoorlocation.server=http://<host>:<port>
 *
 * Requests and answers (every answer carries Cache-Control: no-cache, since Volley caches):
 *     GET  /u_applications/init_indoor_location.json?...&namespace=NS  -> <data-folder>/application-NS.json
 *     GET  /floor_map_configuration/UUID.json                          -> <data-folder>/map-UUID.json
 *     GET  /<path>                                                     -> <data-folder>/<path> (overlay PNGs...)
 *     POST /u_applications/il_log_multi                                -> body + "\n" appended to
 *                                                                         <data-folder>/received-logs.jsonl; 200
 * A missing file answers 404; other methods answer 405.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class ContentServer {
    static final String INIT_PATH = "/u_applications/init_indoor_location.json";
    static final String MAP_PREFIX = "/floor_map_configuration/";
    static final String LOG_PATH = "/u_applications/il_log_multi";
    static final String LOG_FILE = "received-logs.jsonl";

    private final File dataFolder;
    private final Object logLock = new Object();

    ContentServer(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java ContentServer.java <data-folder> [port]");
            System.exit(2);
        }
        File folder = new File(args[0]).getCanonicalFile();
        if (!folder.isDirectory()) {
            System.err.println("not a folder: " + folder);
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        ContentServer contentServer = new ContentServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", contentServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Listening on http://localhost:" + server.getAddress().getPort());
        System.out.println("Serving " + folder);
        System.out.flush();
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            System.out.println(method + " " + exchange.getRequestURI());
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            if (method.equals("POST") && path.equals(LOG_PATH)) {
                receiveLog(exchange);
            } else if (!method.equals("GET")) {
                send(exchange, 405, "text/plain", ("Method not allowed: " + method).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(INIT_PATH)) {
                String namespace = queryParameter(exchange.getRequestURI().getRawQuery(), "namespace");
                sendFile(exchange, namespace == null ? null : "application-" + namespace + ".json");
            } else if (path.startsWith(MAP_PREFIX) && path.endsWith(".json")) {
                String uuid = path.substring(MAP_PREFIX.length(), path.length() - ".json".length());
                sendFile(exchange, "map-" + uuid + ".json");
            } else {
                sendFile(exchange, path.substring(1));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * The URL-decoded value (+ is a space) of the last parameter with this name, or null.
     */
    static String queryParameter(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        String value = null;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return value;
    }

    /**
     * Sends the file under the data folder; 404 when it is missing or lies outside the folder.
     */
    private void sendFile(HttpExchange exchange, String relativePath) throws IOException {
        File file = relativePath == null || relativePath.isEmpty() ? null : new File(dataFolder, relativePath).getCanonicalFile();
        if (file == null || !file.toPath().startsWith(dataFolder.toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private void receiveLog(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        synchronized (logLock) {
            try (OutputStream out = new FileOutputStream(new File(dataFolder, LOG_FILE), true)) {
                out.write(body);
                out.write('\n');
            }
        }
        send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
