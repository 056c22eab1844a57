/*
 * Base screen for one type of paged search results. Subclasses call super.onCreate, then set
 * mApiType, mSearchResultHandler and mErrorListener, then call loadMore for the first page. Later
 * pages are driven by scrolling: when the list becomes idle with rows visible, loadMore asks
 * SearchController for page mPage in pages of 30. The isLoading and lastPage flags gate each
 * request, and the subclass callbacks clear or set them.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.controller.SearchController;
import com.sollavan.android.cobo.widget.AlphaStateButton;

public class SeeAllBaseActivity extends Activity implements AbsListView.OnScrollListener {

    private final static String TAG = SeeAllBaseActivity.class.getName();

    // list view
    protected ListView mListView;

    protected AlphaStateButton closeButton;
    protected TextView actionBarTitle;
    protected String mApiType;

    protected SearchController.SearchResultHandler mSearchResultHandler;
    protected Response.ErrorListener mErrorListener;

    /**
     * Index of the next page to request; subclass handlers advance it after a page arrives, not on
     * error.
     */
    protected int mPage = 0;
    protected boolean lastPage = false;
    /**
     * Set when a request is sent and cleared by the subclass callbacks, so only one request is
     * pending at a time.
     */
    protected boolean isLoading = false;

    protected String mSearchKey = "";

    // helpers used to keep track of which scroll status
    private int currentVisibleItemCount;
    private int currentScrollState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_all_base);
        linkXmlToObject();
        onCreateAddListener();

        // A missing extra becomes empty, and loadMore then never sends a request.
        mSearchKey = this.getIntent().getStringExtra("searchKey");
        if(mSearchKey==null) {
            mSearchKey = "";
        }

    }

    private void linkXmlToObject() {
        mListView = (ListView) findViewById(R.id.see_all_base_listview);
        closeButton = (AlphaStateButton) findViewById(R.id.see_all_navigation_bar_close_button);
        actionBarTitle = (TextView) findViewById(R.id.see_all_navigation_bar_title);
    }


    private void onCreateAddListener() {
        mListView.setOnScrollListener(this);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    protected void loadMore(){

        // Subclasses treat fewer than 30 results in a page as the end of the list, matching the
        // page size passed here.
        if(!isLoading && !lastPage && (mSearchKey != null) &&(mSearchKey.length() != 0)) {
            isLoading = true;
            SearchController sc = new SearchController();
            sc.searchByType(this, mApiType, mSearchKey, mPage, 30, mSearchResultHandler, mErrorListener);
        }
    }



    // load more once scrolling stops with visible items
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScrollState = scrollState;
        isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.currentVisibleItemCount = visibleItemCount;
    }

    private void isScrollCompleted() {
        // Triggers a load each time scrolling stops with rows visible, not only at the list's end;
        // the isLoading and lastPage guards stop extra requests.
        if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) {
            loadMore();
        }
    }



}
