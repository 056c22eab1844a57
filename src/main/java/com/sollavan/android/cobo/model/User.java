/*
 * Holds one user's profile, counters and follow state, filled from a server JSON object by
 * updateObject and carried between components as a Parcel or through Java serialization. Profile
 * and cover photos are not parsed here; their ids are looked up as Photo objects in the ApiManager
 * instance's object store. The Parcel constructor and writeToParcel must read and write the same
 * fields in the same order. Follow state starts as "not_followed" and changes only through
 * loadCurrentUserStatus or updateFollowStatus.
 */
package com.sollavan.android.cobo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Describe a user of Cobo.
 */
public class User extends BaseModel implements Parcelable, BaseModel.ActivityTarget, Serializable {
    private static final String TAG = User.class.getName();

    /**
     * Used by Android to rebuild User objects from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String wpUserId;

    public String username;
    public String displayName;
    /**
     * Raw picture url from JSON; getTargetImageURL uses it only when pictureObj is null.
     */
    public String picture;  //the profile pic url

    private Photo pictureObj;

    private Photo coverPictureObj;

    public int numOfFollowers;
    public int numOfFollowing;
    public int numOfExhibitions;
    public int numOfCollectables;
    public int numOfRedDots;

    public String firstName;
    public String lastName;
    public String gender;
    public String collects;
    public String bio;

    public String email;

    public int unreadMsgCount;
    public int unreadNotiCount;

    public String privacy;

    public boolean canChangePW;

    private String followStatus;

    /**
     * Transient, so Java serialization skips it; writeToParcel does not write it either.
     */
    public transient String tmpCover;  //a local cover image, not to save to or read from server

