package com.elderex.indoorlocation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService;
import com.elderex.indoorlocation.obfuscated.ApplicationFetcher;
import com.elderex.indoorlocation.obfuscated.FileStore;
import com.elderex.indoorlocation.obfuscated.MapParser;
import com.elderex.indoorlocation.obfuscated.UserProfile;

import java.io.FileInputStream;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElderexIndoorLocationSDK {

    private static ElderexIndoorLocationSDK sharedInstance = null;
    private static com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK implementation;

    public static synchronized ElderexIndoorLocationSDK getSharedInstance(Context context) {
        if (implementation == null) {
            synchronized (ElderexIndoorLocationSDK.class) {
                if (implementation == null) {
                    implementation = new com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK(context.getApplicationContext());
                    Context applicationContext = context.getApplicationContext();
                    if (!implementation.connected) {
                        applicationContext.bindService(new Intent(applicationContext, ElderexIndoorLocationService.class),
                                implementation.serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                }
            }
        }

        if (sharedInstance == null) {
            synchronized (ElderexIndoorLocationSDK.class) {
                if (sharedInstance == null) {
                    sharedInstance = new ElderexIndoorLocationSDK();
                }
            }
        }

        return sharedInstance;
    }

    /**
     * Returns version name of this SDK.
     * @return The current version String
     */
    public static String getVersion() {
        return "2.12.0";
    }

    /**
     * Returns version code of this SDK.
     * @return The current version code
     */
    public static int getVersionCode() {
        return 147;
    }

    /**
     * Get the {@link com.elderex.indoorlocation.ElderexIndoorLocationManager} object managing this SDK
     * @return The unique {@link com.elderex.indoorlocation.ElderexIndoorLocationManager} object
     */
    public ElderexIndoorLocationManager getIndoorLocationManager() {
        return implementation.manager;
    }

    /**
     * Unbinds the indoor location service and unregisters the SDK's broadcast receiver.
     */
    public void release() {
        try {
            if (implementation.connected) {
                implementation.context.unbindService(implementation.serviceConnection);
            }
            implementation.context.unregisterReceiver(implementation.connectivityReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("ElderexIndoorLocationSDK", e.getMessage());
        }
    }

    /**
     * Allows you to set SDK resources namespace.
     *
     * <p> If the namespace differs from the stored one or its data was not fully fetched yet,
     * the sdk fetches its configuration again.
     *
     * @param namespace - the name of your app or some name which identify which sdk resources will used on your mobile app
     * @param resultListener - allows you to receive information about callback
     */
    public void setNamespace(String namespace, ElderexResultListener resultListener) {
        implementation.resultListener = resultListener;
        if (namespace.equalsIgnoreCase(implementation.preferences.getString("namespace", ""))
                && implementation.preferences.getBoolean("allDataFetched", false)) {
            implementation.setDataLoaded(true);
            implementation.refreshContent(implementation.forceUpdate);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (implementation.resultListener != null) {
                        implementation.resultListener.success();
                    }
                }
            });
        } else {
            SharedPreferences.Editor editor = implementation.preferences.edit();
            editor.putString("namespace", namespace);
            editor.apply();
            if (!namespace.equalsIgnoreCase("")) {
                implementation.startFullDownload();
                implementation.refreshContent(implementation.forceUpdate);
            }
        }
        if (!namespace.equalsIgnoreCase("") && implementation.connectivityReceiver == null) {
            implementation.registerConnectivityReceiver();
        }
    }

    /**
     * Allows you to set SDK resources namespace and provide assets dir name from which
     * the namespace data is loaded.
     *
     * <p> If the namespace differs from the stored one or its data was not fully fetched yet,
     * the sdk loads its configuration again.
     *
     * @param namespace
     * @param assetsDirName
     * @param resultListener - allows you to receive information about callback
     */
    public void setNamespace(String namespace, String assetsDirName, ElderexResultListener resultListener) {
        implementation.resultListener = resultListener;
        if (namespace.equalsIgnoreCase(implementation.preferences.getString("namespace", ""))
                && implementation.preferences.getBoolean("allDataFetched", false)) {
            implementation.setDataLoaded(true);
            implementation.refreshContent(implementation.forceUpdate);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (implementation.resultListener != null) {
                        implementation.resultListener.success();
                    }
                }
            });
        } else {
            SharedPreferences.Editor editor = implementation.preferences.edit();
            editor.putString("namespace", namespace);
            editor.apply();
            if (!namespace.equalsIgnoreCase("")) {
                implementation.loadingFromAssets = true;
                // only one fetch at a time
                if (!implementation.fetching) {
                    implementation.fetching = true;
                    SharedPreferences.Editor fetchEditor = implementation.preferences.edit();
                    fetchEditor.putBoolean("allDataFetched", false);
                    fetchEditor.apply();
                    if (com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK.currentRequest != null) {
                        ApplicationFetcher.cancel(implementation.context,
                                com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK.currentRequest);
                    }
                    implementation.mapsLoaded = 0;
                    implementation.activeMapCallback = implementation.mapCallback;
                    ApplicationFetcher.fetchApplicationFromAssets(implementation.context, assetsDirName,
                            implementation.preferences.getString("namespace", ""),
                            implementation.mapOverlayFetchingEnabled, implementation.activeMapCallback);
                }
                implementation.refreshContent(implementation.forceUpdate);
            }
        }
        if (!namespace.equalsIgnoreCase("") && implementation.connectivityReceiver == null) {
            implementation.registerConnectivityReceiver();
        }
    }

    /**
     * Exports Application JSON and all available map JSONs to external storage, together with
     * the map overlay images if their fetching is enabled.
     * Requires android.permission.WRITE_EXTERNAL_STORAGE.
     */
    public void exportApplicationDataToExternalStorage() {
        if (implementation.context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            Application application = com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK.getApplication();
            for (Venue venue : application.u_venues) {
                if (venue != null) {
                    for (Map map : venue.u_maps) {
                        if (map != null) {
                            String mapJson = MapParser.loadMap(implementation.context, map.uuid).toString();
                            FileStore.writeToExternalStorage(mapJson, "map-" + map.uuid + ".json",
                                    "elderex_indoor_location");
                            if (implementation.mapOverlayFetchingEnabled) {
                                FileInputStream stream = FileStore.openInputStream(implementation.context,
                                        "overlay-" + map.uuid + ".png", "elderex_indoor_location");
                                FileStore.copyToExternalStorage(stream, "overlay-" + map.uuid + ".png",
                                        "elderex_indoor_location");
                            }
                        }
                    }
                }
            }
            FileStore.writeToExternalStorage(application.toString(),
                    ApplicationFetcher.getApplicationFileName(implementation.preferences.getString("namespace", "")),
                    "elderex_indoor_location");
            return;
        }
        Log.e("ElderexIndoorLocationSDK", "Cannot export data. android.permission.WRITE_EXTERNAL_STORAGE not granted.");
    }

    /**
     * Allows you to turn on/off the fetching of the map overlay images.
     *
     * @param mapOverlayFetchingEnabled - set to <tt>false</tt> to disable map's overlay images
     *                                fetching, otherwise <tt>true</tt>.
     */
    public void setMapOverlayFetchingEnabled(boolean mapOverlayFetchingEnabled){
        implementation.mapOverlayFetchingEnabled = mapOverlayFetchingEnabled;
    }

    /**
     * Setup user profile for this SDK.
     * Passing null clears the stored user data.
     *
     * @param userInformation - user information object passed to this SDK
     */
    public void setUserInformation(ElderexUser userInformation){
        if (userInformation == null) {
            SharedPreferences.Editor editor = implementation.preferences.edit();
            editor.putString("user.data", "{}");
            editor.apply();
            return;
        }
        try {
            JSONObject userData = new JSONObject();
            userData.put("uuid", implementation.getDeviceUuid());
            userData.put("ext_id", userInformation.getId());
            userData.put("user_height", userInformation.getHeight());
            userData.put("user_gender", userInformation.getGender());
            Collection tags = userInformation.getTags();
            if (tags != null && tags.size() > 0) {
                userData.put("tags", new JSONArray(tags));
            }
            java.util.Map properties = userInformation.getProperties();
            if (properties != null && properties.size() > 0) {
                userData.put("properties", new JSONObject(properties));
            }
            SharedPreferences.Editor editor = implementation.preferences.edit();
            editor.putString("user.data", userData.toString());
            editor.apply();
            if (implementation.manager == null) {
                implementation.manager =
                        new com.elderex.indoorlocation.implementation.ElderexIndoorLocationManager(implementation.context);
            }
            com.elderex.indoorlocation.implementation.ElderexIndoorLocationManager manager = implementation.manager;
            String gender = userInformation.getGender();
            double height = userInformation.getHeight();
            if (manager.positionProvider != null) {
                UserProfile userProfile = manager.positionProvider.stepDetector.userProfile;
                userProfile.gender = gender;
                userProfile.height = height;
            }
        } catch (Exception e) {
            SharedPreferences.Editor editor = implementation.preferences.edit();
            editor.putString("user.data", "{}");
            editor.apply();
        }
    }

    /**
     * Allows you to turn on/off fetching of the rectified maps only.
     *
     * @param fetchRectifiedMapsOnly - set to <tt>true</tt> if you want SDK to fetch for the rectified maps only,
     *                               set to <tt>false</tt> otherwise.
     */
    public void fetchRectifiedMapsOnly(boolean fetchRectifiedMapsOnly){
        com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK.setFetchRectifiedMapsOnly(fetchRectifiedMapsOnly);
    }
}
