/*
 * Holds the state learned from the backoffice: the beacon registry, actions, criterias, spaces by
 * id, which space each beacon serial number belongs to, and serial numbers known to have no space.
 * isBeaconKnown answers from that state and queues unseen serial numbers with its SpaceFetcher,
 * which fetches through the ApiClient and fills these package-private maps as responses arrive.
 * The Handler is created in the constructor, so requests are posted to the thread that built this
 * manager, which needs a Looper.
 */
package co.vallemex.neioo.internal.backoffice;

import android.content.Context;
import android.os.Handler;

import co.vallemex.neioo.internal.utils.ApiClient;
import co.vallemex.neioo.model.NeiooAction;
import co.vallemex.neioo.model.NeiooBeacon;
import co.vallemex.neioo.model.NeiooCampaign;
import co.vallemex.neioo.model.NeiooCriteria;
import co.vallemex.neioo.model.NeiooSpace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SpaceManager {
	ApiClient apiClient;
	BeaconRegistry beaconRegistry;
	SpaceListener listener;
	private Context context;
	/**
	 * Filled from the beacons of each parsed space; a serial number appears here once its space
	 * has been fetched.
	 */
	Map<String, String> beaconToSpaceId;
	Map<String, NeiooSpace> spacesById;
	Map<String, NeiooCriteria> criteriasById;
	Map<String, NeiooAction> actionsById;
	/**
	 * Serial numbers whose lookup failed to parse or returned a space not listing them; they are
	 * never requested again.
	 */
	Set<String> unknownBeaconSns;
	private SpaceFetcher fetcher;
	Handler handler;

	public SpaceManager(Context context, String apiKey) {
		this.context = context;
		handler = new Handler();
		fetcher = new SpaceFetcher(this);
		apiClient = new ApiClient(context, apiKey);
		actionsById = new HashMap<String, NeiooAction>();
		beaconRegistry = new BeaconRegistry(null, null);
		criteriasById = new HashMap<String, NeiooCriteria>();
		spacesById = new HashMap<String, NeiooSpace>();
		unknownBeaconSns = new HashSet<String>();
		beaconToSpaceId = new HashMap<String, String>();
	}

	/**
	 * Returns a new set, so callers changing it do not affect the stored spaces.
	 */
	public Set<NeiooSpace> getSpaces() {
		Set<NeiooSpace> spaces = new HashSet<NeiooSpace>();
		for (String spaceId : spacesById.keySet()) {
			spaces.add(spacesById.get(spaceId));
		}
		return spaces;
	}

	public void setListener(SpaceListener sl) {
		listener = sl;
	}

	/**
	 * Clears the beacon mappings first so those serial numbers count as unknown and can be fetched
	 * again.
	 */
	public void removeSpace(NeiooSpace space) {
		for (NeiooBeacon beacon : space.getBeacons()) {
			beaconToSpaceId.remove(beacon.getSerialNumber());
		}
		spacesById.remove(space.getId());
	}

	/**
	 * Debug mode turns SSL off in the ApiClient; otherwise it stays on.
	 */
	public void setDebugMode(boolean debug) {
		apiClient.setUseSsl(!debug);
	}

	/**
	 * An unseen serial number is queued for fetching and reports false; once its response maps it
	 * to a space, a later call returns true.
	 */
	public synchronized boolean isBeaconKnown(String beaconSn) {
		if (unknownBeaconSns.contains(beaconSn)) {
			return false;
		}
		if (beaconToSpaceId.containsKey(beaconSn)) {
			return true;
		} else {
			fetcher.queueBeacon(beaconSn);
			return false;
		}
	}

	/**
	 * Returns null when the serial number has no mapped space or that space was removed.
	 */
	public NeiooSpace getSpaceForBeacon(String sn) {
		return spacesById.get(beaconToSpaceId.get(sn));
	}

	public NeiooBeacon getBeacon(String sn) {
		return beaconRegistry.getBeacon(sn);
	}

	/**
	 * Null rather than an empty set when the beacon has no space.
	 */
	public Set<NeiooCampaign> getCampaignsForBeacon(String sn) {
		return getSpaceForBeacon(sn) == null ? null : getSpaceForBeacon(sn)
				.getCampaignByBeaconSN(sn);
	}
}
