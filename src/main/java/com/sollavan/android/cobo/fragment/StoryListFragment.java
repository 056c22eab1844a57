/*
 * Shows a paged list of stories from UserController.getStories, with a three-tab bar that picks
 * the sort order and a category filter read from shared preferences. getNewsFeed loads the first
 * page behind a loading screen and builds a new adapter. onRefresh reloads the first page into the
 * existing adapter under the swipe spinner. loadMoreFeeds is called back by the adapter and
 * appends the page that follows mNextTimestamp. All three paths share the isLoading flag, so only
 * one request runs at a time, and each response callback clears it; the tab bar becomes the
 * adapter's header, and a tutorial opens only while its preference flag is unset.
 */
package com.sollavan.android.cobo.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.NewsfeedAdapter;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.controller.UserController;
import com.sollavan.android.cobo.model.Category;
import com.sollavan.android.cobo.model.Feed;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.util.blur.BlurBehind;
import com.sollavan.android.cobo.util.blur.OnBlurCompleteListener;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class StoryListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, NewsfeedAdapter.NewsfeedAdapterCallback {

    protected static final String TAG = StoryListFragment.class.getName();
    TextView tv_tab_bar_latest, tv_tab_bar_popular,tv_tab_bar_featured;
    protected ListView newsFeedListView;
    LinearLayout lo_dossiers_tab_bar;
    private View footerView;
    private NewsfeedAdapter mAdapter;
    /**
     * Paging cursor returned with each page; null or the text "null" means no further page, which
     * stops loadMoreFeeds.
     */
    protected String mNextTimestamp;
    private Activity mActivity;
    /**
     * Set before every request and cleared in every response callback; tab clicks, refresh, resume
     * and load-more all return early while it is true.
     */
    protected boolean isLoading = false;
    protected SwipeRefreshLayout swipeLayout;
    boolean isShowTutorial = true;
    public final String SORTING_LATEST = "latest";
    public final String SORTING_POPULAR = "popular";
    public final String SORTING_FEATURED ="featured";
    /**
     * Sort index: 0, 1 and 2 map to latest, popular and featured in getSorting, and any other
     * value maps to "".
     */
    int sorting = 0;
    /**
     * Kept from onCreateView so that onResume and onRefresh can build adapters later.
     */
    private LayoutInflater mInflater;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Held only between attach and detach; the getNewsFeed callback checks it so that a
        // response arriving after detach does not touch the views.
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GoogleQA.getInstance().recordScreen("Dossier List");
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_storylist, container, false);
        // Without an activity the app is relaunched, and the view is returned without its widgets
        // being looked up or its listeners set.
        if (mActivity == null) {
            Util.getInstance().reLaunchApp(mActivity);
        }
        else {
            tv_tab_bar_latest = (TextView) view.findViewById(R.id.tv_tab_bar_latest);
            tv_tab_bar_popular = (TextView) view.findViewById(R.id.tv_tab_bar_popular);
            tv_tab_bar_featured = (TextView) view.findViewById(R.id.tv_tab_bar_featured);
            // Starts on the latest tab, so the highlighted tab and the sorting index agree before
            // the first load.
            resetSegment();
            setSegment(SORTING_LATEST);
            sorting = 0;

            newsFeedListView = (ListView) view.findViewById(R.id.newsfeed_listview);

            lo_dossiers_tab_bar = (LinearLayout) view
                    .findViewById(R.id.lo_dossiers_tab_bar);

            // Inflated once and reused, both as the load-more spinner and for the add-then-remove
            // step around setAdapter.
            footerView = View.inflate(getActivity(), R.layout.fragment_newsfeed_footer, null);
            newsFeedListView.setEmptyView(getActivity().findViewById(R.id.empty_stub));

            swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(this);
            // The swipe spinner travels from offset 0 to 190; these offsets are raw pixels, not
            // dp.
            int spinnerStartPosition = 190;
            swipeLayout.setProgressViewOffset(false, 0, spinnerStartPosition);


            tv_tab_bar_latest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLoading) return;
                    resetSegment();
                    setSegment(SORTING_LATEST);
                    sorting = 0;
                    // A tab switch reloads from the first page and builds a new adapter. The
                    // whole tab switch is ignored if a load is already running.
                    getNewsFeed(inflater);
                }
            });

            // Same steps as the latest tab, with index 1, which getSorting maps to "popular".
            tv_tab_bar_popular.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLoading) return;
                    resetSegment();
                    setSegment(SORTING_POPULAR);
                    sorting = 1;
                    getNewsFeed(inflater);
                }
            });

            // Same steps again, with index 2 for "featured".
            tv_tab_bar_featured.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLoading) return;
                    resetSegment();
                    setSegment(SORTING_FEATURED);
                    sorting = 2;
                    getNewsFeed(inflater);
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the first page and replaces the adapter, unless a load is already
        // running.
        getNewsFeed(mInflater);

        // This is still the adapter from an earlier load, because the request just started has not
        // returned yet.
        if(mAdapter!= null)
            mAdapter.showHeader();

    }

    @Override
    public void onRefresh (){
        // A pull during another load stops the spinner at once, since no response of its own would
        // ever close it.
        if (isLoading) {
            swipeLayout.setRefreshing(false);
            return;
        }
        isLoading = true;
        swipeLayout.setRefreshing(true);
        UserController uc = new UserController();
        // A null cursor asks for the first page, using the current sort and categories.
        uc.getStories(getActivity(), null, getSorting(), getCategoryIds(), new UserController.storyHandler() {
            @Override
            public void holdStoryObjects(ArrayList<Feed> newStoryObjects, String nextTimestamp) {
                isLoading = false;
                mNextTimestamp = nextTimestamp;
                // A refresh before any adapter exists creates one, but unlike getNewsFeed it sets
                // no header, no scroll listener and no tutorial.
                if (mAdapter == null) {
                    mAdapter = new NewsfeedAdapter(getActivity(),
                            mInflater, newStoryObjects,  StoryListFragment.this);

                    // Adding a footer before setAdapter makes the ListView wrap the adapter so
                    // that footers can be added later for load-more; older ListView versions
                    // accept addFooterView only before setAdapter.
                    newsFeedListView.addFooterView(footerView);
                    newsFeedListView.setAdapter(mAdapter);
                    newsFeedListView.removeFooterView(footerView);
                }
                // Replaces the adapter's list with the fresh first page instead of appending to
                // it.
                mAdapter.setFeeds(newStoryObjects);
                mAdapter.notifyDataSetChanged();
                // Close spinner
                swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Loads the first page for the current tab and categories, then builds a new adapter each
     * time, which drops any pages loaded before.
     */
    public void getNewsFeed(final LayoutInflater inflater) {
        if (isLoading) return;
        isLoading = true;
        UserController uc = new UserController();
        LoadingScreen.getInstance(getActivity()).show(getActivity());

        uc.getStories(getActivity(), null, getSorting(), getCategoryIds(), new UserController.storyHandler() {
            @Override
            public void holdStoryObjects(ArrayList<Feed> newStoryObjects, String nextTimestamp) {
                // The loading screen is closed and the flag cleared before the activity check, so
                // neither is left set if the fragment has been detached.
                LoadingScreen.getInstance(getActivity()).close();
                isLoading = false;
                mNextTimestamp = nextTimestamp;
                if (mActivity != null) {
                    mAdapter = new NewsfeedAdapter(mActivity, inflater, newStoryObjects, StoryListFragment.this);

                    newsFeedListView.addFooterView(footerView);
                    newsFeedListView.setAdapter(mAdapter);
                    newsFeedListView.removeFooterView(footerView);
                    newsFeedListView.setEmptyView(mActivity.findViewById(R.id.empty_stub));

                    mAdapter.setHeader(lo_dossiers_tab_bar);
                    // The adapter supplies its own scroll listener, which is how loadMoreFeeds is
                    // reached as the list scrolls.
                    newsFeedListView.setOnScrollListener(mAdapter.osl);
                    showTutorial();
                }
            }
        });
    }

    @Override
    public void loadMoreFeeds() {
        // Example: a cursor of null or "null" returns here with no request, so the footer is never
        // shown again.
        if (isLoading || mNextTimestamp == null || mNextTimestamp.equals("null")) return;
        isLoading = true;
        newsFeedListView.addFooterView(footerView);
        // start the logo animation
        ImageView logoAnimationView = (ImageView) footerView.findViewById(R.id.logo_animation);
        // The footer's logo background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable logoAnimation = (AnimationDrawable) logoAnimationView.getBackground();
        logoAnimation.start();

        UserController uc = new UserController();
        // Passes the saved cursor so that the server returns the page after the items already
        // shown.
        uc.getStories(getActivity(), mNextTimestamp, getSorting(), getCategoryIds(), new UserController.storyHandler() {
            @Override
            public void holdStoryObjects(ArrayList<Feed> newStoryObjects, String nextTimestamp) {
                isLoading = false;
                // The footer comes off and the cursor moves forward before the new items are
                // appended to the end of the list.
                newsFeedListView.removeFooterView(footerView);
                mNextTimestamp = nextTimestamp;
                mAdapter.addFeeds(newStoryObjects);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Both parameters are ignored; the method just returns a new fragment.
     */
    public static StoryListFragment newInstance(String param1, String param2) {
        StoryListFragment fragment = new StoryListFragment();
        return fragment;
    }

    /**
     * Turns the sorting index into the request string, for example 1 gives "popular".
     */
    public String getSorting(){
        String sorting_type;
        switch (sorting){
            case 0:
                sorting_type = SORTING_LATEST;
                break;
            case 1:
                sorting_type = SORTING_POPULAR;
                break;
            case 2:
                sorting_type = SORTING_FEATURED;
                break;
            default:
                sorting_type = "";
        }
        return sorting_type;
    }

    /**
     * Reads the category list stored as JSON under "dossier_category" and joins the ids of the
     * selected ones with commas, for example selected ids 3 and 7 give "3,7".
     */
    public String getCategoryIds() {
        String category_ids = null;
        SharedPreferences prefs = CoboApp.getInstance().getCoboPrefs();
        String categories_str = prefs.getString("dossier_category", "");
        ArrayList<Category> existingCategories;
        Gson gson = new Gson();
        // Gson returns null for the empty default string, so with nothing stored the method
        // returns null.
        existingCategories = gson.fromJson(categories_str, new TypeToken<ArrayList<Category>>() {}.getType());
        int cat_counter = 0;
        if(existingCategories!= null) {
            category_ids = "";
            for (int i = 0; i < existingCategories.size(); i++) {
                if (existingCategories.get(i).isSelected) {
                    // The first selected id starts the string, so there is no leading comma.
                    if (cat_counter == 0)
                        category_ids = "" + existingCategories.get(i).id;
                    else
                        category_ids += "," + existingCategories.get(i).id;
                    cat_counter++;
                }
            }

            Log.v("StoryList Categories: ", category_ids);

            // With no category selected, the result is null, the same as when nothing is stored.
            if (cat_counter == 0) category_ids = null;
        }
        return category_ids;
    }



    public void showTutorial(){
        SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
        // The flag is written before the tutorial is scheduled, and commit writes it at once, so
        // later loads skip this block while the preference holds true.
        if (!mPrefs.getBoolean("DossierTutorial", false)) {
            mPrefs.edit().putBoolean("DossierTutorial", true).commit();
            Handler handler = new Handler();
            // After 500 ms the current screen is blurred, and the tutorial page opens only once
            // the blur reports completion.
            handler.postDelayed(new Runnable() {
                public void run() {
                    BlurBehind.getInstance().execute(getActivity(), new OnBlurCompleteListener() {
                        @Override
                        public void onBlurComplete() {
                            AppFlowController.openDossierTutorialPage(getActivity());
                        }
                    });
                }
            }, 500);
        }
    }


    /**
     * Puts all three tabs in the off style, so that setSegment can then highlight exactly one.
     */
    public void resetSegment(){
        tv_tab_bar_latest.setBackgroundResource(R.drawable.btn_left_rounded_off);
        tv_tab_bar_latest.setTextColor(Color.parseColor("#FFFFFF"));
        // Padding is set again after each background change, because a new background drawable can
        // bring its own padding.
        tv_tab_bar_latest.setPadding(0, 0, 0, 0);
        tv_tab_bar_popular.setBackgroundResource(R.drawable.btn_middle_rounded_off);
        tv_tab_bar_popular.setTextColor(Color.parseColor("#FFFFFF"));
        tv_tab_bar_popular.setPadding(0, 0, 0, 0);
        tv_tab_bar_featured.setBackgroundResource(R.drawable.btn_right_rounded_off);
        tv_tab_bar_featured.setTextColor(Color.parseColor("#FFFFFF"));
        tv_tab_bar_featured.setPadding(0, 0, 0, 0);
    }

    /**
     * The String constants work as case labels because they are final fields with constant
     * initializers; an unknown value leaves every tab off.
     */
    public void setSegment(String sorting_type){
        switch (sorting_type) {
            case SORTING_LATEST:
                tv_tab_bar_latest.setBackgroundResource(R.drawable.btn_left_rounded_on);
                tv_tab_bar_latest.setTextColor(Color.parseColor("#FF323232"));
                tv_tab_bar_latest.setPadding(0, 0, 0, 0);
                break;
            case SORTING_POPULAR:
                tv_tab_bar_popular.setBackgroundResource(R.drawable.btn_middle_rounded_on);
                tv_tab_bar_popular.setTextColor(Color.parseColor("#FF323232"));
                tv_tab_bar_popular.setPadding(0, 0, 0, 0);
                break;
            case SORTING_FEATURED:
                tv_tab_bar_featured.setBackgroundResource(R.drawable.btn_right_rounded_on);
                tv_tab_bar_featured.setTextColor(Color.parseColor("#FF323232"));
                tv_tab_bar_featured.setPadding(0, 0, 0, 0);
                break;
            default:
                break;
        }
    }
}
