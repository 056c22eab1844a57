/*
 * Shows a paged list of exhibitions fetched through UserController and sorted by the "latest" or
 * "popular" tab, with pull-to-refresh, paging and an add button. The add button starts exhibition
 * creation, offering to load or discard a stored draft first. Three loaders share isLoading and
 * mNextTimestamp. getExhibitionList rebuilds the adapter behind a loading screen, onRefresh reuses
 * it, and loadMoreFeeds, called back by the adapter, appends the page after mNextTimestamp. Each
 * loader records the sorting string it requested and passes it to reloadIfSortingChanged when its
 * callback ends. onResume reloads the list and hands this activity to NeiooController, and onPause
 * stops it.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.NewsfeedAdapter;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.controller.UserController;
import com.sollavan.android.cobo.fragment.ProfileFragment;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.Feed;
import com.sollavan.android.cobo.neioo.NeiooController;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.util.ArrayList;

public class ExhibitionListActivity extends BaseActivity
        implements ProfileFragment.OnFragmentInteractionListener,
        SwipeRefreshLayout.OnRefreshListener,
        NewsfeedAdapter.NewsfeedAdapterCallback {

    private static final String TAG = ExhibitionListActivity.class.getName();

    private AlphaStateButton backBtn;
    private ImageView iv_exhibition_list_add;
    /**
     * Paging cursor returned with each page. Full loads and refreshes reset it to the first page's
     * value, and null or the literal string "null" means there are no more pages.
     */
    protected String mNextTimestamp;

    /**
     * Replaced by every full load; onRefresh creates one only if none exists yet.
     */
    private NewsfeedAdapter mAdapter;
    protected ListView newsFeedListView;
    private LayoutInflater mInflater;
    /**
     * Shared by the first load, refresh and paging. Only one request runs at a time, and a call
     * made while one is running is dropped, not queued. A sorting change made meanwhile is
     * loaded once the running request ends.
     */
    protected boolean isLoading = false;
    protected SwipeRefreshLayout swipeLayout;
    private Activity mActivity;
    /**
     * Inflated once and shared by every loader. It holds the animated logo and stays attached to
     * the list only while a page is loading.
     */
    private View footerView;
    private Context context;
    LinearLayout lo_dossiers_tab_bar;

    /**
     * The values sent to UserController as the sort order; getSorting picks one from the sorting
     * index.
     */
    public final String SORTING_LATEST = "latest";
    public final String SORTING_POPULAR = "popular";
    public final String SORTING_FEATURED = "featured";

    /**
     * The tab listeners set 0 for latest and 1 for popular; 2 maps to featured and any other value
     * to an empty string.
     */
    int sorting = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhibition_list);
        context = this;
        mActivity = this;

        backBtn = (AlphaStateButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        iv_exhibition_list_add = (ImageView) findViewById(R.id.iv_exhibition_list_add);
        iv_exhibition_list_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no stored draft the create page opens directly; otherwise the dialog below
                // offers three choices.
                if (!Exhibition.hasDraft(context)) {
                    AppFlowController.openAddExhibitionPage((Activity) context);
                } else {
                    // ask if the user wants to load from draft
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.do_you_want_to_load_from_draft))
                            .setTitle(getString(R.string.choose_an_action));
                    builder.setPositiveButton(getString(R.string.load_from_draft), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The boolean tells the create page whether to load the stored draft;
                            // discard deletes it first and then passes false.
                            AppFlowController.openAddExhibitionPage((Activity) context, true,
                                    ExhibitionCreateActivity.ExhibitionMode.MODE_CREATING);
                        }
                    });
                    builder.setNeutralButton(getString(R.string.discard_draft), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Exhibition.deleteDraft(context);
                            AppFlowController.openAddExhibitionPage((Activity) context, false,
                                    ExhibitionCreateActivity.ExhibitionMode.MODE_CREATING);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        GoogleQA.getInstance().recordScreen("Exhibition List");

        newsFeedListView = (ListView) findViewById(R.id.newsfeed_listview);
        lo_dossiers_tab_bar = (LinearLayout) findViewById(R.id.lo_dossiers_tab_bar);
        footerView = View.inflate((Activity) context, R.layout.fragment_newsfeed_footer, null);
        // The stub shows whenever the adapter has no rows.
        newsFeedListView.setEmptyView(this.findViewById(R.id.empty_stub));
        LayoutInflater inflater = getLayoutInflater();
        mInflater = inflater;
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // The refresh spinner is drawn down to a 190 pixel offset from the top of the layout.
        swipeLayout.setProgressViewOffset(false, 0, 190);
        // The first request uses sorting 0, which is "latest".
        getExhibitionList();

        // tab bar
        final TextView tv_tab_bar_latest = (TextView) findViewById(R.id.tv_tab_bar_latest);
        final TextView tv_tab_bar_popular = (TextView) findViewById(R.id.tv_tab_bar_popular);
        tv_tab_bar_latest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_tab_bar_latest.setBackgroundResource(R.drawable.btn_left_rounded_on);
                tv_tab_bar_latest.setPadding(0, 0, 0, 0);
                tv_tab_bar_popular.setBackgroundResource(R.drawable.btn_right_rounded_off);
                tv_tab_bar_popular.setPadding(0, 0, 0, 0);
                tv_tab_bar_latest.setTextColor(Color.parseColor("#FF333333"));
                // -1 is opaque white as an ARGB int, the text color of the inactive tab.
                tv_tab_bar_popular.setTextColor(-1);
                sorting = 0;
                // The index is changed before the call. If a request is running, the call is
                // dropped and reloadIfSortingChanged loads the new tab later.
                getExhibitionList();
            }
        });

        tv_tab_bar_popular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_tab_bar_latest.setBackgroundResource(R.drawable.btn_left_rounded_off);
                tv_tab_bar_latest.setPadding(0, 0, 0, 0);
                tv_tab_bar_popular.setBackgroundResource(R.drawable.btn_right_rounded_on);
                tv_tab_bar_popular.setPadding(0, 0, 0, 0);
                tv_tab_bar_latest.setTextColor(-1);
                tv_tab_bar_popular.setTextColor(Color.parseColor("#FF333333"));
                sorting = 1;
                getExhibitionList();
            }
        });
        // Applies the latest tab's styling on start. Its getExhibitionList call is dropped if the
        // load from onCreate is still running, and since that load also asked for "latest" no
        // reload follows.
        tv_tab_bar_latest.callOnClick();
    }

    @Override
    public void onRefresh() {
        if (!isLoading) {
            isLoading = true;
            // Keeps the spinner visible until a callback stops it.
            swipeLayout.setRefreshing(true);
            final String requestSorting = getSorting();
            UserController uc = new UserController();
            // A null cursor asks for the first page.
            uc.getExhibitionList((Activity) context,
                    null, requestSorting, new UserController.ExhibitionHandler() {

                        @Override
                        public void holdExhibitionObjects(ArrayList<Feed> feeds, String nextTimestamp) {
                            isLoading = false;
                            mNextTimestamp = nextTimestamp;
                            // Reached only when a refresh finishes before any full load has built
                            // an adapter; this adapter gets no header or scroll listener.
                            if (mAdapter == null) {
                                mAdapter = new NewsfeedAdapter((Activity) context, mInflater, feeds, ExhibitionListActivity.this);
                                // Adding a footer before setAdapter makes ListView wrap the
                                // adapter so loadMoreFeeds can add and remove the footer later. It
                                // is removed right away so it stays hidden until paging starts.
                                newsFeedListView.addFooterView(footerView);
                                newsFeedListView.setAdapter(mAdapter);
                                newsFeedListView.removeFooterView(footerView);
                            }
                            // Replaces all rows, so pages loaded earlier are dropped and paging
                            // restarts from the new cursor.
                            mAdapter.setFeeds(feeds);
                            mAdapter.notifyDataSetChanged();
                            swipeLayout.setRefreshing(false);
                            reloadIfSortingChanged(requestSorting);
                        }

                        @Override
                        public void exhibitionFeedError() {
                            isLoading = false;
                            swipeLayout.setRefreshing(false);
                            reloadIfSortingChanged(requestSorting);
                        }
                    });

        } else {
            // A pull made during another load is dropped, so the spinner is stopped at once.
            swipeLayout.setRefreshing(false);
        }
    }

    public void getExhibitionList() {
        if (!isLoading) {
            isLoading = true;
            final UserController uc = new UserController();
            final String requestSorting = getSorting();
            // Unlike a refresh, a full load blocks the page with the loading screen.
            LoadingScreen.getInstance((Activity) context).show((Activity) context);
            uc.getExhibitionList((Activity) context,
                    null, requestSorting, new UserController.ExhibitionHandler() {

                        @Override
                        public void holdExhibitionObjects(ArrayList<Feed> feeds, String nextTimestamp) {
                            LoadingScreen.getInstance((Activity) context).close();
                            isLoading = false;
                            mNextTimestamp = nextTimestamp;
                            if (mActivity != null) {
                                // A new adapter is built on every full load, discarding the
                                // previous rows and any appended pages.
                                mAdapter = new NewsfeedAdapter((Activity) context, mInflater, feeds, ExhibitionListActivity.this);
                                newsFeedListView.addFooterView(footerView);
                                newsFeedListView.setAdapter(mAdapter);
                                newsFeedListView.removeFooterView(footerView);
                                newsFeedListView.setEmptyView(mActivity.findViewById(R.id.empty_stub));
                                // The adapter gets the tab bar as its header and supplies its own
                                // scroll listener through osl.
                                mAdapter.setHeader(lo_dossiers_tab_bar);
                                newsFeedListView.setOnScrollListener(mAdapter.osl);
                                mAdapter.notifyDataSetChanged();
                            }
                            reloadIfSortingChanged(requestSorting);
                        }

                        @Override
                        public void exhibitionFeedError() {
                            LoadingScreen.getInstance((Activity) context).close();
                            isLoading = false;
                            reloadIfSortingChanged(requestSorting);
                        }
                    });
        }
    }

    @Override
    public void loadMoreFeeds() {
        // Pages only when no other load runs and the last response gave a real cursor; null or
        // "null" marks the end of the list.
        if (!isLoading && mNextTimestamp != null && !mNextTimestamp.equals("null")) {
            isLoading = true;

            // The footer's logo background must be an AnimationDrawable for the cast below; the
            // animation runs until the footer is removed in either callback.
            newsFeedListView.addFooterView(footerView);
            ImageView logoAnimationView = (ImageView) footerView.findViewById(R.id.logo_animation);
            AnimationDrawable logoAnimation = (AnimationDrawable) logoAnimationView
                    .getBackground();
            logoAnimation.start();
            final String requestSorting = getSorting();
            UserController uc = new UserController();
            // Passing the saved cursor requests the page after the rows already shown.
            uc.getExhibitionList((Activity) context,
                    mNextTimestamp, requestSorting, new UserController.ExhibitionHandler() {
                        @Override
                        public void holdExhibitionObjects(ArrayList<Feed> feeds, String nextTimestamp) {
                            isLoading = false;
                            newsFeedListView.removeFooterView(footerView);
                            mNextTimestamp = nextTimestamp;

                            // Appends the new page to the rows already in the adapter.
                            mAdapter.addFeeds(feeds);
                            mAdapter.notifyDataSetChanged();
                            // If the tab changed while paging, the appended page belongs to the
                            // old sort order, and a full reload replaces the whole list.
                            reloadIfSortingChanged(requestSorting);
                        }

                        @Override
                        public void exhibitionFeedError() {
                            isLoading = false;
                            newsFeedListView.removeFooterView(footerView);
                            reloadIfSortingChanged(requestSorting);
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, where it is dropped while the first load is still
        // running.
        getExhibitionList();
        NeiooController neiooController = NeiooController.getInstance();
        // Hands this activity to the NeiooController singleton each time it comes to the front.
        neiooController.setActivity(this);

        if(mAdapter!=null){
            // showHeader is called only when an earlier load has built an adapter.
            mAdapter.showHeader();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Turns the sorting index into the string sent with a request; index 1, for example, gives
     * "popular".
     */
    public String getSorting() {
        String s;
        switch (sorting) {
            default:
                s = "";
                break;
            case 0:
                s = SORTING_LATEST;
                break;
            case 1:
                s = SORTING_POPULAR;
                break;
            case 2:
                s = SORTING_FEATURED;
                break;
        }
        return s;
    }

    private void reloadIfSortingChanged(String requestSorting) {
        // For example, a "latest" request is running when the user taps popular, so sorting
        // becomes 1 and that tab's load is dropped. When the request ends, "latest" differs from
        // "popular", so popular is loaded after the latest rows have been shown.
        if (!requestSorting.equals(getSorting())) {
            getExhibitionList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The activity is set again before stopNeioo, so the stop is made on the controller tied
        // to this activity.
        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);
        neiooController.stopNeioo();
    }
}
