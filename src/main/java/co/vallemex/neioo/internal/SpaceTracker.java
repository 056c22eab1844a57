/*
 * Turns single beacon sightings and losses into space enter and exit events. For each space it
 * keeps the set of serial numbers of beacons currently seen there. The listener gets
 * onSpaceEntered when a sighting starts a non-empty set, and onSpaceExited when a removal leaves a
 * set empty. Readings whose beacon the registry does not know, or whose beacon has no space, are
 * ignored.
 */
package co.vallemex.neioo.internal;

import co.vallemex.neioo.internal.backoffice.SpaceManager;
import co.vallemex.neioo.internal.model.BeaconReading;
import co.vallemex.neioo.model.NeiooBeacon;
import co.vallemex.neioo.model.NeiooSpace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SpaceTracker {

	private SpaceManager registry;
	/**
	 * Keys are the space value of each beacon, and values are the serial numbers of that space's
	 * beacons currently in range.
	 */
	private Map<String, Set<String>> spacesByBeacon;
	private SpaceListener listener;
	
	public SpaceTracker(SpaceManager registry) {
		this.registry = registry;
		this.spacesByBeacon = new HashMap<String, Set<String>>();
	}
	
	public void setListener(SpaceListener listener) {
        this.listener = listener;
    }

	public void onBeaconSighted(BeaconReading reading) {
		NeiooSpace space = registry.getSpaceForBeacon(reading.getBeaconId());
		NeiooBeacon beacon = registry.getBeacon(reading.getBeaconId());
		if (beacon != null && null != beacon.getSpace()) {
		    if (space != null) {
		        // A set that exists but is empty counts as not entered, so a beacon returning
		        // after an exit fires onSpaceEntered again. Example: with beacons A and B in one
		        // space, sighting A fires enter and B is added silently; removing A leaves {B},
		        // and removing B leaves {} and fires exit.
		        if (spacesByBeacon.containsKey(beacon.getSpace())
		                && spacesByBeacon.get(beacon.getSpace()).size() > 0) {
		            // current space has been entered.
		            spacesByBeacon.get(beacon.getSpace()).add(beacon.getSerialNumber());
		        } else {
		            // space not enter yet, notify
		            Set<String> beacons = new HashSet<String>();
		            beacons.add(beacon.getSerialNumber());
		            // The new set replaces any empty set left by an earlier exit.
		            spacesByBeacon.put(beacon.getSpace(), beacons);
		            // fire event
		            if (listener != null) {
		                listener.onSpaceEntered(space);
		            }
		        }
		    }
		}
	}

	public void onBeaconRemoved(BeaconReading reading) {
		NeiooSpace space = registry.getSpaceForBeacon(reading.getBeaconId());
		NeiooBeacon beacon = registry.getBeacon(reading.getBeaconId());
		// A removal for a space that was never entered is ignored.
		if (beacon != null && null != beacon.getSpace() && space != null) {
		    if (spacesByBeacon.containsKey(beacon.getSpace())) {
		        spacesByBeacon.get(beacon.getSpace()).remove(beacon.getSerialNumber());
		        if (spacesByBeacon.get(beacon.getSpace()).size() == 0 && listener != null) {
		            // fire event
	                listener.onSpaceExited(space);
	            }
		    }
		}
	}

}
