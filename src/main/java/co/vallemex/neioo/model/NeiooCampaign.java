package co.vallemex.neioo.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign parsed from its JSON, plus the action, beacon and criteria objects handed to its
 * Builder.
 */
public class NeiooCampaign {
    public static final String REPEAT_TYPE_ONCE = "ONCE";
    public static final String REPEAT_TYPE_EVERYTIME = "EVERYTIME";

    public static final String CRITERIA_OPERATOR_OR = "OR";
    public static final String CRITERIA_OPERATOR_AND = "AND";

    public static final String PROXIMITY_IMMEDIATE = "immediate";
    public static final String PROXIMITY_NEAR = "near";
    public static final String PROXIMITY_FAR = "far";

    private JSONObject raw;
    private boolean motion = false;
    private boolean shake = false;

    private Set<NeiooBeacon> beacons;
    private Set<NeiooCriteria> criterias;
    private Set<NeiooAction> actions;

    private String id;
    private Long start_time;
    private Long end_time;
    private String tips;
    private String proximity;
    private String repeat_type;
    private String repeat_interval;
    private String criteria_operator;
    private String custom_field;

    NeiooCampaign(JSONObject jsonData,
                  Set<NeiooAction> actions,
                  Set<NeiooBeacon> beacons,
                  Set<NeiooCriteria> criterias) {
        // parseJSON resets the three sets to empty ones, so the given sets must be assigned after
        // it or they would be lost.
        parseJSON(jsonData);
        this.actions = actions;
        this.beacons = beacons;
        this.criterias = criterias;
    }

