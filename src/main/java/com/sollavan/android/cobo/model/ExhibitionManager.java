/*
 * Records that a user manages an exhibition, holding the user id read from JSON and resolving it
 * to a User from the ApiManager store.
 */
package com.sollavan.android.cobo.model;

import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.Util;

import org.json.JSONObject;

public class ExhibitionManager extends BaseModel{

    /*
    {"id": "583620b529d64a0c3ad0e6f6",
    "created_at": 1416289409,
    "object_type": "ExhibitionManager",
    "user_id": "5424b5f6e6e9cc05cb530a0f"}
     */
    public User user;
    public String userId;

    public ExhibitionManager(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.objectType=jsonObject.optString("object_type","ExhibitionManager");
        // The empty-string default is what the isEmpty check in loadDependencyFromStore treats as
        // no user.
        this.userId= Util.optStringWithNull(jsonObject, "user_id", "");
    }

    @Override
    public void loadDependencyFromStore() {
        this.user = null;
        if (!this.userId.isEmpty()) {
            this.user = (User)ApiManager.getInstance(null).getObjectForKey(this.userId);
        }
    }
}
