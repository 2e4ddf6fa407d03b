package com.elderex.indoorlocation.obfuscated;

/**
 * One request for ConfigFetcher: the URL in name, the namespace parameter in value (none when
 * null) and the listener of the result.
 */
public final class ListenerEntry {
    public String name;
    public String value;
    public JsonResponseListener listener;

    public ListenerEntry(String url, JsonResponseListener listener) {
        this.name = url;
        this.listener = listener;
    }
}
