/*
 * Read-only view of a detected beacon: its identifiers, signal readings, calibration, map and
 * geographical positions, validation flag, last detection time and Android Bluetooth device.
 */
package com.elderex.indoorlocation;

import android.bluetooth.BluetoothDevice;

import java.util.Date;

public interface ElderexBeacon {

    Date lastSeen();

    int minor();

    int major();

    int batteryLevel();

    double rssi();

    String proximityUUID();

    String mac();

    String name();

    int crc16();

    double accuracy();

    boolean isValidatedForPositionCalculation();

    double calibration();

    ElderexPoint position();

    ElderexCoordinates2D geographicalPosition();

    BluetoothDevice nativeDevice();
}
