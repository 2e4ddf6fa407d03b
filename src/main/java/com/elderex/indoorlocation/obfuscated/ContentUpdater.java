/*
 * Schedules content update checks on a dedicated handler thread and holds the state they share
 * with UpdateTask and UpdateResponseHandler: the local and server Application, the UUIDs of maps
 * to download or remove, and a UTC timestamp parser. checkForUpdates must run first, since it
 * creates the worker those classes post to. The two find methods look up updated_at times by venue
 * id and map UUID.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.os.Handler;

import com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ContentUpdater {
    public static final String TAG = ContentUpdater.class.getSimpleName();
    Context context;
    public ElderexIndoorLocationSDK sdk;
    HandlerWorker worker;
    public Application application;
    public ArrayList venueList;
    /**
     * Replaced with fresh lists by each successful server reply; while mapUuidsToUpdate is
     * non-empty, UpdateTask skips the server check.
     */
    public ArrayList mapUuidsToUpdate = null;
    public ArrayList removedMapUuids = null;
    public Application serverApplication;
    public ArrayList fetchedMaps;

    private TimeZone utcZone = TimeZone.getTimeZone("UTC");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    UpdateTask updateTask = new UpdateTask(this);

    public interface ContentUpdateListener {
        public void onApplicationUpdated(Application application);

        public void onMapsChanged(List<Map> addedMaps);

        public void onMapUpdated(String mapUuid);

        public void onMapRemoved(String mapUuid);

        public void onUpdateFinished(boolean success, ArrayList listenerObjs);
    }

    public ContentUpdater(Context context, ElderexIndoorLocationSDK sdk) {
        this.context = context;
        this.sdk = sdk;
        dateFormat.setTimeZone(utcZone);
    }

    /**
     * Creates the worker thread on first use, drops any pending check, then runs one now when
     * force is set, or else after what remains of 24 h since the last stored check time. For
     * example, a check 20 h ago gives 4 h, one 30 h ago gives a negative value clamped to 1 s, and
     * no stored time gives the full 24 h.
     */
    public final synchronized void checkForUpdates(boolean force, Application app) {
        this.application = app;
        long interval;

        if (worker == null) {
            this.worker = new HandlerWorker(TAG);
            worker.start();
            worker.handler = new Handler(worker.getLooper());
        }
        worker.handler.removeCallbacks(worker.task);

        if (force) {
            worker.handler.post(updateTask);
        } else {
            interval = 86400000L;
            long last = this.context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", Context.MODE_PRIVATE).getLong("last_content_update_time", 0);
            if (last != 0) {
                interval = 86400000L - (System.currentTimeMillis() - last);
                if (interval < 0) {
                    interval = 1000L;
                }
            }
            worker.task = updateTask;
            worker.handler.postDelayed(worker.task, interval);
        }
    }

    /**
     * Returns the parsed updated_at of the first venue with this id; a parse failure is logged and
     * the search goes on, and a null app, no venues or no match gives null.
     */
    final Date findVenueUpdatedAt(int venueId, Application app) {
        if (app != null && app.u_venues != null) {
            for (Venue venue : app.u_venues) {
                if (venue.id == venueId) {
                    try {
                        return dateFormat.parse(venue.updated_at);
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same lookup for the map with this UUID, searched only inside venues with this id, so a map
     * listed under a different venue id is not matched.
     */
    final Date findMapUpdatedAt(int venueId, String uuid, Application app) {
        if (app != null && app.u_venues != null) {
            for (Venue venue : app.u_venues) {
                if (venue.id == venueId && venue.u_maps != null) {
                    for (Map map : venue.u_maps) {
                        if (map.uuid.equals(uuid)) {
                            try {
                                return dateFormat.parse(map.updated_at);
                            } catch (ParseException pe) {
                                pe.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
