/*
 * Wraps the server endpoints for profiles, follow requests, stories, newsfeeds, activities,
 * exhibitions, categories and push notifications as asynchronous Volley requests, and reports each
 * result through its own callback interface. Each public method builds a URL from
 * CoboApp.SERVER_URL or CoboApp.WORDPRESS_SERVER_URL, wraps it in an ApiRequest with a success
 * listener and an error listener, and queues it on the ApiManager singleton, then returns before
 * any result arrives. Most success listeners pass the response to ApiManager.processResponseData.
 * In its completion callback they check for the meta code RESP_OKAY and then read model objects
 * back from ApiManager by the ids in the response. Failures close the shared LoadingScreen and
 * show an alert through AlertUtil, and some also call an error method on the handler. Shared state
 * lives in ApiManager, CurrentUserHelper and the app preferences rather than in this class.
 */
package com.sollavan.android.cobo.controller;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.Category;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.Feed;
import com.sollavan.android.cobo.model.Story;
import com.sollavan.android.cobo.model.StoryLinkNotification;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state, only the TAG constant. Each request's context lives in the final
 * parameters captured by its anonymous listeners, so one instance can serve any number of
 * overlapping calls.
 */
public class UserController {
    private static final String TAG = UserController.class.getName();

    public UserController() {
    }

    /**
     * Callback for getMyProfile and getCollectorProfile. holdUserObject receives whatever
     * ApiManager holds under the profile id, cast to User, so it is null if nothing is stored
     * under that key. profileError is called for a non-OK meta code, a missing profile or id key,
     * or a Volley error. It is not called when getCollectorProfile gives up before sending.
     */
    public interface ProfileHandler {
        void holdUserObject(User user);
        void profileError();
    }

    /**
     * Fetches the signed-in user's own profile with a GET to SERVER_URL + /me/profile and no body.
     * On success the User also becomes the current user in CurrentUserHelper before the handler
     * runs, so code in holdUserObject that reads CurrentUserHelper already sees it.
     */
    public void getMyProfile(final Activity activity, final ProfileHandler handler) {
        String strUrl = CoboApp.SERVER_URL + "/me/profile";

        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, strUrl, null,
                                               new Response.Listener<ApiResponse>() {
                                                   @Override
                                                   public void onResponse(final ApiResponse response) {
                                                       // The response is not parsed right away. Parsing
                                                       // waits until ApiManager calls holdDataObjects, so
                                                       // the lookup by id below runs only after
                                                       // processResponseData has handled the response.
                                                       ApiManager.getInstance(activity).processResponseData(
                                                       response, new ApiManager.CompletionHandler() {
                                                           @Override
                                                           public void holdDataObjects() {
                                                               try {
                                                                   // Only the exact meta code RESP_OKAY counts as
                                                                   // success. Every other code takes the error branch
                                                                   // below.
                                                                   if (response.getMetaCode().equals("RESP_OKAY")) {
                                                                       // Only the profile's id is read from this JSON; the
                                                                       // User itself comes from ApiManager under that id.
                                                                       // If data has no profile object or the profile has
                                                                       // no id, getString or getJSONObject throws
                                                                       // JSONException and the catch reports profileError.
                                                                       JSONObject JSONProfile = response.getData().getJSONObject(
                                                                           "profile");
                                                                       String strID = JSONProfile.getString("id");
                                                                       // The cast expects a User under this key. An object
                                                                       // of another type would throw ClassCastException,
                                                                       // which the JSONException catch below does not
                                                                       // cover.
                                                                       User aUser = (User) ApiManager.getInstance(
                                                                           activity).getObjectForKey(strID);
                                                                       // The current user is set before the callback, so a
                                                                       // handler that reads CurrentUserHelper sees this
                                                                       // User rather than the previous one.
                                                                       CurrentUserHelper.getInstance().setCurrentUser(
                                                                           aUser);
                                                                       handler.holdUserObject(aUser);
                                                                   } else {
                                                                       // The LoadingScreen close and the alert happen only
                                                                       // when the server sent a meta message. With no
                                                                       // message the loading screen is left alone and only
                                                                       // profileError runs.
                                                                       if (response.getMetaMessage() != null) {
                                                                           LoadingScreen
                                                                               .getInstance(activity)
                                                                               .close();
                                                                           // The alert uses the fixed connection_error title
                                                                           // and body from resources, not the server's meta
                                                                           // message.
                                                                           AlertUtil
                                                                               .showAlert(
                                                                                   activity,
                                                                                   activity
                                                                                       .getString(
                                                                                           R.string.connection_error),
                                                                                   activity
                                                                                       .getString(
                                                                                           R.string.we_cannot_access_contents_at_this_time));
                                                                       }
                                                                       handler.profileError();
                                                                   }
                                                               } catch (JSONException e) {
                                                                   // Reached when profile or id is missing. The stack
                                                                   // trace is printed and the handler is still told of
                                                                   // the failure, so the caller always hears back on
                                                                   // this path.
                                                                   e.printStackTrace();
                                                                   handler.profileError();
                                                               }
                                                           }
                                                       });
                                                   }
                                               },
                                               new Response.ErrorListener() {
                                                   @Override
                                                   public void onErrorResponse(VolleyError error) {
                                                       // Volley calls this for transport failures and for
                                                       // HTTP statuses outside the 2xx range. The loading
                                                       // screen is closed and profileError is called
                                                       // without any alert, so the caller decides what to
                                                       // show.
                                                       LoadingScreen.getInstance(activity).close();
                                                       handler.profileError();
                                                   }
                                               }
        );

