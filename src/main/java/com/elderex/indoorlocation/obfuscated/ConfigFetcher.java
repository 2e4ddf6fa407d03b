/*
 * Holds two kinds of static, process-wide state: a Volley request queue set up by the Context
 * constructor and a fuzzy inference engine built by the no-argument constructor. sendRequest turns
 * a ListenerEntry into a versioned GET, wraps its listener in success and error adapters that
 * share a RequestTracker, and queues a request whose headers come from buildHeaders. Because the
 * fields are static, each run of either constructor replaces what an earlier one set, and
 * sendRequest only works after some Context constructor has run.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.fuzzylite.Engine;
import com.fuzzylite.imex.FisImporter;
import com.fuzzylite.variable.InputVariable;
import com.fuzzylite.variable.OutputVariable;

import java.net.URLEncoder;
import java.util.HashMap;

public final class ConfigFetcher {

    private static RequestQueue requestQueue;
    /**
     * Kept only for buildHeaders, which reads the app's version name from it.
     */
    private static Context appContext;
    /**
     * Set by the no-argument constructor; rssiInput and rssiOutput are its first input and output
     * variables.
     */
    public static Engine fuzzyEngine;
    public static InputVariable rssiInput;
    public static OutputVariable rssiOutput;

    public ConfigFetcher(Context context) {
        // HurlStack gets no URL rewriter and RequestTracker's TLS socket factory for its HTTPS
        // connections.
        requestQueue = Volley.newRequestQueue(context, new HurlStack(null, new RequestTracker.TlsSocketFactory()));
        appContext = context;
    }

    /**
     * Builds a one-entry header map such as "Mobile SDK/<versionName> (Android; Android
     * <release>)"; without a context, or if the package lookup fails, the "/<versionName>" part is
     * left out.
     */
    public static HashMap buildHeaders() {
        StringBuilder userAgent = new StringBuilder();
        userAgent.append("Mobile SDK");
        if (ConfigFetcher.appContext != null) {
            try {
                PackageInfo packageInfo = ConfigFetcher.appContext.getPackageManager().getPackageInfo(ConfigFetcher.appContext.getPackageName(), 0);
                userAgent.append("/" + packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // package name not found.
            }
        }
        userAgent.append(" (");
        userAgent.append("Android; ");
        userAgent.append("Android " + Build.VERSION.RELEASE);
        userAgent.append(")");
        HashMap headers = new HashMap();
        headers.put("User-Agent", userAgent.toString());
        return headers;
    }

    /**
     * GETs entry.url with api_version=4 and, when entry.namespace is set, a namespace parameter.
     * Throws IllegalStateException if no instance has created the queue yet. Returns the queued
     * request.
     */
    public JsonObjectRequest sendRequest(ListenerEntry entry) {
        UrlBuilder urlBuilder = new UrlBuilder(entry.url);
        urlBuilder.appendParam("api_version", "4");
        if (entry.namespace != null)
            urlBuilder.appendParam("namespace", entry.namespace);
        String url = urlBuilder.toString();

        RequestTracker tracker = new RequestTracker();
        JsonSuccessListener successListener = new JsonSuccessListener(entry.listener, tracker);
        JsonErrorListener errorListener = new JsonErrorListener(entry.listener, url, tracker);
        UserAgentJsonRequest request = new UserAgentJsonRequest(this, url, successListener, errorListener);
        // The first attempt waits 20 s, and up to two retries follow a failed first attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));

        // The tracker is told only after the request is queued; if no queue exists the method
        // throws and no start is recorded.
        if (requestQueue != null) {
            requestQueue.add(request);
            tracker.onRequestStarted();
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
        return request;
    }

    public static final class UrlBuilder {
        private String url;

        public UrlBuilder(String url) {
            this.url = url;
        }

        public final UrlBuilder appendParam(String key, String value) {
            if (url.contains("?")) {
                url += "&" + URLEncoder.encode(key) + "=" + URLEncoder.encode(value);
            } else {
                url += "?" + URLEncoder.encode(key) + "=" + URLEncoder.encode(value);
            }

            return this;
        }

        @Override
        public final String toString() {
            return url;
        }
    }

    /**
     * Replaces the shared engine with one parsed from an embedded FIS definition: a Sugeno system
     * with one input, rssi over -100 to -50, whose five Gaussian sets each map by one rule to one
     * of five constant weights, combined by weighted average. The first input and output are
     * published through the static fields, and a RuntimeException carrying the engine's status
     * text is thrown if it is not ready.
     */
    public ConfigFetcher() {
        FisImporter fisImporter = new FisImporter();
        fuzzyEngine = new Engine();
        fuzzyEngine = fisImporter.fromString(
                "[System]\n" +
                        "Name='rssi_sugeno_exponential'\n" +
                        "Type='sugeno'\n" +
                        "Version=2.0\n" +
                        "NumInputs=1\n" +
                        "NumOutputs=1\n" +
                        "NumRules=5\n" +
                        "AndMethod='prod'\n" +
                        "OrMethod='probor'\n" +
                        "ImpMethod='prod'\n" +
                        "AggMethod='sum'\n" +
                        "DefuzzMethod='wtaver'\n" +
                        "\n" +
                        "[Input1]\n" +
                        "Name='rssi'\n" +
                        "Range=[-100 -50]\n" +
                        "NumMFs=5\n" +
                        "MF1='mf1':'gaussmf',[4.247 -95]\n" +
                        "MF2='mf2':'gaussmf',[4.25 -86.0204081632653]\n" +
                        "MF3='mf3':'gaussmf',[4.25 -75.7142857142857]\n" +
                        "MF4='mf4':'gaussmf',[4.25 -67.2448979591837]\n" +
                        "MF5='mf5':'gaussmf',[4.247 -55]\n" +
                        "\n" +
                        "[Output1]\n" +
                        "Name='weight'\n" +
                        "Range=[0 1]\n" +
                        "NumMFs=5\n" +
                        "MF1='mf1':'constant',[0]\n" +
                        "MF2='mf2':'constant',[1]\n" +
                        "MF3='mf3':'constant',[4]\n" +
                        "MF4='mf4':'constant',[16]\n" +
                        "MF5='mf5':'constant',[128]\n" +
                        "\n" +
                        " [Rules]\n" +
                        "1, 1 (1) : 1\n" +
                        "2, 2 (1) : 1\n" +
                        "3, 3 (1) : 1\n" +
                        "4, 4 (1) : 1\n" +
                        "5, 5 (1) : 1 ");
        rssiInput = fuzzyEngine.getInputVariable(0);
        rssiOutput = fuzzyEngine.getOutputVariable(0);
        StringBuilder status = new StringBuilder();
        if (!fuzzyEngine.isReady(status)) {
            throw new RuntimeException("Engine not ready. "
                    + "The following errors were encountered:\n" + status.toString());
        }
    }
}
