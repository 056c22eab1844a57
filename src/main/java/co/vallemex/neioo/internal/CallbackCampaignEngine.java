/*
 * Fills in the base engine's hook methods. It persists match times, records tracking events for
 * beacons, campaigns and criteria, and forwards shake range changes and matches to the app
 * callback held by the owner.
 */
package co.vallemex.neioo.internal;

import android.content.Context;

import co.vallemex.neioo.internal.cache.CacheManager;
import co.vallemex.neioo.model.NeiooBeacon;
import co.vallemex.neioo.model.NeiooCampaign;

import java.util.Calendar;
import java.util.Map;

class CallbackCampaignEngine extends CampaignEngine {
	final NeiooCore owner;
	final Context context;

	CallbackCampaignEngine(NeiooCore owner, Map criteriaData,
			Map triggerTimes, Context context) {
		// The raw maps go straight to the base engine. A null map there becomes an empty one.
		super(criteriaData, triggerTimes);
		this.owner = owner;
		this.context = context;
	}

	@Override
	public void onInShakeRange(NeiooCampaign campaign){
		// The callback is optional. With none set, the range event is dropped.
		if (owner.callback != null) {
			owner.callback.inShakeRange(campaign);
		}
	}
	
	@Override
	public void onCampaignMatched(String beaconDevice, NeiooCampaign campaign, Map<String, Boolean> criteriaResults) {
		// Runs before the base engine updates its in-memory trigger time, so the cached copy is
		// written even when the beacon lookup below fails.
		CacheManager.getInstance(context).putTriggerTime(campaign.getId(), Calendar.getInstance().getTimeInMillis());
		NeiooBeacon beacon = owner.backOffice.getBeacon(beaconDevice);
		
		// An unknown beacon device records no events and gets no callback.
		if (beacon != null) {
			// Track beacon event
			owner.eventTracker.recordEvent("beacon", beacon.getId());
			// Track campaign trigger event
			owner.eventTracker.recordEvent("match_campaign", campaign.getId());
			// Track matched and unmatched criterias
			for (String criteriaKey : criteriaResults.keySet()) {
				// Each criterion is logged separately. For example, results {a: true, b: false}
				// record match_criteria for a and unmatch_criteria for b.
				if (criteriaResults.get(criteriaKey) == true) {
					owner.eventTracker.recordEvent("match_criteria", criteriaKey);
				} else {
					owner.eventTracker.recordEvent("unmatch_criteria", criteriaKey);
				}
			}
			
			if (owner.callback != null) {
				owner.callback.onCampaignTriggered(beacon, campaign);
			}
		}
	}
	
	@Override
	public void onOutShakeRange(NeiooCampaign campaign){
		if (owner.callback != null) {
			owner.callback.outShakeRange(campaign);
		}
	}
	/**
	 * An unmatched campaign records tracking events only. It stores no trigger time and never
	 * reaches the app callback.
	 */
	@Override
	public void onCampaignUnmatched(String beaconDevice, NeiooCampaign campaign, Map<String, Boolean> criteriaResults) {
		NeiooBeacon beacon = owner.backOffice.getBeacon(beaconDevice);
		if (beacon != null) {
			// Track beacon event
			owner.eventTracker.recordEvent("beacon", beacon.getId());
			// Track unmatched campaign event
			owner.eventTracker.recordEvent("unmatch_campaign", campaign.getId());
			// Track matched and unmatched criterias
			for (String criteriaKey : criteriaResults.keySet()) {
				if (criteriaResults.get(criteriaKey) == true) {
					owner.eventTracker.recordEvent("match_criteria", criteriaKey);
				} else {
					owner.eventTracker.recordEvent("unmatch_criteria", criteriaKey);
				}
			}
		}
	}
}
