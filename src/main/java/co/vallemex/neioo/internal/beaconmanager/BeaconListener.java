/*
 * Callbacks for beacon readings: one beacon detected, a batch detected, or an update to a reading.
 */
package co.vallemex.neioo.internal.beaconmanager;

import co.vallemex.neioo.internal.model.BeaconReading;

import java.util.ArrayList;

public interface BeaconListener {
	public void onBeaconDetected(BeaconReading beacon);
	public void onBeaconsDetected(ArrayList<BeaconReading> beacons);
	public void onBeaconUpdated(BeaconReading beacon);
}
