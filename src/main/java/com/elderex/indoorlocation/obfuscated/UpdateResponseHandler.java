/*
 * Receives the reply to the application request sent by UpdateTask and works on the shared
 * ContentUpdater state: it rebuilds the two UUID lists, stores the parsed reply as
 * serverApplication and reports to the SDK. Each reply reports at most one outcome: pending
 * downloads, or else removals followed by adopting the server application. A network error, or an
 * exception inside the try block, gives the SDK onUpdateFinished(false, null).
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.VolleyError;
import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Records the check time and queues the next check in 24 h. Then it compares the server
 * application with the local one and collects maps to download and maps gone from the server.
 */
final class UpdateResponseHandler implements JsonResponseListener {
    private UpdateTask updateTask;

    UpdateResponseHandler(UpdateTask updateTask) {
        this.updateTask = updateTask;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        boolean mapUpdateRequired;
        // Fresh lists for each reply, so results of an earlier check never carry over.
        updateTask.contentUpdater.mapUuidsToUpdate = new ArrayList();
        updateTask.contentUpdater.removedMapUuids = new ArrayList();

        // Cleared first so a reply that fails to parse leaves no earlier server application
        // behind.
        updateTask.contentUpdater.serverApplication = null;
        // The time is recorded and the next check queued before the reply is read. An exception
        // from the parsing or from a callback therefore leaves the schedule in place.
        SharedPreferences.Editor editor = updateTask.contentUpdater.context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", Context.MODE_PRIVATE).edit();
        editor.putLong("last_content_update_time", System.currentTimeMillis());
        editor.apply();
        HandlerWorker worker = updateTask.contentUpdater.worker;
        // Stored as worker.task so a later checkForUpdates call can remove this pending run before
        // scheduling its own.
        worker.task = updateTask.contentUpdater.updateTask;
        worker.handler.postDelayed(worker.task, 86400000);
        try {
            // LoganSquare maps the reply JSON onto Application; a null result or no venues skips
            // both comparison passes, and with both lists empty the notifications below are
            // skipped too.
            updateTask.contentUpdater.serverApplication = LoganSquare.parse(response.toString(), Application.class);
            if (updateTask.contentUpdater.serverApplication != null && updateTask.contentUpdater.serverApplication.u_venues != null) {
                // Each server map is queued for download when its map-<uuid>.json file is missing,
                // when the local application has no parseable time for it under the same venue id,
                // or when the server time is later.
                for (Venue venue : updateTask.contentUpdater.serverApplication.u_venues) { //at first check if any venue must be updated
                    Date updAtCurrent = updateTask.contentUpdater.findVenueUpdatedAt(venue.id, updateTask.contentUpdater.application);
                    if (updAtCurrent != null) {
                        // A malformed updated_at throws ParseException, which the outer catch
                        // turns into a failed check.
                        Date updatedAt = updateTask.contentUpdater.dateFormat.parse(venue.updated_at);
                        mapUpdateRequired = updatedAt != null && updatedAt.after(updAtCurrent);
                    } else {
                        mapUpdateRequired = true;
                    }

                    if (venue.u_maps != null) {
                        for (Map map : venue.u_maps) {
                            // Checked in the same directory ApplicationLoader reads the
                            // application file from.
                            boolean mapFileExists = FileStore.fileExists(updateTask.contentUpdater.context, "map-" + map.uuid + ".json", "elderex_indoor_location");
                            if (!mapFileExists) {
                                mapUpdateRequired = true;
                            } else {
                                Date mapUpdAtCurrent = updateTask.contentUpdater.findMapUpdatedAt(venue.id, map.uuid, updateTask.contentUpdater.application);
                                if (mapUpdAtCurrent != null) {
                                    Date updatedAt = updateTask.contentUpdater.dateFormat.parse(map.updated_at);
                                    // A server time equal to the local one counts as up to date.
                                    if (updatedAt.after(mapUpdAtCurrent)) {
                                        mapUpdateRequired = true;
                                    } else {
                                        mapUpdateRequired = false;
                                    }
                                } else {
                                    mapUpdateRequired = true;
                                }
                            }
                            if (mapUpdateRequired) {
                                updateTask.contentUpdater.mapUuidsToUpdate.add(map.uuid);
                            }
                        }
                    }
                }

                if (updateTask.contentUpdater.application != null && updateTask.contentUpdater.application.u_venues != null) {
                    // For each local venue still on the server, any local map with no parseable
                    // server time under that venue id is recorded as removed. A local venue
                    // missing from the server, or one whose server time does not parse, instead
                    // passes its whole map list to onMapsChanged.
                    for (Venue venue : updateTask.contentUpdater.application.u_venues) { //first check if any venue must be removed
                        Date updAtPrev = updateTask.contentUpdater.findVenueUpdatedAt(venue.id, updateTask.contentUpdater.serverApplication);
                        if (updAtPrev != null) {
                            if (venue.u_maps != null) {
                                Iterator iter = venue.u_maps.iterator();

                                while (iter != null && iter.hasNext()) {
                                    Map map = (Map) iter.next();
                                    Date updAtCurrent = updateTask.contentUpdater.findMapUpdatedAt(venue.id, map.uuid, updateTask.contentUpdater.serverApplication);
                                    if (updAtCurrent == null) { //existing map is not on the server any more
                                        updateTask.contentUpdater.removedMapUuids.add(map.uuid);
                                    }
                                }
                            }
                        } else if (updateTask.contentUpdater.sdk != null)
                            updateTask.contentUpdater.sdk.onMapsChanged(venue.u_maps);
                    }
                }
            }

            // Downloads take priority: while any map needs one, only onMapUpdated is called for
            // each UUID, and the removal list and the local application stay as they are. For
            // example, two new maps and one removed map give two onMapUpdated calls and no
            // onMapRemoved.
            if (updateTask.contentUpdater.mapUuidsToUpdate.size() > 0) {
                for(String uuid : (ArrayList<String>) updateTask.contentUpdater.mapUuidsToUpdate) {
                    if (updateTask.contentUpdater.sdk != null) {
                        updateTask.contentUpdater.sdk.onMapUpdated(uuid);
                    }
                }
            } else if (updateTask.contentUpdater.removedMapUuids.size() > 0) {
                for(String uuid : (ArrayList<String>)updateTask.contentUpdater.removedMapUuids) {
                    if (updateTask.contentUpdater.sdk != null) {
                        updateTask.contentUpdater.sdk.onMapRemoved(uuid);
                    }
                }

                updateTask.contentUpdater.removedMapUuids.clear();
                // The server application becomes the local one, and is announced, only when there
                // are removals and no downloads.
                updateTask.contentUpdater.application = updateTask.contentUpdater.serverApplication;

                if (updateTask.contentUpdater.sdk != null) {
                    updateTask.contentUpdater.sdk.onApplicationUpdated(updateTask.contentUpdater.serverApplication);
                }
            }
        } catch (Exception e) {
            // Any parse or callback error is logged and ends this check as a failed one.
            Log.e(ContentUpdater.TAG, "Error while updating map data files: " + e.getMessage());
            if (updateTask.contentUpdater.sdk != null) {
                updateTask.contentUpdater.sdk.onUpdateFinished(false, null);
            }
        }
    }

    @Override
    public final void onError(VolleyError error, String failedUrl) {
        Log.e(ContentUpdater.TAG, "Application update check error. Cannot fetch url: " + failedUrl, error);
        SharedPreferences.Editor editor = updateTask.contentUpdater.context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", Context.MODE_PRIVATE).edit();
        editor.putLong("last_content_update_time", System.currentTimeMillis());
        editor.apply();
        HandlerWorker worker = updateTask.contentUpdater.worker;
        worker.task = updateTask.contentUpdater.updateTask;
        worker.handler.postDelayed(worker.task, 86400000);

        if (updateTask.contentUpdater.sdk != null) {
            updateTask.contentUpdater.sdk.onUpdateFinished(false, null);
        }
    }
}
