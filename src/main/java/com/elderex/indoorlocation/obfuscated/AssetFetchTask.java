/*
 * Reads the application JSON for an id from a given folder through FileStore, parses it with
 * LoganSquare, and rewrites it under its namespace id in the elderex_indoor_location folder. It
 * then reports the map count and the parsed application to the callback, in that order. Map
 * loading is handed to an AssetMapFetchTask on its own HandlerWorker thread, and that task's
 * completion or failure reaches the callback through an AssetFetchListener. Read or parse errors
 * end in onError.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.content.resource.Application;

import java.io.IOException;

final class AssetFetchTask implements Runnable {
    private String folder;
    private String applicationId;
    private Context context;
    final ApplicationFetchCallback callback;
    private boolean fetchMaps;

    AssetFetchTask(Context context, String applicationId, String folder, ApplicationFetchCallback callback, boolean fetchMaps) {
        this.context = context;
        this.applicationId = applicationId;
        this.folder = folder;
        this.callback = callback;
        this.fetchMaps = fetchMaps;
    }

    @Override
    public final void run() {
        try {
            // The file name comes from the requested id: id abc reads application-abc.json from
            // the folder.
            Application application = LoganSquare.parse(FileStore.readFile(this.context, ApplicationFetcher.getApplicationFileName(this.applicationId), this.folder), Application.class);

            if (application == null) {
                String errorMessage = "Application object is null. Application data files that should be in the assets folder are corrupted or missing.";
                Log.e("AcmeApplicationFetcher", errorMessage);
                this.callback.onError(errorMessage);
                return;
            }

            // The copy is named from the parsed namespace_uid, which need not equal the requested
            // id.
            FileStore.writeFile(this.context, application.toString(), ApplicationFetcher.getApplicationFileName(application.namespace_uid), "elderex_indoor_location");
            this.callback.onMapCount(ApplicationFetcher.countMaps(application));
            this.callback.onApplicationFetched(application);

            AssetFetchListener listener = new AssetFetchListener(this);
            // Maps are read on a dedicated handler thread
            HandlerWorker worker = new HandlerWorker("fetchAndSaveMapsFromAssetsDirectory");
            worker.start();
            worker.handler = new Handler(worker.getLooper());
            final AssetMapFetchTask mapFetchTask = new AssetMapFetchTask(this.context, application.namespace_uid, this.folder, this.fetchMaps, listener, worker);
            // Map loading runs off this thread, so run returns right after posting, before
            // onComplete can arrive.
            worker.handler.post(mapFetchTask);

        } catch (IOException e) {
            e.printStackTrace();
            this.callback.onError("Application data files that should be in the assets folder are corrupted or missing.");
        }
    }
}
