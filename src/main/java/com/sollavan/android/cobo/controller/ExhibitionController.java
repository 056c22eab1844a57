/*
 * Creates, loads, updates and deletes exhibitions through the server's /exhibition endpoints, and
 * reports results to an ExhibitionResultHandler or an ExhibitionViewHandler. Publishing and
 * updating share getRequestParams to build the JSON body. Both may fetch the cover image through
 * the Fresco image pipeline and Base64-encode the decoded bitmap before sending it. The pipeline
 * callback runs on the Volley singleton's executor, so those requests are queued from that thread.
 * Create, load and update replies pass through ApiManager.processResponseData before the handler
 * is called, while delete checks the meta code directly. Error replies close the loading screen
 * and show an alert built from the server's error JSON. shouldShowStatementPage is a separate
 * static check on an exhibition's cover fields.
 */
package com.sollavan.android.cobo.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.networking.VolleySingleton;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitionController {

    private static final String TAG = ExhibitionController.class.getName();

    /**
     * exhibitionPublished also signals a successful update or delete. onError is called only by
     * publishExhibition, because the update and delete failures show alerts instead.
     */
    public interface ExhibitionResultHandler{
        public void exhibitionPublished();
        public void onError(String errorCode);
    }

    public interface ExhibitionViewHandler{
        public void holdExhibitionObject(Exhibition exhibition);
    }

    /**
     * The cover is fetched from tempCoverImageURL every time, and the POST is built and sent only
     * after the pipeline delivers a decoded bitmap or reports a failure.
     */
    public void publishExhibition(final Activity activity, final Exhibition exhibition, final ExhibitionResultHandler handler){

        DataSource<CloseableReference<CloseableImage>> dataSource = ImagePipelineFactory.getInstance().getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(exhibition.tempCoverImageURL),activity);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                String tempCoverImage64 = Util.encodeBitmapToBase64(bitmap);
                String url = CoboApp.SERVER_URL+"/exhibition";
                JSONObject params = getRequestParams(exhibition);
                // A null body means getRequestParams failed, for example on reading a media file,
                // so the handler receives the access error and nothing is sent.
                if (params == null) {
                    handler.onError(activity.getString(R.string.we_cannot_access_contents_at_this_time));
                    return;
                }
                try {
                    // start_at is sent in whole seconds. Integer division drops the milliseconds,
                    // so 1700000000123 ms becomes 1700000000.
                    params.put("start_at", exhibition.startAt.getTime()/1000);
                    params.put("cover_photo", tempCoverImage64);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ApiRequest apiRequest = new ApiRequest(
                        Request.Method.POST,
                        url,
                        params,
                        new Response.Listener<ApiResponse>() {
                            @Override
                            public void onResponse(final ApiResponse response) {
                                ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                                    @Override
                                    public void holdDataObjects() {
                                        // Only RESP_CRET counts as a successful publish. The
                                        // handler is told before the analytics event is recorded.
                                        if (response.getMetaCode().equals("RESP_CRET")){
                                            handler.exhibitionPublished();
                                            GoogleQA.getInstance().recordEvent("Create Exhibition","create","Success");
                                        }else if (response.getMetaMessage() != null) {
                                            LoadingScreen.getInstance(activity).close();
                                            AlertUtil.showAlert(activity,activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                        }
                                    }
                                });
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LoadingScreen.getInstance(activity).close();
                                Log.e(TAG, "On Error response = "+error);
                                String errorJson = "";
                                // The error body is decoded as UTF-8. When there is no network
                                // response, the empty string is parsed, and the alert shows
                                // whatever meta message that yields.
                                try {
                                    if(error.networkResponse != null){
                                        errorJson = new String(error.networkResponse.data, "UTF-8");
                                    }
                                } catch (UnsupportedEncodingException e2) {
                                    e2.printStackTrace();
                                }

                                ApiResponse exhibitionErrorResponse = new ApiResponse(errorJson);
                                AlertUtil.showAlert(activity,activity.getString(R.string.error_publishing_exhibition),exhibitionErrorResponse.getMetaMessage());

                                // onError gets an empty code because the alert above has already
                                // shown the server's message.
                                handler.onError("");
                            }
                        }
                );
                // This uses a 120 second timeout with zero retries, so a slow upload of the large
                // Base64 body is not sent a second time.
                apiRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
                ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
                // The data source is closed only after the request is queued, because the bitmap
                // has already been encoded into params by then.
                dataSource.close();
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                dataSource.close();
                handler.onError(activity.getString(R.string.we_cannot_access_contents_at_this_time));
            }
        }, VolleySingleton.getInstance(activity).getExecutor());
    }

    /**
     * Builds the body shared by create and update. The collectable ids are copied into a JSON
     * array before the try, so only the JSON building and file reading below fall back to a null
     * result.
     */
    private JSONObject getRequestParams(Exhibition exhibition){
        JSONArray collectableIds = new JSONArray();
        for ( String cid : exhibition.collectableIds)
            collectableIds.put(cid);
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("collectables", collectableIds);
            object.put("title", exhibition.title);
            object.put("question",exhibition.tempQuestion);
            // Audio and video are added only when a local temp path is set. Each file is read
            // whole into memory and encoded with Base64.DEFAULT, which wraps lines.
            if(exhibition.tempCoverAudioFile != null && exhibition.tempCoverAudioFile.length() > 0){
                object.put("cover_audio", Base64.encodeToString(Util.convertFileToByteArray(new File(exhibition.tempCoverAudioFile)), Base64.DEFAULT));
            }
            if(exhibition.tempCoverVideoFile != null && exhibition.tempCoverVideoFile.length() > 0){
                object.put("cover_video", Base64.encodeToString(Util.convertFileToByteArray(new File(exhibition.tempCoverVideoFile)), Base64.DEFAULT));
            }
            object.put("cover_text", exhibition.coverText);
        } catch (Exception e) {
            e.printStackTrace();
            object = null;
        }
        return object;
    }

    /**
     * Loads one exhibition by id with a GET that has no body, and passes the object cached by
     * ApiManager to the handler.
     */
    public void getExhibitionById(final Activity activity, final String exhibitionId, final ExhibitionViewHandler handler){
        String url = CoboApp.SERVER_URL+"/exhibition/"+exhibitionId;
        ApiRequest apiRequest = new ApiRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                try{
                                    if (response.getMetaCode().equals("RESP_OKAY")){
                                        JSONObject data = response.getData();
                                        // The id is taken from the reply and used to fetch the
                                        // Exhibition that ApiManager holds under that key.
                                        String exhibitionId = data.getJSONObject("exhibition").getString("id");
                                        Exhibition exhibition = (Exhibition) ApiManager.getInstance(null).getObjectForKey(exhibitionId);
                                        // getJSONObject throws when supp is absent, so the handler
                                        // is called only when the reply carries a supp object;
                                        // otherwise the exception is just printed.
                                        JSONObject supplementaryDataJson = data.getJSONObject("supp");
                                        handler.holdExhibitionObject(exhibition);
                                    }else if (response.getMetaMessage() != null) {
                                        LoadingScreen.getInstance(activity).close();
                                        AlertUtil.showAlert(activity,activity.getString(R.string.connection_error),activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                    }
                                }catch (JSONException je){
                                    je.printStackTrace();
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
                        try {
                            if(error.networkResponse != null){
                                errorJson = new String(error.networkResponse.data, "UTF-8");
                            }
                        } catch (UnsupportedEncodingException e2) {
                            e2.printStackTrace();
                        }
                        ApiResponse response = new ApiResponse(errorJson);
                        // An ITEM_0002 error code shows the private-exhibition message, and any
                        // other code shows the server's message. Both alerts exit the activity.
                        switch (response.getMetaCode()) {
                            case "ITEM_0002" :
                                AlertUtil.showAlertWithActivityExit(activity,activity.getString(R.string.exhibition_response_error),activity.getString(R.string.item_0002_private_exhibition));
                                break;
                            default:
                                AlertUtil.showAlertWithActivityExit(activity,activity.getString(R.string.exhibition_response_error),response.getMetaMessage());
                                break;
                        }
                    }
                }
        );
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * The removal flags add should_remove_cover_audio and should_remove_cover_video only when
     * true. If the body cannot be built, the loading screen closes with an alert and no request is
     * made.
     */
    public void updateExhibition(final Activity activity, final Exhibition exhibition, boolean shouldRemoveVoice, boolean shouldRemoveVideo, final ExhibitionResultHandler handler) {
        final JSONObject params = getRequestParams(exhibition);
        if (params == null) {
            LoadingScreen.getInstance(activity).close();
            AlertUtil.showAlert(activity,activity.getString(R.string.exhibition_response_error),activity.getString(R.string.we_cannot_access_contents_at_this_time));
            return;
        }
        try {
            if (shouldRemoveVoice) {
                params.put("should_remove_cover_audio", true);
            }
            if (shouldRemoveVideo) {
                params.put("should_remove_cover_video", true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The cover is re-encoded and sent only when a non-empty temp URL differs from the saved
        // coverImageURL; otherwise the PUT goes out without cover_photo.
        if (exhibition.tempCoverImageURL != null && exhibition.tempCoverImageURL.length() > 0
                && !exhibition.tempCoverImageURL.equals(exhibition.coverImageURL) ) // only upload a changed cover
        {

            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(exhibition.tempCoverImageURL))
                    .setResizeOptions(new ResizeOptions(2000, 2000)).build();

            // Declared final so the subscriber can close it after encoding and before the update
            // request is sent.
            final DataSource<CloseableReference<CloseableImage>> dataSource = ImagePipelineFactory.getInstance().getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(exhibition.tempCoverImageURL), activity);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(@Nullable Bitmap bitmap) {

                    String tempCoverImage64 = Util.encodeBitmapToBase64(bitmap); // convert
                    try {
                        params.put("cover_photo", tempCoverImage64);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dataSource.close();
                    // The update is sent only after cover_photo has been added, so the PUT body
                    // always carries the new cover on this path.
                    updateExhibitionRequest(activity, exhibition.id, handler, params);
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                    // On a decode failure the update is dropped with an alert, and the handler is
                    // not called.
                    dataSource.close();
                    LoadingScreen.getInstance(activity).close();
                    AlertUtil.showAlert(activity,activity.getString(R.string.exhibition_response_error),activity.getString(R.string.we_cannot_access_contents_at_this_time));
                }
            }, VolleySingleton.getInstance(activity).getExecutor());
        }
        else
            updateExhibitionRequest(activity, exhibition.id, handler, params);


    }

    /**
     * Sends the PUT with a body already built by the caller. Only RESP_OKAY counts as success, and
     * it is reported through exhibitionPublished.
     */
    public void updateExhibitionRequest(final Activity activity, String exhibitionId, final ExhibitionResultHandler handler, JSONObject requestParams) {
        String url = CoboApp.SERVER_URL+"/exhibition/"+exhibitionId;
        ApiRequest apiRequest = new ApiRequest(
                Request.Method.PUT,
                url,
                requestParams,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        ApiManager.getInstance(activity).processResponseData(response, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                if (response.getMetaCode().equals("RESP_OKAY")){
                                    handler.exhibitionPublished();
                                }else if (response.getMetaMessage() != null) {
                                    LoadingScreen.getInstance(activity).close();
                                    AlertUtil.showAlert(activity,activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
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
                        try {
                            if(error.networkResponse != null){
                                errorJson = new String(error.networkResponse.data, "UTF-8");
                            }
                        } catch (UnsupportedEncodingException e2) {
                            e2.printStackTrace();
                        }
                        ApiResponse loginResponse = new ApiResponse(errorJson);
                        AlertUtil.showAlert(activity,activity.getString(R.string.exhibition_response_error),loginResponse.getMetaMessage());
                    }
                }
        );

        // This uses the same 120 second timeout with no retries as publishing, since the body can
        // hold encoded media.
        apiRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Delete skips processResponseData and checks the meta code directly. On success it tells the
     * handler and then asks HomeTabbedActivity to refresh its exhibitions.
     */
    public void deleteExhibition(final Activity activity, Exhibition exhibition,final ExhibitionResultHandler handler) {
        String url = CoboApp.SERVER_URL+"/exhibition/"+exhibition.id;
        ApiRequest apiRequest = new ApiRequest(
                Request.Method.DELETE,
                url,
                null,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(final ApiResponse response) {
                        if (response.getMetaCode().equals("RESP_OKAY")){
                            handler.exhibitionPublished();
                            HomeTabbedActivity.refreshExhibition();
                        }else if (response.getMetaMessage() != null) {
                            LoadingScreen.getInstance(activity).close();
                            AlertUtil.showAlert(activity,activity.getString(R.string.connection_error), activity.getString(R.string.we_cannot_access_contents_at_this_time));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LoadingScreen.getInstance(activity).close();
                        String errorJson = "";
                        try {
                            if(error.networkResponse != null){
                                errorJson = new String(error.networkResponse.data, "UTF-8");
                            }
                        } catch (UnsupportedEncodingException e2) {
                            e2.printStackTrace();
                        } catch (Exception e3){
                            AlertUtil.showAlert(activity, activity.getString(R.string.no_connection_error),"");
                        }
                        ApiResponse loginResponse = new ApiResponse(errorJson);
                        AlertUtil.showAlert(activity,activity.getString(R.string.exhibition_response_error),loginResponse.getMetaMessage());
                    }
                }
        );
        // Delete has no media body, so it uses a shorter 30 second timeout, again with no retries.
        apiRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    /**
     * Returns true when the exhibition has any cover content: text, audio or video. Audio and
     * video count whether they come from a server URL or a local temp file. Cover text equal to
     * the literal "null" counts as absent, so text "null", no audio and a video URL of "v" still
     * give true.
     */
    public static boolean shouldShowStatementPage(Exhibition e) {
        boolean coverTextPresent = e.coverText != null && !e.coverText.isEmpty() && !e.coverText.equals("null");
        boolean coverAudioPresent = (e.coverAudioURL != null && !e.coverAudioURL.isEmpty()) || (e.tempCoverAudioFile != null && !e.tempCoverAudioFile.isEmpty());
        boolean coverVideoPresent = (e.coverVideoURL != null && !e.coverVideoURL.isEmpty()) || (e.tempCoverVideoFile != null && !e.tempCoverVideoFile.isEmpty());
        return coverTextPresent || coverAudioPresent || coverVideoPresent;
    }
}
