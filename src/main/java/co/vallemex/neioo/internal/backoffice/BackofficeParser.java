/*
 * Turns one backoffice JSON response into model objects: beacons into a BeaconRegistry, actions
 * and criterias into maps keyed by id, campaigns that link those by id, and finally a space
 * holding campaigns and registered beacons. The methods depend on call order: parseCampaigns needs
 * the action map, registry and criteria map already built, and parseSpace needs the finished
 * campaign map. Ids or serial numbers that cannot be resolved are dropped without error. A missing
 * array key makes getJSONArray throw JSONException, which every method passes to its caller.
 */
package co.vallemex.neioo.internal.backoffice;

import co.vallemex.neioo.model.NeiooAction;
import co.vallemex.neioo.model.NeiooBeacon;
import co.vallemex.neioo.model.NeiooCampaign;
import co.vallemex.neioo.model.NeiooCriteria;
import co.vallemex.neioo.model.NeiooSpace;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackofficeParser {

	public static NeiooSpace parseSpace(JSONObject spaceJson,
			BeaconRegistry beaconRegistry, Map<String, NeiooCampaign> campaigns)
			throws JSONException {

		NeiooSpace.Builder spaceBuilder = new NeiooSpace.Builder(spaceJson);
		JSONArray beaconsJsonArray = spaceJson.getJSONArray("beacons");

		// Every campaign in the map is added to the space, not only the ones linked to this
		// space's beacons.
		for (String campaignId : campaigns.keySet()) {
			spaceBuilder.addCampaign(campaigns.get(campaignId));
		}
		// Beacons are matched by serial number, so a beacon listed in the JSON but absent from the
		// registry is left out; the registry must already hold this response's beacons.
		for (int i = 0; i < beaconsJsonArray.length(); i++) {
			String beaconSn = beaconsJsonArray.getJSONObject(i).getString("sn");
			if (beaconRegistry.hasBeacon(beaconSn)) {
				spaceBuilder.addBeacon(beaconRegistry.getBeacon(beaconSn));
			}
		}

		return spaceBuilder.build();
	}

	public static Map<String, NeiooAction> parseActions(JSONObject spaceJson)
			throws JSONException {
		Map<String, NeiooAction> actionMap = new HashMap<String, NeiooAction>();

		JSONArray actionsJsonArray = spaceJson.getJSONArray("actions");
		for (int i = 0; i < actionsJsonArray.length(); i++) {
			NeiooAction nextAction = new NeiooAction(
					actionsJsonArray.getJSONObject(i));
			// Keyed by action id; a later entry with the same id replaces the earlier one.
			actionMap.put(nextAction.getId(), nextAction);
		}

		return actionMap;
	}

	public static Map<String, NeiooCampaign> parseCampaigns(
			JSONObject spaceJson, Map<String, NeiooAction> actions,
			BeaconRegistry beaconRegistry,
			Map<String, NeiooCriteria> criterias) throws JSONException {
		Map<String, NeiooCampaign> campaignMap = new HashMap<String, NeiooCampaign>();
		JSONArray campaignsJsonArray = spaceJson.getJSONArray("campaigns");
		for (int i = 0; i < campaignsJsonArray.length(); i++) {
			NeiooCampaign.Builder nextCampaignBuilder = new NeiooCampaign.Builder(
					campaignsJsonArray.getJSONObject(i));

			// The builder exposes the ids read from the campaign JSON; each is resolved against
			// the maps passed in, and ids with no match are skipped.
			for (String actionId : nextCampaignBuilder.getActionIds()) {
				if (actions.containsKey(actionId)) {
					nextCampaignBuilder.addAction(actions.get(actionId));
				}
			}
			// Campaign beacons are referenced by id rather than serial number, so lookup goes
			// through the registry's id-to-serial map.
			for (String beaconId : nextCampaignBuilder.getBeaconIds()) {
				if (beaconRegistry.hasBeaconId(beaconId)) {
					nextCampaignBuilder.addBeacon(beaconRegistry
							.getBeaconById(beaconId));
				}
			}
			for (String criteriaId : nextCampaignBuilder.getCriteriaIds()) {
				if (criterias.containsKey(criteriaId)) {
					nextCampaignBuilder.addCriteria(criterias.get(criteriaId));
				}
			}

			NeiooCampaign nextCampaign = nextCampaignBuilder.build();
			campaignMap.put(nextCampaign.getId(), nextCampaign);
		}

		return campaignMap;
	}

	public static BeaconRegistry parseBeacons(JSONObject spaceJson)
			throws JSONException {
		Map<String, NeiooBeacon> beacons = new HashMap<String, NeiooBeacon>();
		Map<String, String> idToSn = new HashMap<String, String>();
		JSONArray beaconsJsonArray = spaceJson.getJSONArray("beacons");
		for (int i = 0; i < beaconsJsonArray.length(); i++) {
			NeiooBeacon nextBeacon = NeiooBeacon.createFromJSON(beaconsJsonArray.getJSONObject(i));
			// Two maps are filled: serial number to beacon, and beacon id to serial number, so an
			// id lookup takes two steps.
			beacons.put(nextBeacon.getSerialNumber(), nextBeacon);
			idToSn.put(nextBeacon.getId(), nextBeacon.getSerialNumber());
		}
		return new BeaconRegistry(idToSn, beacons);
	}

	public static Map<String, NeiooCriteria> parseCriterias(JSONObject spaceJson)
			throws JSONException {

		Map<String, NeiooCriteria> criteriaMap = new HashMap<String, NeiooCriteria>();

		JSONArray criteriasJsonArray = spaceJson.getJSONArray("criterias");
		for (int i = 0; i < criteriasJsonArray.length(); i++) {
			NeiooCriteria nextCriteria = NeiooCriteria
					.createFromJSON(criteriasJsonArray.getJSONObject(i));
			// Keyed by criteria id; duplicates keep the last one read.
			criteriaMap.put(nextCriteria.getId(), nextCriteria);
		}

		return criteriaMap;
	}
}
