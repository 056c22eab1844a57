/*
 * Persists the CacheStore data in one private SharedPreferences file. The app key and the last
 * space are single string entries, while trigger times and criteria are each one JSON object
 * serialized to a string. Every put or remove reads that string, parses it, changes one key and
 * writes the whole object back with a synchronous commit. Readers parse the same strings into
 * fresh HashMaps, so changing a returned map does not change the stored data.
 */
package co.vallemex.neioo.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preferences cache implementation
 */

public class PreferencesCache implements CacheStore {

    // APP_KEY
    private static final String APP_KEY = "APP_KEY";

    // campaign_trigger_time
    private static final String CAMPAIGN_TRIGGER_TIME = "CAMPAIGN_TRIGGER_TIME";

    // criteria_data
    private static final String CRITERIA_DATA = "CRITERIA_DATA";

    // last_space_data
    private static final String LAST_SPACE_DATA = "LAST_SPACE_DATA";

    private SharedPreferences prefs;

    private SharedPreferences.Editor editor;


    public PreferencesCache(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("NEIOO_CACHE", 0);
        // One Editor is created here and shared by every write; each write commits at once, so no
        // edits are left pending between calls.
        this.editor = this.prefs.edit();
    }

    @Override
    public void clearAppKey() {
        // Putting null through the editor removes the key, so getAppKey then returns its null
        // default.
        this.editor.putString(APP_KEY, null).commit();
    }

    @Override
    public void setAppKey(String sdk_key) {
        this.editor.putString(APP_KEY, sdk_key).commit();
    }

    @Override
    public void putTriggerTime(String cid, long time) {
        try {
            // Read-modify-write: an absent entry parses as an empty object, so the first call
            // creates it. For example, with {"a":5} stored, putTriggerTime("b", 9) writes
            // {"a":5,"b":9}; an existing ID has its time overwritten.
            JSONObject obj = new JSONObject(this.prefs.getString(CAMPAIGN_TRIGGER_TIME, "{}"));
            obj.put(cid, time);
            editor.putString(CAMPAIGN_TRIGGER_TIME, obj.toString()).commit();
        } catch (JSONException e) {
            // Stored text that is not valid JSON makes parsing throw; the error is printed and
            // nothing is written.
            e.printStackTrace();
        }
    }

    @Override
    public void putCriteria(String key, String value) {
        try {
            JSONObject obj = new JSONObject(this.prefs.getString(CRITERIA_DATA, "{}"));
            // A null value removes the key from the object, as JSONObject.put does with null.
            obj.put(key, value);
            this.editor.putString(CRITERIA_DATA, obj.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveLastSpace(JSONObject jsonObject) {
        // Replaces any previously saved space; the argument must not be null.
        this.editor.putString(LAST_SPACE_DATA, jsonObject.toString()).commit();
    }

    @Override
    public String getAppKey() {
        return this.prefs.getString(APP_KEY, null);
    }

    @Override
    public void removeCriteria(String key) {
        try {
            JSONObject obj = new JSONObject(this.prefs.getString(CRITERIA_DATA, "{}"));
            // Removing a key that is not present leaves the object unchanged, but it is still
            // written back.
            obj.remove(key);
            this.editor.putString(CRITERIA_DATA, obj.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject getLastSpace() {
        // Stays null both when nothing is stored and when the stored text fails to parse, because
        // the parse error is swallowed.
        JSONObject obj = null;
        try {
            String data = this.prefs.getString(LAST_SPACE_DATA, null);
            // nothing stored yet: keep null
            if (data != null) {
                obj = new JSONObject(data);
            }
        } catch (JSONException e1) {}
        return obj;
    }

    @Override
    public void clearCriteria() {
        // Writes an empty object instead of removing the entry; readers default to {} anyway, so
        // both give an empty map.
        editor.putString(CRITERIA_DATA, "{}").commit();
    }

    @Override
    public Map<String, String> getCriteria() {

        Map<String, String> freshMap = new HashMap<String, String>();
        try {
            JSONObject obj = new JSONObject(this.prefs.getString(CRITERIA_DATA, "{}"));
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String cur_key = keys.next();
                // getString turns non-string values into text, so a stored number 5 comes back as
                // "5"; a failure partway returns the entries read so far.
                freshMap.put(cur_key, obj.getString(cur_key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return freshMap;
    }

    @Override
    public Map<String, Long> getTriggerTimes() {
        Map<String, Long> freshMap = new HashMap<String, Long>();
        try {
            JSONObject obj = new JSONObject(this.prefs.getString(CAMPAIGN_TRIGGER_TIME, "{}"));
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String cur_key = keys.next();
                // Times are stored as numbers by putTriggerTime, so getLong reads them back
                // directly; a value that cannot be read as a long ends the loop and returns only
                // the entries read so far.
                freshMap.put(cur_key, obj.getLong(cur_key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return freshMap;
    }
}
