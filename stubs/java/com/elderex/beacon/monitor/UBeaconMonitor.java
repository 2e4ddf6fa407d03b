/*
 * Stand-in for the maker's BLE scanning library and the Bluetooth radio (not the real library).
 * There is no radio and no scanning service: the host (a test, the example) hands scan results in
 * through submitScanResult, the one hand-in. While at least one region is monitored, a 1 s cycle on
 * the monitor's own thread reports to every listener, for each region, the beacons handed in since
 * the previous cycle that belong to the region and reach the RSSI threshold of the scanning strategy
 * (an empty list when there are none), with enteredRegion/exitedRegion when that list turns
 * non-empty/empty. The thread stops when the last region stops being monitored.
 */
package com.elderex.beacon.monitor;

import android.content.Context;
import android.util.Log;

import com.elderex.beacon.Region;
import com.elderex.beacon.ScanningStrategy;
import com.elderex.beacon.UBeacon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class UBeaconMonitor {
    private static final String TAG = "UBeaconMonitor";
    private static final long CYCLE_MILLIS = 1000L;

    private static UBeaconMonitor instance;

    private final Object lock = new Object();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    // The rest is guarded by lock.
    private ScanningStrategy scanningStrategy;
    private final Map<String, Region> regions = new LinkedHashMap<>();   // by unique id
    private final Set<String> insideRegions = new HashSet<>();           // unique ids with a non-empty last list
    // Beacons handed in since the last cycle, one per device address (the latest hand-in wins).
    private final Map<String, UBeacon> handedIn = new LinkedHashMap<>();
    // The monitor's thread; non-null while monitoring.
    private ScheduledExecutorService cycleExecutor;

    private UBeaconMonitor() {
    }

    /**
     * The monitor of the application. Cheap: no permission is needed and nothing starts here.
     */
    public static synchronized UBeaconMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new UBeaconMonitor();
        }
        return instance;
    }

    /**
     * Binds the monitor to the application. The stand-in has no scanning service to bind to.
     */
    public void init(Context context) {
    }

    /**
     * Sets the strategy whose RSSI threshold filters the ranged beacons; null means no threshold.
     */
    public void setScanningStrategy(ScanningStrategy scanningStrategy) {
        synchronized (lock) {
            this.scanningStrategy = scanningStrategy;
        }
    }

    public void addEventListener(final EventListener listener) {
        synchronized (lock) {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
            // A listener added while monitoring runs is told the monitor is ready, as those present at
            // the start were.
            if (cycleExecutor != null) {
                cycleExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        notifyReady(listener);
                    }
                });
            }
        }
    }

    public void removeEventListener(EventListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts monitoring the region (a region with the same unique id is replaced). The first region
     * starts the monitor's thread and its 1 s cycle; onMonitorReady goes to the current listeners.
     */
    public void startMonitoring(Region region) {
        synchronized (lock) {
            regions.put(region.getUniqueId(), region);
            insideRegions.remove(region.getUniqueId());
            if (cycleExecutor == null) {
                final ScheduledExecutorService session = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, TAG);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
                cycleExecutor = session;
                final List<EventListener> ready = new ArrayList<>(listeners);
                session.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (EventListener listener : ready) {
                            notifyReady(listener);
                        }
                    }
                });
                session.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        runCycle(session);
                    }
                }, CYCLE_MILLIS, CYCLE_MILLIS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Stops monitoring the region (matched by unique id); null stops every region. When no region is
     * left, the cycle and its thread stop and beacons not yet reported are dropped.
     */
    public void stopMonitoring(Region region) {
        synchronized (lock) {
            if (region == null) {
                regions.clear();
                insideRegions.clear();
            } else {
                regions.remove(region.getUniqueId());
                insideRegions.remove(region.getUniqueId());
            }
            if (regions.isEmpty() && cycleExecutor != null) {
                // Cancels the periodic cycle; a cycle already running finishes.
                cycleExecutor.shutdown();
                cycleExecutor = null;
                handedIn.clear();
            }
        }
    }

    /**
     * The scan hand-in, in place of the radio: the beacons are taken as seen now (their last-seen
     * time is set to now) and are reported at the next cycle. One beacon per device address is kept
     * per cycle, the one handed in last. While no region is monitored nothing is scanned, so the
     * beacons are dropped.
     */
    public void submitScanResult(List<UBeacon> beacons) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            if (cycleExecutor == null) {
                return;
            }
            for (UBeacon beacon : beacons) {
                beacon.getLastSeen().setTime(now);
                String address = beacon.getBluetoothDevice().getAddress();
                handedIn.remove(address);
                handedIn.put(address, beacon);
            }
        }
    }

    private void runCycle(ScheduledExecutorService session) {
        List<UBeacon> scanned;
        List<Region> watched;
        int rssiThreshold;
        synchronized (lock) {
            // A cycle of a stopped (or since restarted) monitoring session reports nothing.
            if (cycleExecutor != session) {
                return;
            }
            scanned = new ArrayList<>(handedIn.values());
            handedIn.clear();
            watched = new ArrayList<>(regions.values());
            rssiThreshold = scanningStrategy != null ? scanningStrategy.getRssiThreshold() : Integer.MIN_VALUE;
        }
        for (Region region : watched) {
            List<UBeacon> ranged = new ArrayList<>();
            for (UBeacon beacon : scanned) {
                if (region.matches(beacon) && beacon.getRssi() >= rssiThreshold) {
                    ranged.add(beacon);
                }
            }
            boolean inside = !ranged.isEmpty();
            boolean turned;
            synchronized (lock) {
                turned = inside ? insideRegions.add(region.getUniqueId()) : insideRegions.remove(region.getUniqueId());
            }
            for (EventListener listener : listeners) {
                try {
                    if (inside && turned) {
                        listener.enteredRegion(region);
                    }
                    // Each listener gets its own list.
                    listener.rangedBeacons(region, new ArrayList<>(ranged));
                    if (!inside && turned) {
                        listener.exitedRegion(region);
                    }
                } catch (RuntimeException e) {
                    // Keeps one failing listener from ending the cycle for the others and later rounds.
                    Log.e(TAG, "Listener failed on region " + region.getUniqueId(), e);
                }
            }
        }
    }

    private void notifyReady(EventListener listener) {
        try {
            listener.onMonitorReady();
        } catch (RuntimeException e) {
            Log.e(TAG, "Listener failed on onMonitorReady", e);
        }
    }
}
