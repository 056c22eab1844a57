/*
 * Signs a user up by email: register posts the sign-up details and, on a created response, stores
 * the returned user and token in CurrentUserHelper, saves the login name in the app preferences
 * and notifies a LoginSuccessfulListener through loggedInSuccessful. The entered key and password
 * are stored locally before the request is sent, so they stay stored whatever the outcome.
 * Failures show an alert, log a warning or print a stack trace, and the listener is called only on
 * the success path.
 */
package com.sollavan.android.cobo.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.DeviceID;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterController {

    private static final String TAG = RegisterController.class.getName();

    /**
     * Called once sign-up has stored the current user and token.
     */
    public interface LoginSuccessfulListener {
        void loginSuccessful();
    }

    /**
     * Builds the sign-up JSON body, stores the credentials, then queues a POST to /user/sign_up;
     * if building the body fails, an alert is shown and nothing is sent.
     */
    public void register(final LoginSuccessfulListener listener, final Context context,
                         String firstName, String lastName,String key, String password, String deviceId,boolean receive_subscription_email) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("first_name", firstName);
            obj.put("last_name", lastName);
            obj.put("key", key);
            obj.put("password", password);
            // device_type and type are fixed, so this method signs up Android email accounts only.
            obj.put("device_type", "android");
            obj.put("type", "email");

            // Both null and the literal text "null" count as no device id, and the body then uses
            // DeviceID.getID() instead.
            if(deviceId!=null && !deviceId.equals("null")) {
                obj.put("device_id", deviceId);
            }else{
                obj.put("device_id",DeviceID.getID());
            }

            // commit writes the preference synchronously before the request is built; the key
            // saved here is replaced on success by the server's user_login.
            SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
            mPrefs.edit().putString("cookie_username",key).commit();
            CurrentUserHelper.getInstance().setPassword(password);
            obj.put("receive_subscription_email", receive_subscription_email);

        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.showAlert(
                    context,
                    context.getString(R.string.login_error),
                    context.getString(R.string.please_check_your_parameters));
            return;
        }

        String url = CoboApp.SERVER_URL + "/user/sign_up";

        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(context).processResponseData(response, new ApiManager.CompletionHandler() {
                            public void holdDataObjects() {
                                System.out.println("response = " + response.getMetaCode());
                                try {
                                    // Sign-up success is the meta code "RESP_CRET", not the
                                    // "RESP_OKAY" that the message and notification calls check.
                                    if (response.getMetaCode().equals("RESP_CRET")) {
                                        JSONObject data = response.getData();
                                        // getString throws JSONException when "token" is absent,
                                        // so the null check below guards only against an empty
                                        // string.
                                        String token = data.getString("token");
                                        if (token != null && !token.isEmpty()) {
                                            String userId = data.getJSONObject("user").getString("id");
                                            // The user is looked up by the id from data.user after
                                            // processResponseData; the cast assumes this key maps
                                            // to a User.
                                            User loggedInUser = (User)ApiManager.getInstance(context).getObjectForKey(userId);
                                            CurrentUserHelper.getInstance().setCurrentUser(loggedInUser);
                                            CurrentUserHelper.getInstance().setToken(token);

                                            SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
                                            mPrefs.edit().putString("cookie_username",data.getJSONObject("user").getString("user_login")).commit();
                                            GoogleQA.getInstance().recordScreen("Email Signup Success");
                                            loggedInSuccessful(listener, token);
                                        }
                                        else {
                                            // An empty token stores nothing and does not call the
                                            // listener.
                                            Log.w(TAG, "API Login successfully, but no token is empty");
                                        }
                                    }
                                    else if (response.getMetaMessage() != null) {
                                        // Here the server's meta code becomes the alert title and
                                        // its meta message the body.
                                        AlertUtil.showAlert(context,
                                                response.getMetaCode(), response.getMetaMessage());
                                    }
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The loading screen is closed only on this network-error path; the
                        // response listener above leaves it as it is.
                        LoadingScreen.getInstance(context).close();
                        System.out.println("On Error response = " + error);
                        String errorJson = "";
                        try{
                            if (error.networkResponse != null) {
                                errorJson = new String(error.networkResponse.data,"UTF-8");
                            }
                        }catch(UnsupportedEncodingException e){
                            e.printStackTrace();
                        }
                        ApiResponse loginResponse = new ApiResponse(errorJson);
                        AlertUtil.showAlert(context,
                                context.getString(R.string.login_response_error),
                                loginResponse.getMetaMessage());
                    }
                }
        );
        ApiManager.getInstance(context).addToRequestQueue(apiRequest);
    }


    /**
     * Passes control to listener.loginSuccessful; register calls it only after the current user,
     * token and preference are set.
     */
    public void loggedInSuccessful(final LoginSuccessfulListener listener,
                                   String accessToken) {

        listener.loginSuccessful();
    }
}
