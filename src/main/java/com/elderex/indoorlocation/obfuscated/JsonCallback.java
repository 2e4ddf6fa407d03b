/*
 * Callback pair for a JSON reply or for a failed request with its URL.
 */
package com.elderex.indoorlocation.obfuscated;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface JsonCallback {
    void onSuccess(JSONObject response);

    void onError(VolleyError error, String failedUrl);
}
