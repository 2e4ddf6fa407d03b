package com.elderex.indoorlocation.obfuscated;

import android.util.Log;

/**
 * Downloads one overlay on the worker thread. urls[0] holds the map uuid, not a URL.
 */
final class OverlayFetchRunnable
implements Runnable {
    private MapFetcher.OverlayFetchTask task;
    private String[] urls;
    private HandlerWorker worker;

    OverlayFetchRunnable(MapFetcher.OverlayFetchTask overlayFetchTask, String[] stringArray, HandlerWorker handlerWorker) {
        task = overlayFetchTask;
        urls = stringArray;
        worker = handlerWorker;
    }

    @Override
    public final void run() {
        // An empty array throws ArrayIndexOutOfBoundsException here.
        String uuid = urls[0];
        if (MapFetcher.downloadOverlay(task.context, uuid)) {
            task.callback.onComplete(urls[0]);
            worker.quitSafely();
        } else {
            String string = "Map overlay fetching error. URL is null or a NullPointerException has been catched.";
            Log.e("ElderexMapFetcher", string);
            task.callback.onFailure(uuid, string);
            worker.quitSafely();
        }
    }
}
