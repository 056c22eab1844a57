/*
 * Lightweight id and title holder read from JSON; equality compares ids only, and two null ids
 * count as equal.
 */
package com.sollavan.android.cobo.model;

import org.json.JSONObject;

public class CollectionBuffer extends BaseModel {
    public String title;

    @Override
    public void updateObject(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.title = jsonObject.optString("title");

    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CollectionBuffer && (this.id == null ? ((CollectionBuffer) obj).id == null : this.id.equals(((CollectionBuffer) obj).id));
    }

}
