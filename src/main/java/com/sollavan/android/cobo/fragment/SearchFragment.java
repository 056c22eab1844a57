/*
 * Runs the search screen: a query box that drives a server search, four horizontal result lists,
 * and an explore grid of random results that shows while no query is active. A fragment created
 * with a search key hides its title bar, runs that search at once, and never builds the typing
 * timers. Otherwise typing arms a shared countdown in mTimer, and two timer callbacks advance it
 * until goSearch fires. goSearch hands the typed text to SearchController, and its callback swaps
 * the random section for the result section and fills one SearchResultAdapter per non-empty
 * category. The black cover, the overlay and the soft keyboard are shown and hidden together by
 * the focus, touch and click listeners set up in onCreateView.
 */
package com.sollavan.android.cobo.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CollectableViewActivity;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.activity.ProfileActivity;
import com.sollavan.android.cobo.activity.SeeAllCollectableActivity;
import com.sollavan.android.cobo.activity.SeeAllCollectorActivity;
import com.sollavan.android.cobo.activity.SeeAllExhibitionActivity;
import com.sollavan.android.cobo.activity.SeeAllStoryActivity;
import com.sollavan.android.cobo.activity.StoryViewActivity;
import com.sollavan.android.cobo.controller.SearchController;
import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.Story;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.model.local.SearchResult;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.TimeCalculation;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.CoboTimer;
import com.sollavan.android.cobo.widget.FollowerButton;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;
import com.sollavan.android.cobo.widget.imageview.SquareNetworkImageView;
import com.facebook.drawee.view.SimpleDraweeView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that owns the search UI state; the host activity must implement OnSearchListener, which
 * onAttach checks. Scroll callbacks come from the random-search list, which registers this
 * fragment as its listener.
 */
public class SearchFragment extends Fragment implements AbsListView.OnScrollListener {
    private final static String TAG = SearchFragment.class.getName();
    /**
     * Pixel size of one dp, stored in a static when each view is created, so every instance shares
     * the value last written.
     */
    public static int one_dp;

