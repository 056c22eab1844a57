/*
 * Fetches notifications from the server, either one by id or one page of the list, and delivers
 * them through NotificationResultHandler. Each response is passed to
 * ApiManager.processResponseData, and inside its callback the notification ids are resolved to
 * Notification objects with getObjectsForKeys. The list call also returns a next reference that
 * the caller can pass back to get the following page. Every failure path, whether a non-OK code, a
 * JSON parse error or a network error, ends in handler.notificationError.
 */
package com.sollavan.android.cobo.controller;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.Notification;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationController {
    private static final String TAG = NotificationController.class.getName();

    /**
     * notificationError carries no detail; it runs after any alert that the failing path shows.
     */
    public interface NotificationResultHandler {
        void holdNotificationObjects(ArrayList<Notification> object, String nextReference);
        void notificationError();
    }


    public void getSingleNotification(
    final Activity activity, final String notificationId,
        final NotificationResultHandler handler) {

        // notificationId "n3" requests SERVER_URL + "/notification/single/n3".
        String url = CoboApp.SERVER_URL + "/notification/single/" + notificationId;

        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, null,
            new Response.Listener<ApiResponse>() {
                @Override
                public void onResponse(final ApiResponse response) {
                    ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                        public void holdDataObjects() {
                            if (response.getMetaCode().equals("RESP_OKAY")) {
                                response.getData();

                                // As for single messages, the requested id is used as the only key
                                // rather than an id read from the body.
                                ArrayList<String> notiIds = new ArrayList<String>();
                                notiIds.add(notificationId);

                                ArrayList<Notification> notifications = ApiManager.getInstance(null).getObjectsForKeys(notiIds);
                                handler.holdNotificationObjects(notifications, null);
                            }
                            else {
                                // The alert depends on a meta message being present, but
                                // notificationError below runs either way.
                                if (response.getMetaMessage() != null) {
                                    LoadingScreen.getInstance(activity).close();
                                    AlertUtil.showAlert(activity,
                                        activity.getString(R.string.connection_error),
                                        activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                }
                                handler.notificationError();
                          }
                        }
                    });
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LoadingScreen.getInstance(activity).close();
                    String errorJson = "";
                    try{
                        if (error.networkResponse != null) {
                            errorJson = new String(error.networkResponse.data,"UTF-8");
                        }
                    }catch(UnsupportedEncodingException e){
                        e.printStackTrace();
                    }
                    ApiResponse loginResponse = new ApiResponse(errorJson);
                    AlertUtil.showAlert(activity,
                            activity.getString(R.string.login_response_error),
                            loginResponse.getMetaMessage());
                    // Unlike the list call, this error path shows an alert before reporting the
                    // error.
                    handler.notificationError();
                }
            }
        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);

    }


    public void getNotificationsWithReference(
        final Activity activity, final String referenceId, final NotificationResultHandler handler) {

        // Only null leaves out the query; "abc" gives "/notification/list/?reference=abc", and an
        // empty string gives a trailing "?reference=".
        String url = CoboApp.SERVER_URL + "/notification/list/" + (referenceId != null ? "?reference=" + referenceId : "");

        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, null,
            new Response.Listener<ApiResponse>() {
                @Override
                public void onResponse(final ApiResponse response) {
                    ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                          public void holdDataObjects() {
                              try {
                                  if (response.getMetaCode().equals("RESP_OKAY")) {

                                      JSONObject data = response.getData();
                                      JSONArray notificationDics = data.getJSONArray("notifications");

                                      ArrayList<String> notiIds = new ArrayList<String>();
                                      for (int i = 0; i < notificationDics.length(); i++) {
                                          notiIds.add(notificationDics.getJSONObject(i).getString("id"));
                                      }

                                      ArrayList<Notification> notifications = ApiManager.getInstance(null).getObjectsForKeys(notiIds);

                                      JSONObject supp = data.getJSONObject("supp");

                                      String nextReference;
                                      // An absent or JSON-null next_reference both give the
                                      // handler null.
                                      if(supp.isNull("next_reference"))
                                          nextReference = null;
                                      else {
                                          // Reached only when the key holds a non-null value, so
                                          // getString cannot fail on absence here.
                                          nextReference = supp.getString("next_reference");
                                      }

                                      handler.holdNotificationObjects(notifications, nextReference);
                                  }
                                  else {
                                      if (response.getMetaMessage() != null) {
                                          LoadingScreen.getInstance(activity).close();
                                          AlertUtil.showAlert(activity,
                                                  activity.getString(R.string.connection_error),
                                                  activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                      }
                                      handler.notificationError();
                                  }
                              } catch(JSONException e) {
                                  // A parse failure, for example no "notifications" array or no
                                  // "supp" object, is still reported to the handler so the caller
                                  // gets a result.
                                  e.printStackTrace();
                                  handler.notificationError();
                              }
                        }
                    });
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // This error path shows no alert; it closes the loading screen and only
                    // reports through notificationError.
                    LoadingScreen.getInstance(activity).close();
                    String errorJson = "";
                    try{
                        if (error.networkResponse != null) {
                            errorJson = new String(error.networkResponse.data,"UTF-8");
                        }
                    }catch(UnsupportedEncodingException e){
                        e.printStackTrace();
                    }
                    new ApiResponse(errorJson);
                    handler.notificationError();
                }
            }
        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);

    }

}
