package com.elderex.indoorlocation.obfuscated;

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
    private UpdateTask outerClass;

    UpdateResponseHandler(UpdateTask updateTask) {
        outerClass = updateTask;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        boolean mapUpdateRequired;
        // Both lists are replaced on each response, so entries from an earlier check never carry
        // over.
        outerClass.contentUpdater.mapUuidsToUpdate = new ArrayList();
        outerClass.contentUpdater.removedMapUuids = new ArrayList();

        outerClass.contentUpdater.serverApplication = null;
        // The time is recorded and the next check queued before the reply is read. An exception
        // from the parsing or from a callback therefore leaves the schedule in place.
        SharedPreferences.Editor editor = outerClass.contentUpdater.context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", 0).edit();
        editor.putLong("last_content_update_time", System.currentTimeMillis());
        editor.apply();
        HandlerWorker worker = outerClass.contentUpdater.worker;
        UpdateTask task = outerClass.contentUpdater.updateTask;
        worker.task = task;
        worker.handler.postDelayed(worker.task, 86400000);
        try {
            outerClass.contentUpdater.serverApplication = LoganSquare.parse(response.toString(), Application.class);
            if (outerClass.contentUpdater.serverApplication != null && outerClass.contentUpdater.serverApplication.u_venues != null) {
                for (Venue venue : outerClass.contentUpdater.serverApplication.u_venues) { //at first check if any venue must be updated
                    Date updAtCurrent = outerClass.contentUpdater.findVenueUpdatedAt(venue.id, outerClass.contentUpdater.application);
                    if (updAtCurrent != null) {
                        Date updatedAt = outerClass.contentUpdater.dateFormat.parse(venue.updated_at);
                        mapUpdateRequired = updatedAt != null && updatedAt.after(updAtCurrent);
                    } else {
                        mapUpdateRequired = true;
                    }

                    if (venue.u_maps != null) {
                        // A map is queued when its file is missing, it has no local date, or the
                        // server date is newer.
                        for (Map map : venue.u_maps) {
                            boolean mapFileExists = FileStore.fileExists(outerClass.contentUpdater.context, "map-" + map.uuid + ".json", "elderex_indoor_location");
                            if (!mapFileExists) {
                                mapUpdateRequired = true;
                                String str = "New map " + map.uuid + " available.";
                            } else {
                                Date mapUpdAtCurrent = outerClass.contentUpdater.findMapUpdatedAt(venue.id, map.uuid, outerClass.contentUpdater.application);
                                if (mapUpdAtCurrent != null) {
                                    Date updatedAt = outerClass.contentUpdater.dateFormat.parse(map.updated_at);
                                    // Equal dates count as current; only a strictly newer server
                                    // date queues the map.
                                    if (updatedAt.after(mapUpdAtCurrent)) {
                                        mapUpdateRequired = true;
                                        String str = "New version of the map " + map.uuid + " available.";
                                    } else {
                                        mapUpdateRequired = false;
                                    }
                                } else {
                                    mapUpdateRequired = true;
                                    String str = "New map " + map.uuid + " available.";
                                }
                            }
                            if (mapUpdateRequired) {
                                outerClass.contentUpdater.mapUuidsToUpdate.add(map.uuid);
                            }
                        }
                    }
                }

                if (outerClass.contentUpdater.application != null && outerClass.contentUpdater.application.u_venues != null) {
                    // For a venue on both sides, each local map no longer on the server is queued
                    // for removal. For a venue gone from the server, its maps are passed to
                    // onMapsChanged.
                    for (Venue venue : outerClass.contentUpdater.application.u_venues) { //first check if any venue must be removed
                        Date updAtPrev = outerClass.contentUpdater.findVenueUpdatedAt(venue.id, outerClass.contentUpdater.serverApplication);
                        if (updAtPrev != null) {
                            if (venue.u_maps != null) {
                                Iterator iter = venue.u_maps.iterator();

                                while (iter != null && iter.hasNext()) {
                                    Map map = (Map) iter.next();
                                    Date updAtCurrent = outerClass.contentUpdater.findMapUpdatedAt(venue.id, map.uuid, outerClass.contentUpdater.serverApplication);
                                    if (updAtCurrent == null) { //existing map is not on the server any more
                                        String str = "Map " + map.uuid + " does not exist on the server any more. It will be removed.";
                                        outerClass.contentUpdater.removedMapUuids.add(map.uuid);
                                    }
                                }
                            }
                        } else if (outerClass.contentUpdater.sdk != null)
                            outerClass.contentUpdater.sdk.onMapsChanged(venue.u_maps);
                    }
                }
            }

            // Updates take precedence over removals. Removals are reported, and the local
            // application replaced, only when no map needs updating. While updates are pending,
            // the next run skips the server request.
            if (outerClass.contentUpdater.mapUuidsToUpdate.size() > 0) {
                for(String uuid : (ArrayList<String>) outerClass.contentUpdater.mapUuidsToUpdate) {
                    if (outerClass.contentUpdater.sdk != null) {
                        outerClass.contentUpdater.sdk.onMapUpdated(uuid);
                    }
                }
            } else if (outerClass.contentUpdater.removedMapUuids.size() > 0) {
                for(String uuid : (ArrayList<String>)outerClass.contentUpdater.removedMapUuids) {
                    if (outerClass.contentUpdater.sdk != null) {
                        outerClass.contentUpdater.sdk.onMapRemoved(uuid);
                    }
                    String str = "Outdated map " + uuid + " has been removed.";
                }

                outerClass.contentUpdater.removedMapUuids.clear();
                outerClass.contentUpdater.application = outerClass.contentUpdater.serverApplication;

                if (outerClass.contentUpdater.sdk != null) {
                    outerClass.contentUpdater.sdk.onApplicationUpdated(outerClass.contentUpdater.serverApplication);
                }
            }
        } catch (Exception e) {
            // Any parse or callback error is logged and ends this check as a failed one.
            Log.e(ContentUpdater.TAG, "Error while updating map data files: " + e.getMessage());
            if (outerClass.contentUpdater.sdk != null) {
                outerClass.contentUpdater.sdk.onUpdateFinished(false, null);
            }
        }
    }

    @Override
    public final void onError(VolleyError error, String failedUrl) {
        Log.e(ContentUpdater.TAG, "Application update check error. Cannot fetch url: " + failedUrl, error);
        SharedPreferences.Editor editor = outerClass.contentUpdater.context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", 0).edit();
        editor.putLong("last_content_update_time", System.currentTimeMillis());
        editor.apply();
        HandlerWorker worker = outerClass.contentUpdater.worker;
        UpdateTask task = outerClass.contentUpdater.updateTask;
        worker.task = task;
        worker.handler.postDelayed(worker.task, 86400000);

        if (outerClass.contentUpdater.sdk != null) {
            outerClass.contentUpdater.sdk.onUpdateFinished(false, null);
        }
    }
}
