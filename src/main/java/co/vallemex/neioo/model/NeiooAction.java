/*
 * Wraps a JSON object describing an action. At construction it copies six known string fields and
 * keeps the original object for raw access. It also builds a detail view that holds only the
 * remaining keys. Fields that are absent or not readable as strings stay null.
 */
package co.vallemex.neioo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NeiooAction {
    private JSONObject raw;

    private String id;
    private String name;
    private String type;
    private String description;
    private String created_at;
    private String update_at;

    public NeiooAction(JSONObject raw) {
        this.raw = raw;
        // Each field is read in its own try block, so one missing key leaves only that field null
        // and does not stop the others.
        try { id = raw.getString("id"); } catch (JSONException e) {}
        try { name = raw.getString("name"); } catch (JSONException e) {}
        try { type = raw.getString("type"); } catch (JSONException e) {}
        try { description = raw.getString("description"); } catch (JSONException e) {}
        try { created_at = raw.getString("created_at"); } catch (JSONException e) {}
        try { update_at = raw.getString("update_at"); } catch (JSONException e) {}
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getDescription() {
        return description;
    }

    public JSONObject getDetail() {
        JSONObject data = null;
        try {
            // Copies by reserializing so the removals below do not alter the stored raw object;
            // for example {"id":"1","url":"x"} yields {"url":"x"}.
            data = new JSONObject(raw.toString());
            data.remove("id");
            data.remove("name");
            data.remove("type");
            data.remove("description");
            data.remove("created_at");
            data.remove("update_at");
        } catch (JSONException e) {
        }
        return data;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public JSONObject getRaw() {
        return raw;
    }

    public String getType() {
        return type;
    }

    public String getUpdateAt() {
        return update_at;
    }

    @Override
    public String toString() {
        return raw.toString();
    }
}
