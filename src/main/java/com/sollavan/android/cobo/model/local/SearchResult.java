/*
 * Builds one search hit from a JSON object; missing string keys become empty strings.
 */
package com.sollavan.android.cobo.model.local;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response of search API.
 */
public class SearchResult {

    public String id;
    public String objectType;
    public String type;
    public String title;
    public String photoUrl;

    public SearchResult(JSONObject json){
        this.id = json.optString("id");
        this.objectType = json.optString("object_type");
        this.type = json.optString("type");
        this.title = json.optString("title");
        // A missing photos array (optJSONArray gives null) or an empty one throws here, and the
        // catch then uses a fixed placeholder url.
        try {
            JSONArray photos = json.optJSONArray("photos");
            this.photoUrl = photos.getString(0);
        } catch (Exception e) {
            this.photoUrl = "http://placeholder.example/1.jpg";
            e.printStackTrace();
        }
    }

}
