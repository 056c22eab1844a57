/*
 * Lists all collector search results for the search key passed in, page by page. onCreate sets the
 * base class's search type, result handler and error listener, then calls loadMore, so the first
 * page is fetched at the end of onCreate. Only the user list from each result is shown, in a
 * CollectorAdapter created on the first page and extended on later ones. Tapping a row only shows
 * its position in a toast.
 */
package com.sollavan.android.cobo.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.CollectorAdapter;
import com.sollavan.android.cobo.controller.SearchController;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.Story;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SeeAllCollectorActivity extends SeeAllBaseActivity {

    private final static String TAG = SeeAllCollectorActivity.class.getName();

    private CollectorAdapter mCollectableAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarTitle.setText(R.string.collector);
        GoogleQA.getInstance().recordScreen("Search - Results - Collectors");
        // Search type sent by loadMore; it has to be set before the first loadMore call.
        mApiType = "collectors";

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Toast.makeText(SeeAllCollectorActivity.this, ""+ position, Toast.LENGTH_SHORT).show();
            }
        });

        mSearchResultHandler = new SearchController.SearchResultHandler() {
            @Override
            public void holdSearchResultObjects(ArrayList<User> userResults,
                                                ArrayList<Exhibition> exhibitionResults,
                                                ArrayList<Collectable> collectableResults,
                                                ArrayList<Story> storyResults) {
                // Clearing the flag here allows the next idle scroll to fetch another page.
                isLoading = false;
                mPage += 1;
                // All four lists count toward the end-of-list test. Example: 25 users plus 0 of
                // everything else gives 25 < 30, so no more pages are requested; a full page of 30
                // lets scrolling ask again.
                int resultCount = userResults.size() + exhibitionResults.size()
                        + collectableResults.size() + storyResults.size();
                if (resultCount < 30) {
                    lastPage = true;
                }

                // The adapter is built from the first page's users and attached once; later pages
                // go through addUsers, so rows already shown are kept.
                if (mCollectableAdapter == null) {
                    mCollectableAdapter =
                            new CollectorAdapter(SeeAllCollectorActivity.this,
                                    LayoutInflater.from(SeeAllCollectorActivity.this),
                                    userResults);
                    mListView.setAdapter(mCollectableAdapter);
                } else {
                    mCollectableAdapter.addUsers(userResults);
                }
            }

            @Override
            public void onError(ApiResponse loginResponse) {

            }
        };

        mErrorListener =  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadingScreen.getInstance(SeeAllCollectorActivity.this).close();

                // Cleared so scrolling can retry; mPage is unchanged on error, so the same page is
                // asked for again.
                isLoading = false;
                String errorJson = "";

                try {
                    if (error.networkResponse != null) {
                        // Only read when a server reply exists; with no reply errorJson stays
                        // empty.
                        errorJson = new String(error.networkResponse.data, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    // Other failures while reading show a no-connection alert, followed by the
                    // general alert below.
                    AlertUtil.showAlert(SeeAllCollectorActivity.this, getString(R.string.no_connection_error), "");
                }

                // The body text, or an empty string, is parsed to supply the alert's message.
                ApiResponse loginResponse = new ApiResponse(errorJson);
                AlertUtil.showAlert(SeeAllCollectorActivity.this,
                        getString(R.string.loading_response_error),
                        loginResponse.getMetaMessage());
            }
        };

        // Fetches the first page once both handlers are in place.
        loadMore();
    }
}
