/*
 * Registers the provider's shared GPS listener for GPS status changes and GPS-provider location
 * updates, then marks it running. After that, it replays the last known location and sends the
 * delegate an empty beacon list.
 */
package com.elderex.indoorlocation.implementation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.obfuscated.GpsLocationListener;

import java.util.ArrayList;

final class GpsStartTask implements Runnable {
    private ElderexPositionProvider provider;

    GpsStartTask(ElderexPositionProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void run() {
        try {
            GpsLocationListener gpsManager = provider.getGpsListener();
            // Without fine location permission nothing is registered, but startGpsUpdates still
            // runs and checks the permission itself.
            if (ActivityCompat.checkSelfPermission(gpsManager.context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (gpsManager.locationManager == null) {
                    gpsManager.locationManager = (LocationManager) gpsManager.context.getSystemService(Context.LOCATION_SERVICE);
                }
                // Removing before adding keeps the listener registered once if this task runs
                // again.
                gpsManager.locationManager.removeGpsStatusListener(gpsManager);
                if (gpsManager.locationManager == null) {
                    gpsManager.locationManager = (LocationManager) gpsManager.context.getSystemService(Context.LOCATION_SERVICE);
                }
                gpsManager.locationManager.addGpsStatusListener(gpsManager);
                if (gpsManager.locationManager == null) {
                    gpsManager.locationManager = (LocationManager) gpsManager.context.getSystemService(Context.LOCATION_SERVICE);
                }
                // Updates are requested at most every 2000 ms and after at least 1.0 m of
                // movement.
                gpsManager.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 1.0f, gpsManager);
                gpsManager.running = true;
            } else {
                Log.e(GpsLocationListener.TAG, "Cannot listen to GPS status changes because Manifest.permission.ACCESS_FINE_LOCATION is not granted");
            }
            provider.startGpsUpdates();
            ElderexIndoorLocationDelegate indoorLocationDelegate = provider.indoorLocationManager.indoorLocationDelegate;
            if (indoorLocationDelegate != null) {
                // The delegate receives an empty beacon list once GPS has been started.
                indoorLocationDelegate.beaconsUpdated(new ArrayList());
            }
        } catch(IllegalArgumentException e) {
            // An IllegalArgumentException from the location service is logged here, and the
            // running flag stays unset when it comes from the request.
            Log.e(ElderexPositionProvider.TAG, "GPS is not supported by this device");
        }
    }
}
