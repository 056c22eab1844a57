/*
 * Models one chat message read from JSON, with its sender id resolved to a User from the
 * ApiManager store by loadDependencyFromStore.
 */
package com.sollavan.android.cobo.model;

import com.sollavan.android.cobo.networking.ApiManager;

import java.util.Date;

import org.json.JSONObject;

public class Message extends BaseModel {

    public String text;
    public String attachments;
    public String ownerId; // userId
    public String groupId;
    public Date createdAt;
    public User owner;

    public Message(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.text = jsonObject.optString("text");
        this.attachments = jsonObject.optString("attachments");
        this.ownerId=jsonObject.optString("user_id");
        this.groupId=jsonObject.optString("group_id");
        // created_at is in seconds and becomes milliseconds; a missing key gives the epoch.
        this.createdAt = new Date((long)jsonObject.optLong("created_at")*1000);
    }

    @Override
    public void loadDependencyFromStore() {
        this.owner = null;
        if(!this.ownerId.isEmpty()) {
            this.owner = (User) ApiManager.getInstance(null).getObjectForKey(this.ownerId);
        }
    }

    /**
     * Always false here; being public and non-final, a subclass can override it.
     */
    public boolean isMediaMessage() {
        return false;
    }
}
