/*
 * Adapts a Volley error into JsonResponseListener.onError with the request's URL, then marks the
 * request finished on its tracker.
 */
package com.elderex.indoorlocation.obfuscated;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class JsonErrorListener implements Response.ErrorListener {
    private JsonResponseListener listener;
    private String url;
    private RequestTracker tracker;

    JsonErrorListener(JsonResponseListener listener, String url, RequestTracker tracker) {
        this.listener = listener;
        this.url = url;
        this.tracker = tracker;
    }

    public final void onErrorResponse(VolleyError error) {
        if (this.listener != null) {
            this.listener.onError(error, this.url);
        }
        // Runs even when no listener is set, so every failure still ends the tracked request.
        this.tracker.onRequestFinished();
    }
}
