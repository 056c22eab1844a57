/*
 * Models a story with reddots, comments, owner and cover photo, filled from JSON. updateObject
 * stores raw ids and the JSON text. loadDependencyFromStore resolves those ids through the
 * ApiManager store and builds the wpUserId list of reddot users. The reddot methods keep
 * isReddotedBy, reddotUsers, reddotUsersWPIds and reddotCount in step for the current user, and
 * they need the lists from loadDependencyFromStore to exist first. Report posts a report request
 * and answers through the callback or an alert.
 */
package com.sollavan.android.cobo.model;

import android.app.Activity;
import android.graphics.Color;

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

import org.json.JSONException;
import org.json.JSONObject;

public class Story extends BaseModel implements BaseModel.ReddotableObject, BaseModel.CommentableObject, BaseModel.ActivityTarget, ReportableObject {
    private static final String  TAG = Story.class.getName();
    String myTYPE = "Story";

    public String title;
    public String desc;
    public String url;
    public String content;
    public int reddotCount;
    public int commentCount;
    public int type;
    public String coverImageURL;
    public String coverImageId;
    public Photo coverImage;
    public ArrayList<String> tags;
    public ArrayList<String> reddotUsersIds;
    public ArrayList<User> reddotUsers;
    public ArrayList<String> reddotUsersWPIds;	// contain wpUserId for each.
    public ArrayList<String> commentIds;
    public ArrayList<Comment> comments;
    public String ownerId;
    public String isReddotedBy; //= User.wpUserId of current Login user
    public boolean commentsSectionExpanded;
    public boolean redDotSectionExpanded;
    public User owner;
    public Date createdAt;

    private String jsonString;