    public User(JSONObject jsonObject) {
        super(jsonObject);
        // Set after super so every JSON-built user starts unfollowed until a status response says
        // otherwise.
        this.followStatus = "not_followed";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one must be
     * added at the same position in the other, or every later value is read into the wrong field.
     */
    public User(Parcel in) {
        this.id = in.readString();

        this.wpUserId = in.readString();

        this.username = in.readString();
        this.displayName = in.readString();

        this.pictureObj = in.readParcelable(Photo.class.getClassLoader());
        this.coverPictureObj = in.readParcelable(Photo.class.getClassLoader());

        this.numOfFollowers = in.readInt();
        this.numOfFollowing = in.readInt();
        this.numOfExhibitions = in.readInt();
        this.numOfCollectables = in.readInt();
        this.numOfRedDots = in.readInt();

        this.firstName = in.readString();
        this.lastName = in.readString();

        this.gender = in.readString();
        this.collects = in.readString();
        this.bio = in.readString();
        this.email = in.readString();

        this.unreadMsgCount = in.readInt();
        this.unreadNotiCount = in.readInt();

        this.privacy = in.readString();
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        // Adds the "w_" prefix and then collapses a doubled one, so "42" and "w_42" both give
        // "w_42"; a missing key gives "w_".
        this.wpUserId = "w_" + jsonObject.optString("wp_user_id");
        this.wpUserId = this.wpUserId.replace("w_w_", "w_");

        // A missing object_type falls back to "Collector", and a missing display_name to
        // "Anonymous".
        this.objectType = jsonObject.optString("object_type", "Collector");
        this.displayName = jsonObject.optString("display_name", "Anonymous");
        this.username = jsonObject.optString("username");

        this.picture = Util.optStringWithNull(jsonObject, "picture", null);
        String pictureId = Util.optStringWithNull(jsonObject, "picture_id", null);
        // A null picture id leaves the current pictureObj unchanged, and the string "false" clears
        // it; any other id replaces it with the stored object for that key.
        if (pictureId != null) {
            if(pictureId.equals("false")) {
                pictureObj = null;
            } else {
                pictureObj = (Photo) ApiManager.getInstance(null).getObjectForKey(pictureId);
            }
        }
        String coverPhotoId = Util.optStringWithNull(jsonObject, "cover_photo_id", null);
        // Unlike the profile photo, a cover id is never treated as "false"; a null id keeps the
        // current cover.
        if (coverPhotoId != null) {
            coverPictureObj = (Photo) ApiManager.getInstance(null).getObjectForKey(coverPhotoId);
        }

        this.numOfFollowers = jsonObject.optInt("num_of_followers");
        this.numOfFollowing = jsonObject.optInt("num_of_following");
        this.numOfExhibitions = jsonObject.optInt("num_of_exhibitions");
        this.numOfCollectables = jsonObject.optInt("num_of_Collectables");
        this.numOfRedDots = jsonObject.optInt("num_of_red_dots");

        this.firstName = jsonObject.optString("first_name");
        this.lastName = jsonObject.optString("last_name");
        this.email = jsonObject.optString("email");
        this.collects = jsonObject.optString("collects");
        this.bio = jsonObject.optString("bio");

        // Unread counts are overwritten only when the key is present, so a response without them
        // keeps the earlier counts.
        if (jsonObject.has("unread_msg_count")) {
            this.unreadMsgCount = jsonObject.optInt("unread_msg_count");
        }

        if (jsonObject.has("unread_noti_count")) {
            this.unreadNotiCount = jsonObject.optInt("unread_noti_count");
        }

        // optString returns "" for a missing key and "null" for a JSON null, so canChangePW
        // becomes true only when both fb and weibo are present and null.
        this.canChangePW = false;
        if (jsonObject.optString("fb").equals("null") && jsonObject.optString("weibo").equals("null")) {
            this.canChangePW = true;
        }

        if (CurrentUserHelper.getInstance().getCurrentUser() == this) {
            // maybe we can do refresh for current user's view here
        }
        this.privacy = jsonObject.optString("privacy");
    }

    // a special function to load current user status from api response
    @Override
    public void loadCurrentUserStatus(JSONObject userStatus) {
        // follow_status maps user ids to status strings; a missing map or an empty entry for this
        // id keeps the current status.
        JSONObject fs = userStatus.optJSONObject("follow_status");
        if (fs != null) {
            String pFollowStatus = fs.optString(this.id);
            if (!pFollowStatus.isEmpty()) {
                this.followStatus = pFollowStatus;
            }
        }
    }

    public String getFollowStatus() {
        return this.followStatus;
    }

    /**
     * Only "followed", "pending" and "not_followed" are accepted; any other value, including null,
     * leaves the status as it was.
     */
    public void updateFollowStatus(String followStatus) {
        if ("followed".equals(followStatus)) {
            this.followStatus = followStatus;
        } else if ("pending".equals(followStatus)) {
            this.followStatus = followStatus;
        } else if ("not_followed".equals(followStatus)) {
            this.followStatus = followStatus;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * picture, followStatus, canChangePW, objectType and tmpCover are not written, so a copy read
     * back from a Parcel has them at their field defaults.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.wpUserId);
        out.writeString(this.username);
        out.writeString(this.displayName);

        out.writeParcelable(this.pictureObj, flags);
        out.writeParcelable(this.coverPictureObj, flags);

        out.writeInt(this.numOfFollowers);
        out.writeInt(this.numOfFollowing);
        out.writeInt(this.numOfExhibitions);
        out.writeInt(this.numOfCollectables);
        out.writeInt(this.numOfRedDots);

        out.writeString(this.firstName);
        out.writeString(this.lastName);
        out.writeString(this.gender);
        out.writeString(this.collects);
        out.writeString(this.bio);
        out.writeString(this.email);

        out.writeInt(this.unreadMsgCount);
        out.writeInt(this.unreadNotiCount);

        out.writeString(this.privacy);
    }

    @Override
    public String toString() {
        return "User{" +
                " id='" + this.id + '\'' +
                ", wpUserId='" + this.wpUserId + '\'' +
                ", username='" + this.username + '\'' +
                ", displayName='" + this.displayName + '\'' +
                ", pictureObj='" + this.pictureObj + '\'' +
                ", coverPictureObj='" + this.coverPictureObj + '\'' +
                ", numOfFollowers=" + this.numOfFollowers +
                ", numOfFollowing=" + this.numOfFollowing +
                ", numOfExhibitions=" + this.numOfExhibitions +
                ", numOfCollectables=" + this.numOfCollectables +
                ", numOfRedDots=" + this.numOfRedDots +
                ", firstName='" + this.firstName + '\'' +
                ", lastName='" + this.lastName + '\'' +
                ", gender='" + this.gender + '\'' +
                ", collects='" + this.collects + '\'' +
                ", bio='" + this.bio + '\'' +
                ", email='" + this.email + '\'' +
                ", unreadMsgCount=" + this.unreadMsgCount +
                ", unreadNotiCount=" + this.unreadNotiCount +
                ", privacy='" + this.privacy + '\'' +
                ", followStatus='" + this.followStatus + '\'' +
                '}';
    }

    @Override
    public String getTargetImageURL() {
        // Prefers the photo object's url; without it, falls back to the raw picture string unless
        // it is null or the literal text "null".
        return this.pictureObj == null ? (picture != null && !picture.equals("null") ? picture : null) : pictureObj.url;
    }

    @Override
    public int getDominantColor() {
        return 0;
    }

    @Override
    public String getTargetTitle() {
        return this.displayName;
    }

    public void clearCover() {
        // Keeps the cover object but clears its url, so getCoverPictureUrl then returns null.
        if (coverPictureObj != null) coverPictureObj.url = null;
    }

    public String getCoverPictureUrl() {
        return coverPictureObj == null ? null : coverPictureObj.url;
    }

    public void removeProfilePic() {
        pictureObj = null;
    }
}