    /**
     * Argument key under which newInstance(String) stores the query and onCreate reads it back.
     */
    private static final String SEARCH_KEY = "SEARCH_KEY";
    /**
     * Current query: taken from the arguments, then replaced by the typed text after each
     * successful search, and passed as the "searchKey" extra by the see-all buttons; stays null
     * until one of those happens.
     */
    private String mSearchKey;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    /**
     * Builds a fragment that opens straight into results for searchKey; onCreate turns an empty
     * key into null, so newInstance("") behaves like newInstance().
     */
    public static SearchFragment newInstance(String searchKey) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(SEARCH_KEY, searchKey);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSearchKey = getArguments().getString(SEARCH_KEY);
            // An empty string is treated as no key, so notMain stays false and the normal explore
            // screen is shown.
            if (mSearchKey != null && mSearchKey.length() == 0) {
                mSearchKey = null;
            }
        }
        // notMain is decided once here, before onCreateView reads it to choose between an
        // immediate search and loading the random grid.
        notMain = mSearchKey != null;
    }

    /**
     * Fetches the random grid only if no RandomSearchAdapter exists yet. It passes mInflater,
     * which is set only in onCreateView, so calling it before the view is created passes null to
     * the adapter.
     */
    public void viewWillAppear() {
        if (this.mAdapter == null) {
            getRandomSearch(mInflater);
        }
    }

    /**
     * Kept from onCreateView so later callbacks, such as search results arriving, can inflate
     * cells and look up views.
     */
    LayoutInflater mInflater;
    View mView;

    /**
     * Runs a search for the current box text and always returns true. With empty text it only
     * restores the random section; otherwise it shows a loading screen and lets the
     * SearchController callback rebuild the result lists or show an error.
     */
    public boolean goSearch() {

        // Setting the counter to -1 disarms the typing countdown, so a pending timer tick cannot
        // start a second search right after this one.
        mTimer = -1;
        String searchKey = searchEdittext.getText().toString();
        // Empty text means no query: hide the no-result message and results and show the random
        // grid again, with no request made.
        if (searchKey.length() == 0) {
            mView.findViewById(R.id.search_no_result).setVisibility(View.GONE);
            searchResultContentSection.setVisibility(View.INVISIBLE);
            randomSearchContentSection.setVisibility(View.VISIBLE);
        } else {

            GoogleQA.getInstance().recordScreen("Search - Results");

            mView.findViewById(R.id.search_no_result).setVisibility(View.GONE);
            SearchController sc = new SearchController();

            // The loading screen stays up until either handler below closes it, so each branch
            // must close it.
            LoadingScreen.getInstance(getActivity()).show(getActivity(),
                    mActivity.getString(R.string.Searching));

            // The query is read again from the box here, while the callback saves the earlier
            // snapshot searchKey into mSearchKey.
            sc.searchByKey(getActivity(), searchEdittext.getText().toString(),
                    new SearchController.SearchResultHandler() {
                        @Override
                        public void holdSearchResultObjects(ArrayList<User> userResults,
                                                            ArrayList<Exhibition> exhibitionResults,
                                                            ArrayList<Collectable> collectableResults,
                                                            ArrayList<Story> storyResults) {
                            // A completed search drops the cover and overlay so the results are
                            // visible and not covered.
                            overlay.setVisibility(View.GONE);
                            BlackCover.setVisibility(View.GONE);
                            LoadingScreen.getInstance(getActivity()).close();
                            // The query is saved only on success, so the see-all buttons always
                            // use the last query that returned results.
                            mSearchKey = searchKey;
                            searchResultContentSection.setVisibility(View.VISIBLE);
                            randomSearchContentSection.setVisibility(View.INVISIBLE);

                            // Each category block is shown only when it has hits and then gets a
                            // new adapter. An empty list hides the block and keeps the old adapter
                            // field, which onStart still refreshes.
                            if (userResults.size() > 0) {
                                mCollectorBlock.setVisibility(View.VISIBLE);
                                mSearchCollectorAdapter = new SearchResultAdapter(mInflater, userResults);
                                mCollectorListView.setAdapter(mSearchCollectorAdapter);
                            } else {
                                mCollectorBlock.setVisibility(View.GONE);
                            }

                            if (exhibitionResults.size() > 0) {
                                mExhibitionBlock.setVisibility(View.VISIBLE);
                                mSearchExhibitionAdapter = new SearchResultAdapter(mInflater, exhibitionResults);
                                mExhibitionListView.setAdapter(mSearchExhibitionAdapter);
                            } else {
                                mExhibitionBlock.setVisibility(View.GONE);
                            }

                            if (collectableResults.size() > 0) {
                                mCollectableBlock.setVisibility(View.VISIBLE);
                                mSearchCollectableAdapter = new SearchResultAdapter(mInflater, collectableResults);
                                mCollectableListView.setAdapter(mSearchCollectableAdapter);
                            } else {
                                mCollectableBlock.setVisibility(View.GONE);
                            }

                            if (storyResults.size() > 0) {
                                mStoryBlock.setVisibility(View.VISIBLE);
                                mSearchStoryAdapter = new SearchResultAdapter(mInflater, storyResults);
                                mStoryListView.setAdapter(mSearchStoryAdapter);
                            } else {
                                mStoryBlock.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError(final ApiResponse loginResponse) {
                            // Every error path closes the loading screen first, before an alert or
                            // the no-result view appears.
                            LoadingScreen.getInstance(getActivity()).close();
                            // A null meta code is treated as a network failure, and the alert body
                            // is the response's meta message.
                            if (loginResponse.getMetaCode() == null) {
                                AlertUtil.showAlert(getActivity(), getString(R.string.network_error),
                                        loginResponse.getMetaMessage());
                            } else {
                                // This meta code is handled as no results: the no-result view is
                                // shown and both the random and result sections are hidden, with
                                // no alert.
                                if (loginResponse.getMetaCode().equals("SRCH_0001")) {
                                    mView.findViewById(R.id.search_no_result).setVisibility(View.VISIBLE);
                                    searchResultContentSection.setVisibility(View.GONE);
                                    randomSearchContentSection.setVisibility(View.GONE);
                                } else {
                                    // Any other meta code shows the meta message in an alert under
                                    // the login_response_error title, and the sections stay as
                                    // they were.
                                    AlertUtil.showAlert(getActivity(),
                                            getString(R.string.login_response_error),
                                            loginResponse.getMetaMessage());
                                }
                            }
                        }
                    });
        }
        return true;
    }

    /**
     * Containers for the four result categories; goSearch toggles each one on whether its list
     * came back non-empty.
     */
    private LinearLayout mCollectorBlock, mExhibitionBlock, mCollectableBlock, mStoryBlock;

    /**
     * Random-grid section and result scroll view are kept mutually exclusive by every path that
     * changes one of them.
     */
    private RelativeLayout randomSearchContentSection;
    private ScrollView searchResultContentSection;
    private EditText searchEdittext;
    /**
     * Dimming layer shown while the box has focus or is tapped; tapping it hides it with the
     * overlay and dismisses the keyboard.
     */
    private RelativeLayout BlackCover;
    /**
     * True when opened with a search key: the title bar is hidden, the search runs at once, and no
     * typing timer is ever created.
     */
    private Boolean notMain = false;
    /**
     * Created once on the first text change and cancelled in onDestroy; null until then.
     */
    Timer searchTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment manager adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        // A fragment opened with a key is embedded under another screen's title, so the search
        // title bar is removed.
        if (notMain) {
            view.findViewById(R.id.search_title_bar).setVisibility(View.GONE);
            notMain = true;
        }
        mView = view;
        mInflater = inflater;


        // Refreshes the shared static on every view creation.
        one_dp = (int) Util.getOneDp(getActivity());

        mCollectorBlock = (LinearLayout) view.findViewById(R.id.search_collector_block);
        mExhibitionBlock = (LinearLayout) view.findViewById(R.id.search_exhibtion_block);
        mCollectableBlock = (LinearLayout) view.findViewById(R.id.search_collectable_block);
        mStoryBlock = (LinearLayout) view.findViewById(R.id.search_story_block);

        randomSearchContentSection = (RelativeLayout) view.findViewById(R.id.random_search_content_section);
        searchResultContentSection = (ScrollView) view.findViewById(R.id.search_result_content_section);
        // Results start hidden, and goSearch shows them only after a successful response.
        searchResultContentSection.setVisibility(View.INVISIBLE);
        searchEdittext = (EditText) view.findViewById(R.id.search_edittext);
        BlackCover = (RelativeLayout) view.findViewById(R.id.search_black_cover);


        // Hardware Enter and other key-down editor events reach goSearch too, in addition to the
        // debounce timer.
        searchEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done from the soft keyboard starts a search. So does any other action that
                // arrives with a key-down event. Returning false leaves the default editor handling in
                // place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    goSearch();
                } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    goSearch();
                }
                return false;
            }
        });


        // Tapping the dim layer is the way out of search mode without running a search.
        BlackCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlackCover.setVisibility(View.GONE);
                overlay.setVisibility(View.GONE);
                Util.hideKeyboard(getActivity());
            }
        });

        // A tap on the box raises the cover again even if the box already has focus, when the
        // focus listener would not fire.
        searchEdittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlackCover.setVisibility(View.VISIBLE);
                // Alpha runs from 0 to 1 over 500 ms, so the cover fades in.
                Animation fadeOut = new AlphaAnimation(0f, 1f);
                fadeOut.setDuration(500);
                BlackCover.startAnimation(fadeOut);
            }
        });

        searchEdittext.clearFocus();
        // Delete on an already empty box restores the random section. Returning false lets the
        // EditText still handle the key.
        searchEdittext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && searchEdittext.length() == 0) {
                    mView.findViewById(R.id.search_no_result).setVisibility(View.GONE);
                    randomSearchContentSection.setVisibility(View.VISIBLE);
                    searchResultContentSection.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // Drives the debounce: every edit resets mTimer to 0, and the timers add 100 per tick
        // until it passes 1000 and goSearch runs.
        searchEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Timers are created only once, on the first edit of a fragment without a search
                // key; later edits only reset the counter below.
                if (searchTimer == null && !notMain) {
                    searchTimer = new Timer();
                    // java.util.Timer runs this task on one background thread with 0 ms delay and
                    // a 5 ms fixed delay between runs. The 100 ms sleep inside makes each tick
                    // about 105 ms apart, and each tick posts the counter update to the UI thread.
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // mTimer and the views are touched only on the UI thread, so the timer
                            // thread and the UI code do not race on them.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    /** update Timer content */
                                    if (mTimer != -1) {
                                        // Counter example: an edit sets it to 0; ticks bring it to
                                        // 100, 200, and so on, and the eleventh tick without
                                        // another edit reaches 1100, the first value over 1000.
                                        mTimer += 100;
                                        if (mTimer > 1000) {
                                            // Disarming before goSearch stops later ticks from
                                            // searching again until the next edit sets the counter
                                            // back to 0.
                                            mTimer = -1;
                                            goSearch();
                                            searchEdittext.clearFocus();
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(searchEdittext.getWindowToken(), 0);
                                            // The overlay is hidden only if it is marked as
                                            // showing, and the flag is cleared so the focus
                                            // listener can set it again.
                                            if (overlayShowing) {
                                                overlayShowing = false;
                                                overlay.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }, 0, 5);

                    // A second counter source is registered with CoboTimer at 100, running the
                    // same logic as the Timer task. Both add to the same mTimer, so with both
                    // running the 1000 threshold is reached in fewer real milliseconds.
                    CoboTimer.getInstance().addTimer(100, new CoboTimer.CoboTimerTask() {
                        @Override
                        public void run() {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    /** update Timer content */
                                    if (mTimer != -1) {
                                        mTimer += 100;
                                        if (mTimer > 1000) {
                                            mTimer = -1;
                                            goSearch();
                                            searchEdittext.clearFocus();
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(searchEdittext.getWindowToken(), 0);
                                            if (overlayShowing) {
                                                overlayShowing = false;
                                            }
                                            // Unlike the Timer task, this path hides the overlay
                                            // and the black cover unconditionally once the
                                            // countdown fires.
                                            overlay.setVisibility(View.GONE);
                                            BlackCover.setVisibility(View.GONE);

                                        }
                                    }
                                }
                            });
                        }
                    });
                }

                // The clear button appears only while there is text to clear.
                if (searchEdittext.length() > 0) {
                    clearTextButton.setVisibility(View.VISIBLE);
                } else {
                    clearTextButton.setVisibility(View.GONE);
                }
                // Arms the countdown, or restarts it from zero if it was already running, so the
                // search waits for a pause in typing.
                mTimer = 0;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Covers text that becomes empty in ways other than Delete, such as the clear
                // button's setText(""), by restoring the random section.
                if (searchEdittext.length() == 0) {
                    mView.findViewById(R.id.search_no_result).setVisibility(View.GONE);
                    randomSearchContentSection.setVisibility(View.VISIBLE);
                    searchResultContentSection.setVisibility(View.GONE);
                }
            }
        });


        // Gaining focus dims the screen with the same 500 ms fade as a tap and raises the overlay;
        // losing focus removes only the cover, and the overlay is left for the other paths to
        // hide.
        searchEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    BlackCover.setVisibility(View.VISIBLE);
                    Animation fadeOut = new AlphaAnimation(0f, 1f);
                    fadeOut.setDuration(500);
                    BlackCover.startAnimation(fadeOut);
                    // Only the search box is registered here, so this check always passes; it is
                    // the place that marks the overlay as showing.
                    if (searchEdittext == v) {

                        overlayShowing = true;
                        overlay.setVisibility(View.VISIBLE);

                    }
                } else {
                    BlackCover.setVisibility(View.GONE);

                }
            }
        });

        // Clearing does an explicit search instead of waiting for the countdown.
        clearTextButton = (Button) view.findViewById(R.id.clear_search_text_button);
        clearTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") fires the watcher, which re-arms the countdown and hides this
                // button; goSearch right after disarms it again and shows the random grid.
                searchEdittext.setText("");
                goSearch();
                searchEdittext.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdittext.getWindowToken(), 0);

            }
        });

        // Overlay over the random grid while typing, plus its title, which onStart sets each time
        // the fragment starts.
        overlay = (FrameLayout) view.findViewById(R.id.random_search_overlay);
        overlayTitle = (TextView) view.findViewById(R.id.random_search_overlay_title);

        // Any touch on the overlay ends typing: focus cleared, keyboard hidden, overlay hidden.
        // Returning true consumes the touch so nothing beneath receives it.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchEdittext.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdittext.getWindowToken(), 0);
                if (overlayShowing) {
                    overlayShowing = false;
                    overlay.setVisibility(View.GONE);
                }
                return true;
            }
        });

        // List that shows RandomSearchAdapter rows. getRandomSearch checks this field for null,
        // because the response can arrive before or after it is set.
        randomSearchListView = (ListView) view.findViewById(R.id.random_search_listview);
        int randomVal = Util.randomInt(1, Integer.MAX_VALUE);
        // The list's layout id is replaced by a random positive int, so from here on it is reached
        // only through this field, not by looking up R.id.random_search_listview.
        randomSearchListView.setId(randomVal);
        randomSearchListView.setOnScrollListener(this);



        // Item taps in the four result lists are only logged; opening an item is done by click
        // listeners inside the cells that SearchResultAdapter binds.
        mCollectorListView = (HListView) view.findViewById(R.id.collector_horizontal_listview);
        mCollectorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(TAG, "onItemClick: " + position + " " + mCollectorListView.getItemAtPosition(position));
            }
        });


        mExhibitionListView = (HListView) view.findViewById(R.id.exhibition_horizontal_listview);
        mExhibitionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(TAG, "onItemClick: " + position + " " + mExhibitionListView.getItemAtPosition(position));
            }
        });

        mCollectableListView = (HListView) view.findViewById(R.id.collectable_horizontal_listview);
        mCollectableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(TAG, "onItemClick: " + position + " " + mCollectableListView.getItemAtPosition(position));
            }
        });

        mStoryListView = (HListView) view.findViewById(R.id.story_horizontal_listview);
        mStoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(TAG, "onItemClick: " + position + " " + mStoryListView.getItemAtPosition(position));
            }
        });

        // Each see-all button opens a full list for its category with the current mSearchKey,
        // which is null if no search has succeeded yet and no key was given.
        Button seeAllCollectorButton = (Button) view.findViewById(R.id.see_all_collector_button);
        seeAllCollectorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SeeAllCollectorActivity.class);
                intent.putExtra("searchKey", mSearchKey);
                getActivity().startActivity(intent);
            }
        });

        Button seeAllExhibitionButton = (Button) view.findViewById(R.id.see_all_exhibition_button);
        seeAllExhibitionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SeeAllExhibitionActivity.class);
                intent.putExtra("searchKey", mSearchKey);
                getActivity().startActivity(intent);
            }
        });

        Button seeAllCollectableButton = (Button) view.findViewById(R.id.see_all_collectable_button);
        seeAllCollectableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SeeAllCollectableActivity.class);
                intent.putExtra("searchKey", mSearchKey);
                getActivity().startActivity(intent);
            }
        });

        Button seeAllStoryButton = (Button) view.findViewById(R.id.see_all_story_button);
        seeAllStoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SeeAllStoryActivity.class);
                intent.putExtra("searchKey", mSearchKey);
                getActivity().startActivity(intent);
            }
        });

        // setText fires the text watcher, which shows the clear button. In this mode no timer
        // exists, so the search runs only through the explicit goSearch call.
        if (notMain) {
            searchEdittext.setText(mSearchKey);
            goSearch();
        } else {
            // Without a key, the random grid is requested as soon as the view exists, and the
            // fetch result fills randomSearchListView when it arrives.
            getRandomSearch(inflater);
        }

        return view;
    }

    /**
     * Each time the fragment starts, every adapter that exists is told to redraw, so visible cells
     * bind again from their model objects.
     */
    @Override
    public void onStart() {
        super.onStart();
        overlayTitle.setText(R.string.what_people_are_collecting);

        if (mSearchCollectableAdapter != null) {
            mSearchCollectableAdapter.notifyDataSetChanged();
        }

        if (mSearchCollectorAdapter != null) {
            mSearchCollectorAdapter.notifyDataSetChanged();
        }

        if (mSearchExhibitionAdapter != null) {
            mSearchExhibitionAdapter.notifyDataSetChanged();
        }

        if (mSearchStoryAdapter != null) {
            mSearchStoryAdapter.notifyDataSetChanged();
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the java.util.Timer is cancelled here; its background thread stops after any running
     * tick finishes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchTimer != null) {
            searchTimer.cancel();
        }
    }

    /**
     * Keeps the activity for runOnUiThread and string lookups and requires it to implement
     * OnSearchListener, failing at attach time with a ClassCastException rather than later.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        try {
            mListener = (OnSearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener reference is dropped on detach, so it is non-null only while attached.
        mListener = null;
    }

    /**
     * Callback the host activity must implement for this fragment to attach.
     */
    public interface OnSearchListener {
        void onSearchAction(Uri uri);
    }

    private Activity mActivity;
    private OnSearchListener mListener;


    /**
     * Adapter for one horizontal result list. Each instance gets the list of a single category,
     * and getView assumes every recycled view was inflated for that same category.
     */
    class SearchResultAdapter extends BaseAdapter {
        ArrayList<? extends BaseModel> mItems;
        LayoutInflater mInflater;

        /**
         * The list is stored by reference, not copied, so changes to it show on the next
         * notifyDataSetChanged.
         */
        public SearchResultAdapter(LayoutInflater inflater, ArrayList<? extends BaseModel> searchReults) {
            this.mInflater = inflater;
            this.mItems = searchReults;
        }

        /**
         * Ids are reported as stable and come from each item's hashCode, so two items with equal
         * hash codes get the same id.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {

            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Cell layout and holder are chosen by the model's objectType string. With the default
            // single view type, a recycled view of another category would fail the holder cast,
            // which is why one adapter holds one category.
            final BaseModel model = mItems.get(position);

            switch (model.objectType) {
                case "Collector": {
                    final User collector = (User) model;
                    CollectorViewHolder holder;

                    // Usual holder pattern: views are looked up once when the cell is inflated,
                    // then reused through the tag.
                    if (convertView == null) {
                        holder = new CollectorViewHolder();
                        convertView = mInflater.inflate(R.layout.cell_search_user, parent, false);
                        holder.imageView1 = (CoboAvatarImageView) convertView.findViewById(R.id.search_user_avatar);
                        holder.nameView = (TextView) convertView.findViewById(R.id.search_user_name);
                        holder.followButton = (FollowerButton) convertView
                                .findViewById(R.id.search_user_follower_button);
                        convertView.setTag(holder);
                    } else {
                        holder = (CollectorViewHolder) convertView.getTag();
                    }
                    holder.imageView1.setUser(collector);
                    holder.imageView1.setClickable(true);
                    holder.imageView1.setLongClickable(true);
                    holder.nameView.setText(collector.displayName);
                    // The follow button is rebound to this collector on each bind, so a recycled
                    // cell does not keep the previous user's state.
                    holder.followButton.initButton(getActivity(), collector);

                    break;
                }
                case "Exhibition": {
                    final Exhibition exhibition = (Exhibition) model;
                    ExhibitionViewHolder holder;

                    if (convertView == null) {
                        holder = new ExhibitionViewHolder();

                        convertView = mInflater.inflate(R.layout.cell_search_exhibition, parent, false);
                        holder.imageView1 = (SquareNetworkImageView) convertView
                                .findViewById(R.id.search_exhibition_image_view);
                        holder.titleView = (TextView) convertView.findViewById(R.id.search_exhibition_title);
                        holder.timeLeftView = (TextView) convertView
                                .findViewById(R.id.search_exhibition_timeleft);

                        convertView.setTag(holder);
                    } else {
                        holder = (ExhibitionViewHolder) convertView.getTag();
                    }
                    // Image is requested at the half-screen size, and the dominant colour fills
                    // the background while it loads.
                    holder.imageView1.setResizeImageURLWithScreenOption(exhibition.getTargetImageURL(), CoboDrawee.SIZE_HALF_SCREEN);
                    holder.imageView1.setBackgroundColor(exhibition.getDominantColor());
                    holder.imageView1.setClickable(true);
                    // A new listener is set on every bind so a recycled cell opens the exhibition
                    // it now shows, passing its id as "id".
                    holder.imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), ExhibitionViewActivity.class);
                            i.putExtra("id", exhibition.id);
                            getActivity().startActivity(i);
                        }
                    });
                    holder.titleView.setText(exhibition.title);
                    // The time between now and endAt in milliseconds is formatted by
                    // TimeCalculation and put into the R.string.left format.
                    holder.timeLeftView.setText(String.format(getString(R.string.left),
                            TimeCalculation.timeDifferenceFromNow(getActivity(), exhibition.endAt
                                    .getTime(), false)));

                    break;
                }
                case "Collectable": {
                    final Collectable collectable = (Collectable) model;
                    CollectableViewHolder holder;

                    if (convertView == null) {
                        holder = new CollectableViewHolder();
                        convertView = mInflater.inflate(R.layout.cell_search_collectable, parent, false);
                        holder.imageView1 = (SquareNetworkImageView) convertView
                                .findViewById(R.id.search_collectable_image_view);
                        holder.titleView = (TextView) convertView.findViewById(R.id.search_collectable_title);

                        convertView.setTag(holder);
                    } else {
                        holder = (CollectableViewHolder) convertView.getTag();
                    }
                    holder.imageView1.setResizeImageURLWithScreenOption(collectable.getTargetImageURL(), CoboDrawee.SIZE_A_THIRD_SCREEN);
                    holder.imageView1.setBackgroundColor(collectable.getDominantColor());
                    // Setting a click listener makes the view clickable by itself in Android, so
                    // this case needs no separate setClickable call.
                    holder.imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), CollectableViewActivity.class);
                            i.putExtra("id", collectable.id);
                            getActivity().startActivity(i);
                        }
                    });
                    holder.titleView.setText(collectable.title);

                    break;
                }
                case "Story": {
                    final Story story = (Story) model;
                    StoryViewHolder holder;

                    if (convertView == null) {
                        holder = new StoryViewHolder();

                        convertView = mInflater.inflate(R.layout.cell_search_story, parent, false);
                        holder.imageView1 = (SquareNetworkImageView) convertView
                                .findViewById(R.id.search_story_image_view);
                        holder.titleView = (TextView) convertView.findViewById(R.id.search_story_title);

                        convertView.setTag(holder);
                    } else {
                        holder = (StoryViewHolder) convertView.getTag();
                    }
                    holder.imageView1.setResizeImageURLWithScreenOption(story.getTargetImageURL(), CoboDrawee.SIZE_A_THIRD_SCREEN);
                    holder.imageView1.setBackgroundColor(story.getDominantColor());
                    holder.imageView1.setClickable(true);
                    holder.imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), StoryViewActivity.class);
                            i.putExtra("id", story.id);
                            getActivity().startActivity(i);
                        }
                    });
                    holder.titleView.setText(story.title);

                    break;
                }
            }
            // An objectType matching none of the four cases leaves convertView as it came in.
            return (convertView);
        }
    }


    /**
     * Holder for the single large cell on the first row of the random grid, holding the image and
     * its type icon.
     */
    public static class TopViewHolder {
        public SimpleDraweeView imageView;
        public ImageView imageTypeTop;
    }


    /**
     * Holder for a five-image row. The arrays point to the same views as the numbered fields, so
     * getView can fill the slots in a loop by index.
     */
    public static class FiveViewHolder {
        public SquareNetworkImageView imageView1, imageView2, imageView3, imageView4, imageView5;
        public SquareNetworkImageView[] imageViews = new SquareNetworkImageView[5];
        public ImageView imageType1, imageType2, imageType3, imageType4, imageType5;
        public ImageView[] imageType = new ImageView[5];
    }


    /**
     * Holder for a collector cell: avatar, display name and follow button.
     */
    private static class CollectorViewHolder {
        public CoboAvatarImageView imageView1;
        public TextView nameView;
        public FollowerButton followButton;
    }

    /**
     * Holder for an exhibition cell; timeLeftView shows how long until endAt.
     */
    private static class ExhibitionViewHolder {
        public SquareNetworkImageView imageView1;
        public TextView titleView, timeLeftView;
    }

    private static class CollectableViewHolder {
        public SquareNetworkImageView imageView1;
        public TextView titleView;
    }

    private static class StoryViewHolder {
        public SquareNetworkImageView imageView1;
        public TextView titleView;
    }

    /**
     * Horizontal result lists and their adapters; each adapter field is replaced by goSearch only
     * when its category has hits.
     */
    private HListView mCollectorListView, mExhibitionListView, mCollectableListView, mStoryListView;
    private SearchResultAdapter mSearchCollectorAdapter, mSearchExhibitionAdapter,
            mSearchCollectableAdapter, mSearchStoryAdapter;


    /**
     * Shown only while the box holds text; see the text watcher.
     */
    private Button clearTextButton;
    private FrameLayout overlay;
    private TextView overlayTitle;
    /**
     * Adapter of the random grid. A non-null value makes viewWillAppear skip fetching again.
     */
    private RandomSearchAdapter mAdapter;

    /**
     * Fetches random results and installs a new RandomSearchAdapter for them. mAdapter is set even
     * when the list view is missing, so a later viewWillAppear does not fetch again.
     */
    public void getRandomSearch(final LayoutInflater inflater) {
        SearchController sc = new SearchController();
        sc.getRandomSearch(this.getActivity(),
                new SearchController.RandomSearchResultHandler() {
                    @Override
                    public void holdRandomSearchResultObjects(
                            ArrayList<SearchResult> searchResults) {
                        Log.d("RANDOM COUNT", "search result count = " + searchResults.size());
                        mAdapter = new RandomSearchAdapter(inflater, searchResults);
                        // If the response arrives while the list field is still unset, the results
                        // are only logged and kept in mAdapter, not shown.
                        if (randomSearchListView == null) {
                            Log.w(TAG, "randomSearchListView==null");
                        } else {
                            randomSearchListView.setAdapter(mAdapter);
                        }
                    }
                });
    }

    /**
     * Tracks whether the overlay was raised by focus, so the timer and touch paths hide it only
     * once.
     */
    private boolean overlayShowing = true;

    /**
     * Debounce counter in milliseconds: -1 means disarmed, 0 means an edit was just made, and each
     * tick adds 100 until the value passes 1000.
     */
    private int mTimer = -1;


    /**
     * Both scroll callbacks are empty; the fragment is registered as the random list's scroll
     * listener but takes no action.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Set in onCreateView; read by getRandomSearch when the random results arrive.
     */
    private ListView randomSearchListView;

    /**
     * Lays the random results out as rows: row 0 shows result 0 in one large cell, and every later
     * row shows the next five results, with left and right layouts taking turns.
     */
    public class RandomSearchAdapter extends BaseAdapter {
        /**
         * View type values; getViewTypeCount returns 3 so the list recycles each layout only into
         * rows of the same type.
         */
        private static final int TYPE_TOP = 0;
        private static final int TYPE_LEFT = 1;
        private static final int TYPE_RIGHT = 2;

        private LayoutInflater mInflater;
        private ArrayList<SearchResult> mObjects;

        public RandomSearchAdapter(LayoutInflater inflater, ArrayList<SearchResult> searchReults) {
            mInflater = inflater;
            mObjects = searchReults;
        }

        @Override
        public int getItemViewType(int position) {
            // Row 0 is the top cell; odd rows use the left layout and even rows from 2 use the
            // right one. Example: rows 0, 1, 2, 3 are TOP, LEFT, RIGHT, LEFT.
            return position == 0 ? TYPE_TOP : position % 2 == 1 ? TYPE_LEFT : TYPE_RIGHT;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        // one top row for the first result, then one row per group of five results
        @Override
        public int getCount() {
            // Rows are 1 + ceil((size - 1) / 5), written as 1 + (size + 3) / 5 in integer
            // division. Example: 11 results give 1 + 14 / 5 = 3 rows; 12 results give 1 + 15 / 5 =
            // 4, and the last row holds one result.
            return mObjects.size() <= 0 ? 0 : mObjects.size() == 1 ? 1 : 1 + (4 + mObjects.size() - 1) / 5;
        }

        /**
         * Row ids are positions, so a row keeps its id when the data behind it changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public SearchResult getItem(int position) {
            return mObjects.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is fetched from the activity on each call, replacing the one given to
            // the constructor.
            mInflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            final int type = getItemViewType(position);
            switch (type) {
                // Top row: always bound to the first result, whatever row position it appears at.
                case (TYPE_TOP):
                    TopViewHolder holder;
                    if (convertView == null) {
                        holder = new TopViewHolder();
                        convertView = mInflater.inflate(R.layout.cell_random_search_top, parent,
                                false);
                        holder.imageView = (SimpleDraweeView) convertView
                                .findViewById(R.id.top_random_image_view);
						holder.imageTypeTop = (ImageView) convertView
								.findViewById(R.id.img_type_top);
                        convertView.setTag(holder);
                    } else {
                        holder = (TopViewHolder) convertView.getTag();
                    }

                    // mObjects.get(0) is safe here because getCount returns 0 for an empty list,
                    // so no top row exists then.
                    final SearchResult model = mObjects.get(0);

                    holder.imageView.setImageURI(Uri.parse(model.photoUrl));

                    // The type icon is hidden first so a recycled cell does not keep the icon of
                    // an earlier type; only Collector and Exhibition turn it back on.
                    holder.imageTypeTop.setVisibility(View.GONE);

                    if (model.objectType.equals("Collector")) {
                        // Background colour is taken only when ApiManager returns a cached object
                        // for this id; the cast is chosen by objectType, so the cached object must
                        // be of that model class.
                        if (ApiManager.getInstance(getActivity()).getObjectForKey(
                                model.id) != null) {
                            holder.imageView
                                    .setBackgroundColor(((User) ApiManager.getInstance(
                                            getActivity()).getObjectForKey(model.id))
                                            .getDominantColor());
                        }
                        holder.imageTypeTop.setImageResource(R.drawable.explore_icon_user);
                        holder.imageTypeTop.setVisibility(View.VISIBLE);
                    }
                    if (model.objectType.equals("Exhibition")) {
                        if (ApiManager.getInstance(getActivity()).getObjectForKey(
                                model.id) != null) {
                            holder.imageView
                                    .setBackgroundColor(((Exhibition) ApiManager.getInstance(
                                            getActivity()).getObjectForKey(model.id))
                                            .getDominantColor());
                        }
                        holder.imageTypeTop.setImageResource(R.drawable.explore_icon_exhibition);
                        holder.imageTypeTop.setVisibility(View.VISIBLE);
                    }
                    if (model.objectType.equals("Collectable")) {
                        if (ApiManager.getInstance(getActivity()).getObjectForKey(
                                model.id) != null) {
                            holder.imageView
                                    .setBackgroundColor(((Collectable) ApiManager
                                            .getInstance(getActivity()).getObjectForKey(
                                                    model.id)).getDominantColor());
                        }
                    }
                    if (model.objectType.equals("Story")) {
                        if (ApiManager.getInstance(getActivity()).getObjectForKey(
                                model.id) != null) {
                            holder.imageView
                                    .setBackgroundColor(((Story) ApiManager.getInstance(
                                            getActivity()).getObjectForKey(model.id))
                                            .getDominantColor());
                        }
                    }

                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The target activity is chosen by objectType; the id goes into the
                            // "id" extra.
                            Class c = null;
                            if (model.objectType.equals("Collector")) {
                                c = ProfileActivity.class;
                            }
                            if (model.objectType.equals("Exhibition")) {
                                c = ExhibitionViewActivity.class;
                            }
                            if (model.objectType.equals("Collectable")) {
                                c = CollectableViewActivity.class;
                            }
                            if (model.objectType.equals("Story")) {
                                c = StoryViewActivity.class;
                            }

                            Intent intent = new Intent(getActivity(), c);
                            intent.putExtra("id", model.id);
                            getActivity().startActivity(intent);
                        }
                    });

                    break;
                // Both five-image layouts share one holder type; only the inflated layout and the
                // id-to-slot mapping differ.
                case TYPE_LEFT:
                case TYPE_RIGHT:
                    FiveViewHolder holder2;
                    if (convertView == null) {
                        holder2 = new FiveViewHolder();

                        // In the left layout, slots 1 and 5 are swapped: slot 1 binds
                        // random_image_view5 and slot 5 binds random_image_view1, and the type
                        // icons follow the same swap. The fifth result of a row, requested at the
                        // larger size, therefore lands in the view with id 1 on left rows and id 5
                        // on right rows.
                        if (type == TYPE_LEFT) {
                            convertView = mInflater.inflate(R.layout.cell_random_search_left, parent,
                                    false);
                            holder2.imageView1 = (SquareNetworkImageView) convertView
                                    .findViewById(R.id.random_image_view5);
                            holder2.imageView2 = (SquareNetworkImageView) convertView
                                    .findViewById(R.id.random_image_view2);
                            holder2.imageView3 = (SquareNetworkImageView) convertView
                                    .findViewById(R.id.random_image_view3);
                            holder2.imageView4 = (SquareNetworkImageView) convertView
                                    .findViewById(R.id.random_image_view4);
                            holder2.imageView5 = (SquareNetworkImageView) convertView
                                    .findViewById(R.id.random_image_view1);


                            holder2.imageType1 = (ImageView) convertView.findViewById(R.id.img_type_5);
                            holder2.imageType2 = (ImageView) convertView.findViewById(R.id.img_type_2);
                            holder2.imageType3 = (ImageView) convertView.findViewById(R.id.img_type_3);
                            holder2.imageType4 = (ImageView) convertView.findViewById(R.id.img_type_4);
                            holder2.imageType5 = (ImageView) convertView.findViewById(R.id.img_type_1);

                        } else {
                            convertView = mInflater.inflate(R.layout.cell_random_search_right, parent,
                                    false);
                            holder2.imageView1 = (SquareNetworkImageView) convertView
                                    .findViewById(R.id.right_random_image_view1);
                            holder2.imageView2 = (SquareNetworkImageView) convertView
                                    .findViewById(R.id.right_random_image_view2);
                            holder2.imageView3 = (SquareNetworkImageView) convertView
                                    .findViewById(R.id.right_random_image_view3);
                            holder2.imageView4 = (SquareNetworkImageView) convertView
                                    .findViewById(R.id.right_random_image_view4);
                            holder2.imageView5 = (SquareNetworkImageView) convertView
                                    .findViewById(R.id.right_random_image_view5);

                            holder2.imageType1 = (ImageView) convertView.findViewById(R.id.img_type_1);
                            holder2.imageType2 = (ImageView) convertView.findViewById(R.id.img_type_2);
                            holder2.imageType3 = (ImageView) convertView.findViewById(R.id.img_type_3);
                            holder2.imageType4 = (ImageView) convertView.findViewById(R.id.img_type_4);
                            holder2.imageType5 = (ImageView) convertView.findViewById(R.id.img_type_5);
                        }
                        // Arrays are filled only when the row is first inflated; recycled rows
                        // reuse them through the tag.
                        holder2.imageViews[0] = holder2.imageView1;
                        holder2.imageViews[1] = holder2.imageView2;
                        holder2.imageViews[2] = holder2.imageView3;
                        holder2.imageViews[3] = holder2.imageView4;
                        holder2.imageViews[4] = holder2.imageView5;


                        holder2.imageType[0] = holder2.imageType1;
                        holder2.imageType[1] = holder2.imageType2;
                        holder2.imageType[2] = holder2.imageType3;
                        holder2.imageType[3] = holder2.imageType4;
                        holder2.imageType[4] = holder2.imageType5;
                        convertView.setTag(holder2);
                    } else {
                        holder2 = (FiveViewHolder) convertView.getTag();
                    }

                    // First result index of this row, skipping the one shown on top. Example: row
                    // 1 covers results 1–5, row 2 covers 6–10, and row 3 covers 11–15.
                    int baseIndex = (position - 1) * 5 + 1;
                    for (int i = 0; i < 5; i++) {

                        // Every slot starts with its icon hidden, so a recycled row drops stale
                        // icons even where it now shows a different type or nothing at all.
                        holder2.imageType[i].setVisibility(View.GONE);
                        // Slots beyond the end of the list are left INVISIBLE instead of GONE, so
                        // a partly filled last row keeps the same shape.
                        if (baseIndex + i < mObjects.size()) {
                            final SearchResult model2 = mObjects.get(baseIndex + i);

                            holder2.imageViews[i].setVisibility(View.VISIBLE);
                            // Slot index 4 asks for a 256-pixel image and the other four for 128.
                            holder2.imageViews[i].setResizedImageURL(model2.photoUrl, i == 4 ? 256 :
                                    128);

                            // As in the top row, only Collector and Exhibition results get a type
                            // icon; Collectable and Story show the image alone.
                            if (model2.objectType.equals("Collector")) {

                                if (ApiManager.getInstance(getActivity()).getObjectForKey(
                                        model2.id) != null) {
                                    holder2.imageViews[i]
                                            .setBackgroundColor(((User) ApiManager
                                                    .getInstance(getActivity())
                                                    .getObjectForKey(model2.id)).getDominantColor());
                                }
                                holder2.imageType[i].setImageResource(R.drawable.explore_icon_user);
                                holder2.imageType[i].setVisibility(View.VISIBLE);
                            }
                            if (model2.objectType.equals("Exhibition")) {
                                if (ApiManager.getInstance(getActivity()).getObjectForKey(
                                        model2.id) != null) {
                                    holder2.imageViews[i]
                                            .setBackgroundColor(((Exhibition) ApiManager
                                                    .getInstance(getActivity())
                                                    .getObjectForKey(model2.id))
                                                    .getDominantColor());
                                }
                                holder2.imageType[i].setImageResource(R.drawable.explore_icon_exhibition);

                                holder2.imageType[i].setVisibility(View.VISIBLE);
                            }
                            if (model2.objectType.equals("Collectable")) {

                                if (ApiManager.getInstance(getActivity()).getObjectForKey(
                                        model2.id) != null) {
                                    holder2.imageViews[i]
                                            .setBackgroundColor(((Collectable) ApiManager
                                                    .getInstance(getActivity())
                                                    .getObjectForKey(model2.id))
                                                    .getDominantColor());
                                }
                            }
                            if (model2.objectType.equals("Story")) {
                                if (ApiManager.getInstance(getActivity()).getObjectForKey(
                                        model2.id) != null) {
                                    holder2.imageViews[i]
                                            .setBackgroundColor(((Story) ApiManager
                                                    .getInstance(getActivity())
                                                    .getObjectForKey(model2.id)).getDominantColor());
                                }
                            }

                            // The listener is replaced on each bind, so a recycled slot opens the
                            // result it now shows.
                            holder2.imageViews[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Class c = null;
                                    if (model2.objectType.equals("Collector")) {
                                        c = ProfileActivity.class;
                                    }
                                    if (model2.objectType.equals("Exhibition")) {
                                        c = ExhibitionViewActivity.class;
                                    }
                                    if (model2.objectType.equals("Collectable")) {
                                        c = CollectableViewActivity.class;
                                    }
                                    if (model2.objectType.equals("Story")) {
                                        c = StoryViewActivity.class;
                                    }

                                    Intent intent = new Intent(getActivity(), c);
                                    intent.putExtra("id", model2.id);
                                    getActivity().startActivity(intent);
                                }
                            });

                        } else {
                            // The hidden slot keeps its old click listener, but INVISIBLE views do
                            // not receive touches.
                            holder2.imageViews[i].setVisibility(View.INVISIBLE);
                        }
                    }

                    break;
            }
            return (convertView);
        }
    }
}
