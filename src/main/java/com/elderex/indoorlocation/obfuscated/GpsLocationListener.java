package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Receives GPS fixes and GPS status events and hands them to its callback. GpsStartTask registers
 * it with the LocationManager and sets running; stopUpdates unregisters it.
 */
public class GpsLocationListener implements LocationListener, GpsStatus.Listener {
    public static String TAG = GpsLocationListener.class.getCanonicalName();

    /**
     * Receiver of the fixes and status events.
     */
    public interface GpsCallback {
        void onLocation(Location location);

        void onGpsEvent(int event);
    }

    public Context context;
    /**
     * Obtained lazily by whoever registers the listener first.
     */
    public LocationManager locationManager;
    /**
     * Set by GpsStartTask once the updates are requested, cleared by stopUpdates.
     */
    public boolean running = false;
    private GpsCallback callback;

    public GpsLocationListener(Context context, GpsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Removes the location updates and the status listener.
     */
    public void stopUpdates() {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
        }
        running = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (callback != null) {
            callback.onLocation(location);
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        if (callback != null) {
            callback.onGpsEvent(event);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
