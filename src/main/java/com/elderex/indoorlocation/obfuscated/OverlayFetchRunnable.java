/*
 * Runs on the overlay HandlerWorker: it downloads the overlay for one uuid, reports onComplete or
 * onFailure to the task's listener, and quits the worker in both branches. Each worker therefore
 * serves exactly one download.
 */
package com.elderex.indoorlocation.obfuscated;

import android.util.Log;

/**
 * Downloads one overlay on the worker thread. uuids[0] holds the map uuid.
 */
final class OverlayFetchRunnable
implements Runnable {
    private MapFetcher.OverlayFetchTask task;
    private String[] uuids;
    private HandlerWorker worker;

    OverlayFetchRunnable(MapFetcher.OverlayFetchTask task, String[] uuids, HandlerWorker worker) {
        this.task = task;
        this.uuids = uuids;
        this.worker = worker;
    }

    @Override
    public final void run() {
        // Only uuids[0] is read; any further uuids are ignored.
        String uuid = uuids[0];
        if (MapFetcher.downloadOverlay(task.context, uuid)) {
            task.callback.onComplete(uuids[0]);
            worker.quitSafely();
        } else {
            String error = "Map overlay fetching error. URL is null or a NullPointerException has been catched.";
            Log.e("ElderexMapFetcher", error);
            task.callback.onFailure(uuid, error);
            worker.quitSafely();
        }
    }
}
