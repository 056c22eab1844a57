package co.vallemex.neioo.internal;

import co.vallemex.neioo.internal.model.BeaconReading;
import co.vallemex.neioo.model.NeiooCampaign;
import co.vallemex.neioo.model.NeiooCriteria;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides which campaigns fire for a beacon reading. The criteria and trigger-time maps passed in
 * are used as given, so updates land in the caller's maps. rangeBeacons maps a campaign id to the
 * devices holding that shake campaign in range. shakeCampaigns holds a campaign only while it has
 * a rangeBeacons entry.
 */
public class CampaignEngine {
	private Map<String, String> criteriaData;
	private Map<String, Long> triggerTimes;

	private Map<String, Set<String>> rangeBeacons;
	private ConcurrentHashMap<String, NeiooCampaign> shakeCampaigns;

	/**
	 * Null maps become empty HashMaps, so later lookups need no null check.
	 */
	public CampaignEngine(Map<String, String> criteriaData, Map<String, Long> triggerTimes){
		this.criteriaData = criteriaData == null ? new HashMap<String, String>() : criteriaData;
		this.triggerTimes = triggerTimes == null ? new HashMap<String, Long>() : triggerTimes;
		this.shakeCampaigns = new ConcurrentHashMap<String, NeiooCampaign>();
		this.rangeBeacons = new HashMap<String, Set<String>>();
	}

	/**
	 * Evaluate a criteria against the criteria data provided by your app
	 * @param criteria the criteria that you want to evaluate
	 * @return true if user matches this criteria, false otherwise
	 */
	private boolean evaluateCriteria(NeiooCriteria criteria) {
		// These all evaluate to false: a missing attribute name or value, an attribute the app
		// never supplied, an unknown operator, or a non-numeric side for a numeric operator.
		boolean result = false;

		if (criteria.getAttrName() != null && criteria.getValue() != null) {
			if (this.criteriaData.containsKey(criteria.getAttrName())) {
				// Get operator
				String operator = criteria.getOperator();
				// Get criteria value
				String criteriaValue = criteria.getValue();
				// Get attribute value
				String attrValue = this.criteriaData.get(criteria.getAttrName());

				switch (operator) {
				case "in":
					// Splits on commas and compares exactly, without trimming. "a,b" matches "b",
					// but "a, b" does not.
					String[] values = criteriaValue.split(",");

					for (String value : values) {
						if (value.equals(attrValue)) {
							result = true;
							break;
						}
					}
					break;
				// An attribute the app never supplied still gives false here, because the presence
				// check runs first.
				case "notin":
					result = true;
					values = criteriaValue.split(",");

					for (String value : values) {
						if (value.equals(attrValue)) {
							result = false;
							break;
						}
					}
					break;
				case "equal":
					result = criteriaValue.equals(attrValue);
					break;
				case "greater":
					// Both sides are parsed as doubles. If either fails to parse, the result stays
					// false.
					try {
						result = (Double.valueOf(attrValue) > Double.valueOf(criteriaValue));
					} catch (NumberFormatException e) {}
					break;
				case "greaterequal":
					try {
						result = (Double.valueOf(attrValue) >= Double.valueOf(criteriaValue));
					} catch (NumberFormatException e) {}
					break;
				case "less":
					try {
						result = (Double.valueOf(attrValue) < Double.valueOf(criteriaValue));
					} catch (NumberFormatException e) {}
					break;
				case "lessequal":
					try {
						result = (Double.valueOf(attrValue) <= Double.valueOf(criteriaValue));
					} catch (NumberFormatException e) {}
					break;
				case "contains":
					result = attrValue.contains(criteriaValue);
					break;
				// Bounds may come in either order and are exclusive. Both "10,20" and "20,10"
				// accept 15 and reject 10 and 20. Any count other than two limits gives false.
				case "between":
					try {
						double value = Double.valueOf(attrValue);
						String[] limits = criteriaValue.split(",");
						double[] limitValues = new double[limits.length];

						for (int i = 0; i < limitValues.length; i++) {
							limitValues[i] = Double.valueOf(limits[i]);
						}

						if (limits.length == 2) {
							result = value > Math.min(limitValues[0], limitValues[1]) && value < Math.max(limitValues[0], limitValues[1]);
						}
					} catch (NumberFormatException e) {}
					break;
				// The bounds are exclusive here too, so a value on a bound matches neither: with
				// "10,20", 10 fails both between and notbetween.
				case "notbetween":
					try {
						double value = Double.valueOf(attrValue);
						String[] limits = criteriaValue.split(",");
						double[] limitValues = new double[limits.length];

						for (int i = 0; i < limitValues.length; i++) {
							limitValues[i] = Double.valueOf(limits[i]);
						}

						if (limits.length == 2) {
							result = value < Math.min(limitValues[0], limitValues[1]) || value > Math.max(limitValues[0], limitValues[1]);
						}
					} catch (NumberFormatException e) {}
					break;
				default:
					break;
				}
			}
		}

		return result;
	}

