/*
 * Turns the network result for one map uuid into listener calls. A success hands the JSON to a
 * MapSaveRunnable on a new thread when the listener is active. An error is logged and reported
 * through onFailure with the failing URL.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Receives the fetched JSON for one map uuid and saves it off the calling thread.
 */
final class MapFetchCallback implements JsonCallback {
    final ApplicationFetcher.FetchCallback.FetchListener callback;
    final Context context;
    final String uuid;
    final boolean withOverlay;

    MapFetchCallback(ApplicationFetcher.FetchCallback.FetchListener callback, Context context, String uuid, boolean withOverlay) {
        this.callback = callback;
        this.context = context;
        this.uuid = uuid;
        this.withOverlay = withOverlay;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        // An inactive listener gets nothing: the response is dropped with neither onComplete nor
        // onFailure.
        if (callback.isActive()) {
            new Thread(new MapSaveRunnable(this, response)).start();
        }
    }

    @Override
    public final void onError(VolleyError error, String failedUrl) {
        Log.e("ElderexMapFetcher", "Map fetching error. Cannot fetch url: " + failedUrl, error);
        callback.onFailure(uuid, "Map fetching error. Cannot fetch url: " + failedUrl);
    }
}
