/*
 * Handler for a fetched JSON reply, whose onSuccess may throw, or for a failed URL.
 */
package com.elderex.indoorlocation.obfuscated;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface JsonResponseListener {
    void onSuccess(JSONObject response) throws Exception;

    void onError(VolleyError error, String failedUrl);
}
