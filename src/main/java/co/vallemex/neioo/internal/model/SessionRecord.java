/*
 * Holds one session as a JSON object. A new session stamps a device ID and the current time in
 * milliseconds, while the JSON constructor wraps an existing object as it is. Times and counters
 * are stored as decimal strings, not numbers, and JSON errors are swallowed, so the setters never
 * throw and getStartTime falls back to 0.
 */
package co.vallemex.neioo.internal.model;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session data representation
 */

public class SessionRecord {
    private JSONObject json;

    public SessionRecord(String deviceId) {
        this.json = new JSONObject();
        this.setDeviceId(deviceId);
        this.setStartTime(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Keeps the given object itself, so changes made through this record are visible to whoever
     * passed it in.
     */
    public SessionRecord(JSONObject json) {
        this.json = json;
    }

    private void setDeviceId(String deviceId) {
        try {
            this.json.put("device_id", deviceId);
        } catch (JSONException e) {}
    }

    private void setStartTime(long time) {
        try {
            this.json.put("start_time", "" + time);
        } catch (JSONException e) {}
    }

    public JSONObject getJson() {
        return this.json;
    }

    public void setEndTime(long time) {
        try {
            this.json.put("end_time", "" + time);
        } catch(JSONException e) {}
    }

    /**
     * Counters live in a nested object named by type; for example, calling
     * incrementCounter("taps", "a") twice on a fresh record gives {"taps":{"a":"2"}}. A missing or
     * non-object type entry starts a new nested object, and a missing or non-numeric property
     * starts from 0.
     */
    public void incrementCounter(String type, String propertyName) {
        JSONObject obj;
        try {
            obj = json.getJSONObject(type);
        } catch (JSONException e) {
            obj = new JSONObject();
        }

        JSONObject object = obj;
        int counter = 0;

        try {
            counter = Integer.parseInt(object.getString(propertyName));
        } catch (Exception e) {}

        counter ++;

        try {
            object.put(propertyName, "" + counter);
            // Putting the nested object back under type is what stores a newly created one; for an
            // existing object it puts the same object again.
            this.json.put(type, object);
        } catch (JSONException e) {}
    }

    public long getStartTime() {
        long value = 0L;
        try {
            // Returns 0 when start_time is missing or is not a valid long, for example in a record
            // built from JSON without that key.
            value = Long.parseLong(this.json.getString("start_time"));
        } catch(Exception e) {}
        return value;
    }

    @Override
    public String toString() {
        return this.json.toString();
    }
}
