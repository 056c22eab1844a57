/*
 * Adapts the Sensoro SDK's listener callbacks to the owning SensoroBeaconManager, wrapping each
 * SDK Beacon in a SensoroBeacon before passing it on. Single-beacon events are forwarded one at a
 * time, while a batch update is converted into one list and sent in a single call.
 */
package co.vallemex.neioo.internal.beaconmanager.sensoro;

import com.sensoro.beacon.kit.Beacon;
import com.sensoro.beacon.kit.BeaconManagerListener;

import java.util.ArrayList;

import co.vallemex.neioo.internal.model.BeaconReading;

/**
 * Listener that manages beacon events
 */
class SensoroBeaconListener implements BeaconManagerListener {

    // parent reference
    final SensoroBeaconManager manager;

    // constructor
    SensoroBeaconListener(SensoroBeaconManager manager){
        this.manager = manager;
    }

    @Override
    public void onGoneBeacon(Beacon beacon) {
        // A beacon leaving range goes out through sendBeaconDetected, not through an update call.
        this.manager.sendBeaconDetected(new SensoroBeacon(beacon));
    }

    @Override
    public void onNewBeacon(Beacon beacon) {
        this.manager.sendBeaconUpdate(new SensoroBeacon(beacon));
    }

    @Override
    public void onUpdateBeacon(ArrayList<Beacon> beacons) {
        // Built as a BeaconReading list so it can be passed to sendBeaconsDetected; an empty SDK
        // batch still sends an empty list.
        ArrayList<BeaconReading> sensoroBeacons = new ArrayList<BeaconReading>();
        for (Beacon beacon :beacons){
            sensoroBeacons.add(new SensoroBeacon(beacon));
        }
        this.manager.sendBeaconsDetected(sensoroBeacons);
    }
}
