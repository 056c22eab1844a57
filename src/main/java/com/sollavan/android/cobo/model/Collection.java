/*
 * Models a collection of collectables, filled from JSON by updateObject, extended by appendObject,
 * and copied through the Parcel constructor and writeToParcel. Member collectables and the owner
 * are held as ids and resolved into objects by loadDependencyFromStore from the ApiManager store.
 */
package com.sollavan.android.cobo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.aviary.android.feather.sdk.internal.utils.StringUtils;
import com.sollavan.android.cobo.common.CoboConstants;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.Util;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Collection extends BaseModel implements Parcelable {

    public static final Creator<Collection> CREATOR = new Creator<Collection>() {
        @Override
        public Collection createFromParcel(Parcel in) {
            return new Collection(in);
        }

        @Override
        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };
    public String title;
    public String desc;
    public CoboConstants.PrivacyState privacy;
    public int reddotCount;
    public boolean isDefault;
    public String ownerId;
    public User owner;
    public Date updatedAt;
    public Date createdAt;
    public ArrayList<String> collectableIds;
    public ArrayList<Collectable> collectables;

    public Collection(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {

        this.id = jsonObject.optString("id");
        this.objectType = jsonObject.optString("object_type","Collection");
        this.title = jsonObject.optString("title", "");
        this.desc = jsonObject.optString("description", "");
        // Privacy is an ordinal into PrivacyState and defaults to 1. Values outside the enum's
        // range throw ArrayIndexOutOfBoundsException.
        int privacyint = jsonObject.optInt("privacy", 1);
        this.privacy = CoboConstants.PrivacyState.values()[privacyint];
        this.reddotCount = jsonObject.optInt("reddot_count", 0);
        // Only the integer 1 counts as default; a missing key or any other number yields false.
        this.isDefault = jsonObject.optInt("is_default", 0) == 1;
        this.ownerId = jsonObject.optString("owner_id");
        this.collectableIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("collectables"));
        // Server times are in seconds and are scaled to milliseconds. A missing key gives 0, the
        // epoch.
        this.updatedAt = new Date(jsonObject.optLong("updated_at") * 1000);
        this.createdAt = new Date(jsonObject.optLong("created_at") * 1000);
    }

    /**
     * Builds a compact signature of count, title and ids, with no separator between title and ids.
     * A collection titled X holding ids a and b gives 2_Xa,b.
     */
    public String showCollectionList() {
        String collectionIds = this.collectableIds.size() + "_" + this.title + StringUtils.join(this.collectableIds, ",");
        return collectionIds;
    }

    /**
     * Works like updateObject, except that the JSON's collectable ids are appended to the existing
     * list instead of replacing it. collectableIds must already be non-null, and ids already
     * present are added again.
     */
    @Override
    public void appendObject(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.objectType = jsonObject.optString("object_type","Collection");
        this.title = jsonObject.optString("title", "");
        this.desc = jsonObject.optString("description", "");
        int privacyint = jsonObject.optInt("privacy", 1);
        this.privacy = CoboConstants.PrivacyState.values()[privacyint];
        this.reddotCount = jsonObject.optInt("reddot_count", 0);
        this.isDefault = jsonObject.optInt("is_default", 0) == 1;
        this.ownerId = jsonObject.optString("owner_id");


        this.updatedAt = new Date(jsonObject.optLong("updated_at") * 1000);
        this.createdAt = new Date(jsonObject.optLong("created_at") * 1000);
        this.collectableIds.addAll(Util.getArrayListFromJSONArray(jsonObject.optJSONArray("collectables")));
    }

    /**
     * Rebuilds collectables from the ids, using an empty list when there are none. The owner is
     * resolved only for a non-empty ownerId, which JSON parsing defaults to an empty string.
     */
    @Override
    public void loadDependencyFromStore() {

        if (this.collectableIds.size() > 0) {
            this.collectables = ApiManager.getInstance(null).getObjectsForKeys(this.collectableIds);
        } else {
            this.collectables = new ArrayList<Collectable>();
        }

        this.owner = null;
        if (!this.ownerId.isEmpty()) {
            this.owner = (User) ApiManager.getInstance(null).getObjectForKey(this.ownerId);
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Dates are stored in milliseconds here, unlike Collectable, which uses seconds.
     * collectables are not written. The order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.objectType);
        out.writeString(this.title);
        out.writeString(this.desc);
        out.writeSerializable(this.privacy);
        out.writeInt(this.reddotCount);
        out.writeByte((byte) (this.isDefault ? 1 : 0));
        out.writeLong(this.updatedAt.getTime());
        out.writeLong(this.createdAt.getTime());
        out.writeStringList(this.collectableIds);
        out.writeString(this.ownerId);
        out.writeParcelable(this.owner, flags);
    }

    /**
     * Reads fields in writeToParcel's order. collectables is not restored and stays null until
     * loadDependencyFromStore runs.
     */
    public Collection(Parcel in) {
        this.id = in.readString();
        this.objectType = in.readString();
        this.title = in.readString();
        this.desc = in.readString();
        this.privacy = (CoboConstants.PrivacyState) in.readSerializable();
        this.reddotCount = in.readInt();
        this.isDefault = in.readByte() != 0;
        this.updatedAt = new Date(in.readLong());
        this.createdAt = new Date(in.readLong());
        this.collectableIds = new ArrayList<String>();
        in.readStringList(this.collectableIds);
        this.ownerId = in.readString();
        this.owner = in.readParcelable(User.class.getClassLoader());
    }
}
