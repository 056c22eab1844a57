/*
 * Issues the messaging API calls: it fetches one message, a group's messages, the contact list and
 * recent contacts, creates a direct group and sends a message, and delivers results only through
 * the handler interfaces declared here, never as return values. Each method builds a URL (plus a
 * JSON body for the two POST calls) and queues an ApiRequest on the ApiManager for the activity.
 * When the response arrives, it is passed to ApiManager.processResponseData, and the callback
 * given there turns ids into model objects with getObjectsForKeys or getObjectForKey before
 * calling the handler. The ids come from the response, or from the requested id for a single
 * message. Every error listener here closes the shared LoadingScreen and shows an alert built from
 * the error body's meta message.
 */
package com.sollavan.android.cobo.controller;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.Message;
import com.sollavan.android.cobo.model.MessageGroup;
import com.sollavan.android.cobo.model.User;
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

/**
 * Has no state apart from TAG; each request's state lives in the final parameters that its
 * anonymous listeners capture, so one instance can issue several calls at once.
 */
public class MessageController {
    private static final String TAG = MessageController.class.getName();

    /**
     * Gets the resolved messages and the reference for the next page; getSingleMessage always
     * passes null as the reference.
     */
    public interface MessageResultHandler {
        void holdMessageResultObjects(ArrayList<Message> objects, String nextReference);
    }

    /**
     * Used by getContactListWithReference, which passes a paging reference, and by
     * createMessageGroupWithUsers, which passes a one-element list and a null reference.
     */
    public interface MessageGroupResultHandler {
        void holdMessageGroupResultObjects(ArrayList<MessageGroup> objects, String nextReference);
    }

    /**
     * Gets the single Message that the server created for sendMessageToGroup.
     */
    public interface SendMessageResultHandler {
        void holdSendMessageResultObjects(Message object);
    }

    /**
     * Gets the recent contacts as User objects; there is no paging reference for this call.
     */
    public interface RecentContactsHandler {
        void holdRecentContacts(ArrayList<User> users);
    }

