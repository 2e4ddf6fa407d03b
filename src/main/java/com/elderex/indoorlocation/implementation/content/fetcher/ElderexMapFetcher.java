package com.elderex.indoorlocation.implementation.content.fetcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.android.volley.VolleyError;
import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.ILBeacon;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntriesList;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.map.ElderexMap;
import com.elderex.indoorlocation.obfuscated.FileStorage;
import com.elderex.indoorlocation.obfuscated.HttpConnector;
import com.elderex.indoorlocation.obfuscated.JsonListener;
import com.elderex.indoorlocation.obfuscated.MapConfig;
import com.elderex.indoorlocation.obfuscated.MapConfig.Callbacks.MapFetchListener;
import com.elderex.indoorlocation.obfuscated.MapParser;
import com.elderex.indoorlocation.obfuscated.MapRequest;
import com.elderex.indoorlocation.obfuscated.ResponseHandler;
import com.elderex.indoorlocation.obfuscated.VolleyHelper;
import com.elderex.indoorlocation.obfuscated.WorkerThread;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class that fetches and stores map definitions `.json` files and map overlay `.png` images from the server.
 * Maps are fetched by their UUID from the floor map configuration endpoint.
 */
public class ElderexMapFetcher {
    public static final String TAG = "ElderexMapFetcher";

    /**
     * File name getter for a Map file using Map's UUID
     * @param map_uuid Map's UUID String
     * @return String Map file name
     */
    public static String getMapFileName(String map_uuid) {
        // The "map-", "beacons-" and "overlay-" names are shared with MapFetchHandler, which saves
        // and deletes by them. Changing a pattern leaves files written under the old name
        // unreachable. For example, UUID "abc" gives "map-abc.json".
        return "map-" + map_uuid + ".json";
    }

    /**
     * File name getter for a Map's beacons look up table file using Map's UUID
     * @param map_uuid Map's UUID String
     * @return String Map's beacons look up table file name
     */
    public static String getBeaconsLookUpTableFileName(String map_uuid) {
        return "beacons-" + map_uuid + ".json";
    }

    /**
     * File name getter for a Map overlay file using Map's UUID
     * @param map_uuid Map's UUID String
     * @return String Map overlay file name
     */
    public static String getMapOverlayFileName(String map_uuid) {
        return "overlay-" + map_uuid + ".png";
    }

    /**
     * Fetch and save multiple maps from the indoor location content server.
     * Maps definitions and overlays will be saved as regular .json and .png files in your application's files directory
     * @param context Context of the calling component.
     * @param namespaceUid Your indoor location SDK application namespaceUid
     * @param shouldFetchOverlaysImages True if also the map overlays should be fetched
     * @param listener MapFetchListener for callbacks
     */
    public static void fetchAndSaveMaps(final Context context, final String namespaceUid, final boolean shouldFetchOverlaysImages, final MapFetchListener listener) {
        // The handler is bound to the worker's looper, so the config read and its retries run on
        // that thread, never on the caller's.
        final WorkerThread worker = new WorkerThread("fetchAndSaveMaps");
        worker.start();
        worker.handler = new Handler(worker.getLooper());

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Application application = null;
                try {
                    // A read or parse IOException only leaves application null, which falls into
                    // the retry branch below.
                    application = LoganSquare.parse(FileStorage.readAsset(context, MapConfig.assetPath(namespaceUid), "elderex_indoor_location"), Application.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This path completes only once the namespace config parses and has a venue list.
                // Until then the same runnable reposts itself every 1000 ms.
                if (application != null && application.u_venues != null) {
                    for (Venue venue : application.u_venues) {
                        if (venue.u_maps != null) {
                            for (Map map : venue.u_maps) {
                                // Each call starts its own thread and returns at once, so this
                                // loop only dispatches fetches; results arrive later through the
                                // listener.
                                fetchAndSaveMapWithUuid(context, shouldFetchOverlaysImages, map.uuid, listener);
                            }
                        }
                    }
                    // Quitting here does not cut short the map fetches, because they run on their
                    // own threads.
                    worker.quitSafely();
                }
                else
                {
                    // application config not available yet, retry later
                    worker.pending = this;
                    worker.handler.postDelayed(worker.pending, 1000);
                }
            }
        };
        // The first attempt runs right away; only retries are delayed.
        worker.handler.post(runnable);
    }

