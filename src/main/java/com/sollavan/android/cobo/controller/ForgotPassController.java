/*
 * Asks the server to send a password reset email by posting the address to /user/forgot. When the
 * reply passes through ApiManager.processResponseData as a success, reset shows a confirmation
 * alert and runs the caller's callback. Otherwise it shows the server's code and message. Network
 * errors close the loading screen and alert with the message parsed from the error body.
 */
package com.sollavan.android.cobo.controller;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.thread.RefreshRunnable;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class ForgotPassController {

    private static final String TAG = ForgotPassController.class.getName();

   /**
    * The callback runs only on a successful reply, after the confirmation alert is shown; failures
    * never call it.
    */
   public void reset(final Context context, String email, final RefreshRunnable.Callback callback) {
       JSONObject obj = new JSONObject();
        try {
            obj.put("email", email);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.showAlert(context, context.getString(R.string.login_error),context.getString(R.string.please_check_your_parameters));
            return;
        }

        String url = CoboApp.SERVER_URL+"/user/forgot";

        ApiRequest apiRequest = new ApiRequest(
                Request.Method.POST,
                url,
                obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(context).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                Log.v(TAG, "response = " + response.getRawResponse());
                                // Success is decided by isSuccessApiResponse rather than by
                                // matching a specific meta code as the other controllers do.
                                if (response.isSuccessApiResponse()) {
                                    JSONObject data = response.getData();
                                    AlertUtil.showAlert(context, "COBO",context.getString(R.string.password_send_email));
                                    callback.runCode();
                                } else if (response.getMetaMessage() != null) {
                                    // The server's meta code is used as the alert title, and
                                    // nothing is shown when the message is null.
                                    AlertUtil.showAlert(context,response.getMetaCode(),response.getMetaMessage());
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only this error path closes the loading screen. The body is decoded as
                        // UTF-8, and the empty string is parsed when there is no network response.
                        LoadingScreen.getInstance(context).close();
                        Log.v(TAG, "On Error response = "+error);
                        String errorJson = "";
                        try {
                            if(error.networkResponse != null){
                                errorJson = new String(error.networkResponse.data, "UTF-8");
                            }
                        } catch (UnsupportedEncodingException e2) {
                            e2.printStackTrace();
                        }
                        ApiResponse loginResponse = new ApiResponse(errorJson);
                        AlertUtil.showAlert(context,context.getString(R.string.login_response_error),loginResponse.getMetaMessage());
                    }
                }
        );
        ApiManager.getInstance(context).addToRequestQueue(apiRequest);
    }
}
