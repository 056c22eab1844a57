/*
 * Receives the backoffice reply for one SpaceRequest, stores its parsed contents in the manager
 * and then starts the next queued lookup, on failure as well as success. A serial number is marked
 * unknown when the reply fails to parse or the parsed space does not list it.
 */
package co.vallemex.neioo.internal.backoffice;

import co.vallemex.neioo.internal.utils.JsonResultListener;
import co.vallemex.neioo.model.NeiooBeacon;
import co.vallemex.neioo.model.NeiooSpace;

import org.json.JSONException;
import org.json.JSONObject;

class SpaceResponseHandler implements JsonResultListener {
	final SpaceRequest request;

	SpaceResponseHandler(SpaceRequest sr) {
		request = sr;
	}

	@Override
	public void onFailure(JSONObject responseJson) {
		// A failed request is not marked unknown, so a later isBeaconKnown call can queue the same
		// serial number again.
		request.fetcher.busy = false;
		request.fetcher.fetchSpaceFor(request.fetcher.pending.poll());
	}

	@Override
	public void onSuccess(JSONObject responseJson) {
		request.fetcher.busy = false;
		NeiooSpace space = null;
		try {
			// Actions, beacons and criterias must be stored before parseSpace, because campaigns
			// and the space resolve their ids against them.
			request.fetcher.putActions(responseJson);
			request.fetcher.mergeBeacons(responseJson);
			request.fetcher.putCriterias(responseJson);
			space = request.fetcher.parseSpace(responseJson);
			// The listener is called before beaconToSpaceId is updated, so during the callback the
			// space's beacons are not yet mapped to it.
			request.fetcher.manager.spacesById.put(space.getId(), space);
			if (request.fetcher.manager.listener != null) {
				request.fetcher.manager.listener.onSpaceUpdated(space);
			}
			// update local mapping of beacon sn's to space ids
			for (NeiooBeacon beacon : space.getBeacons()) {
				request.fetcher.manager.beaconToSpaceId
						.put(beacon.getSerialNumber(), space.getId());
			}
		} catch (JSONException e) {
			// Data stored by earlier steps in the try block stays in the manager even though
			// parsing stopped.
			request.fetcher.manager.unknownBeaconSns
					.add(request.serialNumber);
		}
		// A space can parse fine yet not include the requested beacon; that serial number is then
		// treated as having no space.
		if (!request.fetcher.manager.beaconToSpaceId
				.containsKey(request.serialNumber)) {
			// this beacon is not associated with any spaces
			request.fetcher.manager.unknownBeaconSns.add(request.serialNumber);
		}
		// Polls the next queued serial number; null from an empty queue ends the chain with busy
		// still false.
		request.fetcher.fetchSpaceFor(request.fetcher.pending.poll());
	}
}
