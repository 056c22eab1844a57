/*
 * Holds a category read from server JSON: id, name and timestamps, plus a local isSelected flag
 * that the JSON never sets.
 */
package com.sollavan.android.cobo.model;

import org.json.JSONObject;

public class Category extends BaseModel
{
    public String name;
    public long updated_at;
    public long created_at;
    public boolean isSelected;

    public Category(JSONObject jsonObject)
    {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject)
    {
        this.id = jsonObject.optString("id");
        this.name = jsonObject.optString("name");
        // optLong gives 0 when the key is missing.
        this.updated_at = jsonObject.optLong("updated_at");
        this.created_at = jsonObject.optLong("created_at");
    }
}
