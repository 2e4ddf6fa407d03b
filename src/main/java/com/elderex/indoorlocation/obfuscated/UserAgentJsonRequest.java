/*
 * A GET JSON request with no body whose headers are the User-Agent map from
 * ConfigFetcher.buildHeaders.
 */
package com.elderex.indoorlocation.obfuscated;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

final class UserAgentJsonRequest extends JsonObjectRequest {
    private ConfigFetcher fetcher;

    UserAgentJsonRequest(ConfigFetcher parent, String url, JsonSuccessListener listener, JsonErrorListener errorListener) {
        super(Request.Method.GET, url, null, listener, errorListener);
        this.fetcher = parent;
    }

    /**
     * Called by Volley when the request is sent; the result holds only User-Agent.
     */
    public final Map<String, String> getHeaders() throws AuthFailureError {
        return ConfigFetcher.buildHeaders();
    }
}