    public Story(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        // The raw JSON is kept only so that toString can return it unchanged.
        jsonString = jsonObject.toString();
        id = jsonObject.optString("id");
        // Defaults matter here: objectType falls back to "Story", title and description to "", and
        // type and the counts to 0 when their keys are absent.
        objectType = jsonObject.optString("object_type","Story");
        title = jsonObject.optString("title","");
        desc = jsonObject.optString("description","");
        url = jsonObject.optString("url");
        content = jsonObject.optString("content");
        type = jsonObject.optInt("type", 0);

        coverImageURL = jsonObject.optString("cover_image");
        coverImageId = jsonObject.optString("cover_photo_id");
        tags = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("tags"));
        reddotCount = jsonObject.optInt("reddot_count",0);
         commentCount = jsonObject.optInt("comment_count", 0);
        reddotUsersIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("reddot_users"));
        commentIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("comments"));
        ownerId = jsonObject.optString("user_id", "");
        // Seconds times 1000 gives milliseconds. A missing key gives 0, the epoch.
        createdAt = new Date(jsonObject.optLong("created_at")*1000);
    }

    @Override
    public void loadDependencyFromStore() {

        // Each list ends non-null: a store lookup when ids exist, otherwise a new empty list. The
        // reddot and comment methods below rely on this.
        if (reddotUsersIds.size() > 0)
            reddotUsers = ApiManager.getInstance(null).getObjectsForKeys(reddotUsersIds);
        else
            reddotUsers = new ArrayList<User>();

        comments = null;
        if (commentIds.size() > 0){
            comments = ApiManager.getInstance(null).getObjectsForKeys(commentIds);
        }else
            comments = new ArrayList<>();

        if(!ownerId.isEmpty())
            owner = (User) ApiManager.getInstance(null).getObjectForKey(ownerId);
        else
            owner = null;

        if(!coverImageId.isEmpty())
            coverImage = (Photo) ApiManager.getInstance(null).getObjectForKey(coverImageId);
        else
            coverImage = null;

        // Rebuilt from the resolved users so that membership checks by wpUserId can use contains.
        // An empty reddotUsers gives an empty list.
        if(reddotUsers.size() > 0){

            reddotUsersWPIds = new ArrayList<>();

            for(User user : reddotUsers){
                reddotUsersWPIds.add(user.wpUserId);
            }

        }else{
            reddotUsersWPIds = new ArrayList<>();
        }

    }

    /**
     * reddot_status maps story ids to booleans. A missing entry reads as false and clears
     * isReddotedBy. A missing reddot_status object throws JSONException, which is swallowed, so
     * the previous value stays.
     */
    @Override
    public void loadCurrentUserStatus(JSONObject userStatus) {
        try {
            JSONObject reddotStatus = userStatus.getJSONObject("reddot_status");
            boolean reddotted = reddotStatus.optBoolean(id);
            if (reddotted)
            {
                isReddotedBy = CurrentUserHelper.getInstance().getCurrentUser().wpUserId;
            }
            else
                isReddotedBy = null;
        } catch (JSONException e) {
        }
    }

    /**
     * Always marks the current user as reddotter, but adds the user and increments the count only
     * if their wpUserId is not listed yet, so repeat calls don't double count. Example: count 5
     * and user not listed gives 6, with the user placed first in reddotUsers.
     */
    @Override
    public void reddotedByUser() {

        User user = CurrentUserHelper.getInstance().getCurrentUser();
        isReddotedBy = user.wpUserId;
        if (!reddotUsersWPIds.contains(user.wpUserId)) {
            reddotUsersWPIds.add(user.wpUserId);

            reddotUsers.add(0,user);
            this.reddotCount++;
        }

    }

    /**
     * The count is decremented only when the user's wpUserId was listed, so calling this for a
     * user who never reddotted leaves the count unchanged. Users are matched by wpUserId, not by
     * object identity.
     */
    @Override
    public void unReddotedByUser() {

        User user = CurrentUserHelper.getInstance().getCurrentUser();
        if(isReddotedBy != null && isReddotedBy.equalsIgnoreCase(user.wpUserId)){
            isReddotedBy = null;
        }

        if (reddotUsersWPIds.contains(user.wpUserId)) {
            reddotUsersWPIds.remove(user.wpUserId);

            User userToRemove = null;

            for (User reddotUser: reddotUsers){
                if(reddotUser.wpUserId.equals(user.wpUserId)){
                    userToRemove = reddotUser;
                    break;
                }
            }

            if(userToRemove != null)
                reddotUsers.remove(userToRemove);

            for (User reddotUser: reddotUsers){
                if(reddotUser.wpUserId.equals(user.wpUserId)){
                    userToRemove = reddotUser;
                    break;
                }
            }

            if(userToRemove != null)
                reddotUsers.remove(userToRemove);

            this.reddotCount --;
        }

    }

    @Override
    public boolean isReddotedByUser() {
        if(isReddotedBy == null){
            return false;
        }else if(isReddotedBy.equalsIgnoreCase(CurrentUserHelper.getInstance().getCurrentUser().wpUserId)){
            return true;
        }else{
            return false;
        }

    }

    @Override
    public int getDominantColor() {
        // Without a resolved cover photo it uses the same fixed hex colour that Photo uses for a
        // missing dominant value.
        return coverImage == null ?  Color.parseColor("#202020"): coverImage.dominantColor;
    }

    @Override
    public int reddotCount() {
        return reddotCount;
    }
    @Override
    public void setReddotCount(int pReddotCount) { reddotCount = pReddotCount; }

    @Override
    public String getTargetImageURL() {
        // Empty, null or the text "null" all fall back to a fixed default image URL.
        return (coverImageURL !=null && !coverImageURL.equals("") && !coverImageURL.equals("null") ? coverImageURL : "http://images.example/001.jpg");
    }

    @Override
    public String getTargetTitle() {
        return this.title;
    }

    @Override
    public ArrayList<Comment> getComment() {
        return this.comments;
    }

    /**
     * New comments go to the front of the list so that newest-first order holds. A null comment
     * neither changes the list nor the count.
     */
    @Override
    public void addNewComment(Comment comment) {
        if (comment != null) {
            this.comments.add(0,comment);
            commentCount++;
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

    /**
     * Sends a POST with an empty JSON body to the story's report endpoint on CoboApp.SERVER_URL.
     * The result is handled inside ApiManager.processResponseData's holdDataObjects hook.
     */
    @Override
    public void Report(final Activity activity, final ReportableObject.Callback callback) {

        JSONObject obj = new JSONObject();
        String url = CoboApp.SERVER_URL + "/story/"+id+"/report";
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj, new Response.Listener<ApiResponse>() {
            @Override
            public void onResponse(final ApiResponse response) {

                ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                    @Override
                    public void holdDataObjects() {

                        // Meta code REPT_0001 is treated the same as success, so the callback
                        // fires for it too.
                        if (response.isSuccessApiResponse() || response.getMetaCode().equals("REPT_0001")) {

                            callback.onSuccess();

                        } else if (response.getMetaMessage() != null) {
                            // The loading screen is closed only here and in the error listener.
                            // When there is no meta message, nothing is shown and the callback is
                            // not called.
                            LoadingScreen.getInstance(activity).close();
                            AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network-level failure closes the loading screen and shows the same connection
                // alert as a failed response.
                LoadingScreen.getInstance(activity).close();
                AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
            }
        });

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);

    }
}
