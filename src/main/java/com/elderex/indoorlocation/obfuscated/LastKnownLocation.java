package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Looks up the last location the system knows, so a position can be shown before the first live
 * GPS fix.
 */
public final class LastKnownLocation {

    private LastKnownLocation() {
    }

    /**
     * The last GPS fix, else the last network fix, else null. Null also without location
     * permission.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = getLastKnownLocation(locationManager, LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = getLastKnownLocation(locationManager, LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    private static Location getLastKnownLocation(LocationManager locationManager, String provider) {
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            // no location permission
            return null;
        }
    }
}
