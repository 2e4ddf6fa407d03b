/*
 * Processes the result of one floor map request. On success, a new thread saves the raw map JSON,
 * parses it into an ElderexMap and rewrites that map's beacon look-up table file. It then either
 * reports the map as fetched or passes the UUID to an OverlayFetchTask, which reports the overlay
 * outcome itself. Request errors are logged and reported to the listener as failures for the same
 * UUID.
 */
package com.elderex.indoorlocation.implementation.content.fetcher;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.ILBeacon;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntriesList;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.map.ElderexMap;
import com.elderex.indoorlocation.obfuscated.FileStorage;
import com.elderex.indoorlocation.obfuscated.MapConfig.Callbacks.MapFetchListener;
import com.elderex.indoorlocation.obfuscated.MapParser;
import com.elderex.indoorlocation.obfuscated.ResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves a single map UUID. Its fields are final, so the worker thread started in
 * handleResponse sees the values set in the constructor.
 */
final class MapFetchHandler implements ResponseHandler {
    final MapFetchListener listener;
    final Context context;
    final String uuid;
    final boolean fetchOverlays;

    MapFetchHandler(MapFetchListener listener, Context context, String uuid, boolean fetchOverlays) {
        this.listener = listener;
        this.context = context;
        this.uuid = uuid;
        this.fetchOverlays = fetchOverlays;
    }

    @Override
    public void handleResponse(final JSONObject object) {
        // When the listener reports itself inactive, the response is dropped: nothing is written
        // and no callback is made.
        if (this.listener.isActive()) {
            Thread workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The raw JSON is saved before it is parsed. A response that later fails to
                    // parse therefore still leaves its map file on disk while onFailed is
                    // reported.
                    if (FileStorage.saveJson(context, object, ElderexMapFetcher.getMapFileName(uuid), "elderex_indoor_location")) {
                        try {
                            ElderexMap map = MapParser.parseMap(object, uuid);
                            List<BeaconLookUpTableEntry> entries = new ArrayList<>();
                            for (ILBeacon beacon : map.beacons) {
                                // Each beacon becomes one entry tagged with this map's UUID and
                                // rectified flag. For example, a map with 3 beacons yields a table
                                // of 3 entries.
                                entries.add(new BeaconLookUpTableEntry(beacon.getMajor(), beacon.getMinor(), uuid, map.isRectified()));
                            }
                            BeaconLookUpTableEntriesList beaconsLookUpTableList = new BeaconLookUpTableEntriesList();
                            beaconsLookUpTableList.beaconLookUpTableEntriesList = new ArrayList<>();
                            beaconsLookUpTableList.beaconLookUpTableEntriesList.addAll(entries);
                            String serialized = LoganSquare.serialize(beaconsLookUpTableList);
                            // remove old look up table before saving the new one
                            FileStorage.deleteFile(context, ElderexMapFetcher.getBeaconsLookUpTableFileName(uuid), "elderex_indoor_location");
                            FileStorage.save(context, serialized, ElderexMapFetcher.getBeaconsLookUpTableFileName(uuid), "elderex_indoor_location");
                        } catch (IOException | JSONException e) {
                            // Parse or serialize failures are reported as failed, and the map goes
                            // no further.
                            e.printStackTrace();
                            listener.onFailed(uuid, "Map parsing error. " + e.getMessage());
                            return;
                        }

                        // With overlays enabled, onFetched or onFailed comes later from
                        // OverlayFetchTask once the download ends, not from this thread.
                        if (fetchOverlays) {
                            // Each overlay fetch gets its own single-thread executor, shut down
                            // once the fetch is handed to it.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            new ElderexMapFetcher.OverlayFetchTask(context, listener).executeOnExecutor(executor, uuid);
                            // shutdown only stops further submissions; the task already handed
                            // over still runs, and the executor's thread ends after it.
                            executor.shutdown();
                        } else
                            listener.onFetched(uuid);
                    }
                        else {
                            // A failed save of the map JSON is reported with an OutOfMemoryError
                            // label, and no look-up table is built.
                            listener.onFailed(uuid, OutOfMemoryError.class.getCanonicalName() + " occured on saving the map json to file.");
                    }
                }
            });
            workerThread.start();
            }
        }

    @Override
    public void handleError(VolleyError error, String requestedUrl) {
        // The URL is included in both the log and the failure message, so the listener can tell
        // which request failed.
        Log.e(ElderexMapFetcher.TAG, "Map fetching error. Cannot fetch url: " + requestedUrl, error);
        listener.onFailed(uuid, "Map fetching error. Cannot fetch url: " + requestedUrl);
    }
}
