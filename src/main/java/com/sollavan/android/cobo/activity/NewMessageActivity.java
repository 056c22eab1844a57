/*
 * Lets the user pick someone to start a conversation with. One list shows recently contacted users
 * first and, after a search, pages of collector search results below them under a second sticky
 * header. Recent contacts load once at creation, and the adapter is built only when they arrive,
 * so the search field ignores its done action until then. Submitting a new key resets paging,
 * filters the recent contacts locally and requests the first page; later pages load when scrolling
 * stops. Tapping a row asks the message controller to create a group with that user and opens its
 * conversation.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.controller.MessageController;
import com.sollavan.android.cobo.controller.SearchController;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.MessageGroup;
import com.sollavan.android.cobo.model.Story;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.networking.VolleySingleton;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.FollowerButton;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as the list's own scroll listener so that a scroll coming to rest can trigger paging
 * through loadMore.
 */
public class NewMessageActivity extends Activity implements AbsListView.OnScrollListener {
    private static final String TAG = NewMessageActivity.class.getName();

    protected UserAdapter mUserAdapter;

    /**
     * lastPage and isLoading gate loadMore: isLoading blocks overlapping requests, and lastPage is
     * set when a page returns fewer than 20 results or a request fails. Submitting a new key
     * clears lastPage.
     */
    protected boolean                    lastPage = false;
    protected boolean                    isLoading = false;
    /**
     * Becomes true only in the recent-contacts callback; until then mUserAdapter is null.
     */
    protected boolean                    loadedRecentContact = false;


    /**
     * Zero-based page index sent with the next search request. It is reset for each new key and
     * advanced only after a page for the current key arrives.
     */
    private int mPageNr = 0;
    /**
     * Starts empty, so submitting an empty field at first counts as no change and does nothing.
     */
    private String mSearchKey = "";

    protected StickyListHeadersListView mListView;

    /**
     * Latest values reported by the list; isScrollCompleted combines them to decide when to load.
     */
    private int currentVisibleItemCount;
    private int currentScrollState;

