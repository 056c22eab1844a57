/*
 * Serializes backoffice lookups of beacon serial numbers so at most one request is in flight while
 * this class marks itself busy. Serial numbers wait in a bounded queue; fetchSpaceFor skips any
 * the manager already maps to a space or has marked unknown, and posts a SpaceRequest to the
 * manager's handler for the first that needs one. SpaceResponseHandler clears busy and polls the
 * next serial number when the response arrives, keeping the chain going. The put and merge helpers
 * write parsed data into the manager's shared maps and registry, which parseSpace then reads.
 */
package co.vallemex.neioo.internal.backoffice;

import co.vallemex.neioo.model.NeiooSpace;

import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

class SpaceFetcher {
	final SpaceManager manager;
	/**
	 * Holds at most 100 serial numbers; a serial number is removed when polled, before its request
	 * is made.
	 */
	ArrayBlockingQueue<String> pending;
	/**
	 * True from posting a request until its response handler runs.
	 */
	boolean busy;

	public SpaceFetcher(SpaceManager sm) {
		manager = sm;
		busy = false;
		pending = new ArrayBlockingQueue<String>(100);
	}

	void putActions(JSONObject obj) throws JSONException {
		manager.actionsById.putAll(BackofficeParser.parseActions(obj));
	}

	void mergeBeacons(JSONObject obj) throws JSONException {
		manager.beaconRegistry.merge(BackofficeParser.parseBeacons(obj));
	}

	final void putCriterias(JSONObject obj) throws JSONException {
		manager.criteriasById.putAll(BackofficeParser.parseCriterias(obj));
	}

	/**
	 * Campaigns are parsed first against the manager's current actions, registry and criterias,
	 * then passed into the space.
	 */
	final NeiooSpace parseSpace(JSONObject obj) throws JSONException {
		return BackofficeParser.parseSpace(obj, manager.beaconRegistry,
				BackofficeParser.parseCampaigns(obj, manager.actionsById,
						manager.beaconRegistry, manager.criteriasById));
	}

	/**
	 * A null argument ends the chain; this is what poll returns once the queue is empty.
	 */
	void fetchSpaceFor(String beaconSn) {
		if (beaconSn == null) {
			return;
		}
		// skip beacons that already have a space or are known to have none
		if (manager.unknownBeaconSns.contains(beaconSn)
				|| manager.beaconToSpaceId.containsKey(beaconSn)) {
			// Skipped serial numbers are passed over by recursing on the next queued one.
			fetchSpaceFor(pending.poll());
		} else {
			busy = true;
			manager.handler.post(new SpaceRequest(this, beaconSn));
		}
	}

	public void queueBeacon(String sn) {
		try {
			// Duplicates are ignored; add throws IllegalStateException when all 100 slots are
			// taken, and that serial number is then dropped after the stack trace is printed.
			if (!pending.contains(sn)) {
				pending.add(sn);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// if no requests for space info are pending, go ahead and make a
		// request
		if (pending.size() > 0 && !busy) {
			fetchSpaceFor(pending.poll());
		}
	}
}
