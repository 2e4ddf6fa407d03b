package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

/**
 * Keeps the device id in the prefs the OpenUDID service answers from ("openudid_prefs",
 * "openudid"). A missing id is made once from ANDROID_ID, or at random, and then stored.
 */
public final class DeviceIdProvider {
    static final String PREFS_NAME = "openudid_prefs";
    static final String PREF_KEY = "openudid";
    /**
     * The ANDROID_ID many devices of one old Android release share, so it names no single device.
     */
    static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private static volatile String id;

    private DeviceIdProvider() {
    }

    public static boolean isInitialized() {
        return id != null;
    }

    /**
     * Reads the stored id; without one, makes it and stores it.
     */
    public static synchronized void initialize(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String storedId = preferences.getString(PREF_KEY, null);
        if (storedId == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && !androidId.equals(SHARED_ANDROID_ID) && androidId.length() >= 15) {
                storedId = androidId;
            } else {
                storedId = Long.toHexString(new SecureRandom().nextLong());
            }
            preferences.edit().putString(PREF_KEY, storedId).commit();
        }
        id = storedId;
    }

    /**
     * The device id, or null before initialize.
     */
    public static String getId() {
        return id;
    }
}
