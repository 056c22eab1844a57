/*
 * Adapts beacon scanner events from TriggerManager to the owning NeiooCore's components. Sightings
 * register triggers and update space tracking. Trigger events are passed to the campaign engine,
 * and removals undo both.
 */
package co.vallemex.neioo.internal;

import android.content.Context;

import co.vallemex.neioo.internal.model.BeaconReading;
import co.vallemex.neioo.internal.trigger.TriggerManager;

import java.util.ArrayList;

class BeaconEventHandler extends TriggerManager {
	final NeiooCore owner;
	
	BeaconEventHandler(NeiooCore owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	@Override
	public void onBeacon(BeaconReading reading) {
		// Closes every shake range that this device holds open, for campaigns linked to the
		// device, before its trigger is dropped.
		owner.campaignEngine.exitAllRanges(reading, owner.backOffice.getCampaignsForBeacon(reading.getDevice()));
		owner.beaconScanner.removeTrigger(reading.getDevice());
		owner.spaceTracker.onBeaconRemoved(reading);
	}

	@Override
	public void onTrigger(BeaconReading reading, int eventType) {
		// The engine evaluates every campaign for event type 0, only motion campaigns for type 1,
		// and ignores any other type.
		owner.campaignEngine.processBeaconEvent(reading, eventType, owner.backOffice.getCampaignsForBeacon(reading.getDevice()));
	}
	
	@Override
	public void onBeacons(ArrayList<BeaconReading> beacons) {
		for (BeaconReading reading : beacons) {
			// Only beacons the back office knows get a trigger. Every sighting still reaches the
			// space tracker.
			if (owner.backOffice.isBeaconKnown(reading.getDevice())) {
				owner.beaconScanner.addTrigger(reading.getDevice());
			}
			
			owner.spaceTracker.onBeaconSighted(reading);
		}
	}
}