    /**
     * Fetch a map from the indoor location content server.
     * The Map definition file will be saved as [map-&lt;map-uuid&gt;.json] and the map overlay will be saved as [overlay-&lt;map-uuid&gt;.png]
     * @param context Context of the calling component.
     * @param shouldFetchOverlaysImages True if also the map overlay should be fetched
     * @param mapUUid Map's UUID
     * @param listener MapFetchListener for callbacks
     */
    public static void fetchAndSaveMapWithUuid(final Context context, final boolean shouldFetchOverlaysImages, final String mapUUid, final MapFetchListener listener) {
        // One handler per map, carrying the UUID and overlay flag that the response callback
        // needs.
        final MapFetchHandler handler = new MapFetchHandler(listener, context, mapUUid, shouldFetchOverlaysImages);

        // The map UUID is inserted into the path as given.
        final String url = "https://manager.maps.example/floor_map_configuration/" + mapUUid + ".json";
        // This thread only builds and enqueues the request; the response or error reaches the
        // handler through JsonCallbackAdapter.
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final VolleyHelper volleyHelper = new VolleyHelper(context);
                MapRequest request = new MapRequest(url, new JsonCallbackAdapter(handler));
                volleyHelper.add(request);
            }
        });
        workerThread.start();
    }

    /**
     * Downloads the overlay image of the given map and saves it to the files directory.
     * Returns false when offline, when no overlay URL is known or when saving fails.
     */
    static boolean fetchAndSaveOverlay(Context context, String mapUuid) {
        HttpConnector httpConnector;
        try {
            InputStream stream;
            httpConnector = new HttpConnector(context);
            boolean isConnected;
            // Reading the active network requires the ACCESS_NETWORK_STATE permission.
            ConnectivityManager cm = (ConnectivityManager) httpConnector.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // No active network, or one that is not connected, returns false before any request is
            // made.
            isConnected = (netInfo != null && netInfo.isConnected());
            if (!isConnected) {
                return false;
            }
            if (MapParser.overlayUrl(mapUuid) == null) {
                return false;
            }
            // Connection errors are only printed, and fetch() is still attempted. A null result
            // from it surfaces as the NullPointerException caught below, which returns false.
            try {
                httpConnector.url = new URL(MapParser.overlayUrl(mapUuid));
                httpConnector.connection = (HttpURLConnection) httpConnector.url.openConnection();
                httpConnector.connection.connect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            stream = httpConnector.fetch().stream;
            if (httpConnector.connection != null) {
                httpConnector.connection.disconnect();
            }
            httpConnector.connection = null;
            httpConnector.url = null;

            // The result is true only when the overlay bytes were written under
            // getMapOverlayFileName(mapUuid).
            if (!FileStorage.save(context, stream, getMapOverlayFileName(mapUuid), "elderex_indoor_location")) {
                return false;
            } else {
                return true;
            }
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Fetch and save multiple maps from assets directory.
     * Maps definitions and overlays will be saved as regular .json and .png files in your application's files directory
     * @param context Context
     * @param assetsDirectory Your map assets folder name
     * @param namespaceUid Your Indoor Location Application namespaceUid
     * @param shouldFetchOverlaysImages True if also the map overlays should be fetched
     * @param listener Map fetch listener used to not miss maps fetching events
     */
    public static void fetchAndSaveMapsFromAssetsDirectory(final Context context, final String assetsDirectory, final String namespaceUid, final boolean shouldFetchOverlaysImages, final MapFetchListener listener) {
        // Same retry scheme as fetchAndSaveMaps: repost every 1000 ms until the namespace config
        // parses with a venue list.
        final WorkerThread worker = new WorkerThread("fetchAndSaveMapsFromAssetsDirectory");
        worker.start();
        worker.handler = new Handler(worker.getLooper());

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Application application = null;
                try {
                    application = LoganSquare.parse(FileStorage.readAsset(context, MapConfig.assetPath(namespaceUid), "elderex_indoor_location"), Application.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (application != null && application.u_venues != null) {
                    for (Venue venue : application.u_venues) {
                        if (venue.u_maps != null) {
                            for (Map map : venue.u_maps) {
                                // Unlike the network variant, this copy runs synchronously on the
                                // worker. The worker quits only after every map in the config has
                                // been processed.
                                saveMapFromAssets(context, assetsDirectory, shouldFetchOverlaysImages, map.uuid, listener);
                            }
                        }
                    }
                    worker.quitSafely();
                }
                else
                {
                    // application config not available yet, retry later
                    worker.pending = this;
                    worker.handler.postDelayed(worker.pending, 1000);
                }
            }
        };
        worker.handler.post(runnable);
    }

    /**
     * Copies a map definition (and optionally its overlay) from the assets directory to the files directory
     * and builds the map's beacons look up table.
     */
    static void saveMapFromAssets(Context context, String assetsDirectory, boolean shouldFetchOverlaysImages, String mapUUid, MapFetchListener listener) {
        InputStream inputStream;
        try {
            inputStream = FileStorage.openFile(context, getMapFileName(mapUUid), assetsDirectory);
            // The stored map file is the parsed map's toString() re-read as JSON, not the raw
            // asset text.
            ElderexMap map = MapParser.parseMap(new JSONObject(FileStorage.readString(inputStream)), mapUUid);
            if (FileStorage.saveJson(context, new JSONObject(map.toString()), getMapFileName(mapUUid), "elderex_indoor_location")) {
                try {
                    // The table has one entry per beacon: major, minor, map UUID and rectified
                    // flag. A map with 3 beacons yields 3 entries; a map with none yields an empty
                    // list.
                    List<BeaconLookUpTableEntry> entries = new ArrayList<>();
                    for (ILBeacon beacon : map.beacons) {
                        entries.add(new BeaconLookUpTableEntry(beacon.getMajor(), beacon.getMinor(), mapUUid, map.isRectified()));
                    }
                    BeaconLookUpTableEntriesList beaconsLookUpTableList = new BeaconLookUpTableEntriesList();
                    beaconsLookUpTableList.beaconLookUpTableEntriesList = new ArrayList<>();
                    beaconsLookUpTableList.beaconLookUpTableEntriesList.addAll(entries);
                    FileStorage.save(context, LoganSquare.serialize(beaconsLookUpTableList), getBeaconsLookUpTableFileName(mapUUid), "elderex_indoor_location");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (shouldFetchOverlaysImages) {
                    inputStream = FileStorage.openFile(context, getMapOverlayFileName(mapUUid), assetsDirectory);
                    if (FileStorage.save(context, inputStream, getMapOverlayFileName(mapUUid), "elderex_indoor_location")) {
                        listener.onFetched(mapUUid);
                    } else {
                        listener.onFailed(mapUUid, "Map overlay copying error. Cannot copy " + getMapOverlayFileName(mapUUid) + " from the assets directory.");
                    }
                }
                else
                {
                    listener.onFetched(mapUUid);
                }
            }
            else {
                // This message is sent for any false result from saveJson, whatever the cause.
                listener.onFailed(mapUUid, OutOfMemoryError.class.getCanonicalName() + " occured on saving the map json to file.");
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            listener.onFailed(mapUUid, "Map copying error. Cannot copy map " + mapUUid + " from the assets directory: " + e.getMessage());
        }
    }

    /**
     * Bridges the request's JSON callbacks to the map's MapFetchHandler.
     */
    final static class JsonCallbackAdapter implements JsonListener {
        private ResponseHandler callback;

        /**
         * Initialize the map request JSON listener
         * @param callback Handler of the map request results
         */
        public JsonCallbackAdapter(MapFetchHandler callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject response) throws Exception {
            this.callback.handleResponse(response);
        }

        @Override
        public void onFailure(VolleyError error, String requestedUrl) {
            error.printStackTrace();
            this.callback.handleError(error, requestedUrl);
        }
    }

    /**
     * The first parameter is the map UUID; any further parameters are ignored.
     */
    final static class OverlayFetchTask extends AsyncTask<String, Void, Void> {
        Context context;
        MapFetchListener listener;

        public OverlayFetchTask(Context context, final MapFetchListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(final String... params) {
            // doInBackground only starts a worker and posts the fetch, then returns null at once.
            // Completion is reported only through the listener.
            final WorkerThread worker = new WorkerThread("MapOverlayFetchWorker");
            worker.start();
            worker.handler = new Handler(worker.getLooper());

            final Runnable runnable = new Runnable() {
                public void run() {
                    String mapUuid = params[0];
                    if (fetchAndSaveOverlay(context, mapUuid)) {
                        // onFetched is called only after the overlay file has been written.
                        listener.onFetched(params[0]);
                        worker.quitSafely();
                    }
                    else {
                        String error = "Map overlay fetching error. URL is null or a NullPointerException has been catched.";
                        Log.e(TAG, error);
                        listener.onFailed(mapUuid, error);
                        worker.quitSafely();
                    }
                }
            };
            worker.handler.post(runnable);

            return null;
        }
    }
}
