/*
 * Owns the beacon scanners, currently one created in the constructor, and routes all their
 * callbacks through a ForwardingBeaconListener to a single listener set on this manager. Scanners
 * start and stop together with the given Context.
 */
package co.vallemex.neioo.internal.beaconmanager;

import android.content.Context;

import co.vallemex.neioo.internal.beaconmanager.sensoro.SensoroBeaconManager;

import java.util.HashSet;
import java.util.Set;

public class BeaconManager {
	private Set<BeaconSource> scanners;
	BeaconListener listener;

	public BeaconManager() {
		scanners = new HashSet<BeaconSource>();
		scanners.add(new SensoroBeaconManager());
		for (BeaconSource scanner : scanners) {
			// The forwarder reads this manager's listener on each callback, so setListener works
			// even after scanning has begun.
			scanner.setListener(new ForwardingBeaconListener(this));
		}
	}

	/**
	 * Stops at the first scanner that throws; scanners later in the set are then not started.
	 */
	public void startScanners(Context context) throws Exception {
		for (BeaconSource scanner : scanners) {
			scanner.startScanning(context);
		}
	}

	public void setListener(BeaconListener listener) {
		this.listener = listener;
	}

	public void stopScanners(Context context) {
		for (BeaconSource scanner : scanners) {
			scanner.stopScanning(context);
		}
	}
}
