/*
 * Shows story search results as a paged list, reusing the list view, paging fields and loadMore of
 * SeeAllBaseActivity. onCreate sets the API type to "stories" and installs two handlers. The
 * result handler advances the page, marks the last page when a response is short, and either
 * creates the adapter or appends to it. The error listener closes the loading screen and shows the
 * server's meta message. Both handlers are assigned before loadMore is called at the end of
 * onCreate.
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
import com.sollavan.android.cobo.adapter.StoryAdapter;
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

public class SeeAllStoryActivity extends SeeAllBaseActivity {
    private static final String TAG = SeeAllStoryActivity.class.getName();

    private StoryAdapter mStoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleQA.getInstance().recordScreen("Search - Results - Stories");

        actionBarTitle.setText(R.string.story);

        // Tells the shared paging logic in the base class which result type to request; it is set
        // before loadMore runs at the end of onCreate.
        mApiType = "stories";

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Tapping a row only shows its position in a toast.
                Toast.makeText(SeeAllStoryActivity.this, "" + position, Toast.LENGTH_SHORT).show();
            }
        });

        mSearchResultHandler = new SearchController.SearchResultHandler() {

            @Override
            public void onError(ApiResponse loginResponse) {
            }

            @Override
            public void holdSearchResultObjects(ArrayList<User> userResults, ArrayList<Exhibition> exhibitionResults, ArrayList<Collectable> collectableResults, ArrayList<Story> storyResults) {

                // Clearing isLoading and bumping mPage here lets the next loadMore fetch the
                // following page.
                isLoading = false;
                mPage++;

                // check if it's last page
                if(userResults.size() + exhibitionResults.size() + collectableResults.size() + storyResults.size() < 30) {
                    lastPage = true;
                }

                // The first page creates the adapter around storyResults and attaches it to the
                // list; every later page is appended through addStories, so earlier rows stay in
                // place.
                if(mStoryAdapter == null) {
                    mStoryAdapter = new StoryAdapter(LayoutInflater.from(SeeAllStoryActivity.this), storyResults, SeeAllStoryActivity.this);
                    mListView.setAdapter(mStoryAdapter);
                } else {
                    mStoryAdapter.addStories(storyResults);
                }
            }
        };

        mErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LoadingScreen.getInstance(SeeAllStoryActivity.this).close();
                isLoading = false;
                // When the error carries no networkResponse, json stays empty and the alert is
                // still built from it.
                String json = "";
                try {
                    if(error.networkResponse != null) {
                        json = new String(error.networkResponse.data, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                ApiResponse loginResponse = new ApiResponse(json);
                AlertUtil.showAlert(SeeAllStoryActivity.this, getString(R.string.loading_response_error), loginResponse.getMetaMessage());
            }
        };

        // Runs last so that both handlers above are already in place when the first response
        // arrives.
        loadMore();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

}
