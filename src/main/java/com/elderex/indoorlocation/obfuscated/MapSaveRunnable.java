/*
 * Saves one fetched map configuration, derives its beacon lookup table, and then either reports
 * completion or starts the overlay download. The order matters: the response is written first,
 * then parsed into an ElderexMap. That map's beacons fill a list saved as beacons-<uuid>.json in
 * place of any earlier file. Only after both steps succeed does it branch on withOverlay. Context,
 * uuid, listener and flag all come from the MapFetchCallback that created it.
 */
package com.elderex.indoorlocation.obfuscated;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.ILBeacon;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntriesList;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.map.ElderexMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class MapSaveRunnable
implements Runnable {
    private JSONObject response;
    private MapFetchCallback fetchCallback;

    MapSaveRunnable(MapFetchCallback fetchCallback, JSONObject response) {
        this.fetchCallback = fetchCallback;
        this.response = response;
    }

    @Override
    public final void run() {
        // The response is stored exactly as received, before any parsing, so a later parse failure
        // still leaves the map file on disk.
        if (FileStore.writeJson(fetchCallback.context, response, "map-" + fetchCallback.uuid + ".json", "elderex_indoor_location")) {
            try {
                // A parse or IO error here is reported through onFailure, and the map goes no
                // further.
                ElderexMap elderexMap = MapParser.parse(response, fetchCallback.uuid);
                ArrayList entries = new ArrayList();
                for (ILBeacon beacon : elderexMap.beacons) {
                    // One entry per beacon, holding major, minor, map uuid and the map's rectified
                    // flag. Five beacons give five entries.
                    BeaconLookUpTableEntry beaconLookUpTableEntry = new BeaconLookUpTableEntry(beacon.getMajor(), beacon.getMinor(), fetchCallback.uuid, elderexMap.isRectified());
                    entries.add(beaconLookUpTableEntry);
                }
                BeaconLookUpTableEntriesList beaconLookUpTableEntriesList = new BeaconLookUpTableEntriesList();
                beaconLookUpTableEntriesList.beaconLookUpTableEntriesList = new ArrayList();
                beaconLookUpTableEntriesList.beaconLookUpTableEntriesList.addAll(entries);
                String serialized = LoganSquare.serialize(beaconLookUpTableEntriesList);
                // The old table is deleted first so the new write replaces it.
                FileStore.deleteFile(fetchCallback.context, "beacons-" + fetchCallback.uuid + ".json", "elderex_indoor_location");
                FileStore.writeFile(fetchCallback.context, serialized, "beacons-" + fetchCallback.uuid + ".json", "elderex_indoor_location");
            }
            catch (IOException | JSONException exception) {
                exception.printStackTrace();
                fetchCallback.callback.onFailure(fetchCallback.uuid, "Map parsing error. " + exception.getMessage());
                return;
            }
            if (fetchCallback.withOverlay) {
                MapFetcher.OverlayFetchTask overlayFetchTask = new MapFetcher.OverlayFetchTask(fetchCallback.context, fetchCallback.callback);
                // Each overlay fetch gets a new single-thread executor, shut down once the fetch is
                // handed to it. Completion is reported from the overlay worker, not here.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                overlayFetchTask.executeOnExecutor(executor, new String[]{fetchCallback.uuid});
                executor.shutdown();
            } else {
                fetchCallback.callback.onComplete(fetchCallback.uuid);
            }
        } else {
            // Reached only when writeJson returns false, in which case no beacon table is written.
            fetchCallback.callback.onFailure(fetchCallback.uuid, "java.lang.OutOfMemoryError occured on saving the map json to file.");
        }
    }
}