	// Proximity of the reading: 0 = immediate, 1 = near, 2 = far
	private boolean proximityMatches(BeaconReading reading, NeiooCampaign campaign) {
		return 
				(reading.getProximity() == 0 &&
				"immediate".equals(campaign.getProximity())) ||
				(reading.getProximity() == 1 &&
				"near".equals(campaign.getProximity())) ||
				(reading.getProximity() == 2 &&
				"far".equals(campaign.getProximity())) || 
				campaign.getProximity() == null ||
				campaign.getProximity().trim().length() == 0;
	}

	/**
	 * Evaluate all criterias in a campaign
	 * @param campaign the campaign that you want to evaluate
	 * @return a hash map containing evaluation results of all criterias in the campaign
	 */
	private Map<String, Boolean> evaluateAllCriteria(NeiooCampaign campaign) {
		Map<String, Boolean> result = new HashMap<String, Boolean>();

		for (NeiooCriteria criteria: campaign.getCriterias()) {
			boolean isMatched = evaluateCriteria(criteria);
			result.put(criteria.getId(), isMatched);
		}

		return result;
	}

	/**
	 * Whether user matches all criterias in the evaluation result
	 * @param criteriaResults evaluation results keyed by criteria id
	 * @return true if all criterias are matched, false otherwise
	 */
	private boolean allCriteriaMet(Map<String, Boolean> criteriaResults) {
		// An empty map counts as all met.
		boolean result = true;

		for (String criteriaKey : criteriaResults.keySet()) {
			if (criteriaResults.get(criteriaKey) == false) {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Whether user matches any criteria in the evaluation result
	 * @param criteriaResults evaluation results keyed by criteria id
	 * @return true if any criteria is matched, false otherwise
	 */
	private boolean anyCriteriaMet(Map<String, Boolean> criteriaResults) {
		// An empty map counts as none met.
		boolean result = false;

		for (String criteriaKey : criteriaResults.keySet()) {
			if (criteriaResults.get(criteriaKey) == true) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Whether user matches given criterias, combined by the campaign's criteria operator
	 * @param campaign the campaign whose criterias were evaluated
	 * @param criteriaResults evaluation results keyed by criteria id
	 * @return true if the campaign has no criterias or the results satisfy its operator
	 */
	private boolean criteriaSatisfied(NeiooCampaign campaign, Map<String, Boolean> criteriaResults) {
		// A campaign with no criteria is satisfied whatever its operator. With criteria, any
		// operator other than "OR" or "AND" is never satisfied.
		boolean result = false;
		String criteriaOperator = campaign.getCriteriaOperator();

		if (campaign.getCriterias().size() == 0) {
			result = true;
		} else {


			if (criteriaOperator.equals("OR")) {
				result = anyCriteriaMet(criteriaResults);
			} else if (criteriaOperator.equals("AND")) {
				result = allCriteriaMet(criteriaResults);
			}
		}

		return result;
	}
	/**
	 * Whether user can trigger the campaign now
	 * @param campaign the campaign that you want to evaluate
	 * @return true if user can trigger the campaign now, false otherwise
	 */
	private boolean canTrigger(NeiooCampaign campaign) {
		long currentTime = Calendar.getInstance().getTimeInMillis();
		Long triggerTime = triggerTimes.get(campaign.getId());
		// Check date range
		boolean isOnTime = campaign.isOnTime(currentTime);
		// Check repeat type
		boolean canRepeat = campaign.getRepeatType().equals("EVERYTIME");
		// Check trigger time
		boolean triggered = triggerTime != null;
		// Check repeat interval
		boolean canTriggerAgain = triggerTime == null || (currentTime - triggerTime) > campaign.getRepeatInterval();
		boolean result;

		// Check criteria only when the campaign is on time
		if (isOnTime && criteriaSatisfied(campaign, evaluateAllCriteria(campaign))) {
			if (!triggered) {
				result = true;
			} else if (canRepeat && canTriggerAgain) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	public Set<NeiooCampaign> getTriggerableCampaigns(String beaconDevice){
		// Only campaigns currently in shake range are considered.
		Set<NeiooCampaign> triggerableCampaigns = new HashSet<NeiooCampaign>();

		for (String campaignKey : this.shakeCampaigns.keySet()) {
			NeiooCampaign campaign = this.shakeCampaigns.get(campaignKey);

			if (canTrigger(campaign)) {
				triggerableCampaigns.add(campaign);
			}
		}

		return triggerableCampaigns;
	}

	/**
	 * Record campaign trigger and update trigger time
	 * @param reading the beacon reading that triggered the campaign
	 * @param campaign the triggered campaign
	 * @param criteriaResults evaluation results keyed by criteria id
	 */
	private void recordTrigger(BeaconReading reading, NeiooCampaign campaign, Map<String, Boolean> criteriaResults) {
		// The hook runs before the new time is stored, so during onCampaignMatched triggerTimes
		// still holds the previous time, or none.
		onCampaignMatched(reading.getDevice(), campaign, criteriaResults);
		this.triggerTimes.put(campaign.getId(), Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * Add the beacon to the campaign's shake range; notifies when the campaign first comes into range
	 * @param reading the beacon reading in range
	 * @param campaign the shake campaign
	 */
	private void enterRange(BeaconReading reading, NeiooCampaign campaign) {
		// The in-range hook fires only for the first beacon; later beacons just join the set.
		if (!this.rangeBeacons.containsKey(campaign.getId())) {
			// Add campaign into range beacons
			Set<String> beaconDevices = new HashSet<String>();
			beaconDevices.add(reading.getDevice());
			this.rangeBeacons.put(campaign.getId(), beaconDevices);
			// Record mapping of campaign id and campaign in shake campaigns
			if (!this.shakeCampaigns.containsKey(campaign.getId())) {
				this.shakeCampaigns.put(campaign.getId(), campaign);
			}
			onInShakeRange(campaign);
		} else {
			this.rangeBeacons.get(campaign.getId()).add(reading.getDevice());
		}
	}

	private void exitRange(BeaconReading reading, NeiooCampaign campaign) {
		// The out-of-range hook fires only when the campaign's last beacon leaves. The campaign is
		// then also dropped from shakeCampaigns.
		if (this.rangeBeacons.containsKey(campaign.getId())) {
			// Remove beacon from range beacons
			this.rangeBeacons.get(campaign.getId()).remove(reading.getDevice());
			// Track out shake range event if all beacons exited
			if (this.rangeBeacons.get(campaign.getId()).size() == 0) {
				this.rangeBeacons.remove(campaign.getId());
				this.shakeCampaigns.remove(campaign.getId());
				this.onOutShakeRange(campaign);
			}
		}
	}

	/**
	 * Add a criteria data
	 * @param key criteria key
	 * @param value value of the criteria
	 */
	public void addCriteriaData(String key, String value) {
		this.criteriaData.put(key, value);
	}

	/**
	 * Remove a criteria data
	 * @param key criteria key
	 */
	public void removeCriteriaData(String key){
		this.criteriaData.remove(key);
	}

	/**
	 * Clear all criteria data
	 */
	public void clearCriteriaData() {
		this.criteriaData.clear();
	}

	/**
	 * Event 0 evaluates every campaign and event 1 only motion campaigns. Other event values, and
	 * null arguments, do nothing.
	 */
	public void processBeaconEvent(BeaconReading reading, int event, Set<NeiooCampaign> campaigns) {
		if (campaigns != null && reading != null) {
			// Event 0: evaluate all campaigns
			if (event == 0) {
				for (NeiooCampaign campaign : campaigns) {
					evaluateCampaign(reading, campaign);
				}
			}
			// Event 1: evaluate motion campaigns only
			else if (event == 1) {
				for (NeiooCampaign campaign : campaigns) {
					if (campaign.getMotion()) {
						evaluateCampaign(reading, campaign);
					}
				}
			}
		}
	}

	/**
	 * Removes this device from every range it is in. Campaigns left with no beacons get the
	 * out-of-range hook.
	 */
	public void exitAllRanges(BeaconReading reading, Set<NeiooCampaign> campaigns) {
		if (campaigns != null && reading != null) {
			for (NeiooCampaign campaign : campaigns) {
				boolean exit = this.rangeBeacons.containsKey(campaign.getId()) && this.rangeBeacons.get(campaign.getId()).contains(reading.getDevice());

				if (exit) {
					exitRange(reading, campaign);
				}
			}
		}
	}

	/**
	 * A shake campaign never records a trigger here: meeting its conditions only puts the beacon
	 * in range, and losing proximity takes it out. Other campaigns fire once proximity, time and
	 * motion hold. Motion state 2 is required only for motion campaigns.
	 */
	private void evaluateCampaign(BeaconReading reading, NeiooCampaign campaign) {
		long currentTime = Calendar.getInstance().getTimeInMillis();
		Long triggerTime = triggerTimes.get(campaign.getId());
		// Check date range
		boolean isOnTime = campaign.isOnTime(currentTime);
		// Check proximity
		boolean satisfyProximity = proximityMatches(reading, campaign);
		// Check repeat type
		boolean canRepeat = campaign.getRepeatType().equals("EVERYTIME");
		// Check trigger time
		boolean triggered = triggerTime != null;
		// Check repeat interval
		boolean canTriggerAgain = triggerTime == null || (currentTime - triggerTime) > campaign.getRepeatInterval();
		// Check is moving (motion state 2)
		boolean isMoving = !campaign.getMotion() || reading.getMotionState() == 2;
		// Check is in range
		boolean inRange = this.rangeBeacons.containsKey(campaign.getId()) && this.rangeBeacons.get(campaign.getId()).contains(reading.getDevice());
		String info =  "onTime:" + isOnTime + " / proximityMatch:" + satisfyProximity + "?" + campaign.getProximity() + "==" + reading.getProximity() + 
				" / repeat:" + canRepeat + " / triggered:" + triggered + " / isMoving:" + isMoving + " / inRange:" + inRange;

		if (triggered) {
			info += " / canTriggerAgain: " + canTriggerAgain + "," + (currentTime - triggerTime);
		}

		// Campaign is shake campaign
		if (campaign.getShake()) {
			// Check proximity
			if (satisfyProximity) {
				// Check date range
				if (isOnTime) {
					// Check trigger time
					if (triggered) {
						// Check repeat type
						if (canRepeat) {
							// Check repeat interval
							if (canTriggerAgain) {
								// Check range
								if (!inRange) {
									// Check criteria and enter shake range
									Map<String, Boolean> criteriaResults = evaluateAllCriteria(campaign);
									// A shake campaign that fired before re-enters only if it
									// repeats and its interval has passed. A beacon already in
									// range skips criteria evaluation.
									boolean criteriaSatisfied = criteriaSatisfied(campaign, criteriaResults);

									if (criteriaSatisfied) {
										enterRange(reading, campaign);
									}
								}
							}
						}
					}
					// Never trigger before
					else {
						// Check range
						if (!inRange) {
							// Check criteria and enter shake range
							Map<String, Boolean> criteriaResults = evaluateAllCriteria(campaign);
							boolean criteriaSatisfied = criteriaSatisfied(campaign, criteriaResults);

							if (criteriaSatisfied) {
								enterRange(reading, campaign);
							}
						}
					}
				}
			}
			// Proximity doesn't match
			else {
				// Exit range if condition satisfied before
				if (inRange) {
					// Only a proximity mismatch exits the range. Time or criteria changes leave
					// the beacon in range.
					exitRange(reading, campaign);
				}
			}
		} else {
			// Check proximity, date range and motion
			if (satisfyProximity && isOnTime && isMoving) {
				// Check trigger time
				if (triggered) {
					// Check repeat type
					if (canRepeat) {
						// Check repeat interval
						if (canTriggerAgain) {
							// Unmatched is reported only after the repeat checks pass, so a
							// blocked repeat reports nothing.
							Map<String, Boolean> criteriaResults = evaluateAllCriteria(campaign);
							boolean criteriaSatisfied = criteriaSatisfied(campaign, criteriaResults);

							if (criteriaSatisfied) {
								recordTrigger(reading, campaign, criteriaResults);
							} else {
								onCampaignUnmatched(reading.getDevice(), campaign, criteriaResults);
							}
						}
					}
				}
				// Never triggered before
				else {
					Map<String, Boolean> criteriaResults = evaluateAllCriteria(campaign);
					boolean criteriaSatisfied = criteriaSatisfied(campaign, criteriaResults);

					if (criteriaSatisfied) {
						recordTrigger(reading, campaign, criteriaResults);
					} else {
						onCampaignUnmatched(reading.getDevice(), campaign, criteriaResults);
					}
				}
			}
		}
	}
	
	/**
	 * These hooks do nothing here; a subclass overrides them to forward the events.
	 */
	public void onInShakeRange(NeiooCampaign campaign){
		
	}
	
	public void onOutShakeRange(NeiooCampaign campaign){
		
	}
	
	public void onCampaignMatched(String beaconDevice, NeiooCampaign campaign, Map<String, Boolean> criteriaResults) {
		
	}
	
	public void onCampaignUnmatched(String beaconDevice, NeiooCampaign campaign, Map<String, Boolean> criteriaResults) {
		
	}
}
