package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Receives the fetched JSON for one map uuid, held in name, and saves it off the calling thread.
 */
final class MapFetchCallback implements JsonCallback {
    final ApplicationFetcher.FetchCallback.FetchListener callback;
    final Context context;
    final String name;
    final boolean withOverlay;

    MapFetchCallback(ApplicationFetcher.FetchCallback.FetchListener mapCallback, Context context, String string, boolean bl) {
        callback = mapCallback;
        this.context = context;
        name = string;
        withOverlay = bl;
    }

    @Override
    public final void onSuccess(JSONObject jSONObject) {
        // When the callback is inactive the response is dropped, with nothing saved and no
        // callback.
        if (callback.isActive()) {
            new Thread(new MapSaveRunnable(this, jSONObject)).start();
        }
    }

    @Override
    public final void onError(VolleyError volleyError, String string) {
        Log.e("ElderexMapFetcher", "Map fetching error. Cannot fetch url: " + string, volleyError);
        // onFailure gets the map uuid, not the URL.
        callback.onFailure(name, "Map fetching error. Cannot fetch url: " + string);
    }
}
