/*
 * Contract for the persistent cache: an app key, trigger times keyed by ID, a string-to-string
 * criteria map and the last space as a JSON object.
 */
package co.vallemex.neioo.internal.cache;

import java.util.Map;

import org.json.JSONObject;

/**
 * caching manager interface
 */

public interface CacheStore {
    void clearAppKey();

    void setAppKey(String sDK_KEY);

    /**
     * Records a time for an ID; getTriggerTimes returns every recorded time keyed by ID.
     */
    void putTriggerTime(String cID, long time);

    void putCriteria(String key, String value);

    void saveLastSpace(JSONObject space);

    String getAppKey();

    void removeCriteria(String key);

    JSONObject getLastSpace();

    void clearCriteria();

    Map<String, String> getCriteria();

    Map<String, Long> getTriggerTimes();
}
