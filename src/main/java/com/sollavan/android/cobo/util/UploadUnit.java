/*
 * Represents one pending collectable upload as a feed item, so it can sit in the newsfeed
 * alongside real entries. The constructor gives it a local id, fixed action and target types and
 * the current time, and decodes the base64 photo from the body for the row's preview. startUpload
 * then posts the same body to the server, with uploading true while the request is in flight.
 */
package com.sollavan.android.cobo.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.Feed;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;

import java.util.Date;

import org.json.JSONObject;

/**
 * One collectable being published (POST /collectable), shown as an upload row of the newsfeed.
 */
public class UploadUnit extends Feed {
    private final JSONObject body;
    public Bitmap photo;
    public boolean uploading = false;
    // true until the newsfeed first starts the upload
    public boolean notStarted = true;

    public UploadUnit(JSONObject body) {
        this.body = body;
        // nanoTime keeps ids distinct between units created in the same run.
        this.id = "upload_" + System.nanoTime();
        this.actionType = "publish_action";
        this.targetType = "Collectable_Upload";
        this.timestamp = new Date();
        // With no photodata key the unit has no photo.
        String photoData = body.optString("photodata", null);
        if (photoData != null) {
            byte[] bytes = Base64.decode(photoData, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, so photo can be null
            // even when photodata is present.
            photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    /**
     * Sends the collectable; on success the response is stored and handler runs. On failure the
     * row offers to upload again.
     */
    public void startUpload(final Activity activity, final ApiManager.CompletionHandler handler) {
        // Set before queueing and cleared in both listeners, so the row can tell an upload in
        // flight from one that has ended.
        uploading = true;
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, CoboApp.SERVER_URL + "/collectable", body,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        uploading = false;
                        // A reply that arrives but carries a failure code only clears uploading:
                        // no handler runs and no alert is shown.
                        if (response.isSuccessApiResponse()) {
                            ApiManager.getInstance(activity).processResponseData(response, handler);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        uploading = false;
                        Util.volleyError(error, activity);
                    }
                });
        // A 120-second timeout with no retries: a large photo body can take long to send, and a
        // retry would send the whole POST again.
        apiRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1f));
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }
}
