/*
 * Loads floor maps from assets, local files or a configuration URL built from a map key, and
 * downloads map overlays to local storage. Local streams are read into a JSONObject by
 * StreamParseTask, which then starts JsonToMapTask to turn that JSON into an ElderexMap with
 * LoganSquare. Network requests go through an HttpRequestQueue: KeyedMapListener passes a response
 * to deliverMapJson, which also starts JsonToMapTask, while ListenerAdapter hands the raw JSON
 * straight to a MapJsonListener. Overlay download and reading share one file name, taken from
 * ElderexMapFetcher.getMapOverlayFileName for the uuid.
 */
package com.elderex.indoorlocation.implementation.map;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.content.fetcher.ElderexMapFetcher;
import com.elderex.indoorlocation.obfuscated.HttpConnector;
import com.elderex.indoorlocation.obfuscated.HttpRequestQueue;
import com.elderex.indoorlocation.obfuscated.MapFileStore;
import com.elderex.indoorlocation.obfuscated.MapJsonListener;
import com.elderex.indoorlocation.obfuscated.MapLoaderListener;
import com.elderex.indoorlocation.obfuscated.UrlRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal map loader class.
 * Supports parsing maps from input streams or files using asynchronous task. Also fetching maps by overlay URL.
 */
public class ElderexMapLoader {

    public static final String TAG = "ElderexMapLoader";

    public static boolean hasMaps() {
        return false;
    }

    /**
     * The key is used twice: it goes into the configuration URL, and loadMapUrl sets it as the
     * uuid of the parsed map.
     */
    public static void loadMapKey(Context context, String mapKey, MapLoaderListener listener) {
        String mapUrl = "https://manager.example/floor_map_configuration/" + mapKey + ".json";
        loadMapUrl(context, mapKey, mapUrl, listener);
    }

