/*
 * Represents one activity feed entry: a user, an action on a target object and the users who
 * triggered it. updateObject reads these as ids, and loadDependencyFromStore resolves them from
 * the ApiManager store. Besides server data it holds per-row UI state, an animator plus expanded
 * and scrolling flags, which is set by other code and never read from JSON.
 */
package com.sollavan.android.cobo.model;

import android.animation.ValueAnimator;

import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.Util;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Feed extends BaseModel{


    public String userId; // resolved into the user object
    public User user;
    public String targetId; // resolved into the target object
    /**
     * Cast to ActivityTarget on lookup, so the stored object for targetId must implement that
     * interface, as Exhibition does; targetType is kept only as text.
     */
    public ActivityTarget targetObject;
    public String targetType;
    public String actionType;
    public ArrayList<String> triggerIds;
    public ArrayList<User> triggerUsers;
    public String textTemplate;
    public Date timestamp;

    public ValueAnimator va;

    public boolean redDotSectionExpanded = false;
    public boolean commentsSectionExpanded = false;
    public boolean scrollingInAction = false;
    public boolean scrollingDisappearingAnimationTriggered = false;
    public boolean scrollingAppearingAnimationTriggered = false;

    public Feed() {
    }

    public Feed(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.objectType=jsonObject.optString("object_type","Feed");
        this.userId = jsonObject.optString("user_id","");
        this.targetId = jsonObject.optString("target_id","");
        this.targetType = jsonObject.optString("target_type","");
        this.actionType = jsonObject.optString("action","");
        // Unlike the other keys, this one is read in camelCase.
        this.textTemplate = jsonObject.optString("textTemplate","");
        this.triggerIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("trigger_ids"));
        // The timestamp is in seconds; times 1000 gives milliseconds, e.g. 1416289409 becomes
        // 1416289409000.
        this.timestamp = new Date((long)jsonObject.optLong("timestamp")*1000);
    }

    @Override
    public void loadDependencyFromStore() {
        // Unlike the other models, fields are not reset first, so a previously resolved user or
        // target stays when its id is empty. triggerUsers is empty when there are no triggers.
        if(!this.userId.isEmpty())
            this.user = (User) ApiManager.getInstance(null).getObjectForKey(this.userId);

        if(!this.targetId.isEmpty())
            this.targetObject= (ActivityTarget) ApiManager.getInstance(null).getObjectForKey(this.targetId);

        this.triggerUsers = new ArrayList<User>();
        if(triggerIds.size()>0) {
            this.triggerUsers = ApiManager.getInstance(null).getObjectsForKeys(this.triggerIds);
        }
    }
}
