/*
 * Models a comment left on a target object, filled from JSON in updateObject and copied through
 * the Parcel constructor and writeToParcel. The author is stored as userId and resolved to a User
 * by loadDependencyFromStore.
 */
package com.sollavan.android.cobo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavan.android.cobo.networking.ApiManager;

import java.util.Date;

import org.json.JSONObject;

public class Comment extends BaseModel implements Parcelable {

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    // Server Data Info
    public String text;
    /**
     * Stored in milliseconds: JSON seconds are multiplied by 1000, and the Parcel carries the
     * millisecond value unchanged.
     */
    public Date createdAt;
    public String userId;
    public String targetId;
    public String targetType;
    // Not in the Server Data Info
    public String tempText;
    /**
     * Resolved from userId by loadDependencyFromStore. Neither this field nor tempText is written
     * to the Parcel, so both are null in a parcelled copy.
     */
    public User user;

    public Comment(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.objectType = jsonObject.optString("object_type");
        this.text = jsonObject.optString("text");
        this.createdAt = new Date(jsonObject.optLong("created_at") * 1000);
        this.userId = jsonObject.optString("user_id");
        this.targetId = jsonObject.optString("target_id");
        this.targetType = jsonObject.optString("target_type");
    }

    /**
     * userId must be non-null. From JSON it defaults to an empty string, which leaves user null.
     */
    @Override
    public void loadDependencyFromStore() {

        this.user = null;
        if (!this.userId.isEmpty()) {
            this.user = (User) ApiManager.getInstance(null).getObjectForKey(this.userId);

        }

    }


    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor, and createdAt must be non-null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.objectType);
        out.writeString(this.text);
        out.writeLong(this.createdAt.getTime());
        out.writeString(this.userId);
        out.writeString(this.targetId);
        out.writeString(this.targetType);
    }

    public Comment(Parcel in) {
        this.id = in.readString();
        this.objectType = in.readString();
        this.text = in.readString();
        this.createdAt = new Date(in.readLong());
        this.userId = in.readString();
        this.targetId = in.readString();
        this.targetType = in.readString();
    }

    @Override
    public String toString() {
        return "Comment{" + "ID='" + id + '\'' +
                "text='" + text + '\'' +
                ", createdAt=" + createdAt +
                ", userId='" + userId + '\'' +
                ", targetId='" + targetId + '\'' +
                ", targetType='" + targetType + '\'' +
                ", tempText='" + tempText + '\'' +
                ", user=" + user +
                '}';
    }
}
