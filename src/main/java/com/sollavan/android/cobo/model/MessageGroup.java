/*
 * Models a conversation. updateObject reads name, type, last-message and read timestamps, unread
 * count and member ids, and loadDependencyFromStore resolves owner and members from the ApiManager
 * store. The direct-group helpers walk users and compare each member with the current user, so
 * loadDependencyFromStore must have filled users first.
 */
package com.sollavan.android.cobo.model;

import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class MessageGroup extends BaseModel {

    public String name;
    public String type;
    /**
     * Kept in the server's raw units, unlike lastUpdatedDate, which is converted from seconds to
     * milliseconds.
     */
    public long lastMsgTimestamp;
    public String lastMsg;

    public Date lastUpdatedDate;

    public long lastReadTimestamp;
    public int unreadCount;

    public String ownerId; // userId

    public ArrayList<String> userIds;

    public User owner;
    public ArrayList<User> users;

    public MessageGroup(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.name = jsonObject.optString("name");
        this.type = jsonObject.optString("type");

        this.lastMsgTimestamp = jsonObject.optLong("last_msg_timestamp");
        this.lastMsg = jsonObject.optString("last_msg");
        this.lastReadTimestamp = jsonObject.optLong("last_read_timestamp");
        this.unreadCount = jsonObject.optInt("unread_count");

        this.ownerId=jsonObject.optString("user_id");
        this.userIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("users"));
        this.lastUpdatedDate = new Date((long)jsonObject.optLong("last_update_timestamp")*1000);
    }

    @Override
    public void loadDependencyFromStore() {
        this.owner = null;
        if (!this.ownerId.isEmpty()) {
            this.owner = (User) ApiManager.getInstance(null).getObjectForKey(this.ownerId);
        }

        // users stays null when there are no member ids.
        this.users = null;
        if(this.userIds.size()>0) {
            this.users = ApiManager.getInstance(null).getObjectsForKeys(this.userIds);
        }
    }

    public boolean isDirectGroup() {
        // The type match ignores case.
        return this.type.equalsIgnoreCase("direct");
    }

    public boolean hasUnreadMessage() {
        // Both conditions must hold: with lastMsgTimestamp 200, lastReadTimestamp 150 and
        // unreadCount 2 it returns true, but an unreadCount of 0 makes it false.
        return (this.lastMsgTimestamp > this.lastReadTimestamp) && this.unreadCount>0;
    }

    /**
     * Returns the first member whose id differs, ignoring case, from the current user's id, or an
     * empty string for a non-direct group or when every member is the current user.
     */
    public String getDirectUserId() {
        String userId = "";
        if (this.type.equalsIgnoreCase("direct")) {
            for(int i=0; i<this.users.size(); i++) {
                User tempUser = this.users.get(i);
                if (!tempUser.id.equalsIgnoreCase(CurrentUserHelper.getInstance().getUserId())) {
                    userId = tempUser.id;
                    break;
                }
            }
        }
        return userId;
    }

    public String getName() {
        String messageGroupName = "";
        if (this.type.equalsIgnoreCase("direct")){
            for(int i=0; i<this.users.size(); i++) {
                User tempUser = this.users.get(i);
                // Compares against getCurrentUser().id, whereas getDirectUserId uses getUserId().
                if (!tempUser.id.equalsIgnoreCase(CurrentUserHelper.getInstance().getCurrentUser().id)) {
                    messageGroupName = tempUser.displayName;
                    break;
                }
            }
        } else {
            messageGroupName = this.name;
        }
        // An empty result falls back to the fixed label Message Group, e.g. for a group with no
        // name or a direct group with no other member.
        if (messageGroupName.isEmpty()) {
            messageGroupName = "Message Group";
        }
        return messageGroupName;
    }
}
