/*
 * Indexes beacons by serial number, with a second map from beacon id to serial number so beacons
 * can also be found by id. The constructor replaces null maps with empty ones and otherwise keeps
 * the given map objects, so merge writes into them.
 */
package co.vallemex.neioo.internal.backoffice;

import co.vallemex.neioo.model.NeiooBeacon;

import java.util.HashMap;
import java.util.Map;

public class BeaconRegistry {
	private Map<String, String> idToSerial;
	private Map<String, NeiooBeacon> beaconsBySerial;

	public BeaconRegistry(Map<String, String> idToSerial,
			Map<String, NeiooBeacon> beaconsBySerial) {
		this.idToSerial = idToSerial == null ? new HashMap<String, String>()
				: idToSerial;
		this.beaconsBySerial = beaconsBySerial == null ? new HashMap<String, NeiooBeacon>()
				: beaconsBySerial;
	}

	public NeiooBeacon getBeacon(String serialNumber) {
		return (beaconsBySerial == null) ? null : beaconsBySerial.get(serialNumber);
	}

	public Map<String, String> getIdToSerial() {
		return idToSerial;
	}

	/**
	 * Entries from the other registry overwrite any with the same serial number or id.
	 */
	public void merge(BeaconRegistry registry) {
		beaconsBySerial.putAll(registry.getBeacons());
		idToSerial.putAll(registry.getIdToSerial());
	}
	
	/**
	 * Two-step lookup: id to serial number, then serial number to beacon; an id with no entry
	 * yields null.
	 */
	public NeiooBeacon getBeaconById(String id){
		return (beaconsBySerial == null || idToSerial == null) ? null : beaconsBySerial.get(idToSerial.get(id));
	}

	public Map<String, NeiooBeacon> getBeacons() {
		return beaconsBySerial;
	}
	
	public boolean hasBeacon(String serialNumber){
		return (beaconsBySerial == null) ? false : beaconsBySerial.containsKey(serialNumber);
	}
	
	public boolean hasBeaconId(String id){
		return (idToSerial == null) ? false : idToSerial.containsKey(id);
	}
}
