/*
 * Starts map configuration downloads and stores overlay images. fetchMap sends the request from a
 * new thread, and the response flows from MapJsonListener to MapFetchCallback to MapSaveRunnable.
 * When an overlay is wanted, MapSaveRunnable starts OverlayFetchTask. That task creates a
 * HandlerWorker and posts an OverlayFetchRunnable, which calls downloadOverlay and reports the
 * outcome.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Static helpers that fetch a floor map configuration and its overlay image.
 */
public final class MapFetcher {

    public static void fetchMap(final Context context, final boolean withOverlay, final String uuid, ApplicationFetcher.FetchCallback.FetchListener callback) {
        final MapFetchCallback jsonCallback = new MapFetchCallback(callback, context, uuid, withOverlay);
        // For uuid "abc" the request goes to the base URL followed by
        // /floor_map_configuration/abc.json.
        final String url = ApplicationFetcher.getBaseUrl() + "/floor_map_configuration/" + uuid + ".json";
        new Thread(new Runnable(){

            @Override
            public final void run() {
                // A new ConfigFetcher is built for each call, on the new thread rather than the
                // caller's.
                new ConfigFetcher(context).sendRequest(new ListenerEntry(url, new MapJsonListener(jsonCallback)));
            }
        }).start();
    }

    /**
     * Returns true only when there is a connected network, MapParser has a URL for the uuid, and
     * writeStream succeeds. A NullPointerException anywhere in the body also yields false.
     */
    static boolean downloadOverlay(Context context, String uuid) {
        try {
            Downloader downloader = new Downloader(context);
            NetworkInfo networkInfo = ((ConnectivityManager) downloader.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return false;
            }
            // getMapUrl is called twice: once to test for null and once to read the value.
            if (MapParser.getMapUrl(uuid) == null) {
                return false;
            }
            String overlayUrl = MapParser.getMapUrl(uuid);
            // A malformed URL or a connect error is only printed, and execution continues to
            // open() with whatever connection state remains.
            try {
                downloader.url = new URL(overlayUrl);
                downloader.connection = (HttpURLConnection) downloader.url.openConnection();
                downloader.connection.connect();
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // The stream comes from open(). The connection and URL fields are then cleared before
            // the stream is written to overlay-<uuid>.png.
            InputStream stream = downloader.open().stream;
            if (downloader.connection != null) {
                downloader.connection.disconnect();
            }
            downloader.connection = null;
            downloader.url = null;
            return FileStore.writeStream(context, stream, "overlay-" + uuid + ".png", "elderex_indoor_location");
        }
        catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Adapts a JsonResponseListener to the JsonCallback. Errors are printed, then forwarded with the
     * failing URL text.
     */
    static final class MapJsonListener implements JsonResponseListener {
        private JsonCallback listener;

        public MapJsonListener(MapFetchCallback jsonCallback) {
            listener = jsonCallback;
        }

        @Override
        public final void onSuccess(JSONObject response) throws Exception {
            listener.onSuccess(response);
        }

        @Override
        public final void onError(VolleyError error, String failedUrl) {
            error.printStackTrace();
            listener.onError(error, failedUrl);
        }
    }

    /**
     * The background step only creates a HandlerWorker and posts one OverlayFetchRunnable to it.
     * doInBackground returns at once, and the download and callbacks happen on the worker thread.
     */
    static final class OverlayFetchTask extends AsyncTask<String, Void, Void> {
        Context context;
        ApplicationFetcher.FetchCallback.FetchListener callback;

        public OverlayFetchTask(Context context, ApplicationFetcher.FetchCallback.FetchListener callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected final Void doInBackground(String... uuids) {
            HandlerWorker handlerWorker = new HandlerWorker("MapOverlayFetchWorker");
            handlerWorker.start();
            // The handler is bound to the worker's looper after start(), so the posted runnable
            // runs on the worker thread.
            handlerWorker.handler = new Handler(handlerWorker.getLooper());
            OverlayFetchRunnable overlayFetchRunnable = new OverlayFetchRunnable(this, uuids, handlerWorker);
            handlerWorker.handler.post(overlayFetchRunnable);
            return null;
        }
    }
}
