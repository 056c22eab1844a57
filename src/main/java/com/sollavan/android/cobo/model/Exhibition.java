/*
 * Models an exhibition built from server JSON. updateObject copies scalar fields and id lists,
 * then loadDependencyFromStore turns those ids into model objects already held in the ApiManager
 * store. Reddot and comment methods change local lists and counters for the current user without
 * any network call. The same class also serves as a local draft: saveAsDraft stores one JSON
 * string in default shared preferences and loadDraftExhibition reads it back. It also travels
 * between components as a Parcelable carrying a subset of its fields, and Report posts a report
 * request whose outcome goes to a callback or an alert.
 */
package com.sollavan.android.cobo.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Exhibition extends BaseModel implements Parcelable, BaseModel.ReddotableObject, BaseModel.CommentableObject, BaseModel.ActivityTarget, ReportableObject{

    private static final String TAG = Exhibition.class.getName();
    public String title; // exhibition title
    public String coverText; // description
    public Date endAt; // When did this exhibition ends
    public Date startAt; // Exhibitoin starting date.
    public Date createdAt; // When is when an exhibition is created
    public boolean isVernissage; // Whether this is special exhibitoin?
    /**
     * Resolved from questionId by loadDependencyFromStore; null when that id is empty.
     */
    public Question question;

    public ArrayList<String> collectableIds; // collectable id lists
    // tempCoverImageURL, tempCoverAudioFile, tempCoverVideoFile and tempQuestion are used to support draft case.
    public String tempCoverImageURL; // Used when drafting the exhibition
    public String tempCoverAudioFile;
    public String tempCoverVideoFile;
    public String tempQuestion;
    public String ownerId; // userId of who created this exhbition
    public String url;  // URL to this exhibition;
    public String coverImageURL;
    public String coverAudioURL;
    public String coverVideoURL;
    public String questionId;
    public String coverImageId;
    public String coverAudioId;
    public String coverVideoId;
    /**
     * A random UUID given once to each instance built from JSON; the default and Parcel
     * constructors leave it unset.
     */
    public String sessionId;

    /**
     * Resolved from the matching cover id fields, not from the cover URL fields, so the URL
     * strings and these objects are filled independently.
     */
    public Photo coverImage;
    public Audio coverAudio;
    public Video coverVideo;
    public User owner;

    public ArrayList<String> exhibitionManagerIds;
    public ArrayList<ExhibitionManager> exhibitionManagers;

    public ArrayList<String> exhibitionItemIds;
    public ArrayList<ExhibitionItem> exhibitionItems;


    /* About REDDOT */
    public ArrayList<String> reddotUsersIds;
    public ArrayList<User> reddotUsers;
    public String isReddotedBy; // This keeps information about whether the current user puts RedDot on this. Keeping user Id.
    /**
     * Starts from the server's reddot_count and is adjusted locally by reddotedByUser and
     * unReddotedByUser; it is kept separately from reddotUsersIds, so nothing forces the two to
     * agree.
     */
    public int reddotCount;

    /* About COMMENTS */
    public ArrayList<String> commentIds;
    public ArrayList<Comment> comments;
    public int commentCount;

    public int viewCount;
    public ArrayList<String> viewerIds;
    public ArrayList<User> viewers;

    /**
     * Raw JSON from the last updateObject call, returned by toString; null unless updateObject has
     * run.
     */
    private String jsonString;

    /**
     * Sets most string fields to the empty string and both dates to the current time, so the
     * isEmpty checks and draft code see empty values rather than null; id lists other than
     * collectableIds and resolved objects are left unset.
     */
    public Exhibition() {
        super();
        title = "";
        coverText = "";
        endAt = new Date();
        startAt = new Date();
        collectableIds = new ArrayList();
        tempCoverImageURL = "";
        tempCoverAudioFile = "";
        tempCoverVideoFile = "";
        tempQuestion = "";
        ownerId = "";
        id = "";
        coverImageURL = "";
        coverAudioURL = "";
        coverVideoURL = "";
        questionId = "";
        coverImageId = "";
        coverAudioId = "";
        coverVideoId = "";
        url = "";
    }

    /**
     * Because sessionId is a fresh random UUID, two instances built from the same JSON get
     * different session ids.
     */
    public Exhibition(JSONObject jsonObject) {
        super(jsonObject);
        sessionId = UUID.randomUUID().toString();
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        // Stored before any parsing so toString returns the exact payload received.
        jsonString = jsonObject.toString();
        this.id = jsonObject.optString("id");
        // Falls back to Exhibition when the payload has no object_type.
        this.objectType = jsonObject.optString("object_type","Exhibition");
        this.title = jsonObject.optString("title");

        this.coverText = jsonObject.optString("cover_text");
        // Cover URLs go through Util.optStringWithNull with a null default, unlike the id fields
        // read with optString, so they may be null rather than empty; getTargetImageURL checks for
        // both.
        this.coverImageURL = Util.optStringWithNull(jsonObject,"cover_photo",null);
        this.coverAudioURL = Util.optStringWithNull(jsonObject,"cover_audio",null);
        this.coverVideoURL = Util.optStringWithNull(jsonObject,"cover_video",null);

        this.coverImageId = jsonObject.optString("cover_photo_id");
        this.coverAudioId = jsonObject.optString("cover_audio_id");
        this.coverVideoId = jsonObject.optString("cover_video_id");
        this.url = jsonObject.optString("url");
        // Server timestamps are in seconds; multiplying by 1000 gives milliseconds, e.g.
        // 1416289409 becomes 1416289409000, and a missing key gives 0, the epoch.
        this.endAt = new Date(1000*jsonObject.optLong("end_timestamp"));
        this.startAt = new Date(1000*jsonObject.optLong("start_timestamp"));

        this.reddotCount = jsonObject.optInt("reddot_count");
        this.commentCount = jsonObject.optInt("comment_count");
        this.viewCount = jsonObject.optInt("view_count");
        this.isVernissage = jsonObject.optBoolean("is_vernissage");

        this.ownerId = jsonObject.optString("owner_id");
        // Only id lists are read here; loadDependencyFromStore later turns them into objects.
        this.exhibitionManagerIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("managers"));
        this.exhibitionItemIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("items"));
        this.commentIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("comments"));
        this.questionId = jsonObject.optString("question");
        this.viewerIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("viewers"));
        this.reddotUsersIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("reddot_users"));
        this.createdAt = new Date(1000*jsonObject.optLong("created_at"));
    }

    @Override
    public void loadDependencyFromStore() {
        // Each target is reset before its lookup so an id that became empty cannot leave a stale
        // object behind.
        this.owner = null;
        if (!this.ownerId.isEmpty()) {
            this.owner = (User) ApiManager.getInstance(null).getObjectForKey(this.ownerId);
        }

        this.comments=null;
        // comments becomes an empty list rather than null when there are no ids, so addNewComment
        // can insert into it.
        if(commentIds.size()>0) {
            this.comments = ApiManager.getInstance(null).getObjectsForKeys(this.commentIds);
        } else {
            this.comments = new ArrayList<Comment>();
        }

        this.exhibitionItems = null;
        // Unlike comments and reddotUsers, exhibitionItems, exhibitionManagers and viewers stay
        // null when their id lists are empty.
        if (exhibitionItemIds.size()>0) {
            this.exhibitionItems = ApiManager.getInstance(null).getObjectsForKeys(this.exhibitionItemIds);
        }

        this.exhibitionManagers = null;
        if (exhibitionManagerIds.size()>0) {
            this.exhibitionManagers = ApiManager.getInstance(null).getObjectsForKeys(this.exhibitionManagerIds);
        }

        this.question = null;
        if (!this.questionId.isEmpty()) {
            this.question = (Question)ApiManager.getInstance(null).getObjectForKey(this.questionId);
        }

        this.viewers = null;
        if (viewerIds.size()>0) {
            this.viewers = ApiManager.getInstance(null).getObjectsForKeys(this.viewerIds);
        }

        // reddotUsers is not reset first, but both branches replace it with a lookup result or an
        // empty list, which the reddot methods then edit.
        if (reddotUsersIds.size()>0) {
            this.reddotUsers = ApiManager.getInstance(null).getObjectsForKeys(reddotUsersIds);
        } else {
            this.reddotUsers = new ArrayList<User>();
        }

        this.coverAudio = null;
        if (!coverAudioId.isEmpty()) {
            coverAudio = (Audio)ApiManager.getInstance(null).getObjectForKey(coverAudioId);
        }

        this.coverVideo = null;
        if (!coverVideoId.isEmpty()) {
            coverVideo = (Video)ApiManager.getInstance(null).getObjectForKey(coverVideoId);
        }

        this.coverImage = null;
        if (!this.coverImageId.isEmpty()) {
            this.coverImage = (Photo)ApiManager.getInstance(null).getObjectForKey(this.coverImageId);
        }

    }

    @Override
    public void loadCurrentUserStatus(JSONObject userStatus) {
        JSONObject reddotStatus;
        try {
            // getJSONObject throws when reddot_status is missing or not an object, and the catch
            // then leaves isReddotedBy unchanged.
            reddotStatus = userStatus.getJSONObject("reddot_status");
            // reddot_status maps exhibition ids to booleans; an id that is absent reads as false
            // and clears the flag.
            boolean reddotted = reddotStatus.optBoolean(this.id);
            if (reddotted) {
                this.isReddotedBy = CurrentUserHelper.getInstance().getCurrentUser().id;
            } else {
                this.isReddotedBy = null;
            }
        } catch (JSONException e) {
        }
    }

    /********************************************************************************
     * METHODS IMPLEMENT INTERFACE
     *********************************************************************************/
    /* ---------------------------- */
    /* ActivityTarget Interface     */
    /* ---------------------------- */

    @Override
    public String getTargetImageURL() {
        // Prefers the server cover URL, then the draft's local cover, then a fixed placeholder;
        // null, empty and the literal text null all count as absent.
        if(coverImageURL != null && !coverImageURL.equals("null") && !coverImageURL.isEmpty()) {
            return coverImageURL;
        } else if(tempCoverImageURL != null && !tempCoverImageURL.equals("null") && !tempCoverImageURL.isEmpty()) {
            return tempCoverImageURL;
        } else {
            return "http://dummy.com/itisbrokenImage.jpg";
        }
    }

    @Override
    public String getTargetTitle() {
        return this.title;
    }

    /* ---------------------------- */
    /* ReddotableObject Interface   */
    /* ---------------------------- */
    @Override
    public void reddotedByUser() {
        // isReddotedBy is set on every call, but the contains check keeps a repeat call from
        // adding the id twice or raising reddotCount again.
        User user = CurrentUserHelper.getInstance().getCurrentUser();
        this.isReddotedBy=user.id;
        if(!reddotUsersIds.contains(user.id)){
            reddotUsersIds.add(user.id);
            // Inserted at index 0, ahead of earlier reddot users.
            reddotUsers.add(0,user);
            reddotCount++;
        }
    }

    @Override
    public void unReddotedByUser() {
        User user = CurrentUserHelper.getInstance().getCurrentUser();
        // The id comparison ignores case, matching isReddotedByUser.
        if(this.isReddotedBy != null && this.isReddotedBy.equalsIgnoreCase(user.id)){
            this.isReddotedBy=null;
        }
        // reddotCount drops only when the id was present, so repeating the call cannot undo more
        // than one reddot; reddotUsers.remove(user) removes the first element equal to user by
        // User.equals.
        if(reddotUsersIds.contains(user.id)){
            reddotUsersIds.remove(user.id);
            reddotUsers.remove(user);
            reddotCount--;
        }
    }

    @Override
    public boolean isReddotedByUser() {
        // True only when the stored id matches the current user's id ignoring case; null means no
        // reddot.
        if(this.isReddotedBy==null) {
            return false;
        } else {
            return (this.isReddotedBy.equalsIgnoreCase(CurrentUserHelper.getInstance().getCurrentUser().id));
        }
    }

    @Override
    public int reddotCount() {
        return this.reddotCount;
    }

    @Override
    public void setReddotCount(int pReddotCount) {
        this.reddotCount = pReddotCount;
    }

    /* ---------------------------- */
    /* CommentableObject Interface  */
    /* ---------------------------- */
    @Override
    public ArrayList<Comment> getComment() {
        return this.comments;
    }

    @Override
    public void addNewComment(Comment anewComment) {
        // A null comment is ignored; any other goes to index 0 and raises commentCount, which is
        // kept separately from comments.size().
        if(anewComment!=null) {
            this.comments.add(0, anewComment);
            this.commentCount++;
        }
    }

    @Override
    public int getCommentCount() {
        return this.commentCount;
    }

    @Override
    public String toString() {
        return jsonString;
    }

    /* ---------------------------- */
    /* Parcelable Interface         */
    /* ---------------------------- */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes a fixed subset in an order the Exhibition(Parcel) constructor must read back
        // exactly, so a new field has to be added at the same position in both; counts, reddot and
        // comment data, cover ids, createdAt, isVernissage, manager ids and resolved objects are
        // not written.
        out.writeString(this.title);
        out.writeString(this.coverText);
        // Dates go through writeSerializable, so the receiver gets new Date objects.
        out.writeSerializable(this.endAt);
        out.writeSerializable(this.startAt);
        out.writeStringList(this.collectableIds);
        out.writeStringList(this.exhibitionItemIds);
        out.writeString(this.tempCoverImageURL);
        out.writeString(this.tempCoverAudioFile);
        out.writeString(this.tempCoverVideoFile);
        out.writeString(this.tempQuestion);
        out.writeString(this.ownerId);
        out.writeString(this.id);
        out.writeString(this.url);
        out.writeString(this.coverImageURL);
        out.writeString(this.coverAudioURL);
        out.writeString(this.coverVideoURL);
        out.writeString(this.questionId);
    }

    /**
     * Required by the Parcelable contract; Android uses it to rebuild instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Exhibition> CREATOR
            = new Parcelable.Creator<Exhibition>() {
        public Exhibition createFromParcel(Parcel in) {
            return new Exhibition(in);
        }

        public Exhibition[] newArray(int size) {
            return new Exhibition[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes; lists are created empty first because
     * readStringList fills an existing list.
     */
    public Exhibition(Parcel in) {
        this.title = in.readString();
        this.coverText = in.readString();
        this.endAt = (Date)in.readSerializable();
        this.startAt = (Date)in.readSerializable();
        this.collectableIds = new ArrayList<String>();
        in.readStringList(this.collectableIds);
        this.exhibitionItemIds = new ArrayList<String>();
        in.readStringList(this.exhibitionItemIds);
        this.tempCoverImageURL = in.readString();
        this.tempCoverAudioFile = in.readString();
        this.tempCoverVideoFile = in.readString();
        this.tempQuestion = in.readString();
        this.ownerId = in.readString();
        this.id = in.readString();
        this.url = in.readString();
        this.coverImageURL = in.readString();
        this.coverAudioURL = in.readString();
        this.coverVideoURL = in.readString();
        this.questionId = in.readString();
    }

    /**
     * Only one draft exists: every save overwrites the single ExhibitionDraft key in default
     * shared preferences, and the keys written here are the ones loadDraftExhibition reads back;
     * server id, dates and cover URLs are not saved.
     */
    public void saveAsDraft(Context context) {
        //get a json format data from this and save that as string to shared_preference
        JSONObject draftJson = new JSONObject();
        Log.d(TAG, "HEY i am saving as draft "+collectableIds.size() );
        try {
            draftJson.put("title",this.title);
            draftJson.put("coverText",this.coverText);
            JSONArray ja = new JSONArray();
            // collectableIds are copied one by one into a JSONArray, keeping their order.
            for(int i=0; i<collectableIds.size(); i++) {
                Log.d(TAG, "adding "+collectableIds.get(i));
                ja.put(collectableIds.get(i));
            }
            draftJson.put("collectableIds",ja);

            draftJson.put("tempCoverImageURL",this.tempCoverImageURL);
            draftJson.put("tempCoverAudioFile",this.tempCoverAudioFile);
            draftJson.put("tempCoverVideoFile",this.tempCoverVideoFile);
            draftJson.put("tempQuestion",this.tempQuestion);
            draftJson.put("ownerId",this.ownerId);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
            // commit writes synchronously before returning.
            prefsPrivateEditor.putString("ExhibitionDraft",draftJson.toString()).commit();
        } catch (JSONException e) {
            // A JSON failure is only logged, and since it happens before commit nothing is stored.
            e.printStackTrace();
        }
    }

    @Override
    public int getDominantColor() {
        if (this.coverImage==null) {
            // With no resolved cover photo a fixed fallback color is returned; otherwise the
            // photo's stored dominant color.
            return Color.parseColor("#202020");
        } else {
            return this.coverImage.dominantColor;
        }
    }

    public static boolean hasDraft(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Checks only that the key exists, not that it holds valid draft JSON.
        return prefs.contains("ExhibitionDraft");
    }

    public static void deleteDraft(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Removing the key makes hasDraft return false and loadDraftExhibition fall back to
        // defaults.
        prefs.edit().remove("ExhibitionDraft").commit();
    }

    public static Exhibition loadDraftExhibition(Context context) {
        // Starts from the default constructor, so any field the draft lacks keeps its empty-string
        // default.
        Exhibition exhibition = new Exhibition();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String jsonString = prefs.getString("ExhibitionDraft", "");
            // When the key is absent the fallback value cannot be parsed as JSON, so the catch
            // logs it and a default exhibition is returned.
            JSONObject draftJson = new JSONObject(jsonString);
            exhibition.title = draftJson.optString("title");
            exhibition.coverText = draftJson.optString("coverText");
            JSONArray ja = draftJson.optJSONArray("collectableIds");
            exhibition.collectableIds = new ArrayList<String>();
            for(int i=0; i<ja.length(); i++) {
                exhibition.collectableIds.add(ja.getString(i));
            }
            exhibition.tempCoverImageURL = draftJson.optString("tempCoverImageURL","");
            exhibition.tempCoverAudioFile = draftJson.optString("tempCoverAudioFile","");
            exhibition.tempCoverVideoFile = draftJson.optString("tempCoverVideoFile","");
            exhibition.tempQuestion = draftJson.optString("tempQuestion","");
            exhibition.ownerId = draftJson.optString("ownerId","");
        } catch (JSONException e) {
            // The exhibition is returned even after an error, keeping any fields assigned before
            // the failure.
            e.printStackTrace();
        }
        return exhibition;
    }

    @Override
    public void Report(final Activity activity, final ReportableObject.Callback callback) {
        JSONObject obj = new JSONObject();
        // The report is a POST with an empty JSON body to /exhibition/<id>/report on the
        // configured server.
        String url = CoboApp.SERVER_URL + "/exhibition/"+this.id+"/report";
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj, new Response.Listener<ApiResponse>() {
            @Override
            public void onResponse(final ApiResponse response) {
                // The response passes through ApiManager.processResponseData, and the outcome is
                // decided inside holdDataObjects.
                ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                    @Override
                    public void holdDataObjects() {
                        // A success response and meta code REPT_0001 both count as success; the
                        // callback only ever gets onSuccess, and failures are shown to the user
                        // instead.
                        if (response.isSuccessApiResponse()
                                || response.getMetaCode().equals("REPT_0001")) {
                            callback.onSuccess();
                        } else if (response.getMetaMessage() != null) {
                            LoadingScreen.getInstance(activity).close();
                            AlertUtil.showAlert(activity,
                                    activity.getString(R.string.connection_error),
                                    activity.getString(R.string.we_cannot_access_contents_at_this_time));
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error closes the loading screen and shows a generic alert.
                LoadingScreen.getInstance(activity).close();
                AlertUtil.showAlert(activity,
                        activity.getString(R.string.connection_error),
                        activity.getString(R.string.we_cannot_access_contents_at_this_time));
            }
        });
        // Queuing makes the call asynchronous, so Report returns before any result arrives.
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

}
