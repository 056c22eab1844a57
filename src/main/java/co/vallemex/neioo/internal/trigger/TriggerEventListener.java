/*
 * Receives beacon events for a TriggerManager and forwards them to its onBeacon or onBeacons
 * hooks. It also keeps the manager's two maps keyed by serial number: beacons, which the scan task
 * drains, and pendingBeacons, which stop(true) replays.
 */
package co.vallemex.neioo.internal.trigger;

import java.util.ArrayList;

import co.vallemex.neioo.internal.beaconmanager.BeaconListener;
import co.vallemex.neioo.internal.model.BeaconReading;

/**
 * Handle beacon event on the trigger manager
 */

class TriggerEventListener implements BeaconListener{

    // parent reference
    final TriggerManager manager;

    // constructor
    TriggerEventListener(TriggerManager manager){
        this.manager = manager;
    }


    @Override
    public void onBeaconDetected(BeaconReading beacon) {
        this.manager.onBeacon(beacon);
        // A detected event clears the serial from the pending map after the manager has handled
        // it.
        this.manager.pendingBeacons.remove(beacon.getSerialNumber());
    }

    @Override
    public void onBeaconsDetected(ArrayList<BeaconReading> beacons) {
        this.manager.onBeacons(beacons);
        for(BeaconReading r:beacons){
            // A later reading for the same serial replaces the earlier one, so the scan task sees
            // only the newest.
            this.manager.beacons.put(r.getSerialNumber(), r);
        }
    }

    @Override
    public void onBeaconUpdated(BeaconReading beacon) {
        // Wraps the single reading in a list so the same onBeacons hook serves both update paths.
        ArrayList<BeaconReading> one = new ArrayList<BeaconReading>();
        one.add(beacon);
        this.manager.onBeacons(one);

        this.manager.beacons.put(beacon.getSerialNumber(), beacon);
        // The reading also stays pending until a detected event for the same serial removes it.
        this.manager.pendingBeacons.put(beacon.getSerialNumber(), beacon);
    }
}
