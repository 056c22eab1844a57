/*
 * Signs a user in by posting credentials to the server's /user/sign_in endpoint and routing the
 * answer back to the screen that asked. login builds the JSON body from the credentials, the
 * device id, an optional push token and an optional access token, stores the login key in the app
 * preferences and queues the request through ApiManager. When the reply arrives,
 * ApiManager.processResponseData handles it first and then calls holdDataObjects, which closes the
 * loading screen and branches on the meta code. RESP_CRET opens the subscribe screen, RESP_OKAY
 * notifies the calling context through LoginSuccessfulListener, and any other code that has a
 * message shows an alert that exits the activity. Network failures go to Util.volleyError and then
 * to the optional LoginFailListener.
 */
package com.sollavan.android.cobo.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.fragment.LoginFragment;
import com.sollavan.android.cobo.fragment.SubscribeFragment;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.DeviceID;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.LoadingScreen;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailLoginController {

    private static final String TAG = EmailLoginController.class.getName();

    /**
     * Called only from the Volley error path; a reply whose meta code is neither RESP_CRET nor
     * RESP_OKAY does not reach this listener.
     */
    public interface LoginFailListener { public void onLoginFail(); }
    /**
     * On RESP_OKAY the context given to login is cast to this interface, so that context must
     * implement it or the cast throws ClassCastException.
     */
    public interface LoginSuccessfulListener { public void loginSuccessful(); }

    /**
     * The type is compared with "email" and "fb". Any other value still sends the request, but it
     * skips storing the key and password and skips the analytics calls. The activity is used for
     * error alerts, and loginFailListener may be null.
     */
    public void login(
            final Context context,
            final String type,
            final String key,
            final String password,
            final String accessToken,
            final Activity activity,
            final LoginFailListener loginFailListener) {

        // Sets the static DeviceID.context before DeviceID.getID() is called further down, so the
        // most recent caller's context is the one held there.
        DeviceID.context = context;

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
            obj.put("key", key);
            obj.put("password", password);
            obj.put("device_type", "android");
            // This check is inside the try, so a null type throws a NullPointerException that the
            // catch below turns into an alert, and no request is sent.
            if (type.equals("email")){
                SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
                mPrefs.edit().putString("cookie_username", key).commit();
                CurrentUserHelper.getInstance().setPassword(password);
            }
            else if (type.equals("fb")){
                SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
                mPrefs.edit().putString("cookie_username", key).commit();
                // For Facebook logins the key itself, not the password, is handed to setPassword.
                CurrentUserHelper.getInstance().setPassword(key);
            }
            if (CurrentUserHelper.getInstance().getDeviceId() == null){

            }
            obj.put("device_id", DeviceID.getID());
            // push_token is added only when a channel id exists, and it joins the device id and
            // channel id with an underscore, for example abc and 42 give abc_42.
            if (CurrentUserHelper.getInstance().getChannelId() != null){
                obj.put("push_token", CurrentUserHelper.getInstance().getDeviceId() + "_" + CurrentUserHelper.getInstance().getChannelId());
            }
            if (accessToken!=null){
                obj.put("access_token", accessToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.showAlert(context, context.getString(R.string.login_error),context.getString(R.string.please_check_your_parameters));
            return;
        }

        String url = CoboApp.SERVER_URL+"/user/sign_in";

        ApiRequest apiRequest = new ApiRequest(
                Request.Method.POST,
                url,
                obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        System.out.println("login onResponse = " + response.getMetaCode());
                        // The User is looked up by id from ApiManager inside holdDataObjects,
                        // which runs after processResponseData has handled this reply.
                        ApiManager.getInstance(context).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                System.out.println("response = "+response.getMetaCode());
                                LoadingScreen loadingScreen = LoadingScreen.getInstance(context);
                                // getInstance can return null here, so the close is guarded; the
                                // screen is closed before any branch runs, including the failure
                                // branches.
                                if(loadingScreen != null){
                                    loadingScreen.close();
                                }
                                // The RESP_CRET branch records a registration event, overwrites
                                // cookie_username with the server's user_login and opens
                                // SubscribeFragment through the LoginFragment singleton.
                                if (response.getMetaCode().equals("RESP_CRET")){
                                    JSONObject data = response.getData();
                                    try {
                                        String token = data.getString("token");
                                        String userId = data.getJSONObject("user").getString("id");
                                        User loggedInUser = (User) ApiManager.getInstance(context).getObjectForKey(userId);
                                        // The current user and token are stored before the token
                                        // is checked, so an empty token is still saved; only the
                                        // analytics, preference and navigation steps wait for a
                                        // non-empty token.
                                        CurrentUserHelper.getInstance().setCurrentUser(loggedInUser);
                                        CurrentUserHelper.getInstance().setToken(token);
                                        if (token!=null && !token.isEmpty()){
                                            if (type.equals("email")){
                                                GoogleQA.getInstance().recordEvent("App Registration", "register", "By Email");
                                            }
                                            else if (type.equals("fb")){
                                                GoogleQA.getInstance().recordEvent("App Registration", "register", "By Facebook");
                                            }

                                            SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
                                            mPrefs.edit().putString("cookie_username", data.getJSONObject("user").getString("user_login")).commit();
                                            LoginFragment.getInstance().openFragment(SubscribeFragment.newInstance(),"subscribe");
                                        }else {
                                            Log.w(TAG, "API Login successfully, but no token is empty");
                                        }
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    }
                                }
                                else if (response.getMetaCode().equals("RESP_OKAY")){
                                    if (type.equals("email")){
                                        GoogleQA.getInstance().recordScreen("Email Login Success");
                                    }
                                    else if (type.equals("fb")){
                                        GoogleQA.getInstance().recordScreen("Facebook Login");
                                    }
                                    JSONObject data = response.getData();
                                    try {
                                        String token = data.getString("token");
                                        String userId = data.getJSONObject("user").getString("id");
                                        User loggedInUser = (User) ApiManager.getInstance(context).getObjectForKey(userId);
                                        CurrentUserHelper.getInstance().setCurrentUser(loggedInUser);
                                        CurrentUserHelper.getInstance().setToken(token);

                                        SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
                                        mPrefs.edit().putString("cookie_username", data.getJSONObject("user").getString("user_login")).commit();
                                        if (token!=null && !token.isEmpty()){
                                            loggedInSuccessful((EmailLoginController.LoginSuccessfulListener) context, token);
                                        }else {
                                            Log.w(TAG, "API Login successfully, but no token is empty");
                                        }
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    }

                                }
                                else if (response.getMetaMessage() != null) {
                                    AlertUtil.showAlertWithActivityExit(activity,response.getMetaCode(),response.getMetaMessage());
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.volleyError(error,activity);
                        // The fail listener is optional and runs after Util.volleyError has
                        // reported the error.
                        if(null != loginFailListener) {
                            loginFailListener.onLoginFail();
                        }
                    }
                }
        );
        ApiManager.getInstance(context).addToRequestQueue(apiRequest);
    }

    /**
     * Forwards to the listener's loginSuccessful callback.
     */
    public void loggedInSuccessful(EmailLoginController.LoginSuccessfulListener loginSuccessfulListener, String accessToken ) {
        loginSuccessfulListener.loginSuccessful();
    }
}
