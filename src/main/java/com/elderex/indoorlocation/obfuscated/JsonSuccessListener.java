/*
 * Passes a Volley JSON reply to a JsonResponseListener, logging anything its onSuccess throws,
 * then marks the request finished.
 */
package com.elderex.indoorlocation.obfuscated;

import com.android.volley.Response;

import org.json.JSONObject;

final class JsonSuccessListener implements Response.Listener<JSONObject> {
    private JsonResponseListener listener;
    private RequestTracker tracker;

    JsonSuccessListener(JsonResponseListener listener, RequestTracker tracker) {
        this.listener = listener;
        this.tracker = tracker;
    }

    public final void onResponse(JSONObject response) {
        if (this.listener != null) {
            // Catching here keeps a handler exception from skipping onRequestFinished below.
            try {
                this.listener.onSuccess(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.tracker.onRequestFinished();
    }
}
