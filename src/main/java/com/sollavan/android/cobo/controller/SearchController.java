/*
 * Sends three kinds of search GET requests to the server through the shared ApiManager request
 * queue and delivers the JSON replies to caller callbacks as model objects. The random search
 * reads an items object and wraps each of its values in a SearchResult. The keyword search and the
 * typed search gather ids from four response arrays, resolve them all with one getObjectsForKeys
 * call, and split the models by objectType into four typed lists for a SearchResultHandler. Every
 * reply passes through ApiManager.processResponseData, and parsing happens in the holdDataObjects
 * callback. Apart from the TAG constant, no state is kept between calls.
 */
package com.sollavan.android.cobo.controller;

import android.app.Activity;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.Story;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.model.local.SearchResult;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method builds and queues its own request and anonymous callbacks, and the class
 * holds no per-search fields, so the replies of overlapping searches are not mixed here.
 */
public class SearchController {

    /**
     * The fully qualified class name serves as the log tag for the debug and verbose messages
     * below.
     */
    private static final String TAG = SearchController.class.getName();

    /**
     * Receives the random-search results as one list, with one SearchResult per value under the
     * reply's items object; it is called only when the meta code is RESP_OKAY.
     */
    public interface RandomSearchResultHandler {
        public void holdRandomSearchResultObjects(ArrayList<SearchResult> results);
    }

    /**
     * Receives keyword results already split by type. The parameter order (collectors,
     * exhibitions, collectables, stories) differs from the order in which the parsers gather ids,
     * so callers must go by parameter position.
     */
    public interface SearchResultHandler {
        public void holdSearchResultObjects(ArrayList<User> subCollectorList,
                                            ArrayList<Exhibition> subExhibitionList,
                                            ArrayList<Collectable> subCollectableList,
                                            ArrayList<Story> subStoryList);

        /**
         * Only searchByKey calls this, on a Volley error. It passes an ApiResponse built from the
         * error body, or from an empty string when no HTTP reply arrived; searchByType sends its
         * errors to its own errorListener instead.
         */
        public void onError(ApiResponse response);
    }

