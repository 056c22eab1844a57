/*
 * Holds a video's id, type, url, byte size, dimensions and duration, all read from JSON in
 * updateObject; a missing key leaves an empty string or zero.
 */
package com.sollavan.android.cobo.model;

import org.json.JSONObject;

/**
 * Describe a video uploaded by a user.
 */
public class Video extends BaseModel {

    public String url;
    public int size;
    public int width;
    public int height;
    public int duration;

    public Video(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.objectType = jsonObject.optString("object_type");
        this.url = jsonObject.optString("url");
        this.size = jsonObject.optInt("size");
        this.width = jsonObject.optInt("width");
        this.height = jsonObject.optInt("height");
        this.duration = jsonObject.optInt("duration");
    }

}
