/*
 * Shows a feed list under a fixed header, with pull-to-refresh and paging as the user scrolls.
 * onResume calls getNewsFeed, which loads the first page and builds a new adapter. onRefresh
 * reloads the first page into the existing adapter. loadMoreFeeds, called back by the adapter,
 * appends the page after the cursor held in mNextTimestamp. The isLoading flag lets only one of
 * these requests run at a time. Each request is filtered by the category ids that getCategoryIds
 * reads from shared preferences. After each first-page load, pendUploaders puts queued uploads on
 * top of the list. The host activity must implement OnNewsfeedListener.
 */
package com.sollavan.android.cobo.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.NewsfeedAdapter;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.UserController;
import com.sollavan.android.cobo.model.Category;
import com.sollavan.android.cobo.model.Feed;
import com.sollavan.android.cobo.util.UploadManager;
import com.sollavan.android.cobo.util.UploadUnit;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class NewsfeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, NewsfeedAdapter.NewsfeedAdapterCallback {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static int one_dp;
    private int screenWidth;

    public static NewsfeedFragment newInstance() {
        NewsfeedFragment fragment = new NewsfeedFragment();
        return fragment;
    }

    private boolean firstTime = true;
    protected NewsfeedAdapter mAdapter;
    private String mParam1;
    private String mParam2;
    private Activity mActivity;
    private LayoutInflater mInflater;
    protected OnNewsfeedListener mListener;
    /**
     * Paging cursor returned with the last loaded page and sent to fetch the next one; null or the
     * literal string "null" means no further page.
     */
    protected String mNextTimestamp;
    /**
     * Inflated once in onCreateView, attached only while a load-more request runs, and removed
     * again on both success and error.
     */
    private View footerView;
    public ListView newsFeedListView;
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Shared guard for getNewsFeed, onRefresh and loadMoreFeeds; each sets it before its request
     * and clears it in both the success and the error callback.
     */
    protected boolean isLoading = false;

    protected static final String TAG = NewsfeedFragment.class.getName();

    public NewsfeedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Stops the pull-to-refresh spinner without cancelling any request already running.
     */
    public void justInTab(){
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mActivity is set in onAttach, which runs before onStart, so it is available whenever an
        // adapter exists here.
        if (mAdapter != null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
    }

    @Override
    public void onResume() {
        super.onResume();
        // mInflater is stored in onCreateView, which runs before onResume, so the inflater passed
        // here is set; a full first-page load runs on every resume unless another request is in
        // progress.
        getNewsFeed(mInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_newsfeed, container, false);
        newsFeedListView = (ListView) view.findViewById(R.id.newsfeed_listview);
        View header = View.inflate(getActivity(), R.layout.fragment_newsfeed_header, null);
        newsFeedListView.addHeaderView(header);
        footerView = View.inflate(getActivity(), R.layout.fragment_newsfeed_footer, null);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);


        newsFeedListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideKeyboard(getActivity());
                // Returning false leaves the event unconsumed, so the list still scrolls after the
                // keyboard is hidden.
                return false;
            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onNewsfeedAction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        try {
            // The host activity must implement OnNewsfeedListener; otherwise attaching fails with
            // a ClassCastException.
            mListener = (OnNewsfeedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener" + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    public interface OnNewsfeedListener {
        void onNewsfeedAction(Uri uri);

        void showSideMenu();
    }

    public void showMenu(View view) {
        // Relies on the fragment being attached, because onDetach sets mListener to null.
        mListener.showSideMenu();
    }


    private boolean preventLoadAnimation = false;

    /**
     * The flag is used once: the next onRefresh runs without the spinner and then clears it.
     */
    public void cancelRefreshAnimation() {
        preventLoadAnimation = true;
    }

    @Override
    public void onRefresh() {

        // Clears any spinner that the swipe gesture started, so that the preventLoadAnimation
        // branch below decides whether it shows.
        swipeLayout.setRefreshing(false);
        // A refresh is ignored while another request is running or once the fragment has been
        // detached.
        if (!isLoading && mActivity != null) {
            isLoading = true;
            if (preventLoadAnimation) {
                preventLoadAnimation = false;
                swipeLayout.setRefreshing(false);
            } else
                swipeLayout.setRefreshing(true);

            UserController uc = new UserController();

            // A null cursor asks for the first page, so the result replaces the list instead of
            // extending it.
            uc.getNewsfeeds(getActivity(), null, getCategoryIds(), new UserController.NewsfeedHandler() {
                @Override
                public void holdNewsfeedObjects(ArrayList<Feed> feeds, String nextTimestamp) {
                    swipeLayout.setRefreshing(false);
                    isLoading = false;
                    mNextTimestamp = nextTimestamp;
                    // A refresh can finish before getNewsFeed has built an adapter; in that case
                    // the adapter is created here and attached to the list.
                    if (mAdapter == null) {
                        mAdapter = new NewsfeedAdapter(mActivity, mInflater, feeds, NewsfeedFragment.this);
                        newsFeedListView.setAdapter(mAdapter);
                    }
                    mAdapter.setFeeds(feeds);
                    // Queued uploads are added again after setFeeds, so they still appear at the
                    // top of the freshly loaded list.
                    pendUploaders();
                    mAdapter.notifyDataSetChanged();
                    swipeLayout.setRefreshing(false);
                }

                @Override
                public void newsfeedError() {
                    isLoading = false;
                    swipeLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void loadMoreFeeds() {
        // Both a null cursor and the string "null" count as the end of the feed, so no request is
        // sent.
        if (!isLoading && mNextTimestamp != null && !mNextTimestamp.equals("null")) {
            isLoading = true;
            newsFeedListView.addFooterView(footerView);
            ImageView logoAnimationView = (ImageView) footerView.findViewById(R.id.logo_animation);
            AnimationDrawable logoAnimation = (AnimationDrawable) logoAnimationView.getBackground();
            // The footer's background is expected to be an AnimationDrawable; it is started each
            // time the footer is shown.
            logoAnimation.start();

            UserController uc = new UserController();

            uc.getNewsfeeds(getActivity(), mNextTimestamp, getCategoryIds(), new UserController.NewsfeedHandler() {
                @Override
                public void holdNewsfeedObjects(ArrayList<Feed> feeds, String nextTimestamp) {
                    swipeLayout.setRefreshing(false);
                    isLoading = false;
                    newsFeedListView.removeFooterView(footerView);
                    mNextTimestamp = nextTimestamp;
                    mAdapter.addFeeds(feeds);
                    mAdapter.notifyDataSetChanged();

                }

                @Override
                public void newsfeedError() {
                    isLoading = false;

                    newsFeedListView.removeFooterView(footerView);
                }
            });
        }
    }

    /**
     * Unlike onRefresh, every successful load builds a new adapter and also sets the empty view
     * and the scroll listener. The loading screen is shown only until the first load succeeds or
     * fails, because firstTime is cleared in both callbacks.
     */
    public void getNewsFeed(final LayoutInflater inflater) {
        if (!isLoading) {
            isLoading = true;
            // Show the loading animation
            if (firstTime)
                LoadingScreen.getInstance(getActivity()).show(getActivity());

            // With no selected categories saved, the category list is fetched first. The callback
            // ignores the list it receives and reads the ids from preferences again before
            // requesting the feed.
            if(getCategoryIds() == null) {
                UserController uc = new UserController();
                uc.getCategoryList(getActivity(), null, new UserController.CategoryHandler() {
                    @Override
                    public void holdCategoryObjects(ArrayList<Category> categories) {
                        UserController uc = new UserController();
                        uc.getNewsfeeds(getActivity(), null, getCategoryIds(), new UserController.NewsfeedHandler() {
                            @Override
                            public void holdNewsfeedObjects(ArrayList<Feed> feeds, String nextTimestamp) {
                                if (firstTime) {
                                    firstTime = false;
                                    LoadingScreen.getInstance(getActivity()).close();
                                }

                                isLoading = false;
                                mNextTimestamp = nextTimestamp;
                                // isLoading and the cursor are updated even if the fragment was
                                // detached during the request, but list setup is skipped because
                                // it needs the activity.
                                if (mActivity != null) {
                                    mAdapter = new NewsfeedAdapter(mActivity, inflater, feeds, NewsfeedFragment.this);
                                    newsFeedListView.setAdapter(mAdapter);
                                    pendUploaders();
                                    newsFeedListView.setEmptyView(getActivity().findViewById(R.id.empty_stub));
                                    // The adapter supplies its own scroll listener, osl, which is
                                    // replaced along with the adapter on each load.
                                    newsFeedListView.setOnScrollListener(mAdapter.osl);
                                }
                            }

                            @Override
                            public void newsfeedError() {
                                isLoading = false;
                                if (firstTime) {
                                    firstTime = false;
                                    LoadingScreen.getInstance(getActivity()).close();
                                }
                            }
                        });
                    }
                });
            } else {
                UserController uc = new UserController();
                uc.getNewsfeeds(getActivity(), null, getCategoryIds(), new UserController.NewsfeedHandler() {
                    @Override
                    public void holdNewsfeedObjects(ArrayList<Feed> feeds, String nextTimestamp) {
                        if (firstTime) {
                            firstTime = false;
                            LoadingScreen.getInstance(getActivity()).close();
                        }

                        isLoading = false;
                        mNextTimestamp = nextTimestamp;
                        if (mActivity != null) {
                            mAdapter = new NewsfeedAdapter(mActivity, inflater, feeds, NewsfeedFragment.this);
                            newsFeedListView.setAdapter(mAdapter);
                            pendUploaders();
                            newsFeedListView.setEmptyView(getActivity().findViewById(R.id.empty_stub));
                            newsFeedListView.setOnScrollListener(mAdapter.osl);
                        }
                    }

                    @Override
                    public void newsfeedError() {
                        isLoading = false;
                        if (firstTime) {
                            firstTime = false;
                            LoadingScreen.getInstance(getActivity()).close();
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing until an adapter exists. Each UploadUnit in the shared UploadManager queue is
     * handed to the adapter with addFeedsOnTop, in queue order.
     */
    public void pendUploaders() {
        if (mAdapter != null) {
            ArrayList<UploadUnit> queue = UploadManager.getInstance().uploadQueue;
            for (UploadUnit u : queue) {
                mAdapter.addFeedsOnTop(u);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns the ids of the saved categories that are marked selected, joined with commas. For
     * example, saved categories 3 (selected), 5 (not selected) and 9 (selected) give "3,9". An
     * empty or missing preference parses to null, and a list with nothing selected also gives
     * null, so callers treat null as no category filter.
     */
    public String getCategoryIds(){
        SharedPreferences prefs = CoboApp.getInstance().getCoboPrefs();
        String categoriesJson = prefs.getString("dossier_category", "");
        Gson gson = new Gson();
        ArrayList<Category> existingCategories = gson.fromJson(categoriesJson, new TypeToken<ArrayList<Category>>(){}.getType());
        String s = null;
        if(existingCategories != null) {
            s = "";
            int counter = 0;
            for (int i = 0; i < existingCategories.size(); i++) {
                if (existingCategories.get(i).isSelected == true) {
                    // The first selected id starts the string and each later one is prefixed with
                    // a comma, so the result never has a leading or trailing separator.
                    if(counter == 0)
                        s = "" + existingCategories.get(i).id;
                    else
                        s = s + "," + existingCategories.get(i).id;
                    counter++;
                }
            }
            Log.v("Newsfeed Categories: ", s);
            if (counter == 0)
                s = null;
        }
        return s;
    }
}