    public void getRandomSearch(Activity activity,
                                final RandomSearchResultHandler handler) {
        // Sends the fixed query values p=1 and n=51 and no keyword, plus an image_size that
        // Util.getPhotoSize picks for the given activity.
        String requestUrl = CoboApp.SERVER_URL + "/search/random/?" +
                "p=1&" +
                "n=51&" +
                "image_size=" + Util.getInstance().getPhotoSize(activity);
        final ApiRequest apiRequest = new ApiRequest(Request.Method.GET, requestUrl, null,
                new Response.Listener<ApiResponse>() {

                    @Override
                    public void onResponse(final ApiResponse response) {
                        // Parsing runs inside the holdDataObjects callback handed to
                        // processResponseData, not directly in onResponse.
                        ApiManager.getInstance(activity).processResponseData(
                                response, new ApiManager.CompletionHandler() {

                                    @Override
                                    public void holdDataObjects() {
                                        Log.d(TAG, "getRandomSearch onResponse");
                                        try {
                                            // Only RESP_OKAY reaches the handler. A different code
                                            // with a null meta message is dropped silently: the
                                            // handler gets no call and the loading screen is not
                                            // closed here.
                                            if (response.getMetaCode().
                                                    equals("RESP_OKAY")) {
                                                // getJSONObject throws JSONException when items is
                                                // missing or is not an object; the catch below only
                                                // prints it, and the handler gets no call.
                                                JSONObject itemDics = response.getData().getJSONObject("items");
                                                ArrayList<SearchResult> results = new ArrayList<SearchResult>();

                                                // The keys are used only to fetch values, and the
                                                // results follow whatever order keys() yields. For
                                                // example, items {"a":{...},"b":{...}} gives two
                                                // SearchResult entries and drops the names a and b.
                                                for (Iterator iterator = itemDics.keys();
                                                     iterator.hasNext();
                                                        ) {
                                                    String key = (String) iterator.next();
                                                    JSONObject item = itemDics.getJSONObject(key);
                                                    SearchResult result = new SearchResult(item);
                                                    results.add(result);
                                                }

                                                handler.holdRandomSearchResultObjects(results);
                                            } else if (response.getMetaMessage() != null) {
                                                // Closes the shared loading screen and then shows a
                                                // generic connection-error alert; the server's meta
                                                // message is tested for null but is not shown.
                                                LoadingScreen.getInstance(activity).close();
                                                AlertUtil.showAlert(activity,
                                                        activity.getString(R.string.connection_error),
                                                        activity.getString(R.string.we_cannot_access_contents_at_this_time));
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
                        // Closes the loading screen on any Volley error before the error body is
                        // decoded.
                        LoadingScreen.getInstance(activity).close();
                        String errorJson = "";
                        try {
                            // Volley leaves networkResponse null when no HTTP reply arrived, such
                            // as on a timeout or a lost connection; errorJson then stays empty.
                            if (error.networkResponse != null)
                                errorJson = new String(error.networkResponse.data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        ApiResponse response = new ApiResponse(errorJson);
                        // TODO handle random search get error
                    }
                });

        // No retry policy is set on this request, unlike the two keyword searches, which set one
        // before queuing.
        ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
    }

    public void searchByKey(final Activity activity,
                            String key,
                            final SearchResultHandler handler) {
        // The whole build-and-queue sequence is inside this try. A null key or a failed encoding
        // is caught at the end and printed, and then no request is sent and no callback follows.
        try {
            // The keyword is form-encoded as UTF-8, so red vase goes out as red+vase; count is
            // fixed at 20 and no page is sent.
            String requestUrl = CoboApp.SERVER_URL + "/search_keyword/?" +
                    "keyword=" + URLEncoder.encode(key, "UTF-8") + "&" +
                    "count=20";
            ApiRequest apiRequest = new ApiRequest(Request.Method.GET, requestUrl, null,
                    new Response.Listener<ApiResponse>() {
                        @Override
                        public void onResponse(final ApiResponse response) {
                            ApiManager.getInstance(activity).processResponseData(
                                    response, new ApiManager.CompletionHandler() {

                                        @Override
                                        public void holdDataObjects() {
                                            try {
                                                // As in the random search, only RESP_OKAY leads to
                                                // the handler; other codes with a null meta message
                                                // end with no callback.
                                                if (response.getMetaCode().equals("RESP_OKAY")) {
                                                    JSONObject data = response.getData();

                                                    // Starts as an empty array, so the collectables loop
                                                    // runs zero times when the server sends an empty
                                                    // object instead.
                                                    JSONArray collectableDics = new JSONArray();
                                                    // getString returns a non-string value as its JSON
                                                    // text, so an empty object reads as {}. Skipping
                                                    // getJSONArray in that case avoids the JSONException
                                                    // it would throw for an object.
                                                    if (!data.getString("collectables").equals("{}")) {
                                                        collectableDics = data.getJSONArray("collectables");
                                                    }

                                                    // These three keys get no {} check: a missing key or
                                                    // a non-array value throws JSONException, which
                                                    // stops parsing before the handler is called.
                                                    JSONArray collectorDics = data.getJSONArray("collectors");
                                                    JSONArray exhibitionDics = data.getJSONArray("exhibitions");
                                                    JSONArray storyDics = data.getJSONArray("stories");
                                                    // All ids go into one list, in the order
                                                    // collectables, collectors, exhibitions, stories, so
                                                    // a single lookup resolves every result.
                                                    ArrayList<String> itemIds = new ArrayList<String>();

                                                    int i;
                                                    for (i = 0; i < collectableDics.length(); i++) {
                                                        // optString turns each element into text, so a
                                                        // numeric id 42 becomes "42" rather than making the
                                                        // loop throw.
                                                        String itemId = collectableDics.optString(i);
                                                        itemIds.add(itemId);
                                                    }

                                                    for (i = 0; i < collectorDics.length(); i++) {
                                                        String itemId = collectorDics.optString(i);
                                                        itemIds.add(itemId);
                                                    }
                                                    for (i = 0; i < exhibitionDics.length(); i++) {
                                                        String itemId = exhibitionDics.optString(i);
                                                        itemIds.add(itemId);
                                                    }
                                                    for (i = 0; i < storyDics.length(); i++) {
                                                        String itemId = storyDics.optString(i);
                                                        itemIds.add(itemId);
                                                    }

                                                    // Resolves every gathered id in one call; the typed
                                                    // lists below are built only from the models this
                                                    // call returns.
                                                    ArrayList<BaseModel>
                                                            array = ApiManager.getInstance(null).getObjectsForKeys(itemIds);
                                                    ArrayList<User> subCollectorList = new ArrayList<User>();
                                                    ArrayList<Exhibition> subExhibitionList = new ArrayList<Exhibition>();
                                                    ArrayList<Collectable> subCollectableList = new ArrayList<Collectable>();
                                                    ArrayList<Story> subStoryList = new ArrayList<Story>();

                                                    // Sorts each model by its exact objectType string. A
                                                    // model of any other type, including a lowercase
                                                    // spelling, goes into no list.
                                                    for (BaseModel model : array) {
                                                        switch (model.objectType) {
                                                            case "Collector":
                                                                // Collector models are delivered as User objects;
                                                                // the cast assumes objectType agrees with the
                                                                // runtime class.
                                                                subCollectorList.add((User) model);
                                                                break;
                                                            case "Exhibition":
                                                                subExhibitionList.add((Exhibition) model);
                                                                break;
                                                            case "Collectable":
                                                                subCollectableList.add((Collectable) model);
                                                                break;
                                                            case "Story":
                                                                subStoryList.add((Story) model);
                                                                break;
                                                        }
                                                    }

                                                    // Any of the four lists may be empty. For example, a
                                                    // reply with two story ids and no others calls the
                                                    // handler with three empty lists and a stories list
                                                    // holding whatever those ids resolved to.
                                                    handler.holdSearchResultObjects(subCollectorList,
                                                            subExhibitionList,
                                                            subCollectableList,
                                                            subStoryList);
                                                } else if (response.getMetaMessage() != null) {
                                                    // Same failure path as the random search: the
                                                    // loading screen is closed and a generic
                                                    // connection-error alert is shown.
                                                    LoadingScreen.getInstance(activity).close();
                                                    AlertUtil.showAlert(activity,
                                                            activity.getString(R.string.connection_error),
                                                            activity.getString(R.string.we_cannot_access_contents_at_this_time));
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
                        public void onErrorResponse(final VolleyError error) {
                            // Stays empty when Volley got no HTTP reply; otherwise it holds the
                            // body bytes decoded as UTF-8.
                            String errorJson = "";
                            try {
                                if (error.networkResponse != null)
                                    errorJson = new String(error.networkResponse.data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            ApiResponse response = new ApiResponse(errorJson);
                            // Unlike the random search, this error path leaves the loading screen
                            // to the caller's onError.
                            handler.onError(response);
                        }
                    });
            // Volley retry policy: a 30000 ms initial timeout, zero retries and a backoff
            // multiplier of 1.0, so a slow keyword search fails once after 30 seconds instead of
            // being sent again.
            apiRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
            // Queued only after the retry policy is set, so the policy applies to the first
            // attempt.
            ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Search with key and object type
     *
     * @param activity      Activity
     * @param type          'Collector', 'Exhibition', 'Collectable', 'Story' ...
     * @param key           The search keyword
     * @param pageNr        The selected result page
     * @param itemPerPage   Search results per each page
     * @param handler       A handler to handle search result
     * @param errorListener A handler to handle errors
     */
    public void searchByType(final Activity activity,
                             String type,
                             String key,
                             final int pageNr,
                             final int itemPerPage,
                             final SearchResultHandler handler,
                             Response.ErrorListener errorListener) {
        // As in searchByKey, any exception thrown while building or queuing the request ends in
        // the catch at the bottom, with no request sent.
        try {
            // Two-step normalization: the first switch gives each accepted spelling its own code,
            // and the second folds each capitalized and lowercase pair into the lowercase name
            // sent as object_page.
            int subType;
            switch (type) {
                case "Collectable":
                    subType = 4;
                    break;
                case "collectable":
                    subType = 5;
                    break;
                case "Collector":
                    subType = 0;
                    break;
                case "collector":
                    subType = 1;
                    break;
                case "Exhibition":
                    subType = 2;
                    break;
                case "exhibition":
                    subType = 3;
                    break;
                case "Story":
                    subType = 6;
                    break;
                case "story":
                    subType = 7;
                    break;
                // Any other type, such as a plural or an all-caps name, gets -1. It matches no
                // case below, so it is sent unchanged.
                default:
                    subType = -1;
            }
            // For example, Exhibition gets code 2 and exhibition gets code 3, and both leave this
            // switch as exhibition.
            switch (subType) {
                case 4:
                case 5:
                    type = "collectable";
                    break;
                case 0:
                case 1:
                    type = "collector";
                    break;
                case 2:
                case 3:
                    type = "exhibition";
                    break;
                case 6:
                case 7:
                    type = "story";
                    break;
            }
            // page and count are sent as given, with no range check. Type Story with page 2 and
            // count 10 yields keyword=...&page=2&count=10&object_page=story.
            String requestUrl = CoboApp.SERVER_URL + "/search_keyword/?" +
                    "keyword=" + URLEncoder.encode(key, "UTF-8") + "&" +
                    "page=" + pageNr + "&" +
                    "count=" + itemPerPage + "&" +
                    "object_page=" + type;
            // Network errors go straight to the caller's errorListener, so handler.onError is
            // never called by this method.
            ApiRequest apiRequest = new ApiRequest(Request.Method.GET, requestUrl, null,
                    new Response.Listener<ApiResponse>() {
                        @Override
                        public void onResponse(final ApiResponse response) {
                            // Logs the raw reply at verbose level before any parsing, whatever the
                            // meta code is.
                            String rawResponse = response.getRawResponse();
                            // log the raw response in chunks of 4000 characters
                            if (rawResponse.length() > 4000) {
                                Log.v(TAG, "sb.length = " + rawResponse.length());
                                // A 9500-character reply gives chunkCount 2. The loop then logs
                                // characters 0 to 4000, 4000 to 8000, and 8000 to the end, and the
                                // last pass always takes the rest of the string.
                                int chunkCount = rawResponse.length() / 4000;     // integer division
                                for (int i = 0; i <= chunkCount; i++) {
                                    int max = 4000 * (i + 1);
                                    if (max >= rawResponse.length()) {
                                        Log.v(TAG, "chunk " + i + " of " + chunkCount + ":" + rawResponse.substring(4000 * i));
                                    } else {
                                        Log.v(TAG, "chunk " + i + " of " + chunkCount + ":" + rawResponse.substring(4000 * i, max));
                                    }
                                }
                            } else {
                                Log.v(TAG, rawResponse);
                            }

                            // Parsing again happens in holdDataObjects after processResponseData,
                            // and it follows the same steps as searchByKey.
                            ApiManager.getInstance(activity).processResponseData(
                                    response, new ApiManager.CompletionHandler() {
                                        @Override
                                        public void holdDataObjects() {
                                            try {
                                                // Here "collectables" may be an empty object "{}",
                                                // which is kept as an empty array. Other JSON errors
                                                // are only printed by the catch below.
                                                if (response.getMetaCode().equals("RESP_OKAY")) {
                                                    JSONObject data = response.getData();
                                                    JSONArray collectableDics = new JSONArray();
                                                    if (!data.getString("collectables").equals("{}")) {
                                                        collectableDics = data.getJSONArray("collectables");
                                                    }
                                                    // Unlike collectables, these three must be arrays; a
                                                    // missing key or a non-array value stops parsing
                                                    // with no handler call.
                                                    JSONArray collectorDics = data.getJSONArray("collectors");
                                                    JSONArray exhibitionDics = data.getJSONArray("exhibitions");
                                                    JSONArray storyDics = data.getJSONArray("stories");
                                                    ArrayList<String> itemIds = new ArrayList<String>();
                                                    // The typed lists are created before the ids are
                                                    // gathered; each stays empty if no returned model
                                                    // carries its type.
                                                    ArrayList<User> subCollectorList = new ArrayList<User>();
                                                    ArrayList<Exhibition> subExhibitionList = new ArrayList<Exhibition>();
                                                    ArrayList<Collectable> subCollectableList = new ArrayList<Collectable>();
                                                    ArrayList<Story> subStoryList = new ArrayList<Story>();

                                                    int i;
                                                    for (i = 0; i < collectableDics.length(); i++) {
                                                        String itemId = collectableDics.optString(i);
                                                        itemIds.add(itemId);
                                                    }
                                                    for (i = 0; i < collectorDics.length(); i++) {
                                                        String itemId = collectorDics.optString(i);
                                                        itemIds.add(itemId);
                                                    }
                                                    for (i = 0; i < exhibitionDics.length(); i++) {
                                                        String itemId = exhibitionDics.optString(i);
                                                        itemIds.add(itemId);
                                                    }
                                                    for (i = 0; i < storyDics.length(); i++) {
                                                        String itemId = storyDics.optString(i);
                                                        itemIds.add(itemId);
                                                    }

                                                    // One lookup covers the ids of all four arrays, in
                                                    // the order collectables, collectors, exhibitions,
                                                    // stories.
                                                    ArrayList<BaseModel> array = ApiManager.getInstance(null).getObjectsForKeys(itemIds);

                                                    // Only the exact capitalized type names are matched
                                                    // here, although object_page was sent in lowercase.
                                                    for (BaseModel model : array) {
                                                        switch (model.objectType) {
                                                            case "Collector":
                                                                subCollectorList.add((User) model);
                                                                break;
                                                            case "Exhibition":
                                                                subExhibitionList.add((Exhibition) model);
                                                                break;
                                                            case "Collectable":
                                                                subCollectableList.add((Collectable) model);
                                                                break;
                                                            case "Story":
                                                                subStoryList.add((Story) model);
                                                                break;
                                                        }
                                                    }

                                                    // The handler always gets all four lists, even
                                                    // though object_page names one type, and each list
                                                    // holds whatever the server returned for it.
                                                    handler.holdSearchResultObjects(subCollectorList, subExhibitionList, subCollectableList, subStoryList);
                                                } else if (response.getMetaMessage() != null) {
                                                    // Error alerts follow the same rule as the other
                                                    // searches: they are shown only for a non-OK code
                                                    // that has a meta message.
                                                    LoadingScreen.getInstance(activity).close();
                                                    AlertUtil.showAlert(activity,
                                                            activity.getString(R.string.connection_error),
                                                            activity.getString(R.string.we_cannot_access_contents_at_this_time));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    },
                    errorListener);
            // Same 30-second, no-retry policy as searchByKey.
            apiRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
            ApiManager.getInstance(activity).addToRequestQueue(apiRequest);
        } catch (Exception e) {
            // Prints any failure while the request is built, such as a null type (a switch on a
            // null String throws NullPointerException) or a null key. Nothing is queued, and
            // neither the handler nor errorListener is called.
            e.printStackTrace();
        }
    }
}