    /*
    * Get the specified single message
    * @param activity
    * @param messageId message id
    * @param handler
    */
    public void getSingleMessage(final Activity activity, final String messageId, final MessageResultHandler handler) {

        // The id is appended as it is, so messageId "m7" requests SERVER_URL +
        // "/message/single/m7".
        String url = CoboApp.SERVER_URL + "/message/single/" + messageId;

        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, null,
            new Response.Listener<ApiResponse>() {
                @Override
                public void onResponse(final ApiResponse response) {
                    // The lookup is done inside the callback given to processResponseData, so it
                    // runs only once that call hands control back, not straight away in
                    // onResponse.
                    ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                        public void holdDataObjects() {
                            // Only the meta code "RESP_OKAY" counts as success; any other code
                            // with a null meta message does nothing, so the handler is not called
                            // and the loading screen stays open.
                            if (response.getMetaCode().equals("RESP_OKAY")) {
                                ArrayList<String> messageIds = new ArrayList<String>();
                                // The requested id is reused instead of being read from the
                                // response body, so the handler gets a list built from exactly
                                // this one key.
                                messageIds.add(messageId);
                                ArrayList<Message> objects = ApiManager.getInstance(null).getObjectsForKeys(messageIds);
                                handler.holdMessageResultObjects(objects, null);
                            }
                              else if (response.getMetaMessage() != null) {
                                // The loading screen is closed before the alert, and the alert
                                // text comes from fixed string resources rather than the server's
                                // meta message.
                                LoadingScreen.getInstance(activity).close();
                                AlertUtil.showAlert(activity,
                                        activity.getString(R.string.connection_error),
                                        activity.getString(R.string.we_cannot_access_contents_at_this_time));
                              }
                            }
                    });
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LoadingScreen.getInstance(activity).close();
                    // The body is read only when Volley supplies a networkResponse, for example
                    // for an HTTP error status; it is decoded as UTF-8.
                    String errorJson = "";
                    try{
                        if (error.networkResponse != null) {
                            errorJson = new String(error.networkResponse.data,"UTF-8");
                        }
                    }catch(UnsupportedEncodingException e){
                        e.printStackTrace();
                    }
                    // The error body is parsed with the same ApiResponse type as a success, so the
                    // server's meta message becomes the alert body.
                    ApiResponse loginResponse = new ApiResponse(errorJson);
                    AlertUtil.showAlert(activity,
                            activity.getString(R.string.message_response_error),
                            loginResponse.getMetaMessage());
                }
            }
        );
        // Queuing returns at once; the handler runs later from the Volley listener.
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /*
    * Get the specified group's messages
    * @param activity
    * @param reference
    * @param groupId message group id
    * @param handler
    */
    public void getMessagesWithGroupId(final Activity activity, String reference, final String groupId, final MessageResultHandler handler) {

        String url = CoboApp.SERVER_URL + "/message/" + groupId;

        // A null or empty reference leaves the first page; otherwise groupId "g1" and reference
        // "r2" give SERVER_URL + "/message/g1/?reference=r2".
        if (reference != null && !reference.isEmpty()) {
            url = url + "/?reference=" + reference;
        }

        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, null,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            public void holdDataObjects() {
                                // Any missing key below (messages, an element's id, supp) throws
                                // JSONException, which only prints a stack trace, so neither the
                                // handler nor an alert follows.
                                try {
                                    if (response.getMetaCode().equals("RESP_OKAY")) {

                                        JSONObject data = response.getData();
                                        // The ids keep the server's array order; an empty
                                        // "messages" array gives an empty id list, and the handler
                                        // is still called.
                                        JSONArray messageDics = data.getJSONArray("messages");
                                        ArrayList<String> messageIds = new ArrayList<String>();
                                        for (int i = 0; i < messageDics.length(); i++) {
                                            messageIds.add(messageDics.getJSONObject(i).getString("id"));
                                        }

                                        ArrayList<Message> objects = ApiManager.getInstance(null).getObjectsForKeys(messageIds);
                                        JSONObject supp = data.getJSONObject("supp");

                                        String nextReference;
                                        // isNull is true both when the key is absent and when it
                                        // holds JSON null, and in both cases the handler gets a
                                        // null next reference.
                                        if(supp.isNull("next_reference"))
                                            nextReference = null;
                                        else {
                                            nextReference = supp.optString("next_reference", null);
                                        }

                                        handler.holdMessageResultObjects(objects, nextReference);
                                    }
                                    else if (response.getMetaMessage() != null) {
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity,
                                                activity.getString(R.string.connection_error),
                                                activity.getString(R.string.we_cannot_access_contents_at_this_time));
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
                                activity.getString(R.string.message_response_error),
                                loginResponse.getMetaMessage());
                    }
                }
        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }


    /*
    * Get current user's contact list
    * @param activity
    * @param reference
    * @param handler
    */
    public void getContactListWithReference(final Activity activity, String reference, final MessageGroupResultHandler handler) {

        String url = CoboApp.SERVER_URL + "/message/list";

        // As with group messages, only a non-empty reference adds "/?reference=..." to the list
        // URL.
        if (reference != null && !reference.isEmpty()) {
            url = url + "/?reference=" + reference;
        }

        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, null,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            public void holdDataObjects() {
                                try {
                                    if (response.getMetaCode().equals("RESP_OKAY")) {

                                        JSONObject data = response.getData();
                                        // The "contacts" entries are resolved as MessageGroup
                                        // objects, not as User objects, so each contact here
                                        // stands for a conversation group id.
                                        JSONArray contactDics = data.getJSONArray("contacts");
                                        ArrayList<String> contactIds = new ArrayList<String>();
                                        for (int i = 0; i < contactDics.length(); i++) {
                                            contactIds.add(contactDics.getJSONObject(i).getString("id"));
                                        }

                                        ArrayList<MessageGroup> objects = ApiManager.getInstance(null).getObjectsForKeys(contactIds);

                                        // A missing "supp" object throws and ends in the catch
                                        // block; a missing "next_reference" key falls back to null
                                        // through optString.
                                        String nextReference = data.getJSONObject("supp").optString("next_reference", null);
                                        handler.holdMessageGroupResultObjects(objects, nextReference);
                                    }
                                    else if (response.getMetaMessage() != null) {
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity,
                                                activity.getString(R.string.connection_error),
                                                activity.getString(R.string.we_cannot_access_contents_at_this_time));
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
                                activity.getString(R.string.message_response_error),
                                loginResponse.getMetaMessage());
                    }
                }
        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }
    /*
     * Get current user's recent contact list
     * @param activity
     * @param handler
     */
    public void getRecentContacts(final Activity activity, final RecentContactsHandler handler) {

        String url = CoboApp.SERVER_URL + "/message/recent";

        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, null,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            public void holdDataObjects() {
                                try {
                                    if (response.getMetaCode().equals("RESP_OKAY")) {

                                        JSONObject data = response.getData();
                                        // Ids come from "recent_users" and resolve to User
                                        // objects; the result is not paged.
                                        JSONArray contactDics = data.getJSONArray("recent_users");
                                        ArrayList<String> contactIds = new ArrayList<String>();
                                        for (int i = 0; i < contactDics.length(); i++) {
                                            contactIds.add(contactDics.getJSONObject(i).getString("id"));
                                        }

                                        ArrayList<User> users = ApiManager.getInstance(null).getObjectsForKeys(contactIds);

                                        handler.holdRecentContacts(users);
                                    }
                                    else if (response.getMetaMessage() != null) {
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity,
                                                activity.getString(R.string.connection_error),
                                                activity.getString(R.string.we_cannot_access_contents_at_this_time));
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
                                activity.getString(R.string.message_response_error),
                                loginResponse.getMetaMessage());
                    }
                }
        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /*
    * Create a direct group with one user
    * @param activity
    * @param user contact user
    * @param handler
    */
    public void createMessageGroupWithUsers(final Activity activity,
            User user, final MessageGroupResultHandler handler) {
        // The same path serves group creation by POST; only the JSON body decides that the group
        // is direct.
        String url = CoboApp.SERVER_URL + "/message/group";

        // For a user whose id is "u1" the body becomes {"user_ids":["u1"],"type":"direct"}.
        JSONObject obj = new JSONObject();
        try {
            JSONArray userids = new JSONArray();
            // A null user throws NullPointerException here; the broad catch turns it into a
            // parameters alert and the method returns before anything is queued.
            userids.put(0,user.id);
            obj.put("user_ids", userids);
            obj.put("type", "direct");
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.showAlert(
                    activity,
                    activity.getString(R.string.message_response_error),
                    activity.getString(R.string.please_check_your_parameters));
            return;
        }

        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            public void holdDataObjects() {
                                try {
                                    // Unlike the GET calls, no meta code is checked; success means
                                    // data.contact.id can be read, and any exception on the way is
                                    // swallowed with a stack trace.
                                    JSONObject contactDicts = response.getData().getJSONObject("contact");
                                    ArrayList<String> groupIds = new ArrayList<String>();
                                    groupIds.add(contactDicts.getString("id"));

                                    ArrayList<MessageGroup> groups = ApiManager.getInstance(null).getObjectsForKeys(groupIds);
                                    // The new group arrives as a one-element list with no paging
                                    // reference.
                                    handler.holdMessageGroupResultObjects(groups, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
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
                        ApiResponse response = new ApiResponse(errorJson);
                        AlertUtil.showAlert(activity,
                                activity.getString(R.string.message_response_error),
                                response.getMetaMessage());
                    }
                }
        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);

    }

    /**
     * Posts text to a message group and hands the created Message to the handler; the group's type
     * decides how the server is told the recipient.
     */
    public void sendMessageToGroup(final Activity activity,
            MessageGroup messageGroup, String text, final SendMessageResultHandler handler) {
        String url = CoboApp.SERVER_URL + "/message";

        JSONObject obj = new JSONObject();
        try {
            obj.put("text", text);
            // The match ignores case, so "Direct" also counts. A direct group is addressed by its
            // other user's id (user_id), and any other group by its own id (group_id).
            if (messageGroup.type.equalsIgnoreCase("direct")) {
                obj.put("user_id", messageGroup.getDirectUserId());
            }
            else {
                obj.put("group_id", messageGroup.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.showAlert(
                    activity,
                    activity.getString(R.string.message_response_error),
                    activity.getString(R.string.please_check_your_parameters));
            return;
        }

        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            public void holdDataObjects() {
                                try {
                                    // A missing message object or id throws and ends in the catch
                                    // block.
                                    String messageId = response.getData().getJSONObject("message").getString("id");
                                    // Fails into the catch block when the group is missing from supp
                                    response.getSupp().getJSONObject("group");

                                    // Reached only when both data.message.id and supp.group exist;
                                    // otherwise the handler is never called and no alert is shown.
                                    // A non-Message object for this key also lands in the catch as
                                    // a ClassCastException.
                                    Message message = (Message)ApiManager.getInstance(null).getObjectForKey(messageId);
                                    handler.holdSendMessageResultObjects(message);
                                } catch (Exception e) {
                                    e.printStackTrace();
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
                        ApiResponse response = new ApiResponse(errorJson);
                        AlertUtil.showAlert(activity,
                                activity.getString(R.string.message_response_error),
                                response.getMetaMessage());
                    }
                }
        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);

    }
}