    EditText searchEdittext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);

        mListView = (StickyListHeadersListView) findViewById(R.id.new_message_list);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped row can be a recent contact or a search result; both are User
                // objects.
                final User user = (User) mListView.getAdapter().getItem(position);
                MessageController mc = new MessageController();
                // The handler receives a list of groups, and only the first one is opened.
                mc.createMessageGroupWithUsers(NewMessageActivity.this, user, new MessageController.MessageGroupResultHandler(){
                    @Override
                    public void holdMessageGroupResultObjects(ArrayList<MessageGroup> messageResults, String reference) {
                        //Open the conversation of the created group.
                        MessageGroup group = messageResults.get(0);
                        // MessageActivity receives the created group's id and name as extras.
                        Intent intent = new Intent(NewMessageActivity.this, MessageActivity.class);
                        intent.putExtra("groupId", group.id);
                        intent.putExtra("groupName", group.getName());
                        startActivity(intent);
                    }
                });
            }
        });

        AlphaStateButton closeButton = (AlphaStateButton) findViewById(R.id.new_message_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchEdittext = (EditText) findViewById(R.id.user_filter_edittext);
        searchEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) { // triggered when press return key on soft keyborad or hardware keyborad.
                    // Returning false here leaves the action unhandled; without this check the
                    // code below would use mUserAdapter before it exists.
                    if (!loadedRecentContact) {
                        return false;
                    }

                    // Drops focus and hides the soft keyboard before the results are shown.
                    searchEdittext.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdittext.getWindowToken(), 0);

                    //Start the search.
                    String searchKey = v.getText().toString();
                    // The comparison ignores case, so resubmitting "Anna" after "anna", or the
                    // same key again, neither restarts paging nor clears results.
                    if (!searchKey.equalsIgnoreCase(mSearchKey)) {
                        mPageNr = 0;
                        mSearchKey = searchKey;
                        lastPage = false;
                        //Search for new thing, hence we clear the adapter.
                        if (searchKey.length() == 0) {
                            // An empty key makes clearFilter show every recent contact again and
                            // drop all search results; no request is made.
                            mUserAdapter.clearFilter();
                            mUserAdapter.notifyDataSetChanged();
                            return true;
                        }
                        // Filters the recent contacts locally and empties the previous search
                        // results before the first page of the new key is requested.
                        mUserAdapter.setSearchKey(searchKey);
                        mUserAdapter.notifyDataSetChanged();
                        loadMore();
                        return true;
                    }
                }
                return false;
            }
        });

        // Started last, after every listener is attached; the search field stays inactive until
        // this returns.
        loadRecentlyContacted();
    }

    private void loadRecentlyContacted() {
        MessageController mc = new MessageController();
        mc.getRecentContacts(this, new MessageController.RecentContactsHandler() {
            @Override
            public void holdRecentContacts(ArrayList<User> recentContacts) {
                loadedRecentContact = true;
                // A new adapter is built from the returned list and replaces any earlier one on
                // the list.
                mUserAdapter = new UserAdapter(getLayoutInflater(), recentContacts, NewMessageActivity.this);
                mListView.setAdapter(mUserAdapter);
            }
        });
    }

    /**
     * Requests page mPageNr of collector results for mSearchKey, 20 per page, and appends the user
     * results to the adapter. The guards let repeated scroll events call this freely without
     * stacking requests or reading past the last page.
     */
    protected void loadMore(){
        if (isLoading || lastPage){
            return;
        }

        isLoading = true;
        // Captures the key at request time so that a response belonging to an older key can be
        // recognised.
        final String requestKey = mSearchKey;

        //Now make the query
        SearchController sc = new SearchController();
        sc.searchByType(this,
                "collectors",
                mSearchKey,
                mPageNr,
                20,
                new SearchController.SearchResultHandler() {
                    @Override
                    public void holdSearchResultObjects(
                            ArrayList<User> userResults,
                            ArrayList<Exhibition> exhibitionResults,
                            ArrayList<Collectable> collectableResults,
                            ArrayList<Story> storyResults) {
                        Log.w(TAG, "holdSearchResult");

                        isLoading = false;
                        // If the key changed meanwhile, the submit handler's own loadMore returned
                        // early because isLoading was still true. This response is therefore
                        // discarded without advancing mPageNr, and page 0 of the new key is
                        // requested here instead.
                        if (!requestKey.equals(mSearchKey)) {
                            // The key changed while this page was loading; request the current key instead.
                            loadMore();
                            return;
                        }
                        mPageNr++;
                        // The total counts all four result lists, although only the users are
                        // shown. For example, 12 users plus 8 other results make 20, so another
                        // page is tried; 15 results in all marks the last page.
                        int total = userResults.size() + exhibitionResults.size() + collectableResults.size() + storyResults.size();
                        if (total < 20) {
                            lastPage = true;
                        }

                        mUserAdapter.addSearchResults(userResults);
                        mUserAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(ApiResponse loginResponse) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network failure, paging stops for this key until a different key is
                        // submitted, which clears lastPage again.
                        LoadingScreen.getInstance(NewMessageActivity.this).close();
                        lastPage = true;
                        isLoading = false;
                    }
                }
        );
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The new state is stored before the check so that isScrollCompleted sees the current
        // value.
        this.currentScrollState = scrollState;
        this.isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.currentVisibleItemCount = visibleItemCount;
    }

    /**
     * Method to decide when to commence a call to {@link #loadMore()}
     */
    private void isScrollCompleted() {
        // Loads as soon as the list has visible rows and scrolling has become idle, wherever the
        // list is positioned; loadMore's guards absorb the repeated calls.
        if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) { //Scroll stopped movement
            /*** Load more users when scrolling stops */
            this.loadMore();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Null until the recent contacts have arrived.
        if (mUserAdapter !=null){
            mUserAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Two sections share one list: positions below getUsers().size() are recent contacts (all of
     * them, or those matching the key), and the rest index into the accumulated search results.
     * With 3 matching contacts and 5 results, getCount is 8, and position 4 maps to
     * mSearchResults.get(1) with header id 1.
     */
    private class UserAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        ArrayList<User> mRecentContacts;
        ArrayList<User> mSearchResults;
        List<User> mFilteredRecentContacts;
        LayoutInflater mInflater;
        Activity mContext;
        ImageLoader mImageLoader;
        /**
         * The adapter's own copy of the key; null or empty means the recent contacts are shown
         * unfiltered.
         */
        String mSearchKey;

        public UserAdapter(LayoutInflater inflater, ArrayList<User> recentContacts, Activity context) {
            mContext = context;
            mInflater = inflater;
            mRecentContacts = recentContacts;
            mImageLoader = VolleySingleton.getInstance(NewMessageActivity.this).getImageLoader();
            mSearchResults = new ArrayList<User>();
        }

        public void setSearchKey(final String searchKey) {
            mSearchKey = searchKey;
            mSearchResults.clear();
            // Case-insensitive substring match on displayName, so the key "an" keeps "Joanna".
            // Guava's filter returns a live view, and copying it into a list fixes the result at
            // this moment.
            final Collection<User> filtered = Collections2.filter(mRecentContacts, new Predicate<User>() {
                public boolean apply(@Nullable User user) {
                    return user.displayName.toLowerCase().contains(searchKey.toLowerCase());
                }
            });
            mFilteredRecentContacts = Lists.newArrayList(filtered);
        }

        /**
         * The filtered list is used only while a non-empty key is set, so the constructor's null
         * key falls through to the full list.
         */
        List<User> getUsers() {
            if (mSearchKey != null && mSearchKey.length() > 0) {
                return mFilteredRecentContacts;
            } else {
                return mRecentContacts;
            }
        }

        public void addSearchResults(ArrayList<User> users) {
            mSearchResults.addAll(users);
            notifyDataSetChanged();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return getUsers().size() + mSearchResults.size();
        }

        @Override
        public Object getItem(int position) {
            return position < getUsers().size() ?
                    getUsers().get(position) :
                    mSearchResults.get(position-getUsers().size());
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        /**
         * Holds the row's child views, looked up once per inflated row and reused whenever the row
         * is recycled.
         */
        private class UserViewHolder {
            public CoboAvatarImageView avatarView;
            public TextView nameText;
            public TextView collectsText;
            public FollowerButton followButton;
            public TextView numOfFollowersText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder viewHolder;
            final User user = (User) getItem(position);

            if (convertView == null) {
                viewHolder = new UserViewHolder();

                convertView = mInflater.inflate(R.layout.cell_generic_collector, parent, false);
                viewHolder.avatarView = (CoboAvatarImageView) convertView.findViewById(R.id.cell_generic_collector_avatar);
                viewHolder.nameText= (TextView) convertView.findViewById(R.id.cell_generic_collector_name);
                viewHolder.collectsText = (TextView) convertView.findViewById(R.id.cell_generic_collector_collects);
                viewHolder.followButton = (FollowerButton) convertView.findViewById(R.id.cell_generic_collector_follower_btn);
                viewHolder.numOfFollowersText = (TextView) convertView.findViewById(R.id.cell_generic_collector_follower_count);

                // The follow button and follower count are hidden once at inflation; recycled rows
                // keep that state.
                viewHolder.followButton.setVisibility(View.GONE);
                viewHolder.numOfFollowersText.setVisibility(View.GONE);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (UserViewHolder) convertView.getTag();
            }

            viewHolder.avatarView.setUser(user);
            viewHolder.nameText.setText(user.displayName);
            viewHolder.collectsText.setText(user.collects);

            return convertView;
        }

        @Override
        public View getHeaderView(final int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;

            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = mInflater.inflate(R.layout.header, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            String headerText;
            // Uses the same boundary as getHeaderId, so each header's text matches its section.
            if (position < getUsers().size()) {
                headerText = getResources().getString(R.string.recently_contact);
            } else {
                headerText = getResources().getString(R.string.Collectors);
            }
            holder.text.setText(headerText);
            return convertView;

        }

        @Override
        public long getHeaderId(int position) {
            // Section 0 holds the recent contacts and section 1 the search results; the sticky
            // list groups adjacent rows sharing an id under one header.
            return position < getUsers().size() ? 0 : 1;
        }

        public void clearFilter() {
            // An empty key makes getUsers return the full recent-contacts list, so the old
            // filtered list is simply ignored.
            mSearchKey = "";
            mSearchResults.clear();
        }

        class HeaderViewHolder {
            TextView text;
        }
    }
}