    private void parseJSON(JSONObject jsonData) {
        this.raw = jsonData;

        try {
            // The id comes from the rule_id key; when it is missing the id stays null.
            id = jsonData.getString("rule_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Parsed in the device's default time zone. A missing or malformed value leaves
            // start_time null, which afterStartTime treats as no lower bound.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
            Date date = dateFormat.parse(jsonData.getString("start_time"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            start_time = calendar.getTimeInMillis();
        } catch (JSONException|ParseException e) {}

        try {
            // Same format as start_time; a null end_time means no upper bound.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
            Date date = dateFormat.parse(jsonData.getString("end_time"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            end_time = calendar.getTimeInMillis();
        } catch (JSONException|ParseException e) {}

        try {
            tips = jsonData.getString("tips");
        } catch (JSONException e) {}

        try {
            proximity = jsonData.getString("proximity");
        } catch (JSONException e) {}

        // A missing or empty repeat_type falls back to ONCE.
        try {
            repeat_type = jsonData.getString("repeat_type");
            if (repeat_type.length() == 0) {
                repeat_type = REPEAT_TYPE_ONCE;
            }
        } catch (JSONException e) {
            repeat_type = REPEAT_TYPE_ONCE;
        }

        try {
            repeat_interval = jsonData.getString("repeat_interval");
        } catch (JSONException e) {}

        try {
            criteria_operator = jsonData.getString("criteria_operator");
        } catch (JSONException e) {}

        try {
            custom_field = jsonData.getString("custom_field");
            // Plain substring checks: "motion,shake" sets both flags, and any text containing
            // "motion" anywhere counts.
            motion = custom_field.contains("motion");
            shake = custom_field.contains("shake");
        } catch (JSONException e) {}

        // Placeholders only; the constructor replaces them with the Builder's sets.
        actions = new HashSet<>();
        beacons = new HashSet<>();
        criterias = new HashSet<>();
    }

    /**
     * Check whether current time is later than start time
     * @param currentTime current time
     * @return true if current time is later than start time, false otherwise
     */
    public boolean afterStartTime(long currentTime) {
        // Strict comparison: a time equal to start_time does not count as after it.
        return start_time == null || currentTime > start_time;
    }

    /**
     * Check whether current time is before than end time
     * @param currentTime current time
     * @return true if current time is before than end time, false otherwise
     */
    public boolean beforeEndTime(long currentTime) {
        // Strict comparison: a time equal to end_time is already outside.
        return end_time == null || currentTime < end_time;
    }

    /**
     * Get all actions under this campaign
     * @return a set of actions
     */
    public Set<NeiooAction> getActions() {
        return actions;
    }

    /**
     * Get all beacons under this campaign
     * @return a set of beacons
     */
    public Set<NeiooBeacon> getBeacons() {
        return beacons;
    }

    /**
     * Get the criteria operator against a campaign
     * @return OR or AND
     */
    public String getCriteriaOperator() {
        return criteria_operator;
    }

    /**
     * Get all criterias under this campaign
     * @return a set of criterias
     */
    public Set<NeiooCriteria> getCriterias() {
        return criterias;
    }

    public String getCustomField() {
        return custom_field;
    }

    /**
     * Get the end time of a campaign
     * @return end time
     */
    public long getEndTime() {
        // Unboxes end_time, so this throws NullPointerException when end_time was missing or
        // unparsable.
        return end_time;
    }

    /**
     * Get the ID of a campaign
     * @return ID
     */
    public String getId() {
        return id;
    }

    /**
     * Get whether this campaign concerns motion events
     * @return true if the custom field mentions motion
     */
    public boolean getMotion() {
        return motion;
    }

    /**
     * Get the proximity of a campaign
     * @return proximity
     */
    public String getProximity() {
        return proximity;
    }

    /**
     * Get raw JSONObject of a campaign
     * @return JSONObject
     */
    public JSONObject getRaw() {
        return raw;
    }

    /**
     * Get the interval between triggers in milliseconds
     * @return repeat interval
     */
    public long getRepeatInterval() {
        long interval = 0;
        try {
            // Seconds to milliseconds: "30" gives 30000. A null or non-numeric value gives 0.
            interval = Long.parseLong(repeat_interval) * 1000; // transform to ms
        } catch (NumberFormatException e) {}
        return interval;
    }

    /**
     * Get the type of repeat
     * @return ONCE or EVERYTIME
     */
    public String getRepeatType() {
        return repeat_type;
    }

    /**
     * Get whether this campaign concerns shaking events
     * @return true if the custom field mentions shake
     */
    public boolean getShake() {
        return shake;
    }

    /**
     * Get the start time of a campaign
     * @return start time
     */
    public long getStartTime() {
        // Unboxes start_time, so this throws NullPointerException when start_time was missing or
        // unparsable.
        return start_time;
    }

    /**
     * Check whether a time is between the start time and the end time of a campaign
     * @param currentTime the time
     * @return true if it is between start time and end time, otherwise false
     */
    public boolean isOnTime(long currentTime) {
        // Both bounds are exclusive, and a missing bound is open.
        return beforeEndTime(currentTime) && afterStartTime(currentTime);
    }

    @Override
    public String toString() {
        return raw.toString();
    }

    /**
     * Exposes the ids listed in the campaign JSON and collects the objects added through
     * addAction, addBeacon and addCriteria.
     */
    public static class Builder {
        private JSONObject json;

        private Set<String> beaconIds;
        private Set<String> criteriaIds;
        private Set<String> actionIds;

        private Set<NeiooAction> actions = new HashSet<>();
        private Set<NeiooBeacon> beacons = new HashSet<>();
        private Set<NeiooCriteria> criterias = new HashSet<>();

        public Builder(JSONObject jsonData) {
            parseJSON(jsonData);
        }

        /**
         * Parse JSONObject and extract ids
         * @param data the JSONObject contains a campaign
         */
        private void parseJSON(JSONObject data) {
            this.json = data;

            try {
                // The set is created before the lookup, so a missing key or another value type
                // leaves it empty, never null. A single id string is treated like a one-element
                // array. If an array element fails, the ids read before it are kept.
                beaconIds = new HashSet<>();
                if (this.json.get("beacon") instanceof String) {
                    String beaconId = this.json.getString("beacon");
                    beaconIds.add(beaconId);
                } else if (this.json.get("beacon") instanceof JSONArray) {
                    JSONArray beaconArr = this.json.getJSONArray("beacon");
                    for (int i = 0; i < beaconArr.length(); i++) {
                        beaconIds.add(beaconArr.getString(i));
                    }
                }
            } catch (JSONException e) {}

            try {
                // Same rules as for beacon.
                criteriaIds = new HashSet<>();
                if (this.json.get("criteria") instanceof String) {
                    String criteriaId = this.json.getString("criteria");
                    criteriaIds.add(criteriaId);
                } else if (this.json.get("criteria") instanceof JSONArray) {
                    JSONArray criteriaArr = this.json.getJSONArray("criteria");
                    for (int i = 0; i < criteriaArr.length(); i++) {
                        criteriaIds.add(criteriaArr.getString(i));
                    }
                }
            } catch (JSONException e) {}

            try {
                // Same rules as for beacon.
                actionIds = new HashSet<>();
                if (this.json.get("action") instanceof String) {
                    String actionId = this.json.getString("action");
                    actionIds.add(actionId);
                } else if (this.json.get("action") instanceof JSONArray) {
                    JSONArray actionArr = this.json.getJSONArray("action");
                    for (int i = 0; i < actionArr.length(); i++) {
                        actionIds.add(actionArr.getString(i));
                    }
                }
            } catch (JSONException e) {}
        }

        public void addAction(NeiooAction action) {
            actions.add(action);
        }

        public void addBeacon(NeiooBeacon beacon) {
            beacons.add(beacon);
        }

        public void addCriteria(NeiooCriteria criteria) {
            criterias.add(criteria);
        }

        public NeiooCampaign build() {
            // The builder's own sets are passed, not copied, so anything added after build() also
            // shows up in the built campaign.
            return new NeiooCampaign(json, actions, beacons, criterias);
        }

        public Set<String> getActionIds() {
            return actionIds;
        }

        public Set<String> getBeaconIds() {
            return beaconIds;
        }

        public Set<String> getCriteriaIds() {
            return criteriaIds;
        }
    }
}
