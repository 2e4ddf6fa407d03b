/*
 * Waits until the stored application file parses with venues, then starts a network fetch for
 * every map under every venue and stops its worker. Until that file is usable, run reposts the
 * same instance on the worker's handler after one second, so it keeps polling with no limit. Each
 * fetchMap call runs on its own thread, so this loop only starts the downloads, and per-map
 * results reach the listener later.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;

import java.io.IOException;

final class MapFetchTask
implements Runnable {
    private Context context;
    private String applicationName;
    private boolean withOverlay;
    private ApplicationFetcher.FetchCallback.FetchListener callback;
    private HandlerWorker worker;

    MapFetchTask(Context context, String applicationName, boolean withOverlay, ApplicationFetcher.FetchCallback.FetchListener callback, HandlerWorker worker) {
        this.context = context;
        this.applicationName = applicationName;
        this.withOverlay = withOverlay;
        this.callback = callback;
        this.worker = worker;
    }

    @Override
    public final void run() {
        Application application = null;
        try {
            application = LoganSquare.parse(FileStore.readFile(context, ApplicationFetcher.getApplicationFileName(applicationName), "elderex_indoor_location"), Application.class);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if (application != null && application.u_venues != null) {
            for (Venue venue : application.u_venues) {
                if (venue.u_maps == null) continue;
                for (Map map : venue.u_maps) {
                    // Returns at once, so quitting the worker below does not wait for any download
                    // or callback.
                    MapFetcher.fetchMap(context, withOverlay, map.uuid, callback);
                }
            }
            worker.quitSafely();
            return;
        }
        // Application data not available yet: retry in one second.
        worker.task = this;
        worker.handler.postDelayed(worker.task, 1000L);
    }
}