        // Queuing is the final step. The method returns at once, and either listener runs later,
        // once per request.
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Fetches another collector's profile by hashed id. Unlike getMyProfile it never changes
     * CurrentUserHelper. The hashed id travels twice, in the path and in a JSON body attached to a
     * GET request.
     */
    public void getCollectorProfile(final Activity activity, String userHashedId, final ProfileHandler handler) {
        JSONObject jsBody = new JSONObject();
        // If building the body throws, a parameter alert is shown and the method returns before
        // any request exists. profileError is not called on this path, so the caller gets no
        // callback at all.
        try {
            jsBody.put("userHashedId", userHashedId);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.showAlert(
                activity, activity.getString(R.string.message_response_error),
                activity.getString(R.string.please_check_your_parameters));
            return;
        }

        // The id is concatenated as is, with no URL encoding, so it must already be path-safe. For
        // example, ab12 gives SERVER_URL + /collector/ab12/profile.
        String strUrl = CoboApp.SERVER_URL + "/collector/" + userHashedId + "/profile";

        // jsBody is handed to ApiRequest as the body even though the method is GET; how that body
        // is sent is up to ApiRequest.
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, strUrl, jsBody,
                                               new Response.Listener<ApiResponse>() {
                                                   @Override
                                                   public void onResponse(final ApiResponse response) {
                                                       ApiManager.getInstance(activity).processResponseData(
                                                           response, new ApiManager.CompletionHandler() {
                                                               @Override
                                                               public void holdDataObjects() {
                                                                   try {
                                                                       // Same success test as getMyProfile: only RESP_OKAY,
                                                                       // and the User is then read from ApiManager by the
                                                                       // profile's id.
                                                                       if (response.getMetaCode().equals("RESP_OKAY")) {
                                                                           JSONObject JSONProfile = response.getData().getJSONObject(
                                                                               "profile");
                                                                           String strID = JSONProfile.getString("id");
                                                                           User aUser = (User) ApiManager.getInstance(
                                                                               activity).getObjectForKey(strID);
                                                                           // The collector's User goes straight to the handler
                                                                           // and does not replace the current user.
                                                                           handler.holdUserObject(aUser);
                                                                       } else {
                                                                           // As in getMyProfile, the loading screen is closed
                                                                           // and the alert shown only when a meta message
                                                                           // exists; profileError follows in either case.
                                                                           if (response.getMetaMessage() != null) {
                                                                               LoadingScreen
                                                                                   .getInstance(activity)
                                                                                   .close();
                                                                               AlertUtil
                                                                                   .showAlert(
                                                                                       activity,
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.connection_error),
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.we_cannot_access_contents_at_this_time));
                                                                           }
                                                                           handler.profileError();
                                                                       }
                                                                   } catch (JSONException e) {
                                                                       e.printStackTrace();
                                                                       handler.profileError();
                                                                   }
                                                               }
                                                           });
                                                   }
                                               },
                                               new Response.ErrorListener() {
                                                   @Override
                                                   public void onErrorResponse(VolleyError error) {
                                                       // This listener reads error.networkResponse without
                                                       // a null check. When Volley has no response, for
                                                       // example on a timeout or with no connection, the
                                                       // access throws, the generic catch shows the
                                                       // no_connection_error alert, and profileError still
                                                       // follows.
                                                       LoadingScreen.getInstance(activity).close();
                                                       // Starts empty so the later parse has a defined
                                                       // input when the body cannot be read.
                                                       String jsonString = "";
                                                       try {
                                                           jsonString =
                                                               new String(error.networkResponse.data,
                                                                          "UTF-8");
                                                       } catch (UnsupportedEncodingException e) {
                                                           // UTF-8 is always supported by Java, so in practice
                                                           // this branch only prints.
                                                           e.printStackTrace();
                                                       } catch (Exception e) {
                                                           AlertUtil
                                                               .showAlert(activity, activity
                                                                              .getString(
                                                                                  R.string.no_connection_error),
                                                                          "");
                                                       }

                                                       new ApiResponse(jsonString);
                                                       // Every path through this listener ends in
                                                       // profileError, whether or not a body was read.
                                                       handler.profileError();
                                                   }
                                               }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Called only after a successful accept or ignore, once the User has been given the response
     * data. Network errors show an alert and never call it.
     */
    public interface FollowRequestHandler {
        void followRequestCallback();
    }

    /**
     * Approves a pending follow request from user with a POST to SERVER_URL +
     * /me/followings/approve/ + user.id and no body. The success listener skips
     * processResponseData and the RESP_OKAY check. Whatever data the response carries is passed to
     * loadCurrentUserStatus on the same User object the caller supplied, and only then is the
     * callback invoked.
     */
    public void acceptFollowRequest(final Activity activity, final User user, final FollowRequestHandler callback) {
        String strUrl = CoboApp.SERVER_URL + "/me/followings/approve/" + user.id;

        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, strUrl, null,
                                               new Response.Listener<ApiResponse>() {
                                                   @Override
                                                   public void onResponse(final ApiResponse response) {
                                                       // There is no meta code check here, so any response
                                                       // Volley treats as success reaches
                                                       // loadCurrentUserStatus, even one whose meta code is
                                                       // not RESP_OKAY.
                                                       user.loadCurrentUserStatus(response.getData());
                                                       callback.followRequestCallback();
                                                   }
                                               },
                                               new Response.ErrorListener() {
                                                   @Override
                                                   public void onErrorResponse(VolleyError error) {
                                                       // Closes the loading screen first so the alerts
                                                       // below are not hidden behind it.
                                                       LoadingScreen.getInstance(activity).close();
                                                       String jsonString = "";
                                                       try {
                                                           // With no networkResponse this access throws. The
                                                           // generic catch then shows the no_connection_error
                                                           // alert, and a second alert still follows below.
                                                           jsonString =
                                                               new String(error.networkResponse.data,
                                                                          "UTF-8");
                                                       } catch (UnsupportedEncodingException e) {
                                                           e.printStackTrace();
                                                       } catch (Exception e) {
                                                           AlertUtil
                                                               .showAlert(activity, activity
                                                                              .getString(
                                                                                  R.string.no_connection_error),
                                                                          "");
                                                       }

                                                       // The error body is parsed as an API envelope only
                                                       // to pull out its meta message. That message becomes
                                                       // the alert text under the login_response_error
                                                       // title; when no body was read, it is whatever
                                                       // ApiResponse yields for an empty string.
                                                       ApiResponse loginResponse =
                                                           new ApiResponse(jsonString);
                                                       AlertUtil.showAlert(activity,
                                                                           activity.getString(
                                                                               R.string.login_response_error),
                                                                           loginResponse
                                                                               .getMetaMessage());
                                                   }
                                               }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Uses the same approve URL as acceptFollowRequest, but with DELETE instead of POST. Success
     * and error handling match acceptFollowRequest step for step: no RESP_OKAY check,
     * loadCurrentUserStatus on the given User, then the callback.
     */
    public void ignoreFollowRequest(final Activity activity, final User user, final FollowRequestHandler callback) {
        String strUrl = CoboApp.SERVER_URL + "/me/followings/approve/" + user.id;

        ApiRequest apiRequest = new ApiRequest(Request.Method.DELETE, strUrl, null,
                                               new Response.Listener<ApiResponse>() {
                                                   @Override
                                                   public void onResponse(final ApiResponse response) {
                                                       // The response data, if any, updates the supplied
                                                       // User before the callback fires, so the caller can
                                                       // refresh its view from that object.
                                                       user.loadCurrentUserStatus(response.getData());
                                                       callback.followRequestCallback();
                                                   }
                                               },
                                               new Response.ErrorListener() {
                                                   @Override
                                                   public void onErrorResponse(VolleyError error) {
                                                       // Same error flow as acceptFollowRequest: close the
                                                       // loading screen, try to read the body, then alert
                                                       // with the server's meta message. The callback is
                                                       // not called.
                                                       LoadingScreen.getInstance(activity).close();
                                                       String jsonString = "";
                                                       try {
                                                           jsonString =
                                                               new String(error.networkResponse.data,
                                                                          "UTF-8");
                                                       } catch (UnsupportedEncodingException e) {
                                                           e.printStackTrace();
                                                       } catch (Exception e) {
                                                           AlertUtil
                                                               .showAlert(activity, activity
                                                                              .getString(
                                                                                  R.string.no_connection_error),
                                                                          "");
                                                       }

                                                       // Only the meta message is taken from the parsed
                                                       // envelope. It fills the alert under the
                                                       // login_response_error title.
                                                       ApiResponse loginResponse =
                                                           new ApiResponse(jsonString);
                                                       AlertUtil.showAlert(activity,
                                                                           activity.getString(
                                                                               R.string.login_response_error),
                                                                           loginResponse
                                                                               .getMetaMessage());
                                                   }
                                               }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Sole callback for getStories; it receives one page of stories wrapped as Feed items plus the
     * reference for the next page. On a non-OK code it gets an empty list and a null reference. On
     * any exception while parsing it gets an empty list and an empty-string reference. On a
     * network error it is not called.
     */
    public interface storyHandler {
        void holdStoryObjects(ArrayList<Feed> feeds, String strNextReference);
    }

    /**
     * Loads a page of stories from the WordPress server, optionally limited to one category, and
     * authenticates with a cookie derived from the current user's WordPress id. A current user
     * with a non-null wpUserId must exist, because both are dereferenced before any request is
     * built.
     */
    public void getStories(final Activity activity, String strReferenceID, String sorting, final String category_id, final storyHandler handler) {
        // Page size, sent only together with a reference. The first page, requested with a null
        // reference, sends neither count nor reference.
        int return_item_count = 10;
        String userID = CurrentUserHelper.getInstance().getCurrentUser().wpUserId;
        // replace removes every occurrence, not just a leading prefix. For example, w_42 becomes
        // 42, and u_7 becomes 7.
        userID = userID.replace("w_","");
        userID = userID.replace("u_","");
        // The cookie is the MD5 of a shared salt followed by the bare WordPress user id
        String strUrl = "";
        // The two URL forms differ only in the leading category_id parameter, and no value is
        // URL-encoded. Example with sorting new, no category and reference r9:
        // WORDPRESS_SERVER_URL + /story_list/?sorting=new&cookie=<hash>&count=10&reference=r9.
        // With a null reference the URL stops after the cookie.
        if (category_id == null) {
            strUrl = CoboApp.WORDPRESS_SERVER_URL + "/story_list/?sorting=" + sorting + "&cookie=" + Util.md5("YOUR_WP_COOKIE_SECRET" + userID) + ((strReferenceID != null) ? ("&count=" + return_item_count + "&reference=" + strReferenceID) : "");
        } else {
            strUrl = CoboApp.WORDPRESS_SERVER_URL + "/story_list/?category_id=" + category_id + "&sorting=" + sorting + "&cookie=" + Util.md5("YOUR_WP_COOKIE_SECRET" + userID) + ((strReferenceID != null) ? ("&count=" + return_item_count + "&reference=" + strReferenceID) : "");
        }


        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, strUrl, null,
                                               new Response.Listener<ApiResponse>() {
                                                   @Override
                                                   public void onResponse(final ApiResponse response) {
                                                       ApiManager.getInstance(activity).processResponseData(
                                                           response, new ApiManager.CompletionHandler() {
                                                               @Override
                                                               public void holdDataObjects() {
                                                                   try {
                                                                       // Only RESP_OKAY leads to parsing. Any other code
                                                                       // gives an empty page with a null reference.
                                                                       if (response.getMetaCode().equals("RESP_OKAY")) {
                                                                           JSONObject dataObject = response.getData();
                                                                           // ids lists story ids in server order. Each is
                                                                           // resolved through ApiManager, so the Feed list
                                                                           // keeps that order.
                                                                           JSONArray arrayStories = dataObject.getJSONArray("ids");
                                                                           ArrayList<Feed> feedObjects = new ArrayList<Feed>();
                                                                           for (int i = 0; i < arrayStories.length(); ++i) {
                                                                               // If no Story is stored under an id, s is null and
                                                                               // the next line throws NullPointerException. An
                                                                               // object of another type makes the cast throw. The
                                                                               // broad catch below turns either case into an empty
                                                                               // page.
                                                                               Story s = (Story)ApiManager.getInstance(null).getObjectForKey(arrayStories.getString(i));
                                                                               // Each Story is wrapped in a Feed shaped like a
                                                                               // publish action by its owner, matching the Feed
                                                                               // objects the newsfeed methods deliver. id and
                                                                               // targetId are both the story id, and the timestamp
                                                                               // is the story's creation time.
                                                                               Feed f = new Feed();
                                                                               f.id = s.id;
                                                                               f.userId = s.ownerId;
                                                                               f.targetId = s.id;
                                                                               f.targetType = "Story";
                                                                               f.actionType = "publish_action";
                                                                               f.timestamp = s.createdAt;
                                                                               f.user = s.owner;
                                                                               f.targetObject = s;
                                                                               feedObjects.add(f);
                                                                           }
                                                                           // supp.next_reference is required. If supp or the
                                                                           // key is missing, the exception discards the stories
                                                                           // already built and the handler gets an empty page
                                                                           // with an empty-string reference instead.
                                                                           JSONObject supp = dataObject.getJSONObject("supp");
                                                                           String strNextReference = supp.getString("next_reference");
                                                                           handler.holdStoryObjects(feedObjects, strNextReference);
                                                                       } else {
                                                                           if (response.getMetaMessage() != null) {
                                                                               LoadingScreen
                                                                                   .getInstance(activity)
                                                                                   .close();
                                                                               AlertUtil
                                                                                   .showAlert(
                                                                                       activity,
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.connection_error),
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.we_cannot_access_contents_at_this_time));
                                                                           }
                                                                           // The non-OK branch signals the end with a null
                                                                           // reference, while the catch below uses an empty
                                                                           // string. Callers that test for the last page may
                                                                           // need to handle both.
                                                                           handler.holdStoryObjects(new ArrayList<Feed>(), null);
                                                                       }
                                                                   } catch (Exception e) {
                                                                       // This catch takes Exception, broader than the
                                                                       // JSONException used elsewhere in this class, so
                                                                       // JSON errors, a null story and a bad cast all end
                                                                       // here with an empty page.
                                                                       e.printStackTrace();
                                                                       ArrayList<Feed> feedObjects = new ArrayList<Feed>();

                                                                       handler.holdStoryObjects(feedObjects, "");

                                                                   }
                                                               }
                                                           });
                                                   }
                                               },
                                               new Response.ErrorListener() {
                                                   @Override
                                                   public void onErrorResponse(VolleyError error) {
                                                       // This listener checks networkResponse for null, so
                                                       // a missing response leaves the body empty instead
                                                       // of raising the no_connection_error alert. The
                                                       // handler is never called on this path.
                                                       LoadingScreen.getInstance(activity).close();
                                                       String jsonString = "";
                                                       try {
                                                           if (error.networkResponse != null) {
                                                               jsonString = new String(
                                                                   error.networkResponse.data,
                                                                   "UTF-8");
                                                           }
                                                       } catch (UnsupportedEncodingException e) {
                                                           e.printStackTrace();
                                                       } catch (Exception e) {
                                                           AlertUtil
                                                               .showAlert(activity, activity
                                                                              .getString(
                                                                                  R.string.no_connection_error),
                                                                          "");
                                                       }

                                                       ApiResponse loginResponse =
                                                           new ApiResponse(jsonString);
                                                       // The alert is titled network_error_for_dossier, and
                                                       // its text is the meta message parsed from the error
                                                       // body.
                                                       AlertUtil.showAlert(activity,
                                                                           activity.getString(
                                                                               R.string.network_error_for_dossier),
                                                                           loginResponse
                                                                               .getMetaMessage());
                                                   }
                                               }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Shared by getNewsfeeds and getActivities. holdNewsfeedObjects receives the Feed objects for
     * the ids in the response plus the next reference. newsfeedError covers a non-OK meta code, a
     * JSON error and a network error.
     */
    public interface NewsfeedHandler {
        void holdNewsfeedObjects(ArrayList<Feed> feeds, String strNextReference);
        void newsfeedError();
    }

    /**
     * Loads one page of the newsfeed. The image size comes from Util.getPhotoSize for this
     * activity. category_id is always appended, so a null becomes the text null in the query.
     * Example with category 3 and reference f1: SERVER_URL +
     * /collector/newnewsfeed/?image_size=<size>&category_id=3&reference=f1.
     */
    public void getNewsfeeds(final Activity activity, String strReferenceID, final String category_id, final NewsfeedHandler handler) {
        String strUrl = CoboApp.SERVER_URL + "/collector/newnewsfeed/?image_size=" + Util.getInstance().getPhotoSize(activity) + "&category_id=" + category_id + ((strReferenceID != null) ? ("&reference=" + strReferenceID) : "");

        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, strUrl, null,
                                               new Response.Listener<ApiResponse>() {
                                                   @Override
                                                   public void onResponse(final ApiResponse response) {
                                                       ApiManager.getInstance(activity).processResponseData(
                                                           response, new ApiManager.CompletionHandler() {
                                                               @Override
                                                               public void holdDataObjects() {
                                                                   try {
                                                                       if (response.getMetaCode().equals("RESP_OKAY")) {
                                                                           JSONObject dataObject = response.getData();
                                                                           // Only each feed entry's id is read here. Every
                                                                           // entry must be an object with an id, or
                                                                           // getJSONObject or getString throws and
                                                                           // newsfeedError is called.
                                                                           JSONArray arrayFeeds = dataObject.getJSONArray("feeds");
                                                                           ArrayList<String> feedIDs = new ArrayList<>();
                                                                           for (int i = 0; i < arrayFeeds.length(); ++i) {
                                                                               feedIDs.add(arrayFeeds.getJSONObject(i).getString("id"));
                                                                           }
                                                                           // The Feed objects come from ApiManager in one
                                                                           // batch, looked up by the collected ids.
                                                                           ArrayList<Feed> feeds = ApiManager.getInstance(null).getObjectsForKeys(feedIDs);
                                                                           JSONObject supp = dataObject.getJSONObject("supp");
                                                                           // Unlike getActivities, a JSON null here is not
                                                                           // converted. On Android's org.json, getString
                                                                           // returns the text null for a JSON null, so the
                                                                           // handler gets that string rather than a Java null.
                                                                           String strNextReference = supp.getString("next_reference");
                                                                           handler.holdNewsfeedObjects(feeds, strNextReference);
                                                                       } else {
                                                                           // The alert appears only when the server sent a meta
                                                                           // message; newsfeedError is called either way.
                                                                           if (response.getMetaMessage() != null) {
                                                                               LoadingScreen
                                                                                   .getInstance(activity)
                                                                                   .close();
                                                                               AlertUtil
                                                                                   .showAlert(
                                                                                       activity,
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.connection_error),
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.we_cannot_access_contents_at_this_time));
                                                                           }
                                                                           handler.newsfeedError();
                                                                       }
                                                                   } catch (JSONException e) {
                                                                       e.printStackTrace();
                                                                       handler.newsfeedError();
                                                                   }
                                                               }
                                                           });
                                                   }
                                               },
                                               new Response.ErrorListener() {
                                                   @Override
                                                   public void onErrorResponse(VolleyError error) {
                                                       // Closes the loading screen and reads the body when
                                                       // there is one. No alert is shown here except the
                                                       // generic no-connection one from the catch, and
                                                       // newsfeedError is always called.
                                                       LoadingScreen.getInstance(activity).close();
                                                       String jsonString = "";
                                                       try {
                                                           if (error.networkResponse != null) {
                                                               jsonString = new String(
                                                                   error.networkResponse.data,
                                                                   "UTF-8");
                                                           }
                                                       } catch (UnsupportedEncodingException e) {
                                                           e.printStackTrace();
                                                       } catch (Exception e) {
                                                           AlertUtil
                                                               .showAlert(activity, activity
                                                                              .getString(
                                                                                  R.string.no_connection_error),
                                                                          "");
                                                       }

                                                       new ApiResponse(jsonString);
                                                       // Every network failure reaches the handler, so the
                                                       // caller can stop its loading state or retry.
                                                       handler.newsfeedError();
                                                   }
                                               }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }


    /**
     * Loads a user's activity feed at a fixed 10 items per page, with the count and reference
     * placed in the path rather than the query. Example: userID u5 and reference r2 give
     * SERVER_URL + /collector/u5/activity/10/r2. With no reference the path ends in /activity/10/.
     */
    public void getActivities(final Activity activity, String strReferenceID, final String userID, final NewsfeedHandler handler) {
        String strUrl = CoboApp.SERVER_URL + "/collector/" + userID
                        + "/activity/10/"
                        + ((strReferenceID == null) ? "" : strReferenceID);
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, strUrl, null,
                                               new Response.Listener<ApiResponse>() {
                                                   @Override
                                                   public void onResponse(final ApiResponse response) {
                                                       ApiManager.getInstance(activity).processResponseData(
                                                           response, new ApiManager.CompletionHandler() {
                                                               @Override
                                                               public void holdDataObjects() {
                                                                   try {
                                                                       if (response.getMetaCode().equals("RESP_OKAY")) {
                                                                           JSONObject dataObject = response.getData();
                                                                           // Same parsing as getNewsfeeds: ids are taken from
                                                                           // feeds, then the Feed objects are fetched from
                                                                           // ApiManager in one batch.
                                                                           JSONArray arrayFeeds = dataObject.getJSONArray("feeds");
                                                                           ArrayList<String> feedIDs = new ArrayList<>();
                                                                           for (int i = 0; i < arrayFeeds.length(); ++i) {
                                                                               feedIDs.add(arrayFeeds.getJSONObject(i).getString("id"));
                                                                           }

                                                                           ArrayList<Feed> feeds = ApiManager.getInstance(null).getObjectsForKeys(feedIDs);
                                                                           JSONObject supp = dataObject.getJSONObject("supp");
                                                                           String strNextReference = supp.getString("next_reference");
                                                                           // getString turns a JSON null into the text null, so
                                                                           // isNull maps it back to a real null. The handler
                                                                           // can then tell the last page apart from a reference
                                                                           // string.
                                                                           if (supp.isNull("next_reference")) {
                                                                               strNextReference = null;
                                                                           }
                                                                           handler.holdNewsfeedObjects(feeds, strNextReference);
                                                                       } else {
                                                                           // A non-OK code alerts only when a meta message
                                                                           // exists; newsfeedError is called in both cases.
                                                                           if (response.getMetaMessage() != null) {
                                                                               LoadingScreen
                                                                                   .getInstance(activity)
                                                                                   .close();
                                                                               AlertUtil
                                                                                   .showAlert(
                                                                                       activity,
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.connection_error),
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.we_cannot_access_contents_at_this_time));
                                                                           }
                                                                           handler.newsfeedError();
                                                                       }
                                                                   } catch (JSONException e) {
                                                                       e.printStackTrace();
                                                                       handler.newsfeedError();
                                                                   }
                                                               }
                                                           });
                                                   }
                                               },
                                               new Response.ErrorListener() {
                                                   @Override
                                                   public void onErrorResponse(VolleyError error) {
                                                       // Unlike getNewsfeeds, this listener always shows an
                                                       // alert and then calls newsfeedError, so the caller
                                                       // receives both.
                                                       LoadingScreen.getInstance(activity).close();
                                                       String jsonString = "";
                                                       try {
                                                           if (error.networkResponse != null) {
                                                               jsonString = new String(
                                                                   error.networkResponse.data,
                                                                   "UTF-8");
                                                           }
                                                       } catch (UnsupportedEncodingException e) {
                                                           e.printStackTrace();
                                                       } catch (Exception e) {
                                                           AlertUtil
                                                               .showAlert(activity, activity
                                                                              .getString(
                                                                                  R.string.no_connection_error),
                                                                          "");
                                                       }

                                                       // The error body is parsed only for its meta
                                                       // message, which becomes the alert text.
                                                       ApiResponse loginResponse =
                                                           new ApiResponse(jsonString);
                                                       String strError = loginResponse.getMetaMessage();
                                                       // If the parsed message is null or empty, the local
                                                       // please_check_your_internet_connection text is
                                                       // shown instead, so the alert never has a blank
                                                       // body.
                                                       if (strError == null || strError.equals("")) {
                                                           strError = activity.getString(R.string.please_check_your_internet_connection);
                                                       }
                                                       AlertUtil.showAlert(activity,
                                                                           activity.getString(
                                                                               R.string.newsfeed_response_error),
                                                                           strError);
                                                       handler.newsfeedError();
                                                   }
                                               }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * holdExhibitionObjects receives exhibitions wrapped as Feed items plus the next reference.
     * exhibitionFeedError is called only for a non-OK meta code. JSON errors and network errors in
     * getExhibitionList reach neither method.
     */
    public interface ExhibitionHandler {
        void holdExhibitionObjects(ArrayList<Feed> feeds, String strNextReference);

        void exhibitionFeedError();

    }

    /**
     * Loads one page of exhibitions in the requested sort order. Example with sorting popular and
     * reference e4: SERVER_URL + /exhibition/list/?image_size=<size>&sorting=popular&reference=e4.
     * The first page leaves out reference.
     */
    public void getExhibitionList(final Activity activity, String strReferenceID, final String sorting, final ExhibitionHandler handler) {

        String strUrl = CoboApp.SERVER_URL
            + "/exhibition/list/?image_size="
            + Util.getInstance().getPhotoSize(activity)
            + "&sorting=" + sorting
            + ((strReferenceID != null) ? ("&reference=" + strReferenceID) : "");


        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, strUrl, null,
                                               new Response.Listener<ApiResponse>() {
                                                   @Override
                                                   public void onResponse(final ApiResponse response) {
                                                       ApiManager.getInstance(activity).processResponseData(
                                                           response, new ApiManager.CompletionHandler() {
                                                               @Override
                                                               public void holdDataObjects() {
                                                                   try {
                                                                       if (response.getMetaCode().equals("RESP_OKAY")) {
                                                                           JSONObject dataObject = response.getData();
                                                                           // ids lists exhibition ids in server order; each is
                                                                           // resolved through ApiManager and wrapped in a Feed
                                                                           // in that order.
                                                                           JSONArray arrayExhibitions = dataObject.getJSONArray("ids");
                                                                           ArrayList<Feed> feedObjects = new ArrayList<Feed>();
                                                                           for (int i = 0; i < arrayExhibitions.length(); ++i) {
                                                                               // The cast expects an Exhibition under each id. A
                                                                               // missing object gives a NullPointerException on the
                                                                               // next line. Neither that nor a bad cast is a
                                                                               // JSONException, so the catch below does not cover
                                                                               // them.
                                                                               Exhibition s = (Exhibition)ApiManager.getInstance(null).getObjectForKey(arrayExhibitions.getString(i));
                                                                               // Same publish_action wrapper as in getStories, but
                                                                               // with targetType Exhibition, so Feed consumers can
                                                                               // tell the two kinds apart by targetType.
                                                                               Feed f = new Feed();
                                                                               f.id = s.id;
                                                                               f.userId = s.ownerId;
                                                                               f.targetId = s.id;
                                                                               f.targetType = "Exhibition";
                                                                               f.actionType = "publish_action";
                                                                               f.timestamp = s.createdAt;
                                                                               f.user = s.owner;
                                                                               f.targetObject = s;
                                                                               feedObjects.add(f);
                                                                           }
                                                                           JSONObject supp = dataObject.getJSONObject("supp");
                                                                           // next_reference is read with getString, so a JSON
                                                                           // null arrives as the text null, as in getNewsfeeds.
                                                                           String strNextReference = supp.getString("next_reference");

                                                                           handler.holdExhibitionObjects(feedObjects, strNextReference);
                                                                       } else {
                                                                           // On a non-OK code the alert depends on a meta
                                                                           // message being present, and exhibitionFeedError is
                                                                           // always called.
                                                                           if (response.getMetaMessage() != null) {
                                                                               LoadingScreen
                                                                                   .getInstance(activity)
                                                                                   .close();
                                                                               AlertUtil
                                                                                   .showAlert(
                                                                                       activity,
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.connection_error),
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.we_cannot_access_contents_at_this_time));
                                                                           }
                                                                           handler.exhibitionFeedError();
                                                                       }
                                                                   } catch (JSONException e) {
                                                                       // A JSON failure is only printed. Neither handler
                                                                       // method is called, so the caller gets no callback
                                                                       // for this request.
                                                                       e.printStackTrace();
                                                                   }
                                                               }
                                                           });
                                                   }
                                               },
                                               new Response.ErrorListener() {
                                                   @Override
                                                   public void onErrorResponse(VolleyError error) {
                                                       // Closes the loading screen and shows an alert
                                                       // titled story_response_error with the server's meta
                                                       // message. The handler is not called.
                                                       LoadingScreen.getInstance(activity).close();
                                                       String jsonString = "";
                                                       try {
                                                           if (error.networkResponse != null) {
                                                               jsonString = new String(
                                                                   error.networkResponse.data,
                                                                   "UTF-8");
                                                           }
                                                       } catch (UnsupportedEncodingException e) {
                                                           e.printStackTrace();
                                                       } catch (Exception e) {
                                                           AlertUtil
                                                               .showAlert(activity, activity
                                                                              .getString(
                                                                                  R.string.no_connection_error),
                                                                          "");
                                                       }

                                                       ApiResponse loginResponse =
                                                           new ApiResponse(jsonString);
                                                       AlertUtil.showAlert(activity,
                                                                           activity.getString(
                                                                               R.string.story_response_error),
                                                                           loginResponse
                                                                               .getMetaMessage());
                                                   }
                                               }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Receives the merged category list with isSelected resolved against the saved selection. It
     * is called only on the success path, after the merge.
     */
    public interface CategoryHandler {
        void holdCategoryObjects(ArrayList<Category> category);
    }


    /**
     * Loads the WordPress category list and merges it with the user's saved per-category
     * selection. That selection is kept as Gson JSON in the app preferences under the key
     * dossier_category.
     */
    public void getCategoryList(final Activity activity, String strReferenceID, final CategoryHandler handler) {

        String strUrl = CoboApp.WORDPRESS_SERVER_URL + "/category_list/";


        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, strUrl, null,
                                               new Response.Listener<ApiResponse>() {
                                                   @Override
                                                   public void onResponse(final ApiResponse response) {
                                                       ApiManager.getInstance(activity).processResponseData(
                                                           response, new ApiManager.CompletionHandler() {
                                                               @Override
                                                               public void holdDataObjects() {
                                                                   try {
                                                                       if (response.getMetaCode().equals("RESP_OKAY")) {

                                                                           ArrayList<Category> categoryList = new ArrayList<Category>();
                                                                           ArrayList<Category> finalCategoryList = new ArrayList<Category>();
                                                                           // The preferences object comes from CoboApp, so the
                                                                           // saved selection persists across launches of the
                                                                           // app.
                                                                           SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();

                                                                           JSONObject dataObject = response.getData();
                                                                           // optJSONArray returns null instead of throwing when
                                                                           // ids is absent or not an array.
                                                                           JSONArray categoriesIdsArrayJson = dataObject.optJSONArray("ids");
                                                                           for (int i=0;i<categoriesIdsArrayJson.length();i++) {
                                                                               Category category = (Category) ApiManager.getInstance(null).getObjectForKey(categoriesIdsArrayJson.getString(i));
                                                                               // Every category fetched from the server starts
                                                                               // selected. The merge below may override this from
                                                                               // the saved list.
                                                                               category.isSelected = true;
                                                                               categoryList.add(category);
                                                                           }
                                                                            // The first run, or a run where the saved value is
                                                                            // an empty string, takes this branch. All categories
                                                                            // are saved as selected and returned unchanged.
                                                                            // commit writes synchronously on the calling thread.
                                                                            if (mPrefs.getString("dossier_category","").equals("")){
                                                                                Gson gson = new Gson();
                                                                                // Gson serializes the Category objects' fields,
                                                                                // including isSelected, so a later run can restore
                                                                                // each choice.
                                                                                String jsonArrays = gson.toJson(categoryList);
                                                                                mPrefs.edit().putString("dossier_category", jsonArrays).commit();
                                                                                finalCategoryList = categoryList;

                                                                            }else{
                                                                                // Keep the stored selection for known categories; new ones start selected
                                                                                String preUseCategoryList = mPrefs.getString("dossier_category","");
                                                                                Gson gson = new Gson();
                                                                                // The TypeToken supplies the generic list type that
                                                                                // Gson needs to rebuild Category objects. The merged
                                                                                // result is not written back to the preference here;
                                                                                // only the first-run branch writes it.
                                                                                ArrayList<Category> preUseCategoryArray = gson.fromJson(preUseCategoryList, new TypeToken<ArrayList<Category>>(){}.getType());
                                                                                // Example: saved [A selected false, B selected
                                                                                // true], server [A, C]. A matches and keeps false. C
                                                                                // has no match and is set to true. B is not on the
                                                                                // server and is dropped. Result: [A false, C true],
                                                                                // in server order.
                                                                                for (int index=0; index<categoryList.size(); index++){
                                                                                    boolean isInside = false;
                                                                                    // There is no break after a match. If the saved list
                                                                                    // holds the same id twice, the category is added
                                                                                    // once per match, taking the last match's flag. Ids
                                                                                    // must be non-null, since equals is called on the
                                                                                    // saved one.
                                                                                    for (int prevIndex=0; prevIndex<preUseCategoryArray.size(); prevIndex++){
                                                                                        if (preUseCategoryArray.get(prevIndex).id.equals(categoryList.get(index).id)){
                                                                                            categoryList.get(index).isSelected = preUseCategoryArray.get(prevIndex).isSelected;
                                                                                            finalCategoryList.add(categoryList.get(index));
                                                                                            isInside = true;
                                                                                        }
                                                                                    }
                                                                                    if (!isInside){
                                                                                        categoryList.get(index).isSelected = true;
                                                                                        finalCategoryList.add(categoryList.get(index));
                                                                                    }
                                                                                }
                                                                            }
                                                                           // supp must be present. If it is missing,
                                                                           // getJSONObject throws, the catch only prints, and
                                                                           // the handler is not called even though the list was
                                                                           // already built.
                                                                           dataObject.getJSONObject("supp");

                                                                               handler.holdCategoryObjects(finalCategoryList);
                                                                       } else {
                                                                           // On a non-OK code there is only an alert, shown
                                                                           // when a meta message exists. holdCategoryObjects is
                                                                           // not called.
                                                                           if (response.getMetaMessage() != null) {
                                                                               LoadingScreen
                                                                                   .getInstance(activity)
                                                                                   .close();
                                                                               AlertUtil
                                                                                   .showAlert(
                                                                                       activity,
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.connection_error),
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.we_cannot_access_contents_at_this_time));
                                                                           }
                                                                       }
                                                                   } catch (JSONException e) {
                                                                       e.printStackTrace();
                                                                   }
                                                               }
                                                           });
                                                   }
                                               },
                                               new Response.ErrorListener() {
                                                   @Override
                                                   public void onErrorResponse(VolleyError error) {
                                                       // Network errors close the loading screen and show
                                                       // an alert titled story_response_error with the
                                                       // server's meta message. The handler is not called.
                                                       LoadingScreen.getInstance(activity).close();
                                                       String jsonString = "";
                                                       try {
                                                           if (error.networkResponse != null) {
                                                               jsonString = new String(
                                                                   error.networkResponse.data,
                                                                   "UTF-8");
                                                           }
                                                       } catch (UnsupportedEncodingException e) {
                                                           e.printStackTrace();
                                                       } catch (Exception e) {
                                                           AlertUtil
                                                               .showAlert(activity, activity
                                                                              .getString(
                                                                                  R.string.no_connection_error),
                                                                          "");
                                                       }

                                                       ApiResponse loginResponse =
                                                           new ApiResponse(jsonString);
                                                       AlertUtil.showAlert(activity,
                                                                           activity.getString(
                                                                               R.string.story_response_error),
                                                                           loginResponse
                                                                               .getMetaMessage());
                                                   }
                                               }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Receives the StoryLinkNotification that ApiManager holds under the requested id. It is
     * called only on the success path, and the value may be null if nothing is stored under that
     * id.
     */
    public interface NotificationHandler {
        void holdNotificationHandler(StoryLinkNotification notification);
    }

    /**
     * Fetches one push notification with GET SERVER_URL + /push-notification/ + notification_id.
     * The result is looked up by the id the caller passed, not by an id read from the response, so
     * the server's object must be stored under that same key.
     */
    public void getNotification(final Activity activity, final String notification_id, final NotificationHandler handler) {

        String strUrl = CoboApp.SERVER_URL + "/push-notification/" + notification_id;

        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, strUrl, null,
                                               new Response.Listener<ApiResponse>() {
                                                   @Override
                                                   public void onResponse(final ApiResponse response) {
                                                       ApiManager.getInstance(activity).processResponseData(
                                                           response, new ApiManager.CompletionHandler() {
                                                               @Override
                                                               public void holdDataObjects() {
                                                                   try {
                                                                       if (response.getMetaCode().equals("RESP_OKAY")) {

                                                                           JSONObject dataObject = response.getData();

                                                                           // The cast expects a StoryLinkNotification under
                                                                           // this key. Whatever the lookup returns, including
                                                                           // null, goes to the handler unchanged.
                                                                           StoryLinkNotification storyLinkNotification = (StoryLinkNotification) ApiManager.getInstance(null).getObjectForKey(notification_id);

                                                                           // supp must exist even though its content is unused.
                                                                           // If it is missing, the JSONException skips the
                                                                           // handler call below.
                                                                           dataObject.getJSONObject("supp");
                                                                           handler.holdNotificationHandler(storyLinkNotification);
                                                                       } else {
                                                                           // On a non-OK code the alert is shown only with a
                                                                           // meta message, and the handler is not called.
                                                                           if (response.getMetaMessage() != null) {
                                                                               LoadingScreen
                                                                                   .getInstance(activity)
                                                                                   .close();
                                                                               AlertUtil
                                                                                   .showAlert(
                                                                                       activity,
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.connection_error),
                                                                                       activity
                                                                                           .getString(
                                                                                               R.string.we_cannot_access_contents_at_this_time));
                                                                           }
                                                                       }
                                                                   } catch (JSONException e) {
                                                                       e.printStackTrace();
                                                                   }
                                                               }
                                                           });
                                                   }
                                               },
                                               new Response.ErrorListener() {
                                                   @Override
                                                   public void onErrorResponse(VolleyError error) {
                                                       // Network errors close the loading screen and show
                                                       // an alert titled story_response_error with the
                                                       // server's meta message. No callback reaches the
                                                       // handler.
                                                       LoadingScreen.getInstance(activity).close();
                                                       String jsonString = "";
                                                       try {
                                                           if (error.networkResponse != null) {
                                                               jsonString = new String(
                                                                   error.networkResponse.data,
                                                                   "UTF-8");
                                                           }
                                                       } catch (UnsupportedEncodingException e) {
                                                           e.printStackTrace();
                                                       } catch (Exception e) {
                                                           AlertUtil
                                                               .showAlert(activity, activity
                                                                              .getString(
                                                                                  R.string.no_connection_error),
                                                                          "");
                                                       }

                                                       ApiResponse loginResponse =
                                                           new ApiResponse(jsonString);
                                                       AlertUtil.showAlert(activity,
                                                                           activity.getString(
                                                                               R.string.story_response_error),
                                                                           loginResponse
                                                                               .getMetaMessage());
                                                   }
                                               }
        );

        // As in every method here, the request is queued last and the method returns before any
        // listener runs.
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

}
