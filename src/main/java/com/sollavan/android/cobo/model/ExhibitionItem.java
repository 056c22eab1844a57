/*
 * Links an exhibition to one collectable: updateObject reads the two ids, and
 * loadDependencyFromStore resolves the collectable id into a Collectable from the ApiManager
 * store.
 */
package com.sollavan.android.cobo.model;

import com.sollavan.android.cobo.networking.ApiManager;

import org.json.JSONObject;

public class ExhibitionItem extends BaseModel{


    public String exhibitionId;
    public String collectableId;

    public Collectable collectable;

    public ExhibitionItem(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.objectType= jsonObject.optString("objectType");
        this.exhibitionId = jsonObject.optString("exhibition_id");
        this.collectableId = jsonObject.optString("collectable_id");
    }

    @Override
    public void loadDependencyFromStore() {
        // Reset first so an empty id leaves collectable null rather than a stale object.
        this.collectable = null;
        if (!this.collectableId.isEmpty()) {
            this.collectable = (Collectable)ApiManager.getInstance(null).getObjectForKey(this.collectableId);
        }
    }


}
