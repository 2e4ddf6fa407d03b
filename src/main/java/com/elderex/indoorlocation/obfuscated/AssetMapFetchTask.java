/*
 * Copies map data bundled in the app's assets into the "elderex_indoor_location" store, using the
 * stored application file to list which maps exist. run reads that file and walks every map of
 * every venue. For each map it opens the asset JSON, parses it into an ElderexMap, saves it and
 * writes a beacon lookup table, and may also copy the overlay PNG. Each map is reported to the
 * listener on its own through onComplete or onFailure. If the application file cannot be parsed
 * yet, or has no venues, the task reposts itself on the worker's handler one second later instead
 * of reporting anything.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.ILBeacon;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntriesList;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.map.ElderexMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on a HandlerWorker's handler. Each run either walks all maps and then quits the worker, or
 * reposts this same instance, so one object may run many times before it finishes.
 */
final class AssetMapFetchTask
implements Runnable {
    private Context context;
    private String applicationName;
    private String assetPath;
    /**
     * When true, each map also needs overlay-<uuid>.png copied from the asset path, and that copy
     * decides whether the map counts as complete.
     */
    private boolean withOverlay;
    private ApplicationFetcher.FetchCallback.FetchListener callback;
    private HandlerWorker worker;

    AssetMapFetchTask(Context context, String applicationName, String assetPath, boolean withOverlay, ApplicationFetcher.FetchCallback.FetchListener callback, HandlerWorker worker) {
        this.context = context;
        this.applicationName = applicationName;
        this.assetPath = assetPath;
        this.withOverlay = withOverlay;
        this.callback = callback;
        this.worker = worker;
    }

    @Override
    public final void run() {
        Application application = null;
        try {
            // An IOException here leaves application null, which leads to the one-second retry at
            // the end rather than a failure callback.
            application = LoganSquare.parse(FileStore.readFile(context, ApplicationFetcher.getApplicationFileName(applicationName), "elderex_indoor_location"), Application.class);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if (application != null && application.u_venues != null) {
            for (Venue venue : application.u_venues) {
                // Venues without a map list are skipped without any callback.
                if (venue.u_maps == null) continue;
                for (Map map : venue.u_maps) {
                    String uuid = map.uuid;
                    try {
                        // An IO or JSON error for one map is reported through onFailure and the
                        // loop moves on.
                        InputStream inputStream = FileStore.openStream(context, "map-" + uuid + ".json", assetPath);
                        // A malformed asset document throws JSONException, which the catch below
                        // turns into onFailure for this uuid only.
                        ElderexMap elderexMap = MapParser.parse(new JSONObject(FileStore.readStream(inputStream)), uuid);
                        // The stored file is ElderexMap.toString() output, not the asset bytes.
                        if (FileStore.writeJson(context, new JSONObject(elderexMap.toString()), "map-" + uuid + ".json", "elderex_indoor_location")) {
                            // An IOException while writing the beacon table is only printed, so
                            // the map can still be reported complete.
                            try {
                                ArrayList entries = new ArrayList();
                                for (ILBeacon beacon : elderexMap.beacons) {
                                    // Each beacon gives one entry with its major, minor, this
                                    // map's uuid and the map's rectified flag. A map with three
                                    // beacons gives a three-entry table.
                                    BeaconLookUpTableEntry beaconLookUpTableEntry = new BeaconLookUpTableEntry(beacon.getMajor(), beacon.getMinor(), uuid, elderexMap.isRectified());
                                    entries.add(beaconLookUpTableEntry);
                                }
                                BeaconLookUpTableEntriesList entriesList = new BeaconLookUpTableEntriesList();
                                entriesList.beaconLookUpTableEntriesList = new ArrayList();
                                entriesList.beaconLookUpTableEntriesList.addAll(entries);
                                String serialized = LoganSquare.serialize(entriesList);
                                FileStore.writeFile(context, serialized, "beacons-" + uuid + ".json", "elderex_indoor_location");
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (withOverlay) {
                                InputStream overlayStream = FileStore.openStream(context, "overlay-" + uuid + ".png", assetPath);
                                // With an overlay, the result depends on the PNG copy: a true
                                // write reports onComplete and false reports onFailure. Either way
                                // the loop moves on to the next map.
                                if (FileStore.writeStream(context, overlayStream, "overlay-" + uuid + ".png", "elderex_indoor_location")) {
                                    callback.onComplete(uuid);
                                } else {
                                    callback.onFailure(uuid, "Map overlay copying error. Cannot copy overlay-" + uuid + ".png from the assets directory.");
                                }
                                continue;
                            }
                            callback.onComplete(uuid);
                            continue;
                        }
                        // Reached only when writeJson returned false.
                        callback.onFailure(uuid, "java.lang.OutOfMemoryError occured on saving the map json to file.");
                    }
                    catch (IOException | JSONException exception) {
                        exception.printStackTrace();
                        callback.onFailure(uuid, "Map copying error. Cannot copy map " + uuid + " from the assets directory: " + exception.getMessage());
                    }
                }
            }
            // Reached once every venue has been walked, whether or not single maps failed.
            worker.quitSafely();
            return;
        }
        // Application data not available yet: retry in one second.
        worker.task = this;
        worker.handler.postDelayed(worker.task, 1000L);
    }
}
