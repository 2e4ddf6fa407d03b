package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Fetches application data from the network or from local files, and caches maps and other data.
 */
public final class ApplicationFetcher {
    private static String baseUrl = "https://manager.acme.example";
    public static boolean onlyRectified = true;

    /** Fetches the application from the network
     * @param context context
     * @param namespaceUUID namespace UUID of the application
     * @param fetchMaps map fetching flag passed on to the map fetching task
     * @param callback callback
     */
    public static void fetchApplication(final Context context, final String namespaceUUID, final boolean fetchMaps, final ApplicationFetchCallback callback) {
        // The request is sent from a new thread, so every callback method runs off the caller's
        // thread.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // The URL is the base URL followed by the init path, which includes the
                // only_rectified query while onlyRectified is true.
                ListenerEntry entry = new ListenerEntry(getBaseUrl() + getInitUrl(), new FetchCallback(context, fetchMaps, callback));
                entry.namespace = namespaceUUID;
                ElderexIndoorLocationSDK.currentRequest = new ConfigFetcher(context).sendRequest(entry);
            }
        }, "Acme application fetching thread").start();
    }

    public static String getBaseUrl() {
        return System.getProperty("elderex.indoorlocation.server", baseUrl);
    }

    /**
     * Example: "42" gives "application-42.json". The same name is used to write, cache and read
     * the file from assets, so changing the format stops earlier saved files from being found.
     */
    public static String getApplicationFileName(String applicationId) {
        return "application-" + applicationId + ".json";
    }

    public static String getInitUrl() {
        final String initUrl = "/u_applications/init_indoor_location.json";
        // The flag is public, static and mutable and is read each time the URL is built, so a
        // change affects only later fetches.
        if (onlyRectified){
            return initUrl + "?only_rectified=" + onlyRectified;
        } else
            return initUrl;
    }

    /**
     * Callback class for the result of the network application request.
     */
    public final static class FetchCallback implements JsonResponseListener {
        Context context;
        ApplicationFetchCallback callback;
        boolean fetchMaps;

        /**
         * @param context context
         * @param fetchMaps map fetching flag passed on to the map fetching task
         * @param callback callback
         */
        public FetchCallback(Context context, boolean fetchMaps, ApplicationFetchCallback callback) {
            this.callback = callback;
            this.context = context;
            this.fetchMaps = fetchMaps;
        }

        public interface FetchListener {
            boolean isActive();

            void onComplete(String namespaceUUID);

            void onFailure(String namespaceUUID, String error);
        }

        @Override
        public final void onSuccess(final JSONObject response) throws Exception {
            // Parsing, the file write and the map setup run on another thread so this response
            // callback returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Application application = LoganSquare.parse(response.toString(), Application.class);
                        // With a null callback the response is parsed, but nothing is saved and no
                        // maps are fetched.
                        if (callback != null) {
                            // The file is named after the namespace_uid in the response, not after
                            // the UUID that was requested.
                            FileStore.writeFile(context, application.toString(), getApplicationFileName(application.namespace_uid), "elderex_indoor_location");
                            // The map count is reported before the application, and both come
                            // before any map work starts.
                            callback.onMapCount(countMaps(application));
                            callback.onApplicationFetched(application);
                            String namespaceId = application.namespace_uid;
                            NetworkFetchListener listener = new NetworkFetchListener(callback);
                            // Maps are fetched on a dedicated handler thread
                            HandlerWorker worker = new HandlerWorker("fetchAndSaveMaps");
                            // The worker must be started before its looper is read, and the task
                            // is posted only after the handler is set.
                            worker.start();
                            worker.handler = new Handler(worker.getLooper());
                            final MapFetchTask mapFetchTask = new MapFetchTask(context, namespaceId, fetchMaps, listener, worker);
                            worker.handler.post(mapFetchTask);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError("Application parsing error. " + e.getMessage());
                        }
                    }
                }
            }).start();
        }

        @Override
        public final void onError(VolleyError error, String urlPath) {
            String errorMessage = "Application fetching error. Cannot fetch url: " + urlPath;
            Log.e("AcmeApplicationFetcher", errorMessage, error);
            if (callback != null) {
                callback.onError(errorMessage);
            }
        }
    }

    /**
     * Sums the maps of all venues, so venues with 3 and 1 maps give 4. u_venues and each venue's
     * u_maps must be non-null.
     */
    static int countMaps(Application application) {
        int i = 0;
        for (Venue venue : application.u_venues) {
            i += venue.u_maps.size();
        }
        return i;
    }

    /**
     * Caches three files per map plus the application file, so map uuid "m1" gives map-m1.json,
     * overlay-m1.png and beacons-m1.json. A null application, venue or map is skipped.
     */
    public static void cacheApplicationFiles(Context context, Application application) {
        if (application != null) {
            for (Venue venue : application.u_venues) {
                if (venue != null) {
                    for (Map map : venue.u_maps) {
                        if (map != null) {
                            FileStore.cacheFile(context, "map-" + map.uuid + ".json", "elderex_indoor_location");
                            FileStore.cacheFile(context, "overlay-" + map.uuid + ".png", "elderex_indoor_location");
                            FileStore.cacheFile(context, "beacons-" + map.uuid + ".json", "elderex_indoor_location");
                        }
                    }
                }
            }
            FileStore.cacheFile(context, getApplicationFileName(application.namespace_uid), "elderex_indoor_location");
        }
    }

    /**
     * Cancels the application request in flight, so Volley delivers nothing for it.
     */
    public static void cancel(Context context, Request<?> request) {
        request.cancel();
    }

    /** Fetches the application from local assets files
     * @param context context
     * @param folder folder holding the application files
     * @param namespaceUUID namespace UUID of the application
     * @param fetchMaps map fetching flag passed on to the map fetching task
     * @param callback callback
     */
    public static void fetchApplicationFromAssets(final Context context, final String folder , final String namespaceUUID, final boolean fetchMaps, final ApplicationFetchCallback callback) {
        new Thread(new AssetFetchTask(context, namespaceUUID, folder, callback, fetchMaps), "Acme application fetching thread").start();
    }
}
