/*
 * Base for beacon scanners: subclasses start and stop scanning with a Context and report readings
 * through the send methods, which forward to the listener if one is set.
 */
package co.vallemex.neioo.internal.beaconmanager;

import android.content.Context;

import co.vallemex.neioo.internal.model.BeaconReading;

import java.util.ArrayList;

public abstract class BeaconSource {
	private BeaconListener listener;

	public BeaconSource() {

	}

	public abstract void startScanning(Context context) throws Exception;

	public abstract void stopScanning(Context context);

	/**
	 * Only one listener is held; a second call replaces the first.
	 */
	public void setListener(BeaconListener listener) {
		this.listener = listener;
	}

	/**
	 * Readings reported before a listener is set are dropped.
	 */
	public void sendBeaconDetected(BeaconReading beaconReading) {
		if (listener != null) {
			listener.onBeaconDetected(beaconReading);
		}
	}
	
	public void sendBeaconsDetected(ArrayList<BeaconReading> beaconReadings){
		if(listener != null){
			listener.onBeaconsDetected(beaconReadings);
		}
	}

	public void sendBeaconUpdate(BeaconReading beaconReading) {
		if (listener != null) {
			listener.onBeaconUpdated(beaconReading);
		}
	}
}
