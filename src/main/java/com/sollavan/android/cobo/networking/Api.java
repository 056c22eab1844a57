/*
 * Wraps the app's backend and WordPress endpoints as one-call methods. Each method builds a URL
 * from CoboApp.SERVER_URL or CoboApp.WORDPRESS_SERVER_URL plus path and query pieces, pairs a JSON
 * body with a success listener and an error listener in an ApiRequest, and queues it through
 * ApiManager.getInstance(activity).addToRequestQueue. Most success listeners pass the ApiResponse
 * to ApiManager.processResponseData and branch inside the CompletionHandler.holdDataObjects they
 * hand it; hashtagSuggestions, getRelatedObject and reddot branch directly in onResponse instead.
 * Results reach the caller through an ApiCallback whose default methods all throw, so callers
 * override whichever methods their call invokes. Api keeps no per-call state of its own; shared
 * state lives in ApiManager, CurrentUserHelper and the CoboApp preferences.
 */
package com.sollavan.android.cobo.networking;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.ForceUpdateActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.util.Version;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    /**
     * Fully qualified class name, used as the log tag by ApiErrorCallback when it logs a Volley
     * error that has no network response.
     */
    private static final String TAG = Api.class.getName();
    /**
     * Lazily created single instance. Api has no instance fields, so every caller effectively
     * shares the same stateless request builder.
     */
    private static Api sInstance;

    /**
     * Synchronized so that two threads calling this before the first instance exists still end up
     * with one Api object rather than two.
     */
    public static synchronized Api getInstance() {
        if (sInstance == null) {
            sInstance = new Api();
        }
        return sInstance;
    }

    /**
     * Sends the old, new and repeated password in a PUT and reports back through the callback. A
     * success that carries a token ends in onResultReturnID(token). Every other outcome ends in
     * onFailWithErrMsg with an internal code, so a callback here must override both methods. One
     * exception is a failed response with a null meta message, which reaches no callback at all.
     */
    public void changePassword(final Activity activity, String oldPw, String newPw, String confirmPw, final ApiCallback callback) {
        String url = CoboApp.SERVER_URL + "/me/password";

        // The three fields are sent exactly as given; any comparison of new and repeated password
        // is left to the server, which reports a mismatch through the meta code and message.
        JSONObject obj = new JSONObject();
        try {
            obj.put("old_password", oldPw);
            obj.put("new_password", newPw);
            obj.put("repeat_password", confirmPw);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // PUT to /me/password with the JSON body; the response is delivered to the listener below,
        // and transport errors go to the ErrorListener.
        ApiRequest apiRequest = new ApiRequest(Request.Method.PUT, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                // Meta code and message are read before branching so that both the
                                // token-less success path and the failure path can pass the
                                // server's own code and text to the callback.
                                String code = response.getMetaCode();
                                String message = response.getMetaMessage();
                                if (response.isSuccessApiResponse()) {
                                    JSONObject dataArr = response.getData();
                                    // Starts empty so that a data object without a "token" key
                                    // (getString throws JSONException, which is caught) leaves it
                                    // "" and falls into the SuccessResponseWithoutToken branch
                                    // below.
                                    String newToken = "";
                                    try {
                                        newToken = dataArr.getString("token");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Example: data {"token":"abc"} gives onResultReturnID("abc");
                                    // data {} gives
                                    // onFailWithErrMsg("SuccessResponseWithoutToken", code,
                                    // message).
                                    if (!newToken.isEmpty()) {
                                        if (callback != null) {
                                            callback.onResultReturnID(newToken);
                                        }
                                    }else{
                                        if (callback != null) {
                                            // Success response without token
                                            callback.onFailWithErrMsg("SuccessResponseWithoutToken", code, message);
                                        }

                                    }

                                } else {
                                    // A failed response is reported only when the server sent a
                                    // meta message; with a null message the callback is never
                                    // called and the caller's UI is left as it was.
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, pass the message from server to the callback
                                        if(callback != null){
                                            callback.onFailWithErrMsg("FailApiResponse", code, message);
                                        }
                                    }
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //VolleyError, also VolleyError network issue
                        LoadingScreen.getInstance(activity).close();
                        // Both values are overwritten right away by the Util helpers, which derive
                        // a code and text from the Volley error so that network failures reach the
                        // callback in the same three-argument shape as server failures.
                        String errorCode = "";
                        String errorMessage = "";
                        // Reported with the same "FailApiResponse" internal code as a server-side
                        // failure, so the caller cannot tell the two apart by that first argument
                        // alone.
                        errorCode = Util.getInstance().getErrorCodeFromVolleyError(error);
                        errorMessage = Util.getInstance().getErrorMsgFromVolleyError(error);
                        if(callback != null){
                            callback.onFailWithErrMsg("FailApiResponse", errorCode, errorMessage);
                        }
                    }
                }
        );

        // Queuing is the last step; nothing after this line waits for the response, so the method
        // returns before any callback fires.
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * DELETE /collectable/{id}. The callback is called without a null check on success, so it must
     * be non-null and override onSuccess. A failed response with a meta message closes the loading
     * screen and shows the generic connection alert instead of calling back.
     */
    public void deleteCollectable(final Activity activity, Collectable collectable, final ApiCallback callback){
        JSONObject obj = new JSONObject();
        // The collectable's id is concatenated directly into the path, so collectable must be
        // non-null and its id should already be path-safe.
        String url = CoboApp.SERVER_URL + "/collectable/" + collectable.id;
        ApiRequest apiRequest = new ApiRequest(Request.Method.DELETE, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if(response.isSuccessApiResponse()){
                                    callback.onSuccess();
                                }
                                else{
                                    // The alert is tied to a non-null meta message; a failure
                                    // without a message produces neither an alert nor a callback.
                                    if(response.getMetaMessage()!=null){
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // All transport-level failures are handed to Util.volleyError with the
                        // activity; the callback is not told about them.
                        Util.volleyError(error, activity);
                    }
                }

        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * GET /me/setting and hands the "setting" object from the data section to
     * onResultReturnJsonObject.
     */
    public void getProfileSetting(final Activity activity, final ApiCallback callback){
        JSONObject obj = new JSONObject();
        String url = CoboApp.SERVER_URL + "/me/setting";
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if (response.isSuccessApiResponse()) {
                                    // optJSONObject returns null instead of throwing when
                                    // "setting" is missing or not an object, so the callback must
                                    // accept a null argument.
                                    JSONObject setting = response.getData().optJSONObject("setting");
                                    if (callback != null) {
                                        callback.onResultReturnJsonObject(setting);
                                    }
                                } else {
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }
                            }
                        });
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.volleyError(error, activity);
                    }
                }

        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * PUT /me/profile with the caller-built body. On success the profile id from the response is
     * used to fetch a User from ApiManager and make it the current user before onSuccess runs. The
     * error listener singles out one server code for its own alert and sends every other error to
     * Util.volleyError.
     */
    public void updateProfile(final Activity activity, final JSONObject obj, String imgString, boolean isProPic, final ApiCallback callback){
        String url = CoboApp.SERVER_URL + "/me/profile";
        ApiRequest apiRequest = new ApiRequest(Request.Method.PUT, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if (response.isSuccessApiResponse()) {
                                    JSONObject dataArr = response.getData();
                                    try {
                                        // getJSONObject and getString throw when "profile" or its
                                        // "id" is missing; the catch below then skips both the
                                        // current-user update and onSuccess.
                                        JSONObject profileObj = dataArr.getJSONObject("profile");
                                        String profileID = profileObj.getString("id");
                                        // The User is fetched from ApiManager by the profile id
                                        // and cast; the cast assumes the object stored under that
                                        // key is a User, and a null lookup result would be stored
                                        // as the current user.
                                        User user = (User) ApiManager.getInstance(activity).getObjectForKey(profileID);
                                        CurrentUserHelper.getInstance().setCurrentUser(user);
                                        if (callback != null) {
                                            callback.onSuccess();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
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
                        // Stays true unless the error body is recognised below, so any error that
                        // cannot be parsed falls back to the general Volley error handling.
                        boolean showGeneralAlert = true;
                        String errorJson = "";
                        // The raw HTTP body is only available when Volley received a response;
                        // timeouts and connection failures leave networkResponse null and
                        // errorJson stays "".
                        try {
                            if (error.networkResponse != null) {
                                errorJson = new String(error.networkResponse.data, "UTF-8");
                            }
                        } catch (UnsupportedEncodingException e) {
                            //UTF-8 is predefined in Android and JSON is in UTF-8 so this Exception should not happen
                            e.printStackTrace();
                        }
                        // Parses {"meta":{"code":...,"message":...}} from the body. An empty or
                        // non-JSON body makes the JSONObject constructor throw, which is caught,
                        // so showGeneralAlert stays true.
                        try {
                            JSONObject metaJsonObj = new JSONObject(errorJson);
                            metaJsonObj = metaJsonObj.getJSONObject("meta");
                            String errorCode = metaJsonObj.getString("code");
                            // Example: body {"meta":{"code":"UGET_0002","message":"..."}} shows
                            // that code as the alert title and the server message as its text, and
                            // suppresses the general alert; any other code falls through to
                            // Util.volleyError.
                            if(errorCode.equals("UGET_0002")){
                                AlertUtil.showAlert(activity, errorCode, metaJsonObj.getString("message"));
                                showGeneralAlert = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Exactly one of the two alerts is shown per error: the specific one above
                        // or the general one here.
                        if(showGeneralAlert)
                            Util.volleyError(error, activity);
                    }
                }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * PUT /me/setting with the caller-built body and calls onSuccess on a successful response; the
     * data section of the reply is not passed on.
     */
    public void updateSettings(final Activity activity, final JSONObject obj, final ApiCallback callback){
        String url = CoboApp.SERVER_URL + "/me/setting";
        ApiRequest apiRequest = new ApiRequest(Request.Method.PUT, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if (response.isSuccessApiResponse()) {
                                    JSONObject dataArr = response.getData();
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else {
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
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
                }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * POST to /collector/founding_members/follow with the caller-built body; only success or
     * failure matters here, and success calls onSuccess.
     */
    public void batchFollow(final Activity activity, final JSONObject obj, final ApiCallback callback){
        String url = CoboApp.SERVER_URL + "/collector/founding_members/follow";
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if (response.isSuccessApiResponse()) {
                                    JSONObject dataArr = response.getData();
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else {
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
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
        }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * GET /app/info, then reads the force-update configuration from data.info.configs and, when
     * forced and the installed version is lower than the configured one, opens
     * ForceUpdateActivity. onSuccess runs after that check whether or not the update screen was
     * started. Failed responses and transport errors produce no callback and no alert here.
     */
    public void checkUpdate(final Activity activity, final ApiCallback callback){
        JSONObject obj = new JSONObject();
        String url = CoboApp.SERVER_URL + "/app/info";
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if (response.isSuccessApiResponse()) {
                                    JSONObject dataArr = response.getData();
                                    try {
                                        JSONObject info = dataArr.getJSONObject("info");
                                        JSONObject configs = info.getJSONObject("configs");

                                        // The stored language preference selects the message
                                        // variant; an unset preference gives "" and so the plain
                                        // message key.
                                        SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
                                        String language = mPrefs.getString("language", "");
                                        // Example: language "en" becomes "EN", so the message is
                                        // read from configs.appForceUpdateMsgEN; an empty language
                                        // reads configs.appForceUpdateMsg.
                                        language = language.toUpperCase();

                                        // Each config entry is an object with a "value" field.
                                        // getJSONObject throws when an entry is missing, which
                                        // skips the rest, including onSuccess, through the
                                        // JSONException catch below; a present entry without
                                        // "value" falls back to the opt default.
                                        boolean appForceUpdate = configs.getJSONObject("appForceUpdate").optBoolean("value", false);
                                        String appForceUpdateMsg = configs.getJSONObject("appForceUpdateMsg"+language).optString("value", "");
                                        String appAndroidVersion = configs.getJSONObject("appAndroidVersion").optString("value", "");
                                        String appAndroidUpdateUrl = configs.getJSONObject("appAndroidUpdateUrl").optString("value", "");

                                        //get current apk version
                                        String currentAPKVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                                        // The version check runs only when the server flags the
                                        // update as forced; otherwise the installed and configured
                                        // versions are never compared.
                                        if(appForceUpdate){
                                            Version currentVersion = new Version(currentAPKVersion);
                                            Version targetVersion = new Version(appAndroidVersion);

                                            // Only a compareTo result of exactly -1 is treated as
                                            // "installed version is older". Equal or newer
                                            // versions start nothing.
                                            if( currentVersion.compareTo(targetVersion) == -1){
                                                //current version is smaller than target version
                                                //force update
                                                Intent i = new Intent(activity, ForceUpdateActivity.class);
                                                // The message and download URL are passed as the
                                                // "msg" and "url" extras that ForceUpdateActivity is
                                                // started with.
                                                i.putExtra("msg" , appForceUpdateMsg);
                                                i.putExtra("url", appAndroidUpdateUrl);
                                                activity.startActivity(i);
                                            }
                                        }
                                        // Reached after any force-update redirect, so the caller
                                        // continues its own flow even while the update screen is
                                        // being opened.
                                        if (callback != null) {
                                            callback.onSuccess();
                                        }
                                    } catch (JSONException e) {
                                        // Thrown when a configs entry is missing; the callback is
                                        // then never called.
                                        e.printStackTrace();
                                    } catch (PackageManager.NameNotFoundException e) {
                                        // Thrown when the package manager cannot find this app's
                                        // own package name; this also skips the callback.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * GET /me/profile. On success the returned profile id selects the User held by ApiManager,
     * which becomes the current user before onSuccess; this matches the success path of
     * updateProfile.
     */
    public void meProfile(final Activity activity, final ApiCallback callback){
        JSONObject obj = new JSONObject();

        String url = CoboApp.SERVER_URL + "/me/profile";
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url,
                obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if (response.isSuccessApiResponse()) {
                                    JSONObject dataArr = response.getData();
                                    try {
                                        // A missing "profile" object or "id" throws JSONException,
                                        // caught below, and leaves the current user and callback
                                        // untouched.
                                        JSONObject profileObj = dataArr.getJSONObject("profile");
                                        String profileID = profileObj.getString("id");
                                        User user = (User) ApiManager.getInstance(activity).getObjectForKey(profileID);
                                        CurrentUserHelper.getInstance().setCurrentUser(user);
                                        if (callback != null) {
                                            callback.onSuccess();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                                else{
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //VolleyError, also VolleyError network issue
                        Util.volleyError(error, activity);
                    }
                }

        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * GET /collector/{userID}/reddoted with a count and optional paging reference and object type;
     * the "reddots" array and the next paging reference go to onResultReturnJSONArrayWithNextRef.
     */
    public void getReddottedList(final Activity activity, String userID,  int count, String objectType, final ApiCallback callback, String reference){
        JSONObject obj = new JSONObject();

        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("count", String.valueOf(count));

        // Hashtable rejects null values with a NullPointerException, so optional parameters are
        // added only when present.
        if(reference != null){
            parameters.put("reference", reference);
        }
        if(objectType!= null){
            parameters.put("object_type", objectType);
        }

        String getParamStr = Util.addGetParam(parameters);

        // The query string from Util.addGetParam is appended directly after the path segment.
        String url = CoboApp.SERVER_URL + "/collector/"+ userID +"/reddoted"+getParamStr;

        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url,
                obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if (response.isSuccessApiResponse()) {

                                    JSONObject dataArr = response.getData();
                                    JSONArray reddotsArray=dataArr.optJSONArray("reddots");
                                    JSONObject supp = response.getSupp();
                                    // next_reference is read from the supp section; a null result,
                                    // per the default argument, lets the caller treat paging as
                                    // finished.
                                    String nextRef = Util.optStringWithNull(supp, "next_reference", null);
                                    if(callback != null){
                                        callback.onResultReturnJSONArrayWithNextRef(reddotsArray, nextRef);
                                    }
                                }
                                else{
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //VolleyError, also VolleyError network issue
                        Util.volleyError(error, activity);
                    }
                }

        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Clears the "ibeaconOnOffForce" preference, shows the loading screen and POSTs
     * /user/sign_out. Util.logout runs whether the server accepts, rejects or never answers the
     * request, so the local session is always ended once a response or error arrives.
     */
    public void logout(final Activity activity){

        SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
        // commit writes the preference synchronously, so the flag is already false before the
        // network request is even queued.
        mPrefs.edit().putBoolean("ibeaconOnOffForce", false).commit();

        JSONObject obj = new JSONObject();
        // Shown here and closed in the response handler; the error path relies on Util.volleyError
        // and Util.logout for any further UI change.
        LoadingScreen.getInstance(activity).show(activity);

        String url = CoboApp.SERVER_URL + "/user/sign_out";
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {

                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                // Closed first so that neither the success path nor the failure
                                // alert leaves the loading screen on top.
                                LoadingScreen.getInstance(activity).close();

                                // The server outcome only changes whether a failure alert is
                                // shown; both branches end in Util.logout.
                                if(response.isSuccessApiResponse()){
                                    //Success Api Response
                                    Util.logout(activity);
                                }
                                else{
                                    if (response.getMetaMessage() != null) {
                                        //Show Alert if the logout request failed
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), "Sorry, we cannot logout...");
                                    }
                                    // Called even after a failed sign-out, so the user is signed
                                    // out locally regardless of the server's answer.
                                    Util.logout(activity);
                                }
                            }
                        });

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //VolleyError, also VolleyError e.g.network issue
                        Util.volleyError(error, activity);
                        // Runs after the Volley error is shown, so a network failure still ends
                        // the local session.
                        Util.logout(activity);
                    }
                }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Shortcut for the current user's collections, using "me" as the collector id and the default
     * page sizes.
     */
    public void getCollectionList(Activity activity, final ApiCallback callback){
        getCollectionList(activity, "me", callback);
    }

    /**
     * Fixes both page sizes at 10 before delegating to the four-size overload, which in turn
     * passes an empty last collection id.
     */
    public void getCollectionList(Activity activity, String collectorHashID, final ApiCallback callback){
        final int maxCollectable = 10;
        final int maxCollection = 10;
        getCollectionList(activity, collectorHashID, maxCollectable, maxCollection, callback);
    }

    /**
     * GET of a collector's collectables, switching between /me and /collector/{id}. The data
     * section and next paging reference go to onResultReturnJSONObjectWithNextRef.
     */
    public void getUserCollectionList(Activity activity, String userID, String reference, final ApiCallback callback){
        JSONObject obj = new JSONObject();
        // "me" if in own profile, userID if in others profile
        String urlPath = "";
        // A null id, the literal string "null", or the signed-in user's own id all resolve to /me;
        // any other id uses /collector/{id}.
        if (userID != null && !userID.equals("null") && !userID.equals(CurrentUserHelper.getInstance().getUserId())) {
            urlPath = "/collector/" + userID;
        } else {
            urlPath = "/me";
        }
        String param = "";
        try {
            // The reference is put both in the JSON body and in the query string. Example: own
            // profile with reference "r1" gives SERVER_URL + "/me/collectables?reference=r1". The
            // reference is appended without URL encoding.
            if (reference != null) {
                obj.put("reference", reference);
                param = "?reference=" + reference;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no reference the param stays "" and the URL ends at /collectables.
        String url = CoboApp.SERVER_URL + urlPath + "/collectables" + param;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url,
                obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if (response.isSuccessApiResponse()) {
                                    JSONObject dataArr = response.getData();
                                    JSONObject supp = response.getSupp();
                                    String nextRef = Util.optStringWithNull(supp, "next_reference", null);
                                    if (callback != null) {
                                        callback.onResultReturnJSONObjectWithNextRef(dataArr, nextRef);
                                    }
                                } else {
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //VolleyError, also VolleyError network issue
                        Util.volleyError(error, activity);
                    }
                }

        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Requests the first page by passing an empty last collection id.
     */
    public void getCollectionList(final Activity activity, String collectorHashID, int maxCollectable, int maxCollection, final ApiCallback callback){
        getCollectionList(activity, collectorHashID, maxCollectable, maxCollection, "", callback);
    }

    /**
     * GET /collection/list/{collector}/{maxCollectable}/{maxCollection}/{lastCollectionID}; the
     * data and supp sections are handed back unprocessed through onResultReturnDataWithSupp.
     */
    public void getCollectionList(final Activity activity, String collectorHashID, int maxCollectable, int maxCollection, String lastCollectionID, final ApiCallback callback){
        JSONObject obj = new JSONObject();

        // A null or empty collector id falls back to "me", so this overload always addresses some
        // collector.
        if(null == collectorHashID || collectorHashID.isEmpty()){
            collectorHashID = "me";
        }

        // Zero is treated as "use the default" of 10 for both sizes; negative values are passed
        // through unchanged.
        if(0 == maxCollectable)
            maxCollectable = 10;

        if(0 == maxCollection)
            maxCollection = 10;

        // Example: null collector, sizes 0 and 5, last id "" gives SERVER_URL +
        // "/collection/list/me/10/5/", the trailing slash coming from the empty last id.
        String url = CoboApp.SERVER_URL + "/collection/list/"+collectorHashID+"/"+maxCollectable+"/"+maxCollection+"/"+lastCollectionID;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url,
                obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if(response.isSuccessApiResponse()){
                                    if(callback!=null){
                                        // The caller receives the raw data and supp objects and
                                        // does its own parsing and paging.
                                        callback.onResultReturnDataWithSupp(response.getData(), response.getSupp());

                                    }
                                }
                                else{
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.volleyError(error, activity);
                        //VolleyError, also VolleyError network issue
                    }
                }

        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Creates a collection without a description; the null description is left out of the request
     * body.
     */
    public void createCollection(Activity activity, String title, int privacy, final ApiCallback callback){
        createCollection(activity, title, null, privacy, callback);
    }

    /**
     * POST /collection/by_name with title, optional description and privacy. Same endpoint and
     * body as createCollection, but it reads the new id from data.collections.id instead of
     * data.id.
     */
    public void newCreateCollection(final Activity activity, String title, String description, int privacy,  final ApiCallback callback){
        JSONObject obj = new JSONObject();
        try {
            obj.put("title", title);
            // description is added only when non-null and non-empty, so an empty string and null
            // produce the same body.
            if(description != null && !description.isEmpty())
                obj.put("description", description);
            obj.put("privacy", privacy);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = CoboApp.SERVER_URL + "/collection/by_name";
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if (response.isSuccessApiResponse()) {
                                    JSONObject dataArr = response.getData();
                                    try {
                                        // Expects data to hold a "collections" object with an
                                        // "id"; if either is missing, JSONException is caught and
                                        // onResultReturnID is not called.
                                        String collectionID = dataArr.getJSONObject("collections").getString("id");
                                        if (callback != null) {
                                            callback.onResultReturnID(collectionID);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }
                            }
                        });

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.volleyError(error, activity);
                    }
                }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);

    }

    /**
     * POST /collection/by_name; on success the id is read from data.id and passed to
     * onResultReturnID.
     */
    public void createCollection(final Activity activity, String title, String description, int privacy, final ApiCallback callback){
        JSONObject obj = new JSONObject();
        try {
            obj.put("title", title);
            if(description != null && !description.isEmpty())
                obj.put("description", description);
            obj.put("privacy", privacy);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = CoboApp.SERVER_URL + "/collection/by_name";
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if (response.isSuccessApiResponse()) {
                                    JSONObject dataArr = response.getData();
                                    try {
                                        // If data has no "id" key the JSONException is caught and
                                        // the callback is never called.
                                        String collectionID = dataArr.getString("id");
                                        if (callback != null) {
                                            callback.onResultReturnID(collectionID);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }
                            }
                        });

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.volleyError(error, activity);
                    }
                }
        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);

    }


    /**
     * GET /hashtag/suggestions/{tag} and returns the "suggestions" array. The response goes
     * straight to the branching below without ApiManager.processResponseData.
     */
    public void hashtagSuggestions(final Activity activity, final String tag, final ApiCallback callback){
        JSONObject obj = new JSONObject();

        // Uri.encode percent-encodes the tag so that spaces, '#' or '/' in it cannot change the
        // path; example: "old coin" becomes "old%20coin".
        String url = CoboApp.SERVER_URL + "/hashtag/suggestions/" + Uri.encode(tag);
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        if (response.isSuccessApiResponse()) {
                            JSONObject data = response.getData();
                            // optJSONArray yields null when "suggestions" is missing, so the
                            // callback may receive null.
                            JSONArray jsonArray = data.optJSONArray("suggestions");
                            if (callback != null) {
                                callback.onResultReturnJSONArray(jsonArray);
                            }
                        }
                        else{
                            if (response.getMetaMessage() != null) {
                                //Fail Api Response, show a generic alert
                                LoadingScreen.getInstance(activity).close();
                                AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //VolleyError, also VolleyError e.g.network issue
                        Util.volleyError(error, activity);
                    }
                }

        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Defaults to 8 followings per page with no reference, i.e. the first page.
     */
    public void getMeFollowings(Activity activity, final ApiCallback callback){
        getMeFollowings(activity, 8, callback);
    }

    /**
     * First page of the current user's followings with a chosen page size.
     */
    public void getMeFollowings(Activity activity, int count, final ApiCallback callback){
        getMeFollowings(activity, count, callback, null);
    }

    /**
     * GET /me/followings with count and optional reference; the "ids" array and next reference go
     * to onResultReturnJSONArrayWithNextRef.
     */
    public void getMeFollowings(final Activity activity, int count, final ApiCallback callback, String reference){

        JSONObject obj = new JSONObject();
        Hashtable<String,String> parameters=new Hashtable<String,String>();
        parameters.put("count", String.valueOf(count));

        // Only a non-null reference is put in the Hashtable, which would throw on a null value;
        // absent means first page.
        if(reference != null){
            parameters.put("reference", reference);
        }

        String getParamStr = Util.addGetParam(parameters);
        String url = CoboApp.SERVER_URL + "/me/followings" + getParamStr;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                try {
                                    if(response.isSuccessApiResponse()){
                                        JSONObject dataArr = response.getData();
                                        // getJSONArray throws when "ids" is missing; the
                                        // surrounding catch then suppresses the callback.
                                        JSONArray followArr = dataArr.getJSONArray("ids");
                                        JSONObject supp = response.getSupp();
                                        String nextRef = Util.optStringWithNull(supp, "next_reference", null);
                                        if(callback!=null){
                                            callback.onResultReturnJSONArrayWithNextRef(followArr, nextRef);
                                        }
                                    } else {
                                        if (response.getMetaMessage() != null) {
                                            //Fail Api Response, show a generic alert
                                            LoadingScreen.getInstance(activity).close();
                                            AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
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
                        Util.volleyError(error, activity);
                    }
                }

        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * First page of 8 followings for the given collector.
     */
    public void getCollectorFollowings(final Activity activity, String collectorID, final ApiCallback callback){
        getCollectorFollowings(activity, collectorID, 8, callback);
    }

    /**
     * Uses the literal "me" as collector id, giving /collector/me/followings rather than
     * /me/followings.
     */
    public void getCollectorFollowings(Activity activity, int count, final ApiCallback callback){
        getCollectorFollowings(activity, "me", count, callback);
    }

    /**
     * First page, no reference, for the given collector and page size.
     */
    public void getCollectorFollowings(final Activity activity, String collectorID, int count, final ApiCallback callback){
        getCollectorFollowings(activity, collectorID, count, callback, null);
    }

    /**
     * GET /collector/{collectorID}/followings with count and optional reference; returns the "ids"
     * array and next reference through onResultReturnJSONArrayWithNextRef.
     */
    public void getCollectorFollowings(final Activity activity, String collectorID, int count, final ApiCallback callback, String reference){

        JSONObject obj = new JSONObject();
        Hashtable<String,String> parameters=new Hashtable<String,String>();
        parameters.put("count", String.valueOf(count));

        if(reference != null){
            parameters.put("reference", reference);
        }

        String getParamStr = Util.addGetParam(parameters);
        // collectorID is concatenated unencoded; example: "abc", count 8 gives
        // "/collector/abc/followings" followed by the query string from Util.addGetParam.
        String url = CoboApp.SERVER_URL + "/collector/" + collectorID + "/followings" + getParamStr;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                try {
                                    if(response.isSuccessApiResponse()){
                                        JSONObject dataArr = response.getData();
                                        JSONArray followArr = dataArr.getJSONArray("ids");

                                        JSONObject supp = response.getSupp();

                                        String nextRef = Util.optStringWithNull(supp, "next_reference", null);

                                        if(callback!=null){
                                            callback.onResultReturnJSONArrayWithNextRef(followArr, nextRef);
                                        }
                                    } else {
                                        if (response.getMetaMessage() != null) {
                                            //Fail Api Response, show a generic alert
                                            LoadingScreen.getInstance(activity).close();
                                            AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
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
                        //VolleyError, also VolleyError network issue
                        Util.volleyError(error, activity);
                    }
                }

        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);

    }

    /**
     * GET /collector/{id}/profile. Success calls onSuccess and every failure calls onFail, so the
     * callback must be non-null and override both; the profile data itself is not returned here.
     */
    public void getCollectorProfile(final Activity activity, String userHashedId, final ApiCallback callback){
        JSONObject obj = new JSONObject();
        // Every "w_" in the id is replaced with "u_" before use, both in the body and in the URL;
        // example: "w_12" becomes "u_12". A null id throws here.
        userHashedId = userHashedId.replace("w_", "u_");
        try{
            // put only fails on a null key or non-finite number, so the early return with an alert
            // is a guard rather than an expected path.
            obj.put("userHashedId", userHashedId);
        }catch (Exception e){
            e.printStackTrace();
            AlertUtil.showAlert(activity, "apiCollectorProfile", "Please check your parameters");
            return;
        }
        String url = CoboApp.SERVER_URL + "/collector/" + userHashedId + "/profile";
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                // The callback is null-checked on success but not on the two
                                // failure paths below.
                                if(response.isSuccessApiResponse()){
                                    if(callback!=null){
                                        callback.onSuccess();
                                    }
                                }
                                else{
                                    if (response.getMetaMessage() != null) {
                                        LoadingScreen.getInstance(activity).close();
                                    }
                                    // Called whether or not a meta message was present, so every
                                    // failed response reports onFail.
                                    callback.onFail();
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport errors show no alert here; the caller decides what to display.
                        callback.onFail();
                    }
                }
        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * First page of 8 followers for the given collector.
     */
    public void getCollectorFollowers(final Activity activity, String collectorID, final ApiCallback callback){
        getCollectorFollowers(activity, collectorID, 8, callback);
    }

    /**
     * First page, no reference, with the given page size.
     */
    public void getCollectorFollowers(final Activity activity, String collectorID, int count, final ApiCallback callback){
        getCollectorFollowers(activity, collectorID, count, callback, null);

    }

    /**
     * GET /collector/{collectorID}/followers with count and optional reference; the "ids" array
     * and next reference go to onResultReturnJSONArrayWithNextRef.
     */
    public void getCollectorFollowers(final Activity activity, String collectorID, int count, final ApiCallback callback, String reference){

        JSONObject obj = new JSONObject();
        Hashtable<String,String> parameters=new Hashtable<String,String>();
        parameters.put("count", String.valueOf(count));

        if(reference != null){
            parameters.put("reference", reference);
        }

        String getParamStr = Util.addGetParam(parameters);
        // Same query handling as getCollectorFollowings, only the last path segment differs.
        String url = CoboApp.SERVER_URL + "/collector/" + collectorID + "/followers" + getParamStr;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                try {
                                    if(response.isSuccessApiResponse()){
                                        JSONObject dataArr = response.getData();
                                        JSONArray followerArr = dataArr.getJSONArray("ids");

                                        JSONObject supp = response.getSupp();

                                        String nextRef = Util.optStringWithNull(supp, "next_reference", null);

                                        if(callback!=null) {
                                            callback.onResultReturnJSONArrayWithNextRef(followerArr, nextRef);
                                        }
                                    } else {
                                        if (response.getMetaMessage() != null) {
                                            //Fail Api Response, show a generic alert
                                            LoadingScreen.getInstance(activity).close();
                                            AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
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
                        //VolleyError, also VolleyError network issue
                        Util.volleyError(error, activity);
                    }
                }

        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * First page of 8 followers of the current user.
     */
    public void getMeFollowers(final Activity activity, final ApiCallback callback){
        getMeFollowers(activity, 8, callback);
    }

    /**
     * First page with the given page size.
     */
    public void getMeFollowers(Activity activity, int count, final ApiCallback callback){
        getMeFollowers(activity, count, callback, null);
    }

    /**
     * GET /me/followers with count and optional reference; returns the "ids" array and next
     * reference.
     */
    public void getMeFollowers(final Activity activity, int count, final ApiCallback callback, String reference){
        JSONObject obj = new JSONObject();

        Hashtable<String,String> parameters=new Hashtable<String,String>();
        parameters.put("count", String.valueOf(count));

        if(reference != null){
            parameters.put("reference", reference);
        }

        String getParamStr = Util.addGetParam(parameters);
        // Uses /me rather than /collector/me, unlike getCollectorFollowings(activity, count,
        // callback).
        String url = CoboApp.SERVER_URL + "/me/followers" + getParamStr;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url,
                obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {

                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                try {
                                    if(response.isSuccessApiResponse()){

                                        JSONObject dataArr = response.getData();
                                        JSONArray followerArr = dataArr.getJSONArray("ids");

                                        JSONObject supp = response.getSupp();
                                        String nextRef = Util.optStringWithNull(supp, "next_reference", null);

                                        if(callback!=null){
                                            callback.onResultReturnJSONArrayWithNextRef(followerArr, nextRef);
                                        }
                                    } else {
                                        if (response.getMetaMessage() != null) {
                                            //Fail Api Response, show a generic alert
                                            LoadingScreen.getInstance(activity).close();
                                            AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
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
                        Util.volleyError(error, activity);
                    }

                }

        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * GET /collectable/{id}; success only signals onSuccess, and any server or transport failure
     * shows the generic connection alert.
     */
    public void getCollectable(Activity activity, String id, final ApiCallback callback){
        JSONObject obj = new JSONObject();

        String url = CoboApp.SERVER_URL + "/collectable/"+ id;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if(response.isSuccessApiResponse()){
                                    if(callback != null){
                                        callback.onSuccess();
                                    }
                                }
                                else{
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike most methods here, transport errors are not passed to
                        // Util.volleyError; the loading screen is closed and the same generic
                        // alert as for a failed response is shown.
                        LoadingScreen.getInstance(activity).close();
                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                    }
                }

        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Queues two independent requests: a GET of the story from the WordPress server, whose success
     * calls onSuccess, and a view-count update whose outcome is not reported to the callback. Both
     * share the empty body object.
     */
    public void getStory(final Activity activity, String id, final ApiCallback callback){
        JSONObject obj = new JSONObject();

        // The id goes into the query as ?id=, unencoded.
        String url = CoboApp.WORDPRESS_SERVER_URL + "/story/?id="+ id;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if(response.isSuccessApiResponse()){
                                    if(callback != null){
                                        callback.onSuccess();
                                    }
                                }
                                else{
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.volleyError(error, activity);
                    }
                }

        );

        // The story request is queued before the view-count request; neither waits for the other.
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);

        // post view count
        String userID = CurrentUserHelper.getInstance().getCurrentUser().wpUserId;
        // Requires a current user with a non-null wpUserId. user_id carries the id as stored,
        // while the cookie is Util.md5 of the fixed prefix string joined to the id with "w_" and
        // "u_" removed; example: "w_42" sends user_id=w_42 and hashes the prefix plus "42".
        String urlViewCount = CoboApp.WORDPRESS_SERVER_URL + "/update_story_view_count/?post_id="+ id +"&user_id="+ userID +"&cookie=" + Util.md5("YOUR_WP_COOKIE_SECRET" + userID.replace("w_","").replace("u_",""));
        ApiRequest apiRequestViewCount = new ApiRequest(Request.Method.GET, urlViewCount, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if(response.isSuccessApiResponse()){
                                    if(callback != null){
                                    }
                                }
                                else{
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.volleyError(error, activity);
                    }
                }

        );

        // A failure of this second request can still show the generic alert or Util.volleyError
        // even when the story itself loaded.
        ApiManager.getInstance(activity).addToRequestQueue(apiRequestViewCount);
        // END of post view count
    }

    /**
     * GET /collection/{id} with count and optional reference; returns the collectables array of
     * the first returned collection through onResultReturnJSONArray.
     */
    public void getCollection(Activity activity, String id, int count, final ApiCallback callback, String reference){
        JSONObject obj = new JSONObject();

        Hashtable<String,String> parameters=new Hashtable<String,String>();
        parameters.put("count", String.valueOf(count));

        if(reference != null){
            parameters.put("reference", reference);
        }

        String getParamStr = Util.addGetParam(parameters);
        // The id is concatenated unencoded, followed directly by the Util.addGetParam query
        // string.
        String url = CoboApp.SERVER_URL + "/collection/"+ id + getParamStr;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                try {
                                    if(response.isSuccessApiResponse()){
                                        JSONObject dataArr = response.getData();
                                        JSONArray collectableIDs = dataArr.getJSONArray("collections");
                                        // Only element 0 of "collections" is read; an empty array
                                        // or a missing "collectables" throws JSONException, which
                                        // is caught, and no callback is made.
                                        collectableIDs = collectableIDs.getJSONObject(0).getJSONArray("collectables");

                                        if(callback!=null){
                                            callback.onResultReturnJSONArray(collectableIDs);
                                        }
                                    } else {
                                        if (response.getMetaMessage() != null) {
                                            //Fail Api Response, show a generic alert
                                            LoadingScreen.getInstance(activity).close();
                                            AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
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
                        Util.volleyError(error, activity);
                    }
                }

        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Fetches related items for a "Collectable" or a "Story" and hands data and supp back through
     * onResultReturnDataWithSupp. Transport errors go to errCallback when one is given, otherwise
     * to Util.volleyError.
     */
    public void getRelatedObject(final Activity activity, String type, String id, final ApiCallback callback, final ApiErrorCallback errCallback){

        String relatedType;
        // The type string must match exactly, including case; it selects the plural path segment
        // for the main server.
        if(type.equals("Collectable"))
            relatedType = "collectables";
        else if(type.equals("Story"))
            relatedType = "stories";
        else {
            // Thrown before any request is built, so an unknown type never reaches the network.
            throw new RuntimeException("getRelatedObject unknown type=" + type);
        }
        JSONObject obj = new JSONObject();

        String url = CoboApp.SERVER_URL + "/search_related_" + relatedType + "/" + id;

        // Stories replace the main-server URL entirely with the WordPress search, fixed at n=10
        // results; example: id "7" gives WORDPRESS_SERVER_URL +
        // "/search_related_content/?id=7&n=10".
        if(type.equals("Story")){
            url = CoboApp.WORDPRESS_SERVER_URL + "/search_related_content/?id=" + id + "&n=10";
        }
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        // Branches directly on the response without
                        // ApiManager.processResponseData.
                        if(response.isSuccessApiResponse()){
                            if(callback != null){
                                callback.onResultReturnDataWithSupp(response.getData(), response.getSupp());
                            }
                        }
                        else{
                            if (response.getMetaMessage() != null) {
                                //Fail Api Response, show a generic alert
                                LoadingScreen.getInstance(activity).close();
                                AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A supplied ApiErrorCallback takes over completely; Util.volleyError then
                        // shows nothing, and the caller reads the parsed code and message from the
                        // error callback's fields.
                        if(errCallback != null){
                            errCallback.onError(error);
                        }
                        else{
                            Util.volleyError(error, activity);
                        }

                    }
                }

        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Op 1 makes reddot send a POST, i.e. add the red dot.
     */
    public void createReddot(Activity activity, BaseModel.ReddotableObject item, final ApiCallback callback){
        reddot(activity, item, 1, callback);
    }

    /**
     * Posts a comment. Stories go to the WordPress create_comment endpoint as a form POST on an
     * AsyncTask; every other object type goes through Volley to /{objectType}/{id}/comment. Both
     * paths return the created "comment" object through onResultReturnJsonObject.
     */
    public void createComment(final Activity activity, final BaseModel baseItem, final String myComment, final ApiCallback callback){
        JSONObject obj = new JSONObject();
        // Fails only on a null key or non-finite number; the alert and early return stop before
        // any request is sent.
        try {
            obj.put("text", myComment);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.showAlert(activity, "create Comment", "Unknow Comment Error");
            return;
        }
        // The exact string "Story" selects the WordPress path; any other objectType uses the main
        // server.
        if(baseItem.objectType.equals("Story")){

            String userID = CurrentUserHelper.getInstance().getCurrentUser().wpUserId.replace("w_","").replace("u_","");
            JSONObject obj1 = new JSONObject();

            try {
                obj1.put("text", myComment);
                obj1.put("cookie", Util.md5("YOUR_WP_COOKIE_SECRET"+ userID));
                obj1.put("id", baseItem.id);
                Log.v("Create Comment", baseItem.id);
            } catch (Exception e){
                e.printStackTrace();
                AlertUtil.showAlert(activity, "create Comment", "Unknow Comment Error");
                return;
            }
            // Declared final so that the anonymous AsyncTask below can read it from its background
            // method.
            final String urlComment = CoboApp.WORDPRESS_SERVER_URL + "/create_comment/";
            Log.v("Create Comment", urlComment);
            // doInBackground runs off the UI thread and onPostExecute back on it, which is why the
            // alert and ApiManager handling happen only in onPostExecute.
            AsyncTask postCommentTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    // Read again on the background thread from CurrentUserHelper; the current user
                    // must still be set when the task runs.
                    String userID = CurrentUserHelper.getInstance().getCurrentUser().wpUserId.replace("w_","").replace("u_","");
                    HttpClient client = new DefaultHttpClient();
                    try {
                        // The fields text, cookie and id are sent as an
                        // application/x-www-form-urlencoded body in UTF-8, not as JSON.
                        HttpPost post = new HttpPost(urlComment);
                        List<NameValuePair> nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(new BasicNameValuePair("text", myComment));
                        nameValuePairs.add(new BasicNameValuePair("cookie", Util.md5("YOUR_WP_COOKIE_SECRET"+ userID)));
                        nameValuePairs.add(new BasicNameValuePair("id", baseItem.id));
                        post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                        HttpResponse response = client.execute(post);
                        // Only HTTP 200 is parsed into an ApiResponse; any other status, or a body
                        // that fails to convert, ends with null.
                        if (response.getStatusLine().getStatusCode() == 200){
                            try {
                                String results = EntityUtils.toString(response.getEntity());
                                ApiResponse apiResponse = new ApiResponse(results);
                                Log.v("Comment responds", results);
                                return apiResponse;

                            }catch (Exception e){
                                Log.v("Comment responds", e.toString());
                            }
                        }
                    }catch (Exception e){

                    } finally {
                        // Runs on every path, including exceptions and early returns, so the
                        // client's connections are released after each comment.
                        client.getConnectionManager().shutdown();
                    }
                    // null is the single failure signal that onPostExecute checks for.
                    return null;

                }

                @Override
                protected void onPostExecute(Object o) {
                    // A null result, whether from a network exception or a non-200 status, closes
                    // the loading screen and shows the generic alert.
                    if (o ==null)
                    {
                        LoadingScreen.getInstance(activity).close();
                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                    }
                    else
                    {
                        // From here the WordPress reply goes through
                        // ApiManager.processResponseData like the Volley responses.
                        final ApiResponse response = (ApiResponse) o;
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if(response.isSuccessApiResponse()){

                                    try {
                                        JSONObject comment = response.getData().getJSONObject("comment");
                                        if(callback!=null){
                                            callback.onResultReturnJsonObject(comment);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                                else{
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                    if(callback!=null){

                                    }
                                }
                            }
                        });
                    }
                    super.onPostExecute(o);
                }
            };
            postCommentTask.execute();

        }else {
            // Example: objectType "Collectable" and id "c1" give SERVER_URL +
            // "/Collectable/c1/comment"; the JSON body {"text": ...} built above is used only on
            // this path.
            String url = CoboApp.SERVER_URL + "/" + baseItem.objectType + "/" + baseItem.id + "/comment";
            ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj,
                    new Response.Listener<ApiResponse>() {
                        @Override
                        public void onResponse(final ApiResponse response) {
                            ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                                @Override
                                public void holdDataObjects() {
                                    if (response.isSuccessApiResponse()) {
                                        try {
                                            JSONObject comment = response.getData().getJSONObject("comment");
                                            if (callback != null) {
                                                callback.onResultReturnJsonObject(comment);
                                            }
                                        } catch (JSONException e) {

                                            e.printStackTrace();
                                        }

                                    } else {
                                        if (response.getMetaMessage() != null) {
                                            //Fail Api Response, show a generic alert
                                            LoadingScreen.getInstance(activity).close();
                                            AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                        }
                                        if (callback != null) {

                                        }
                                    }
                                }
                            });
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Util.volleyError(error, activity);
                            if (callback != null) {

                            }
                            LoadingScreen.getInstance(activity).close();
                        }
                    }

            );

            ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
        }
    }

    /**
     * Op 2 makes reddot send a DELETE, i.e. remove the red dot.
     */
    public void deleteReddot(Activity activity, BaseModel.ReddotableObject item, final ApiCallback callback){
        reddot(activity, item, 2, callback);
    }

    /**
     * Adds (op 1) or removes (op 2) a red dot. Stories go to the WordPress update_user_reddot
     * endpoint with action=like or action=unlike; other types go to /{objectType}/{id}/reddot.
     * Success calls onSuccess; failures and transport errors call onFail.
     */
    public void reddot(final Activity activity, BaseModel.ReddotableObject item, final int op, final ApiCallback callback){
        // The item must also be a BaseModel, since its objectType and id are read through this
        // cast.
        BaseModel baseItem = (BaseModel)item;

        JSONObject obj = new JSONObject();

        // Any op other than 1 or 2 throws before a request is built.
        int REQUEST_METHOD;
        if(op==1)
            REQUEST_METHOD = Request.Method.POST ;
        else if(op==2)
            REQUEST_METHOD = Request.Method.DELETE ;
        else {
            throw new RuntimeException("Red dot unspecified op="+op);
        }

        ApiRequest apiRequest;
        // The exact string "Story" selects the WordPress endpoint.
        if(((BaseModel)item).objectType.equals("Story")){
            // WordPress user id without the "w_" / "u_" prefix
            final String userID = CurrentUserHelper.getInstance().getCurrentUser().wpUserId.replace("w_","").replace("u_","");
            String url = "";

            // The HTTP method still follows op (POST or DELETE); the action query parameter is
            // what tells add from remove. user_id and the Util.md5 cookie input both use the id
            // with "w_" and "u_" removed.
            if(REQUEST_METHOD == Request.Method.POST)
                url = CoboApp.WORDPRESS_SERVER_URL + "/update_user_reddot/?post_id="+ baseItem.id +"&user_id="+ userID +"&action=like&cookie=" + Util.md5("YOUR_WP_COOKIE_SECRET" + userID);
            else
                url = CoboApp.WORDPRESS_SERVER_URL + "/update_user_reddot/?post_id="+ baseItem.id +"&user_id="+ userID +"&action=unlike&cookie=" + Util.md5("YOUR_WP_COOKIE_SECRET" + userID);

            // Unlike most methods here, the response is checked directly in onResponse without
            // ApiManager.processResponseData.
            apiRequest = new ApiRequest(REQUEST_METHOD, url, obj,
                    new Response.Listener<ApiResponse>() {
                        @Override
                        public void onResponse(final ApiResponse response) {
                            if (response.isSuccessApiResponse()) {
                                if(callback != null){
                                    callback.onSuccess();
                                }
                            }
                            else{
                                if (response.getMetaMessage() != null) {
                                    //Fail Api Response, show a generic alert
                                    LoadingScreen.getInstance(activity).close();
                                    AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                }
                                // onFail follows the alert, so the caller can restore its UI state
                                // after a rejected change.
                                if(callback != null){
                                    callback.onFail();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Util.volleyError(error, activity);
                            if(callback != null){
                                callback.onFail();
                            }
                        }
                    }

            );

        }
        else{
            // Example: objectType "Collectable", id "c1", op 2 sends DELETE to SERVER_URL +
            // "/Collectable/c1/reddot".
            String url = CoboApp.SERVER_URL + "/"+ baseItem.objectType +"/"+ baseItem.id +"/reddot";
            apiRequest = new ApiRequest(REQUEST_METHOD, url, obj,
                    new Response.Listener<ApiResponse>() {
                        @Override
                        public void onResponse(final ApiResponse response) {
                            if(response.isSuccessApiResponse()){
                                if(callback != null){
                                    callback.onSuccess();
                                }
                            }
                            else{
                                if (response.getMetaMessage() != null) {
                                    //Fail Api Response, show a generic alert
                                    LoadingScreen.getInstance(activity).close();
                                    AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                }
                                if(callback != null){
                                    callback.onFail();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Util.volleyError(error, activity);
                            if(callback != null){
                                callback.onFail();
                            }
                        }
                    }

            );

        }
        // Whichever branch built apiRequest, it is queued here once.
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * First page of reddotters, no reference.
     */
    public void listReddotters(Activity activity, final BaseModel.ReddotableObject item, int count, final ApiCallback callback){
        listReddotters(activity, item, count, callback, null);
    }

    /**
     * Reads objectType and id from the item, which must also be a BaseModel, and delegates to the
     * type/id overload.
     */
    public void listReddotters(Activity activity, final BaseModel.ReddotableObject item, int count, final ApiCallback callback, String reference){
        BaseModel baseItem = (BaseModel)item;

        listReddotters(activity, baseItem.objectType, baseItem.id, count, callback, reference);
    }

    /**
     * GET /collector/{id}/exhibitions/ with a filter, count and optional reference written
     * directly into the query; returns the "ids" array through onResultReturnJSONArray.
     */
    public void getExhibitionList(Activity activity, String id, String filter, int count, final ApiCallback callback, String reference){
        JSONObject obj = new JSONObject();
        // null or empty filter becomes "all", so the filter parameter is always sent.
        if (filter == null || filter.equals(""))
            filter = "all";

        // Example: id "abc", filter null, count 20 gives SERVER_URL +
        // "/collector/abc/exhibitions/?filter=all&count=20".
        String url = CoboApp.SERVER_URL + "/collector/" + id + "/exhibitions/?filter=" + filter + "&count=" + count;
        // An empty reference is treated like null and omitted, unlike the Hashtable-based methods,
        // which would send an empty value.
        if(reference != null && !reference.equals(""))
            url = url + "&reference=" + reference;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if(response.isSuccessApiResponse()){
                                    JSONObject data =  response.getData();
                                    JSONArray jsonArray = null;
                                    try {
                                        // A missing "ids" leaves jsonArray null; the callback is
                                        // still invoked and then receives null.
                                        jsonArray = data.getJSONArray("ids");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if(callback != null){
                                        callback.onResultReturnJSONArray(jsonArray);
                                    }
                                }
                                else{
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //VolleyError, also VolleyError e.g.network issue
                        Util.volleyError(error, activity);
                    }
                }
        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * GET /{itemType}/{itemID}/reddotters with count and optional reference; returns the "users"
     * array and next reference through onResultReturnJSONArrayWithNextRef.
     */
    public void listReddotters(Activity activity, String itemType, String itemID, int count, final ApiCallback callback, String reference){
        // count must be within 1 to 50 inclusive; example: 0 or 51 throws RuntimeException before
        // any request is built.
        if(count<1 || count>50)
            throw new RuntimeException("listReddotters count valid values is 1-50");
        
        JSONObject obj = new JSONObject();

        Hashtable<String,String> parameters=new Hashtable<String,String>();
        parameters.put("count", String.valueOf(count));

        if(reference != null){
            parameters.put("reference", reference);
        }

        String getParamStr = Util.addGetParam(parameters);

        // itemType and itemID are concatenated unencoded; example: "Collectable", "c1", count 10
        // gives "/Collectable/c1/reddotters" plus the query string.
        String url = CoboApp.SERVER_URL + "/"+ itemType +"/"+ itemID +"/reddotters" + getParamStr;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if(response.isSuccessApiResponse()){
                                    try {
                                        // A missing "users" array throws JSONException, which is
                                        // caught, and no callback is made.
                                        JSONArray reddottersArray = response.getData().getJSONArray("users");
                                        JSONObject supp = response.getSupp();
                                        String nextRef = Util.optStringWithNull(supp, "next_reference", null);
                                        if(callback != null){
                                            callback.onResultReturnJSONArrayWithNextRef(reddottersArray, nextRef);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else{
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.volleyError(error, activity);
                    }
                }

        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * GET /{objectType}/{id}/comments and returns the "comments" array. A failed response or
     * transport error calls onFail after any alert.
     */
    public void getComment(Activity activity, final BaseModel baseItem, int op, final ApiCallback callback){
        JSONObject obj = new JSONObject();
        // get list of comments
        String url = CoboApp.SERVER_URL + "/"+ baseItem.objectType +"/"+ baseItem.id +"/comments" ;
        // Uses the same objectType/id path scheme as the non-Story branch of createComment.
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if(response.isSuccessApiResponse()){
                                    try {
                                        JSONArray commentsArr = response.getData().getJSONArray("comments");
                                        if(callback != null){
                                            callback.onResultReturnJSONArray(commentsArr);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else{
                                    if (response.getMetaMessage() != null) {
                                        //Fail Api Response, show a generic alert
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                    // Called even when no alert was shown, so every failed
                                    // response reaches the caller.
                                    if(callback != null){
                                        callback.onFail();
                                    }
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //VolleyError, also VolleyError e.g.network issue
                        Util.volleyError(error, activity);
                        if(callback != null){
                            callback.onFail();
                        }
                    }
                }

        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * GET /collector/founding_members with count and optional reference; returns the "ids" array
     * and next reference through onResultReturnJSONArrayWithNextRef.
     */
    public void getFoundingMembers(Activity activity, int count, final ApiCallback callback, String reference){
        // Same 1 to 50 bound as listReddotters, checked before any request is built.
        if(count<1 || count>50)
            throw new RuntimeException("getFoundingMembers count valid values is 1-50");

        JSONObject obj = new JSONObject();

        Hashtable<String,String> parameters=new Hashtable<String,String>();
        parameters.put("count", String.valueOf(count));

        if(reference != null){
            parameters.put("reference", reference);
        }

        String getParamStr = Util.addGetParam(parameters);

        // The Util.addGetParam query string follows the path directly.
        String url = CoboApp.SERVER_URL + "/collector/founding_members"+ getParamStr;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {

                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                try {
                                    if(response.isSuccessApiResponse()){
                                        JSONObject dataArr = response.getData();
                                        JSONArray foundingMemberArr = dataArr.getJSONArray("ids");
                                        JSONObject supp = response.getSupp();
                                        String nextRef = Util.optStringWithNull(supp, "next_reference", null);
                                        if(callback!=null){
                                            callback.onResultReturnJSONArrayWithNextRef(foundingMemberArr, nextRef);
                                        }
                                    } else {
                                        if (response.getMetaMessage() != null) {
                                            //Fail Api Response, show a generic alert
                                            LoadingScreen.getInstance(activity).close();
                                            AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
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
                        // The error body is decoded as UTF-8 when Volley received one; otherwise
                        // it stays "".
                        String errorJson = "";
                        try {
                            if (error.networkResponse != null) {
                                errorJson = new String(error.networkResponse.data, "UTF-8");
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace(); //UTF-8 is predefined in Android
                        }
                        ApiResponse errorResponse = new ApiResponse(errorJson);
                        // Every transport error shows the same alert, built from the
                        // login_response_error and we_cannot_login_at_this_time strings, whatever
                        // the server sent.
                        AlertUtil.showAlert(activity, activity.getString(R.string.login_response_error), activity.getString(R.string.we_cannot_login_at_this_time));
                    }
                }

        );

        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Error handler for getRelatedObject that keeps the last error's raw body, meta code and meta
     * message in public fields for the caller to read after onError returns. Errors without an
     * HTTP response are only logged by type and leave the fields as they were.
     */
    public static class ApiErrorCallback implements ApiErrorCallbackInterface {
        /**
         * All three fields start as "" and are only overwritten when a response body arrives, so
         * values from an earlier error remain after a later error that has no body.
         */
        public String errorJson = "";
        public String errorCode = "";
        public String errorMessage = "";

        public ApiErrorCallback(){
        }

        @Override
        public void onError(VolleyError error) {
            // Volley sets networkResponse only when a server answered; timeouts and connection
            // failures arrive here with it null.
            if(error.networkResponse == null){
                // Order matters: in Volley, NoConnectionError is a subclass of NetworkError, so it
                // must be tested before NetworkError to get its own log line.
                if (error instanceof TimeoutError) {
                    Log.e(TAG, "Error network timeout");
                } else if (error instanceof NoConnectionError) {
                    Log.e(TAG, "No Connection Error");
                } else if (error instanceof AuthFailureError) {
                    Log.e(TAG, "Auth Failure Error");
                } else if (error instanceof ServerError) {
                    Log.e(TAG, "Server Error");
                } else if (error instanceof NetworkError) {
                    Log.e(TAG, "Network Error");
                } else if (error instanceof ParseError) {
                    Log.e(TAG, "Parse Error");
                }
            }
            else{
                // The body is decoded as UTF-8 before parsing, matching the decoding in
                // updateProfile.
                try {
                    errorJson = new String(error.networkResponse.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace(); //UTF-8 is predefined in Android
                }

                // Expects {"meta":{"code":...,"message":...}}. If "message" is missing, errorCode
                // is already updated while errorMessage keeps its previous value.
                JSONObject metaJsonObj = null;
                try {
                    metaJsonObj = new JSONObject(errorJson);
                    metaJsonObj = metaJsonObj.getJSONObject("meta");
                    errorCode = metaJsonObj.getString("code");
                    errorMessage = metaJsonObj.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Single-method contract that getRelatedObject calls in place of Util.volleyError when a
     * handler is supplied.
     */
    public interface ApiErrorCallbackInterface {
        public void onError(VolleyError error);
    }


    /**
     * Base class for result callbacks. Each method throws RuntimeException unless overridden, so a
     * subclass overrides exactly the methods its API call uses; an un-overridden method then fails
     * loudly instead of being silently ignored.
     */
    public static abstract class ApiCallback implements ApiCallbackInterface{
        /**
         * Used by changePassword (the new token) and the createCollection variants (the new id).
         */
        public void onResultReturnID(String idString){
            throw new RuntimeException("ApiCallback onResultReturnID not overrided");
        }
        /**
         * No method in Api calls this one.
         */
        public void onResultReturnJsonString(String jsonString){
            throw new RuntimeException("ApiCallback onResultReturnJsonString not overrided");
        }
        /**
         * Used by getProfileSetting and createComment; getProfileSetting may pass null.
         */
        public void onResultReturnJsonObject(JSONObject jsonObject){
            throw new RuntimeException("ApiCallback onResultReturnJsonObject not overrided");
        }
        /**
         * Used by hashtagSuggestions, getCollection, getExhibitionList and getComment; some of
         * these may pass null.
         */
        public void onResultReturnJSONArray(JSONArray jsonArray){
            throw new RuntimeException("ApiCallback onResultReturnJSONArray not overrided");
        }
        /**
         * Used by getCollectorProfile, reddot and getComment; getCollectorProfile calls it without
         * a null check on the callback.
         */
        public void onFail(){
            throw new RuntimeException("ApiCallback onFail not overrided");
        }
        /**
         * The plainest result signal, used by the calls that only need to report completion.
         */
        public void onSuccess(){
            throw new RuntimeException("ApiCallback onSuccess not overrided");
        }
        /**
         * Used only by changePassword; internalCode is "SuccessResponseWithoutToken" or
         * "FailApiResponse", followed by the server's or Volley's code and message.
         */
        public void onFailWithErrMsg(String internalCode, String serverCode, String serverMsg){
            throw new RuntimeException("ApiCallback onFailWithErrMsg not overrided");
        }
        //return data section and supp section from response for further use
        public void onResultReturnDataWithSupp(JSONObject data, JSONObject supp) {
            // Used by getCollectionList and getRelatedObject, which hand back both sections
            // unparsed.
            throw new RuntimeException("ApiCallback onResultReturnDataWithSupp not overrided");
        }
        /**
         * Used by getUserCollectionList; nextRef may be null.
         */
        public void onResultReturnJSONObjectWithNextRef(JSONObject jsonObject, String nextRef){
            throw new RuntimeException("ApiCallback onResultReturnJsonObjectWithNextRef not overrided");
        }
        /**
         * Used by the paged list calls; a null nextRef comes from Util.optStringWithNull when supp
         * has no next_reference.
         */
        public void onResultReturnJSONArrayWithNextRef(JSONArray jsonArray, String nextRef){
            throw new RuntimeException("ApiCallback onResultReturnJsonObjectWithNextRef not overrided");
        }
    }

    /**
     * Full set of result methods that ApiCallback implements with throwing defaults; each Api
     * method invokes only a subset of them.
     */
    public interface ApiCallbackInterface {
        public void onResultReturnID(String idString);
        public void onResultReturnJsonString(String jsonString);
        public void onResultReturnJsonObject(JSONObject jsonObject);
        public void onResultReturnJSONArray(JSONArray jsonArray);
        public void onFail();
        public void onSuccess();
        public void onFailWithErrMsg(String internalCode, String serverCode, String serverMsg);
        //return data section and supp section from response for further use
        public void onResultReturnDataWithSupp(JSONObject data, JSONObject supp);
        public void onResultReturnJSONObjectWithNextRef(JSONObject data, String nextRef);
        public void onResultReturnJSONArrayWithNextRef(JSONArray data, String nextRef);
    }

}
