/*
 * Models a single collectable item, filled from server JSON in updateObject or from a Parcel in
 * the Parcel constructor, with writeToParcel writing the same fields in the same order. Related
 * photos, users, collections, comments, owner and audio are held as id lists and resolved into
 * objects by loadDependencyFromStore through the ApiManager store. Reddot state lives in three
 * linked parts that the reddot methods update together: isReddotedBy, the reddotUsersIds and
 * reddotUsers pair, and reddotCount. Report posts to the server and reports the outcome through a
 * callback.
 */
package com.sollavan.android.cobo.model;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.common.CoboConstants;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Collectable extends BaseModel implements Parcelable, BaseModel.ReddotableObject, BaseModel.CommentableObject, BaseModel.ActivityTarget, ReportableObject {

    private static final String TAG = Collectable.class.getName();

    /**
     * Rebuilds instances through the Parcel constructor, so the read order there must follow
     * writeToParcel.
     */
    public static final Creator<Collectable> CREATOR = new Creator<Collectable>() {
        @Override
        public Collectable createFromParcel(Parcel in) {
            return new Collectable(in);
        }

        @Override
        public Collectable[] newArray(int size) {
            return new Collectable[size];
        }
    };
    /**
     * Local-only flag that is neither read from JSON nor written to the Parcel, so a parcelled
     * copy starts as false.
     */
    public boolean uploading = false;
    public Audio audioStory;
    public String title;
    public String story;
    public CoboConstants.PrivacyState privacy;
    public ArrayList<String> tags;
    /**
     * Kept in step with reddotUsersIds by reddotedByUser and unReddotedByUser, which change it
     * only when the current user's id is actually added or removed.
     */
    public int reddotCount;
    public int commentCount;
    public ArrayList<String> reddotUsersIds;
    public ArrayList<String> collectionIds;
    public ArrayList<String> commentIds;
    public ArrayList<String> photoIds;
    public String ownerId;
    public String audioStoryId;
    /**
     * Resolved from photoIds, and null rather than empty when there are no ids, so readers such as
     * getPhoto check for null.
     */
    public ArrayList<Photo> photos;
    public ArrayList<User> reddotUsers;
    public ArrayList<Collection> collections;
    public ArrayList<Comment> comments;
    public User owner;
    public String url;
    /**
     * Holds the current user's id when that user has reddotted this item, otherwise null.
     */
    public String isReddotedBy;
    public Date createdAt;
    String myTYPE = "collectable";
    private String creator;
    private String year;

    public Collectable() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. collections and audioStory are
     * not in the Parcel, so they stay null until loadDependencyFromStore runs.
     */
    public Collectable(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.story = in.readString();
        this.privacy = (CoboConstants.PrivacyState) in.readSerializable();
        this.creator = in.readString();
        this.year = in.readString();
        this.tags = new ArrayList<String>();
        in.readStringList(this.tags);
        this.url = in.readString();
        this.reddotCount = in.readInt();
        this.commentCount = in.readInt();
        this.reddotUsersIds = new ArrayList<String>();
        in.readStringList(this.reddotUsersIds);
        this.collectionIds = new ArrayList<String>();
        in.readStringList(this.collectionIds);
        this.commentIds = new ArrayList<String>();
        in.readStringList(this.commentIds);
        this.photoIds = new ArrayList<String>();
        in.readStringList(this.photoIds);
        this.ownerId = in.readString();
        this.audioStoryId = in.readString();
        this.photos = new ArrayList<Photo>();
        in.readTypedList(this.photos, Photo.CREATOR);
        this.reddotUsers = new ArrayList<User>();
        in.readTypedList(this.reddotUsers, User.CREATOR);
        this.comments = new ArrayList<Comment>();
        in.readTypedList(this.comments, Comment.CREATOR);
        this.owner = in.readParcelable(User.class.getClassLoader());
        this.isReddotedBy = in.readString();
        // The Parcel holds seconds, so multiplying by 1000 restores milliseconds. A time of
        // 1234567 ms travels as 1234 and comes back as 1234000, dropping the sub-second part.
        this.createdAt = new Date((long) in.readLong() * 1000);
    }


    public Collectable(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
// Server Data Info
        this.id = jsonObject.optString("id");
        this.objectType = jsonObject.optString("object_type","Collectable");
        this.title = Util.optStringWithNull(jsonObject, "title", "");
        this.story = Util.optStringWithNull(jsonObject, "description", "");
        // Privacy is an ordinal index into PrivacyState and defaults to 1 when absent. A value
        // outside the enum's range throws ArrayIndexOutOfBoundsException.
        int typeint = jsonObject.optInt("privacy", 1);
        this.privacy = CoboConstants.PrivacyState.values()[typeint];
        this.creator = Util.optStringWithNull(jsonObject, "creator", "");
        this.year = Util.optStringWithNull(jsonObject, "year", "");
        this.url = jsonObject.optString("url");
        this.reddotCount = jsonObject.optInt("reddot_count", 0);
        this.commentCount = jsonObject.optInt("comment_count", 0);
        this.ownerId = Util.optStringWithNull(jsonObject, "owner_id", "");
        this.audioStoryId = Util.optStringWithNull(jsonObject, "audio_story_id", "");
        // Each id list is rebuilt from its JSON array, replacing any earlier list rather than
        // merging into it.
        this.tags = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("hashtags"));
        this.reddotUsersIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("reddot_users"));
        this.collectionIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("collections"));
        this.commentIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("comments"));
        this.photoIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("photo_ids"));
        // created_at is in seconds, so 1500000000 becomes 1500000000000 ms. A missing key gives
        // optLong's default of 0, the epoch.
        this.createdAt = new Date(jsonObject.optLong("created_at") * 1000);
    }

    public boolean isPublic() {
        return this.privacy == CoboConstants.PrivacyState.PRIVACY_EVERYONE;
    }

    public String getCreator() {
        return this.creator == null ? "" : this.creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getYear() {
        return this.year == null ? "" : this.year;
    }

    public String getStory() {
        return this.story == null ? "" : this.story;
    }


    public void setYear(String year) {
        this.year = year;
    }

    /**
     * Replaces every resolved field from the id lists, so it should run after updateObject or the
     * Parcel constructor has filled the ids, and each list must be non-null. Empty photo ids give
     * null photos, while empty user and comment ids give empty lists that reddotedByUser and
     * addNewComment later insert into.
     */
    @Override
    public void loadDependencyFromStore() {

        if (this.photoIds.size() > 0) {
            this.photos = ApiManager.getInstance(null).getObjectsForKeys(this.photoIds);
        } else {
            this.photos = null;
        }

        if (this.reddotUsersIds.size() > 0) {
            this.reddotUsers = ApiManager.getInstance(null).getObjectsForKeys(this.reddotUsersIds);
        } else {
            this.reddotUsers = new ArrayList<User>();
        }

        if (this.collectionIds.size() > 0) {
            this.collections = ApiManager.getInstance(null).getObjectsForKeys(this.collectionIds);
        } else {
            this.collections = ApiManager.getInstance(null).getObjectsForKeys(this.collectionIds);
        }

        this.comments = null;
        if (this.commentIds.size() > 0) {
            this.comments = ApiManager.getInstance(null).getObjectsForKeys(this.commentIds);
        } else {
            this.comments = new ArrayList<Comment>();
        }

        // Owner and audio story are looked up only for a non-empty id and are cleared to null
        // otherwise.
        if (this.ownerId != null && !this.ownerId.isEmpty()) {
            this.owner = (User) ApiManager.getInstance(null).getObjectForKey(this.ownerId);
        } else {
            this.owner = null;
        }

        if (this.audioStoryId != null && !this.audioStoryId.isEmpty()) {
            this.audioStory = (Audio) ApiManager.getInstance(null).getObjectForKey(this.audioStoryId);
        } else {
            this.audioStory = null;
        }

    }

    /**
     * Looks up this item's id in the reddot_status object. A missing reddot_status makes
     * getJSONObject throw, and that failure, like any other, leaves isReddotedBy null.
     */
    @Override
    public void loadCurrentUserStatus(JSONObject userStatus) {

        try {

            JSONObject reddotStatus = userStatus.getJSONObject("reddot_status");
            // optBoolean yields false when this id is absent, so only an explicit true marks the
            // item as reddotted.
            boolean reddotted = reddotStatus.optBoolean(this.id);
            if (reddotted) {
                User currUser = CurrentUserHelper.getInstance().getCurrentUser();
                this.isReddotedBy = currUser.id;
            } else {
                this.isReddotedBy = null;
            }

        } catch (Exception e) {
            this.isReddotedBy = null;
        }

    }

    /**
     * Returns the first photo as the cover, or null when photos is null or empty.
     */
    public Photo getPhoto() {
        return this.photos != null && this.photos.size() > 0 ? this.photos.get(0) : null;
    }

    /**
     * Unlike getCollection, this reads the raw id list, so it needs collectionIds to be non-null
     * but does not need dependencies loaded.
     */
    public String getCollectionId() {
        return this.collectionIds.size() > 0 ? this.collectionIds.get(0) : null;
    }

    public Collection getCollection() {
        return this.collections != null && this.collections.size() > 0 ? this.collections.get(0) : null;
    }

    /**
     * Marks the current user's reddot. The id check means repeat calls grow the count and lists
     * only once per user. reddotUsers must be non-null here.
     */
    @Override
    public void reddotedByUser() {
        User user = CurrentUserHelper.getInstance().getCurrentUser();
        this.isReddotedBy = user.id;
        if (!this.reddotUsersIds.contains(user.id)) {
            this.reddotUsersIds.add(user.id);
            // The new reddotter goes to the front of the resolved user list.
            this.reddotUsers.add(0, user);
            this.reddotCount += 1;
        }
    }

    /**
     * Clears isReddotedBy only when it matches the current user, ignoring case. It then removes
     * the user from the id list and, through User's equals, from reddotUsers, and decrements the
     * count only if the id was present.
     */
    @Override
    public void unReddotedByUser() {
        User user = CurrentUserHelper.getInstance().getCurrentUser();
        if (this.isReddotedBy != null && this.isReddotedBy.equalsIgnoreCase(user.id)) {
            this.isReddotedBy = null;
        }
        if (this.reddotUsersIds.contains(user.id)) {
            this.reddotUsersIds.remove(user.id);
            this.reddotUsers.remove(user);
            this.reddotCount -= 1;
        }
    }

    /**
     * Compares the stored id with the current user's id, ignoring case; a null stored id always
     * means not reddotted.
     */
    @Override
    public boolean isReddotedByUser() {
        boolean reddotted;
        if (this.isReddotedBy == null) {
            reddotted = false;
        } else {
            String currUserId = CurrentUserHelper.getInstance().getCurrentUser().id;
            reddotted = this.isReddotedBy.equalsIgnoreCase(currUserId);
        }

        return reddotted;
    }

    @Override
    public int reddotCount() {
        return this.reddotCount;
    }

    @Override
    public void setReddotCount(int pReddotCount) {
        this.reddotCount = pReddotCount;
    }

    /**
     * Falls back to a fixed placeholder URL when the item has no photo.
     */
    @Override
    public String getTargetImageURL() {
        Photo photo = getPhoto();
        return (photo == null) ? "http://dummy.com/itisbrokenImage.jpg" : getPhoto().url;
    }

    /**
     * Uses the cover photo's dominant color, or a fixed fallback color parsed from a hex string
     * when there is no photo.
     */
    @Override
    public int getDominantColor() {
        return (getPhoto() == null) ? Color.parseColor("#202020") : getPhoto().dominantColor;
    }

    @Override
    public String getTargetTitle() {
        return this.title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them, so any change here must be
     * mirrored there. createdAt must be non-null and is written in whole seconds; collections is
     * not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.title);
        out.writeString(this.story);
        out.writeSerializable(this.privacy);
        // Normalizes a null creator to an empty string on this object itself before writing it.
        if (this.creator == null) this.creator = "";
        out.writeString(this.creator);
        out.writeString(this.year);
        out.writeStringList(this.tags);
        out.writeString(this.url);
        out.writeInt(this.reddotCount);
        out.writeInt(this.commentCount);
        out.writeStringList(this.reddotUsersIds);
        out.writeStringList(this.collectionIds);
        out.writeStringList(this.commentIds);
        out.writeStringList(this.photoIds);
        out.writeString(this.ownerId);
        out.writeString(this.audioStoryId);
        out.writeTypedList(this.photos);
        out.writeTypedList(this.reddotUsers);
        out.writeTypedList(this.comments);
        out.writeParcelable(this.owner, flags);
        out.writeString(this.isReddotedBy);
        out.writeLong(this.createdAt.getTime() / 1000);
    }

    /**
     * Replaces photos with a one-element list. photoIds is left unchanged, so a later
     * loadDependencyFromStore resolves photos from the ids again.
     */
    public void setPhoto(Photo photo) {
        ArrayList<Photo> aPhotoList = new ArrayList<Photo>();
        aPhotoList.add(photo);
        this.photos = aPhotoList;
    }

    /**
     * createdAt is printed in seconds and must be non-null.
     */
    @Override
    public String toString() {
        return "Collectable{" +
                "id='" + this.id +
                "'title='" + this.title + '\'' +
                ", story='" + this.story + '\'' +
                ", privacy=" + this.privacy +
                ", creator='" + this.creator + '\'' +
                ", year='" + this.year + '\'' +
                ", tags=" + this.tags +
                ", url=" + this.url +
                ", reddotCount=" + this.reddotCount +
                ", commentCount=" + this.commentCount +
                ", reddotUsersIds=" + this.reddotUsersIds +
                ", collectionIds=" + this.collectionIds +
                ", commentIds=" + this.commentIds +
                ", photoIds=" + this.photoIds +
                ", ownerId='" + this.ownerId + '\'' +
                ", audioStoryId='" + this.audioStoryId + '\'' +
                ", photos=" + this.photos +
                ", reddotUsers=" + this.reddotUsers +
                ", collections=" + this.collections +
                ", comments=" + this.comments +
                ", owner=" + this.owner +
                ", isReddotedBy='" + this.isReddotedBy + '\'' +
                ", created_at=" + this.createdAt.getTime() / 1000 +
                '}';
    }

    @Override
    public ArrayList<Comment> getComment() {
        return comments;
    }

    /**
     * Prepends a non-null comment and increments commentCount. comments must already be a list, as
     * loadDependencyFromStore leaves it. commentIds is not updated.
     */
    @Override
    public void addNewComment(Comment comment) {
        if (comment != null) {
            comments.add(0, comment);
            commentCount++;
        }
    }

    @Override
    public int getCommentCount() {
        return commentCount;
    }

    /**
     * Posts an empty JSON body to this item's report path under CoboApp.SERVER_URL and queues the
     * request with ApiManager. Volley transport errors go to Util.volleyError, while server
     * replies pass through processResponseData, whose handler decides the outcome.
     */
    @Override
    public void Report(final Activity activity, final ReportableObject.Callback callback) {
        JSONObject obj = new JSONObject();
        String url = CoboApp.SERVER_URL + "/collectable/" + this.id + "/report";
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj, new Response.Listener<ApiResponse>() {
            @Override
            public void onResponse(final ApiResponse response) {

                ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                    @Override
                    public void holdDataObjects() {
                        // The REPT_0001 meta code is treated the same as success. In any other
                        // case the callback is not called, and the loading screen is closed and an
                        // alert shown only when the response carries a meta message.
                        if (response.isSuccessApiResponse() || response.getMetaCode().equals("REPT_0001")) {
                            callback.onSuccess();
                        } else {
                            if (response.getMetaMessage() != null) {
                                LoadingScreen.getInstance(activity).close();
                                AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                            }
                        }
                    }
                });

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Util.volleyError(error, activity);
            }

        });
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

}
