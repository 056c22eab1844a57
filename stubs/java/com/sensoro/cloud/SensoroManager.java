package com.sensoro.cloud;

import android.content.Context;

import com.sensoro.beacon.kit.Beacon;
import com.sensoro.beacon.kit.BeaconManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Sensoro beacon SDK's scanning service (the device SDK is not served by any
 * registry, and there is no radio here). A test or a run says which beacons are in range, how near
 * and whether moving, with putBeacon, and takes them away with takeBeacon. While started it
 * reports to the listener once a second from its own thread, as the device SDK does: onNewBeacon
 * for each beacon that came in range, onGoneBeacon for each one taken away, then onUpdateBeacon
 * with all beacons in range. A listener that throws is printed, and reporting goes on.
 */
public class SensoroManager {
    private static SensoroManager instance;

    private final Map<String, Beacon> inRange = new LinkedHashMap<String, Beacon>();
    private final Map<String, Beacon> reported = new HashMap<String, Beacon>();
    private BeaconManagerListener listener;
    private ScheduledExecutorService reporter;

    public static synchronized SensoroManager getInstance(Context context) {
        if (instance == null) {
            instance = new SensoroManager();
        }
        return instance;
    }

    public synchronized void setBeaconManagerListener(BeaconManagerListener listener) {
        this.listener = listener;
    }

    public synchronized void startService() throws Exception {
        if (reporter == null) {
            reporter = Executors.newSingleThreadScheduledExecutor();
            reporter.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        report();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 1, TimeUnit.SECONDS);
        }
    }

    public synchronized void stopService() {
        if (reporter != null) {
            reporter.shutdownNow();
            reporter = null;
        }
        reported.clear();
    }

    /** Puts a beacon in range, or changes how near or moving one in range is. */
    public synchronized void putBeacon(Beacon beacon) {
        inRange.put(beacon.getSerialNumber(), beacon);
    }

    public synchronized void takeBeacon(String serialNumber) {
        inRange.remove(serialNumber);
    }

    private void report() {
        List<Beacon> gone = new ArrayList<Beacon>();
        List<Beacon> found = new ArrayList<Beacon>();
        ArrayList<Beacon> all;
        BeaconManagerListener to;
        synchronized (this) {
            for (Beacon beacon : reported.values()) {
                if (!inRange.containsKey(beacon.getSerialNumber())) {
                    gone.add(beacon);
                }
            }
            for (Beacon beacon : gone) {
                reported.remove(beacon.getSerialNumber());
            }
            for (Beacon beacon : inRange.values()) {
                if (reported.put(beacon.getSerialNumber(), beacon) == null) {
                    found.add(beacon);
                }
            }
            all = new ArrayList<Beacon>(inRange.values());
            to = listener;
        }
        if (to == null) {
            return;
        }
        for (Beacon beacon : found) {
            to.onNewBeacon(beacon);
        }
        for (Beacon beacon : gone) {
            to.onGoneBeacon(beacon);
        }
        to.onUpdateBeacon(all);
    }
}
