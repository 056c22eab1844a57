/*
 * Holds an audio clip's id, object type, url and duration as read from server JSON.
 */
package com.sollavan.android.cobo.model;

import org.json.JSONObject;

public class Audio extends BaseModel {

    public String url;
    public int duration;

    public Audio(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.objectType = jsonObject.optString("object_type");
        this.url = jsonObject.optString("url");
        this.duration = jsonObject.optInt("duration");
    }
}