    /**
     * Shared by loadMapUrl and getMapJsonObjectFromKey. Each of them assigns a new queue built
     * from the given context before it queues its request.
     */
    private static HttpRequestQueue requestQueue;
    /**
     * The request is queued from a new thread. The response is converted into a map by
     * KeyedMapListener, with mapKey as its uuid. A failed request reaches listener.onError.
     */
    public static void loadMapUrl(Context context, final String mapKey, String url, final MapLoaderListener listener) {
        requestQueue = new HttpRequestQueue(context);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                requestQueue.add(new UrlRequest(url, new ElderexMapLoader.KeyedMapListener(mapKey, listener)));
            }
        });
        thread.start();
    }

    /**
     * Requests the same configuration URL as loadMapKey. The JSON is not parsed into a map:
     * ListenerAdapter passes the raw JSONObject to the listener.
     */
    public static void getMapJsonObjectFromKey(Context context, final String uuid, final MapJsonListener listener) {
        final String url = "https://manager.example/floor_map_configuration/" + uuid + ".json";
        requestQueue = new HttpRequestQueue(context);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                requestQueue.add(new UrlRequest(url, new ElderexMapLoader.ListenerAdapter(listener)));
            }
        });
        thread.start();
    }

    /**
     * The asset is opened on the calling thread, and reading and parsing happen in
     * StreamParseTask. If the asset cannot be opened, the exception is printed and no task starts,
     * so the listener gets no callback.
     */
    public static void loadMapFileFromAssets(Context context, String assetsFilePath, MapLoaderListener listener) {
        try {
            InputStream inputStream = context.getApplicationContext().getResources().getAssets().open(assetsFilePath);
            new StreamParseTask(listener).execute(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Behaves like loadMapFileFromAssets, but reads from a file path. A missing file is printed
     * and no task starts.
     */
    public static void loadMapFile(String filePath, MapLoaderListener listener) {
        File file = new File(filePath);
        try {
            InputStream inputStream = new FileInputStream(file);
            new StreamParseTask(listener).execute(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no connected active network, when MapFileStore knows no overlay
     * URL for the uuid, or when a NullPointerException is thrown anywhere in the download. In
     * every other case it returns the result of saving the stream under the uuid's overlay file
     * name.
     */
    public static boolean fetchMapOverlayFromKey(Context context, String uuid) {

        try {
            HttpConnector connector = new HttpConnector(context);
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) connector.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected())
                return false;
            if (MapFileStore.getOverlayUrl(uuid) == null)
                return false;
            String overlayUrl = MapFileStore.getOverlayUrl(uuid);
            // A malformed URL or a failed connect is only printed, and the method still goes on to
            // connector.open().
            try {
                connector.url = new URL(overlayUrl);
                connector.connection = (HttpURLConnection) connector.url.openConnection();
                connector.connection.connect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            InputStream stream = connector.open().stream;
            if (connector.connection != null) {
                connector.connection.disconnect();
            }
            // The url and connection are cleared so the connector keeps no link to this request.
            connector.connection = null;
            connector.url = null;
            return MapFileStore.saveToFile(context, stream, ElderexMapFetcher.getMapOverlayFileName(uuid));
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Reads the file that fetchMapOverlayFromKey writes. Both use the same file name for the uuid.
     */
    public static InputStream getOverlayInputStream(Context context, String uuid) {
        return MapFileStore.openFromFile(context, ElderexMapFetcher.getMapOverlayFileName(uuid));
    }

    /**
     * Passing mapKey to JsonToMapTask makes the parsed map's uuid be replaced by the key, unless
     * the key is empty.
     */
    protected static void deliverMapJson(JSONObject map, String mapKey, MapLoaderListener listener) {
        new JsonToMapTask(listener, mapKey).execute(map);
    }


    /**
     * Input stream and JSON parsing run in doInBackground. onPostExecute runs on the main thread
     * and starts the next task only after parsing has succeeded.
     */
    static final class StreamParseTask extends AsyncTask<InputStream, Void, Void> {

        private MapLoaderListener listener;
        /**
         * Stays null when reading or JSON parsing fails, and then onPostExecute starts nothing.
         */
        private JSONObject mapJson = null;

        public StreamParseTask(MapLoaderListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(InputStream... inputStream) {
            return parseStream(inputStream);
        }

        @Override
        protected void onPostExecute(Void args) {
            if (mapJson != null)
                new JsonToMapTask(listener).execute(mapJson);
        }

        /**
         * Lines are joined without their line breaks. JSON does not need them, since a line break
         * may appear only as whitespace between tokens.
         */
        private Void parseStream(InputStream... inputStream) {
            // Only the first stream passed to execute is used; it is closed whatever happens.
            try (InputStream stream = inputStream[0]) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);

                }
                mapJson = new JSONObject(sb.toString());
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }


    /**
     * The key constructor is used for network loads and the one-argument constructor for local
     * streams. A null or empty key leaves the uuid from the JSON unchanged.
     */
    static final class JsonToMapTask extends AsyncTask<JSONObject, Void, ElderexMap> {

        private MapLoaderListener listener;
        private String mapKey;

        public JsonToMapTask(MapLoaderListener listener) {
            this.listener = listener;
        }

        public JsonToMapTask(MapLoaderListener listener, String mapKey) {
            this.listener = listener;
            this.mapKey = mapKey;
        }

        @Override
        protected ElderexMap doInBackground(JSONObject... inputJson) {
            return parseMap(inputJson);
        }

        @Override
        protected void onPostExecute(ElderexMap args) {
        }

        /**
         * The JSONObject is turned back into UTF-8 bytes because LoganSquare.parse reads from an
         * InputStream. An IOException is printed and the method returns null.
         */
        private ElderexMap parseMap(JSONObject... inputJson) {
            ElderexMap map = null;
            try {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(inputJson[0].toString().getBytes("UTF-8"));
                map = LoganSquare.parse(inputStream, ElderexMap.class);
                if (mapKey != null && !mapKey.equals("")) {
                    map.setUuid(mapKey);
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return map;
        }
    }

    /**
     * Adapts a MapJsonListener to MapLoaderListener so raw JSON responses can use the same request
     * path. Errors are printed and then forwarded.
     */
    final static class ListenerAdapter implements MapLoaderListener {

        private MapJsonListener listener;

        public ListenerAdapter(MapJsonListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(JSONObject jsonObject) throws Exception {
            listener.onResponse(jsonObject);
        }
        @Override
        public void onError(VolleyError volleyError, String uuid) {
            volleyError.printStackTrace();
            listener.onError(volleyError, uuid);
        }
    }

    /**
     * Keeps the map key for the response, because the request callback carries only the JSON.
     * Errors are forwarded without being printed.
     */
    final static class KeyedMapListener implements MapLoaderListener {

        private String mapKey;
        private MapLoaderListener listener;

        public KeyedMapListener(String key, MapLoaderListener listener) {
            this.mapKey = key;
            this.listener = listener;
        }

        @Override
        public void onResponse(JSONObject jsonObject) throws Exception {
            deliverMapJson(jsonObject, this.mapKey, this.listener);
        }

        @Override
        public void onError(VolleyError volleyError, String uuid) {
            listener.onError(volleyError, uuid);
        }
    }
}
