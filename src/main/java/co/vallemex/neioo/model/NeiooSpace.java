/*
 * Models a space whose metadata is copied from JSON, while its beacons and campaigns are collected
 * through Builder. The build step indexes campaigns by the serial number of each beacon they list.
 * Add beacons and campaigns before calling build, since build reads the campaign set once and the
 * index does not track later changes. The built space holds the builder's own sets, so additions
 * made after build still show up in getBeacons and getCampaigns, though not in the index.
 */
package co.vallemex.neioo.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NeiooSpace {
    private Map<String, Set<NeiooCampaign>> beaconCampaignMap;
    private Set<NeiooBeacon> beacons;
    private Set<NeiooCampaign> campaigns;

    private String id;
    private String name;
    private JSONObject raw;
    private String description;
    private String created_at;
    private String update_at;

    NeiooSpace(JSONObject jsonData, Set<NeiooBeacon> beacons,
               Set<NeiooCampaign> campaigns, Map<String, Set<NeiooCampaign>> beaconCampaignMap) {
        // parseJSON sets beacons to a fresh empty set, so the assignment below must come after it
        // or the passed beacons would be replaced.
        parseJSON(jsonData);
        this.beacons = beacons;
        this.campaigns = campaigns;
        this.beaconCampaignMap = beaconCampaignMap;
    }

    private void parseJSON(JSONObject obj) {
        this.raw = obj;
        try { id = obj.getString("id"); } catch (JSONException e) {}
        try { name = obj.getString("name"); } catch (JSONException e) {}
        try { description = obj.getString("description"); } catch (JSONException e) {}
        try { created_at = obj.getString("created_at"); } catch (JSONException e) {}
        try { update_at = obj.getString("update_at"); } catch (JSONException e) {}
        beacons = new HashSet<>();
    }

    /**
     * Get a set of beacon info under a space
     */
    public Set<NeiooBeacon> getBeacons() {
        return beacons;
    }

    /**
     * Get the campaigns linked to a beacon serial number
     */
    public Set<NeiooCampaign> getCampaignByBeaconSN(String beaconSN) {
        // Returns null, not an empty set, for a serial number that no campaign's beacons carry.
        return beaconCampaignMap.get(beaconSN);
    }

    /**
     * Get all campaigns under a space
     */
    public Set<NeiooCampaign> getCampaigns() {
        return campaigns;
    }

    /**
     * Get the create timestamp
     */
    public String getCreatedAt() {
        return created_at;
    }

    /**
     * Get the description of a space
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the ID of a space
     */
    public String getId() {
        return id;
    }

    /**
     * Get the name of a space
     */
    public String getName() {
        return name;
    }

    /**
     * Get the raw JSON data
     */
    public JSONObject getRaw() {
        return raw;
    }

    /**
     * Get the last update timestamp
     */
    public String getUpdateAt() {
        return update_at;
    }

    public static class Builder {
        private JSONObject json;
        private Set<NeiooBeacon> beacons;
        private Set<NeiooCampaign> campaigns;

        public Builder(JSONObject data) {
            this.json = data;
            beacons = new HashSet<>();
            campaigns = new HashSet<>();
        }

        public Builder addBeacon(NeiooBeacon beacon) {
            beacons.add(beacon);
            return this;
        }

        public Builder addCampaign(NeiooCampaign campaign) {
            campaigns.add(campaign);
            return this;
        }

        public NeiooSpace build() {
            // Only each campaign's own beacon set is read; beacons added through addBeacon play no
            // part. For example, campaign A with beacons sn1 and sn2 plus campaign B with sn2
            // gives {sn1:[A], sn2:[A,B]}. A beacon with a null serial number is stored under the
            // null key, which HashMap allows.
            Map<String, Set<NeiooCampaign>> map = new HashMap<>();
            for (NeiooCampaign campaign : campaigns) {
                for (NeiooBeacon beacon : campaign.getBeacons()) {
                    if (!map.containsKey(beacon.getSerialNumber())) {
                        Set<NeiooCampaign> set = new HashSet<>();
                        set.add(campaign);
                        map.put(beacon.getSerialNumber(), set);
                    } else {
                        map.get(beacon.getSerialNumber()).add(campaign);
                    }
                }
            }
            return new NeiooSpace(json, beacons, campaigns, map);
        }
    }
}
