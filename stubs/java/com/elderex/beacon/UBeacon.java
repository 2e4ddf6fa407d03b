/*
 * Stand-in for the maker's BLE scanning library and the Bluetooth radio (not the real library).
 * There is no radio here: a UBeacon is one advertisement as a scan would report it, built by the host
 * (a test, the example) and handed to UBeaconMonitor.submitScanResult. Distance comes from txPower and
 * RSSI with the log-distance model; the battery level is not advertised, so it is unknown (-1).
 */
package com.elderex.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

public class UBeacon {
    private final String proximityUuid;
    private volatile int major;
    private volatile int minor;
    private final int rssi;
    private final int txPower;
    private final String mac;
    // Set when the beacon is built; UBeaconMonitor.submitScanResult moves it to the hand-in time
    // (through getLastSeen().setTime), so the same object handed in again is seen again.
    private final Date lastSeen;

    /**
     * @param proximityUuid the advertised proximity UUID
     * @param major         the advertised major
     * @param minor         the advertised minor
     * @param rssi          the received signal strength, dBm
     * @param txPower       the advertised measured power at 1 m, dBm
     * @param mac           the device address, in the "AA:BB:CC:DD:EE:FF" form
     */
    public UBeacon(String proximityUuid, int major, int minor, int rssi, int txPower, String mac) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.txPower = txPower;
        this.mac = mac;
        this.lastSeen = new Date();
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    /**
     * Estimated distance in metres: 10^((txPower - rssi) / 20).
     */
    public double getDistance() {
        return Math.pow(10d, (txPower - rssi) / 20d);
    }

    /**
     * CRC-16/CCITT (the "FALSE" form: polynomial 0x1021, initial value 0xFFFF, no reflection, no final
     * XOR) over these bytes, in this order: the proximity UUID string in lower case (Locale.ROOT) as
     * UTF-8 bytes, hyphens included; then the current major as 2 bytes big-endian; then the current
     * minor as 2 bytes big-endian (the low 16 bits of each, as advertised).
     */
    public int getCrc16() {
        byte[] uuidBytes = proximityUuid.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[uuidBytes.length + 4];
        System.arraycopy(uuidBytes, 0, data, 0, uuidBytes.length);
        int n = uuidBytes.length;
        data[n] = (byte) (major >> 8);
        data[n + 1] = (byte) major;
        data[n + 2] = (byte) (minor >> 8);
        data[n + 3] = (byte) minor;
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                crc &= 0xFFFF;
            }
        }
        return crc;
    }

    /**
     * The battery level is not part of the advertisement handed in, so it is always unknown: -1.
     */
    public int getBatteryLevel() {
        return -1;
    }

    /**
     * The remote device for this beacon's address, from the default adapter.
     */
    public BluetoothDevice getBluetoothDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /**
     * When this beacon was last handed in (or built); never null.
     */
    public Date getLastSeen() {
        return lastSeen;
    }
}
