package com.sensoro.beacon.kit;

import java.util.ArrayList;

/**
 * Stand-in for the Sensoro beacon SDK's listener interface (the device SDK is not served by any
 * registry). SensoroManager calls it from its own thread.
 */
public interface BeaconManagerListener {
    void onNewBeacon(Beacon beacon);

    void onGoneBeacon(Beacon beacon);

    void onUpdateBeacon(ArrayList<Beacon> beacons);
}
