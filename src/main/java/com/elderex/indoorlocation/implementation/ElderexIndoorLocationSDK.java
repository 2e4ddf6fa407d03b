/*
 * Downloads and refreshes indoor-location content, keeping one static SDK instance and the current
 * Application in static fields. refreshContent loads the stored application for the saved
 * namespace and asks ContentUpdater for changes; when nothing is stored it calls startFullDownload
 * instead. Full-download progress arrives through mapCallback, which counts stored maps against
 * the announced count and, once all are in, reloads content and reports success to resultListener
 * on the main thread. Incremental updates arrive through the ContentUpdateListener methods, which
 * delete files of removed maps, refetch changed maps, rewrite the application file, rebuild the
 * beacon table and map list, and restart the location manager when the map in use changed. The
 * fetching and contentReady flags and the allDataFetched preference decide what a connectivity
 * change triggers.
 */
package com.elderex.indoorlocation.implementation;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.elderex.indoorlocation.ElderexResultListener;
import com.elderex.indoorlocation.ElderexUser;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService;
import com.elderex.indoorlocation.obfuscated.ApplicationFetchCallback;
import com.elderex.indoorlocation.obfuscated.ApplicationFetcher;
import com.elderex.indoorlocation.obfuscated.ApplicationLoader;
import com.elderex.indoorlocation.obfuscated.ConnectivityReceiver;
import com.elderex.indoorlocation.obfuscated.ContentUpdater;
import com.elderex.indoorlocation.obfuscated.DeviceIdProvider;
import com.elderex.indoorlocation.obfuscated.FileStore;
import com.elderex.indoorlocation.obfuscated.HandlerWorker;
import com.elderex.indoorlocation.obfuscated.MapFetcher;
import com.elderex.log.LogsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class ElderexIndoorLocationSDK implements ContentUpdater.ContentUpdateListener {
    public ElderexIndoorLocationManager manager;
    private ElderexIndoorLocationService service;

    /**
     * Maps reported stored during the current full download; reset to 0 by startFullDownload and
     * by mapCallback's onError.
     */
    public int mapsLoaded;
    /**
     * Passed to ApplicationFetcher and MapFetcher on every fetch; false after construction.
     */
    public boolean mapOverlayFetchingEnabled;
    public Context context;
    public SharedPreferences preferences;
    /**
     * True only between onServiceConnected and onServiceDisconnected of serviceConnection.
     */
    public boolean connected;
    public ConnectivityReceiver connectivityReceiver;
    /**
     * Makes startFullDownload a no-op while a download runs; cleared when the download finishes or
     * fails, and when a map update fails.
     */
    public boolean fetching;
    /**
     * Force flag handed to refreshContent once a full download has stored every map.
     */
    public boolean forceUpdate;
    public ElderexResultListener resultListener;
    /**
     * Set by onUpdateFinished and setDataLoaded; while false, a reconnect forces an update check
     * whatever the age of the last one.
     */
    private boolean contentReady;
    public boolean loadingFromAssets;
    /** The application fetch in flight; ApplicationFetcher.cancel stops it. */
    public static com.android.volley.Request<?> currentRequest;
    private ContentUpdater contentUpdater;
    /**
     * Overwritten by every constructor call, so getInstance returns the most recently built SDK,
     * or null before the first one.
     */
    private static ElderexIndoorLocationSDK instance;
    /**
     * Static so the static accessors below can read it; null before loading and again after a
     * failed full download.
     */
    public static Application application;

    public ElderexIndoorLocationSDK(Context context) {
        this.forceUpdate = false;
        this.fetching = false;
        this.connected = false;
        this.contentReady = false;
        this.mapsLoaded = 0;
        this.mapOverlayFetchingEnabled = false;
        this.context = context;
        this.preferences = this.context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", Context.MODE_PRIVATE);
        instance = this;
        // The instance field is assigned first, otherwise getInstance would return null or an
        // older SDK here.
        getInstance().initManager();
        LogsManager.start(context, 10L);
    }

    /**
     * Yields null when the public getSharedInstance gives null for this context; otherwise the
     * last instance built by this class's constructor.
     */
    public static ElderexIndoorLocationSDK getInstanceIfAvailable(final Context context) {
        if (com.elderex.indoorlocation.ElderexIndoorLocationSDK.getSharedInstance(context) == null) {
            return null;
        }
        return instance;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.contentReady = dataLoaded;
    }

    public static ElderexIndoorLocationSDK getInstance() {
        return ElderexIndoorLocationSDK.instance;
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder must be the service's ServiceBinder, otherwise the cast throws
            // ClassCastException.
            service = ((ElderexIndoorLocationService.ServiceBinder) binder).locationService;
            connected = true;
        }

        public final void onServiceDisconnected(final ComponentName componentName) {
            service = null;
            connected = false;
        }
    };

    /**
     * Points to mapCallback while a full download runs; cleared by onError.
     */
    public ApplicationFetchCallback activeMapCallback;
    /**
     * Receives a full download's progress: the fetched application, the map count, then one
     * onComplete per stored map, or an onError.
     */
    public ApplicationFetchCallback mapCallback = new ApplicationFetchCallback() {
        // Count announced through onMapCount; zero until then and after an error.
        private int mapCount = 0;

        @Override
        public synchronized void onComplete() {
            // With a count of 3, the third onComplete raises mapsLoaded to 3 and finishes the
            // download; a zero count means no count was received, so it is treated as an error.
            if (this.mapCount != 0) {
                ElderexIndoorLocationSDK.this.mapsLoaded += 1;
                if (ElderexIndoorLocationSDK.this.mapsLoaded == this.mapCount) {
                    // A map list built while the files were still being stored is dropped, so it is built again.
                    ElderexIndoorLocationSDK.this.manager.maps = null;
                    ElderexIndoorLocationSDK.this.refreshContent(ElderexIndoorLocationSDK.this.forceUpdate);
                    final SharedPreferences.Editor edit = ElderexIndoorLocationSDK.this.preferences.edit();
                    edit.putBoolean("allDataFetched", true);
                    edit.apply();
                    ElderexIndoorLocationSDK.this.fetching = false;
                    // Posted to the main looper so resultListener always runs on the UI thread,
                    // whatever thread delivered this callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (resultListener != null) {
                                resultListener.success();
                            }
                        }
                    });
                }
                return;
            }
            this.onError("Internal error. Indoor maps number became 0 at the time of receiving `mapDataSavedAndReady` callback.");
        }

        @Override
        public final void onApplicationFetched(Application application) {
            ElderexIndoorLocationSDK.application = application;
        }

        @Override
        public final void onMapCount(final int value) {
            this.mapCount = value;
        }

        @Override
        public final void onError(final String message) {
            // The application is handed to cacheApplicationFiles before its static reference is
            // cleared; counters are reset so a later startFullDownload begins from zero.
            ApplicationFetcher.cacheApplicationFiles(ElderexIndoorLocationSDK.this.context, ElderexIndoorLocationSDK.application);
            ElderexIndoorLocationSDK.application = null;
            ElderexIndoorLocationSDK.this.mapsLoaded = 0;
            this.mapCount = 0;
            ElderexIndoorLocationSDK.this.fetching = false;
            ElderexIndoorLocationSDK.this.activeMapCallback = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (resultListener != null) {
                        resultListener.error(message);
                    }
                }
            });
        }
    };

    private void initManager() {
        if (this.manager == null) {
            this.manager = new ElderexIndoorLocationManager(this.context);
        }
    }

    @Override
    public final void onApplicationUpdated(final Application application) {
        ElderexIndoorLocationSDK.application = application;
        String fileText = application.toString();
        FileStore.writeFile(this.context, fileText, ApplicationFetcher.getApplicationFileName(application.namespace_uid), "elderex_indoor_location");
    }

    @Override
    public final void onMapRemoved(final String mapUuid) {
        deleteMapFiles(mapUuid);
    }

    /**
     * Removes a map's three stored files (map, overlay and beacons, each named with the uuid) and
     * its beacon table entry, creating the manager first if needed.
     */
    private void deleteMapFiles(final String mapUuid) {
        FileStore.deleteFile(this.context, "map-" + mapUuid + ".json", "elderex_indoor_location");
        FileStore.deleteFile(this.context, "overlay-" + mapUuid + ".png", "elderex_indoor_location");
        FileStore.deleteFile(this.context, "beacons-" + mapUuid + ".json", "elderex_indoor_location");
        this.initManager();
        final ElderexIndoorLocationManager manager = this.manager;
        if (manager.beaconLookUpTable != null) {
            manager.beaconLookUpTable.remove(mapUuid);
        }
    }

    @Override
    public final void onMapsChanged(final List<Map> list) {
        for (final Map map : list) {
            deleteMapFiles(map.uuid);
        }
    }

    @Override
    public final void onMapUpdated(String mapUuid) {
        MapFetcher.fetchMap(this.context, this.mapOverlayFetchingEnabled, mapUuid, new ApplicationFetcher.FetchCallback.FetchListener() {
            @Override
            public final boolean isActive() {
                // Always active, so the fetch is never abandoned midway.
                return true;
            }

            @Override
            public final void onComplete(final String fetchedMapUuid) {
                ContentUpdater updater = contentUpdater;
                if (updater.fetchedMaps == null) {
                    updater.fetchedMaps = new ArrayList<>();
                }
                updater.mapUuidsToUpdate.remove(fetchedMapUuid);
                updater.fetchedMaps.add(fetchedMapUuid);
                // once every pending map is in, drop the removed maps and apply the new application
                if (updater.mapUuidsToUpdate.size() == 0) {
                    for (String removedMapUuid : (ArrayList<String>) updater.removedMapUuids) {
                        if (updater.sdk != null) {
                            updater.sdk.onMapRemoved(removedMapUuid);
                        }
                    }
                    // Cleared so a later update does not delete the same maps again.
                    updater.removedMapUuids.clear();
                    updater.application = updater.serverApplication;
                    if (updater.sdk != null) {
                        updater.sdk.onApplicationUpdated(updater.serverApplication);
                        updater.sdk.onUpdateFinished(true, updater.fetchedMaps);
                    }
                    // Cleared only after onUpdateFinished has read the list.
                    updater.fetchedMaps.clear();
                }
            }

            @Override
            public final void onFailure(final String failedMapUuid, final String message) {
                fetching = false;
                ContentUpdater updater = contentUpdater;
                Log.e(ContentUpdater.TAG, "Failed to fetch an update for map " + failedMapUuid);
                updater.mapUuidsToUpdate.clear();
                if (updater.fetchedMaps == null) {
                    updater.fetchedMaps = new ArrayList<>();
                }
                if (updater.sdk != null) {
                    updater.sdk.onUpdateFinished(false, updater.fetchedMaps);
                }
                updater.fetchedMaps.clear();
            }
        });
    }

    @Override
    public final void onUpdateFinished(boolean contentReady, final ArrayList mapUuidList) {
        this.contentReady = contentReady;
        if (this.contentReady && this.resultListener != null) {
            this.resultListener.success();
        }
        // A null or empty list means no map changed, so nothing is rebuilt.
        if (mapUuidList != null && mapUuidList.size() > 0) {
            this.initManager();
            this.manager.buildBeaconLookUpTable();
            this.initManager();
            ElderexIndoorLocationManager manager = this.manager;
            new Thread(new MapListLoader(manager)).start();
            this.initManager();
            ElderexPositionProvider positionProvider = manager.positionProvider;
            // restart the manager if the map in use was updated
            if (manager.started && positionProvider.map != null
                    && mapUuidList.contains(positionProvider.map.getUuid())) {
                manager.restartAfterUpdate = true;
                manager.stop();
                // The wait for the manager to stop runs on its own worker thread, not the
                // caller's.
                HandlerWorker handlerWorker = new HandlerWorker("waitManagerStopper");
                handlerWorker.start();
                handlerWorker.handler = new Handler(handlerWorker.getLooper());
                handlerWorker.handler.post(new StartupWaitTask(manager, handlerWorker));
            }
        }
    }

    /**
     * allDataFetched is cleared before fetching, so an interrupted download leaves it false and
     * the next reconnect starts a full download again. The namespace defaults to an empty string
     * when none is stored.
     */
    public final void startFullDownload() {
        if (!this.fetching) {
            this.fetching = true;
            final SharedPreferences.Editor edit = this.preferences.edit();
            edit.putBoolean("allDataFetched", false);
            edit.apply();
            // An already loaded application has its files handed to cacheApplicationFiles and the
            // manager's map data reset before the new fetch.
            if (application != null) {
                ApplicationFetcher.cacheApplicationFiles(context, ElderexIndoorLocationSDK.application);
                this.initManager();
                this.manager.resetMapData();
            }
            this.mapsLoaded = 0;
            this.activeMapCallback = mapCallback;
            ApplicationFetcher.fetchApplication(context, this.preferences.getString("namespace", ""), ElderexIndoorLocationSDK.this.mapOverlayFetchingEnabled, activeMapCallback);
        }
    }

    /**
     * Loads the stored application; when one exists, the beacon table is rebuilt, the map list is
     * loaded if the manager has none, and updates are checked; otherwise a full download starts.
     */
    public final void refreshContent(final boolean force) {
        application = ApplicationLoader.loadApplication(context, this.preferences.getString("namespace", ""));
        if (application != null) {
            this.initManager();
            this.manager.buildBeaconLookUpTable();
            this.initManager();
            ElderexIndoorLocationManager locationManager = this.manager;
            if (locationManager.maps == null) {
                new Thread(new MapListLoader(locationManager)).start();
            }
            final long lastUpdateTime = this.preferences.getLong("last_content_update_time", 0L);
            // Last update at t: at t+1500 ms the check is skipped, at t+2500 ms it runs; with the
            // default of 0 it always runs.
            if (System.currentTimeMillis() - lastUpdateTime > 2000L) {
                this.fetchContentUpdate(force);
            }
        } else {
            this.startFullDownload();
        }
    }

    /**
     * Created once and reused, because onMapUpdated reads and mutates this same updater's fields.
     */
    private void fetchContentUpdate(final boolean force) {
        if (this.contentUpdater == null) {
            this.contentUpdater = new ContentUpdater(this.context, this);
        }
        this.contentUpdater.checkForUpdates(force, application);
    }

    public class User implements ElderexUser {

        @Override
        public String getId() {
            return null;
        }

        @Override
        public java.util.Map<String, String> getProperties() {
            return null;
        }

        @Override
        public Collection<String> getTags() {
            return null;
        }

        @Override
        public String getGender() {
            return null;
        }

        @Override
        public double getHeight() {
            return 0;
        }
    }

    public final void registerConnectivityReceiver() {
        this.connectivityReceiver = new ConnectivityReceiver(new ConnectivityReceiver.ConnectivityListener() {
            @Override
            public final void onConnectivityChanged(final boolean isConnected) {
                // Example: with allDataFetched true and the last update 30 hours old, the update
                // is forced (86400000 ms is 24 hours); 2 hours old with content ready, nothing
                // happens. A connection with no completed full download starts one instead.
                if (isConnected && ElderexIndoorLocationSDK.this.preferences.getBoolean("allDataFetched", false) && ElderexIndoorLocationSDK.this.preferences.getLong("last_content_update_time", 0L) != 0L && (ElderexIndoorLocationSDK.this.preferences.getLong("last_content_update_time", 0L) < System.currentTimeMillis() - 86400000L || !ElderexIndoorLocationSDK.this.contentReady)) {
                    ElderexIndoorLocationSDK.this.fetchContentUpdate(true);
                } else if (isConnected && !ElderexIndoorLocationSDK.this.preferences.getBoolean("allDataFetched", false)) {
                    startFullDownload();
                }
            }
        });
        // The receiver is kept in a field so the same object can later be unregistered.
        this.context.registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    public static boolean isRotatingAdvertisement() {
        // Reads the static application, so one must be loaded first.
        if (ElderexIndoorLocationSDK.application.anti_hacking_protocol.equals("rotating_advertisement")) {
            return true;
        }
        return false;
    }

    public static Application getApplication() {
        return ElderexIndoorLocationSDK.application;
    }

    /**
     * Secure uuid for rotating advertisement, otherwise the normal one.
     */
    public static String getProximityUuid() {
        if (ElderexIndoorLocationSDK.isRotatingAdvertisement()) {
            return ElderexIndoorLocationSDK.application.secure_proximity_uuid;
        }
        return ElderexIndoorLocationSDK.application.normal_proximity_uuid;
    }

    public static void setFetchRectifiedMapsOnly(final boolean onlyRectified) {
        // Static flag on ApplicationFetcher, so it applies to every later fetch.
        ApplicationFetcher.onlyRectified = onlyRectified;
    }

    /**
     * Reads the whole file into a byte array sized from its length and decodes it with the
     * platform default charset.
     */
    private static String readFileText(File file) throws IOException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) randomAccessFile.length()];
        randomAccessFile.readFully(bytes);
        randomAccessFile.close();
        return new String(bytes);
    }

    // Returns the stored uuid, else the device id, else a new random uuid saved to a file.
    public final String getDeviceUuid() {
        File file = new File(this.context.getFilesDir(), "UUID_FILE_NAME");
        try {
            // A stored file wins, so once written the same id is returned on every later call.
            if (file.exists()) {
                return readFileText(file);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (!DeviceIdProvider.isInitialized()) {
            DeviceIdProvider.initialize(this.context);
        }

        String uuid = DeviceIdProvider.getId();
        // A null or empty device id falls back to a random uuid kept in the file.
        if (uuid == null || uuid.equals("")) {
            try {
                if (!file.exists()) {
                    FileOutputStream stream = new FileOutputStream(file);
                    stream.write(UUID.randomUUID().toString().getBytes());
                    stream.close();
                }
                // Read back from the file so the returned value matches what later calls will
                // read.
                uuid = readFileText(file);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return uuid;
    }
}
