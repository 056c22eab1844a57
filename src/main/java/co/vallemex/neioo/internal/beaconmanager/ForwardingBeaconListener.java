/*
 * Passes each scanner callback on to the listener currently set on the BeaconManager, dropping it
 * when none is set.
 */
package co.vallemex.neioo.internal.beaconmanager;

import co.vallemex.neioo.internal.model.BeaconReading;

import java.util.ArrayList;

class ForwardingBeaconListener implements BeaconListener {
	final BeaconManager manager;

	ForwardingBeaconListener(BeaconManager bm) {
		manager = bm;
	}

	@Override
	public void onBeaconDetected(BeaconReading beacon) {
		if (manager.listener != null) {
			manager.listener.onBeaconDetected(beacon);
		}
	}

	@Override
	public void onBeaconsDetected(ArrayList<BeaconReading> beacons) {
		if (manager.listener != null) {
			manager.listener.onBeaconsDetected(beacons);
		}
	}

	@Override
	public void onBeaconUpdated(BeaconReading beacon) {
		if (manager.listener != null) {
			manager.listener.onBeaconUpdated(beacon);
		}
	}
}
