/*
 * Posts the username and password as JSON to the story site's cookie endpoint through the shared
 * request queue. On a success reply whose data holds a cookie object, its domain, name and value
 * are written into the app prefs. On every path (success with a cookie, a reply without one, a
 * failure code, or a network error) the callback runs once, so the caller's sign-in flow continues
 * either way.
 */
package com.sollavan.android.cobo.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in to the story site (WORDPRESS_SERVER_URL) and keeps its login cookie in the prefs
 * (cookie_domain, cookie_name, cookie_value), for the in-app browser.
 */
public class CookieUtil {
    private static final String TAG = CookieUtil.class.getName();

    public interface Callback {
        void onSuccess();
    }

    /**
     * The sign-in goes on whether the cookie comes or not: without it the in-app browser is
     * simply not signed in.
     */
    public static void getWordpressCookie(String username, String password, Activity activity, final Callback callback) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("username", username);
            obj.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = CoboApp.WORDPRESS_SERVER_URL + "/generate_auth_cookie/";
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // getData returns an empty object rather than null, so this lookup cannot
                        // throw even for a non-JSON reply; cookie is null when the key is missing
                        // or is not an object.
                        JSONObject cookie = response.getData().optJSONObject("cookie");
                        if (response.isSuccessApiResponse() && cookie != null) {
                            SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
                            // commit writes synchronously, so the three values are stored before
                            // the callback below runs; a missing field is stored as an empty
                            // string.
                            mPrefs.edit()
                                    .putString("cookie_domain", cookie.optString("domain"))
                                    .putString("cookie_name", cookie.optString("name"))
                                    .putString("cookie_value", cookie.optString("value"))
                                    .commit();
                        }
                        callback.onSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request only logs; any cookie saved by an earlier sign-in is
                        // left as it was.
                        Log.w(TAG, "no story site cookie: " + error);
                        callback.onSuccess();
                    }
                });
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }
}
