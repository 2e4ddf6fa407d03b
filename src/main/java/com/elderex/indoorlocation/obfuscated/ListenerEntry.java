package com.elderex.indoorlocation.obfuscated;

/**
 * One request for ConfigFetcher: the URL, the namespace parameter (none when null) and the
 * listener of the result.
 */
public final class ListenerEntry {
    public String url;
    public String namespace;
    public JsonResponseListener listener;

    public ListenerEntry(String url, JsonResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }
}
