/*
 * Shows a scrollable list of users (followings, followers or reddotters) with each row's avatar,
 * name, follower count, follow button and tappable tags, and leaves fetching further pages to
 * subclasses. onCreate builds the adapter and the follow callback, and onCreateView binds them to
 * the list. A scroll listener calls the abstract loadMoreUser once each time the list bottom is
 * reached while hasMoreData is set. Subclasses then pass the new page to addMoreUser, which
 * appends to the shared userList and refreshes the adapter. onStart picks the action bar title
 * from the mode and redraws the rows.
 */
package com.sollavan.android.cobo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.SearchActivity;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.util.CustomizedUnderlineSpan;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.FollowerButton;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.util.ArrayList;
import java.util.List;

public abstract class UserListFragment extends BaseFragment {

    /**
     * Values read from ARG_MODE; they choose the analytics screen name in onCreate and the title
     * in onStart, and any other value makes onStart take the title from ARG_ACTION_BAR_TITLE.
     */
    public static final int USER_LIST_MODE_REDDOT = 1;
    public static final int USER_LIST_MODE_ME_FOLLOWING = 2;
    public static final int USER_LIST_MODE_ME_FOLLOWERS = 3;
    public static final int USER_LIST_MODE_COLLECTOR_FOLLOWING = 4;
    public static final int USER_LIST_MODE_COLLECTOR_FOLLOWERS = 5;
    protected static final String ARG_PRELOAD_USERLIST = "preload_user_list";
    protected static final String ARG_MODE = "mode";
    protected static final String ARG_ACTION_BAR_TITLE = "action_bar_title";
    protected static final String ARG_NEXT_REF = "next_ref";
    private final static String TAG = UserListFragment.class.getName();
    protected int mode;
    protected ListView listView;
    protected AlphaStateButton actionBarBackBtn;
    protected TextView actionBarTitle;
    /**
     * Set only in onCreate, from whether nextReference is null; the scroll listener requests more
     * users only while it is true.
     */
    protected boolean hasMoreData;
    protected String nextReference;
    protected List<User> userList;
    /**
     * Row count at which the last load was triggered, so repeated scroll events at the same bottom
     * do not trigger loadMoreUser twice.
     */
    protected int preLast;
    protected FollowerButton.FollowBtnCallback followBtnCallback;
    private UserListAdapter userListAdapter;

    /**
     * Appends the new page after the existing rows and redraws the list; userListAdapter is
     * created in onCreate, so this must not run before onCreate.
     */
    protected void addMoreUser(List<User> extraUserList) {
        userList.addAll(extraUserList);
        userListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public String getTagText() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getArguments() != null) {
            mode = getArguments().getInt(ARG_MODE);
            if (mode == USER_LIST_MODE_ME_FOLLOWING || mode == USER_LIST_MODE_COLLECTOR_FOLLOWING)
                GoogleQA.getInstance().recordScreen("Profile - Followings");
            else if (mode == USER_LIST_MODE_ME_FOLLOWERS || mode == USER_LIST_MODE_COLLECTOR_FOLLOWERS)
                GoogleQA.getInstance().recordScreen("Profile - Followers");
            else if (mode == USER_LIST_MODE_REDDOT)
                GoogleQA.getInstance().recordScreen("Reddoters List");
        }

        // A list already filled before onCreate is kept; otherwise the adapter starts empty.
        if (userList == null)
            userList = new ArrayList<User>();

        if (nextReference == null)
            hasMoreData = false;
        else
            hasMoreData = true;

        userListAdapter = new UserListAdapter();

        // Follow buttons call this when a user's follow state changes, so every visible row is
        // redrawn.
        followBtnCallback = new FollowerButton.FollowBtnCallback() {
            @Override
            public void onUpdatedStatus() {
                userListAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_user_list, container, false);

        actionBarBackBtn = (AlphaStateButton) rootView
                .findViewById(R.id.user_list_action_bar_back_btn);
        actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        actionBarTitle = (TextView) rootView
                .findViewById(R.id.user_list_action_bar_title);

        listView = (ListView) rootView.findViewById(R.id.user_listView);
        listView.setAdapter(userListAdapter);
        listView.setOnItemClickListener(userListAdapter);

        // Example: first visible 12, 8 visible, 20 total gives lastItem 20 equal to total; preLast
        // goes from 0 to 20 and one load starts. Later events with the same numbers are skipped
        // until appended users raise the total, say to 30.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                int lastItem = firstVisibleItem + visibleItemCount;

                if (lastItem == totalItemCount) {
                    if (preLast != lastItem) { //to avoid multiple calls for last item
                        preLast = lastItem;

                        // visibleItemCount is forwarded to the subclass, which decides how to use
                        // it.
                        if (hasMoreData)
                            loadMoreUser(visibleItemCount);

                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        String actionBarTitleStr = "";
        // Modes 1 to 5 use fixed string resources; any other mode reads the title from the
        // arguments, which then must be present.
        if (mode == USER_LIST_MODE_ME_FOLLOWING || mode == USER_LIST_MODE_COLLECTOR_FOLLOWING)
            actionBarTitleStr = getString(R.string.following);
        else if (mode == USER_LIST_MODE_ME_FOLLOWERS || mode == USER_LIST_MODE_COLLECTOR_FOLLOWERS)
            actionBarTitleStr = getString(R.string.Followers);
        else if (mode == USER_LIST_MODE_REDDOT)
            actionBarTitleStr = getString(R.string.reddotters);
        else
            actionBarTitleStr = getArguments().getString(ARG_ACTION_BAR_TITLE);
        actionBarTitle.setText(actionBarTitleStr);
        // Rebuilds every row from the current userList whenever the fragment starts.
        userListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Subclasses fetch the next page here and deliver it through addMoreUser.
     */
    public abstract void loadMoreUser(int visibleItemCount);

    /**
     * Base for tag spans: draws its text black and without the default link underline, and its
     * empty onClick is overridden for each tag in getView.
     */
    class MyClickableSpan extends ClickableSpan{
        String clicked;
        public MyClickableSpan(){}

        @Override
        public void onClick(View tv) {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(Color.BLACK);
        }
    }

    /**
     * Builds rows from userList and also handles list item clicks; the inflater comes from
     * getActivity() when the adapter is built in onCreate.
     */
    class UserListAdapter extends BaseAdapter implements
            ListView.OnItemClickListener {
        private LayoutInflater inflater = LayoutInflater.from(getActivity());

        @Override
        public int getCount() {
            // A null list is shown as zero rows rather than failing.
            return userList == null ? 0 : userList.size();
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View view = convertView;
            final User user = userList.get(position);

            // A new row is inflated once, and its views are cached in a ViewHolder stored as the
            // view tag so recycled rows skip the findViewById calls.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_list_user, parent, false);

                holder = new ViewHolder();

                holder.profileImg = (CoboAvatarImageView) view.findViewById(R.id.user_list_item_profile_image);
                holder.displayName = (TextView) view.findViewById(R.id.user_list_item_display_name);
                holder.displayName.setTypeface(Util.getInstance().AvenirNextRegular);
                holder.tagText = (TextView) view.findViewById(R.id.user_list_item_display_tag);
                holder.tagText.setTypeface(Util.getInstance().AvenirNextRegular);
                // Records the layout's name size in pixels so recycled rows can be restored to it.
                holder.defaultDisplayNamePx = holder.displayName.getTextSize();

                holder.numOfFollower = (TextView) view.findViewById(R.id.user_list_item_num_of_follower);

                RelativeLayout endRelativeLayout = (RelativeLayout) view
                        .findViewById(R.id.user_list_item_end_RelativeLayout);

                holder.followerButton = (FollowerButton) view
                        .findViewById(R.id.user_list_item_follower_button);
                holder.followerButton.setTypeface(Util.getInstance().AvenirNextRegular);
                holder.numOfFollower.setTypeface(Util.getInstance().AvenirNextRegular);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
                // Restores the size recorded at inflation, so a recycled row starts from the
                // layout's default size.
                holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        holder.defaultDisplayNamePx);
            }

            String followerStr;
            // Plural only above one: 2 uses num_followers, while 1 and 0 both use num_follower.
            if (user.numOfFollowers > 1)
                followerStr = String.format(getString(R.string.num_followers),
                        user.numOfFollowers);
            else
                followerStr = String.format(getString(R.string.num_follower),
                        user.numOfFollowers);
            holder.numOfFollower.setText(followerStr);

            // Binds the button to this row's user each time, because a recycled row's button still
            // refers to the previous user.
            holder.followerButton.initButton(getActivity(), user, followBtnCallback);

            holder.displayName.setText(user.displayName);
            holder.profileImg.setUser(user);
            // Tapping the row shows the loading screen and then opens the user's profile, the same
            // as onItemClick.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User clickedUser = user;

                    LoadingScreen.getInstance(getActivity()).show(getActivity());
                    AppFlowController.openProfilePage(
                            getActivity(),
                            clickedUser);
                }
            });


            // Splits collects on commas and joins the pieces back with single commas; split drops
            // trailing empty pieces, so "art,toys," becomes "art,toys".
            final String tmp[] = user.collects.split(",");
            String tmpString = "";
            for(int i = 0;i < tmp.length;i++){
                tmpString+=tmp[i];
                if(i!=tmp.length-1)
                    tmpString+=',';
            }

            holder.tagText.setLineSpacing(0,2.0f);
            SpannableString content = new SpannableString(tmpString);

            // Each tag gets its own clickable span and colored underline; tags are separated by one comma
            int indexCount = 0;
            // ClickableSpan taps are only dispatched when the TextView has a LinkMovementMethod.
            holder.tagText.setMovementMethod(LinkMovementMethod.getInstance());
            for(int i = 0;i < tmp.length;i++){
                final String s = tmp[i];
                MyClickableSpan cs = new MyClickableSpan(){
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(getActivity(),SearchActivity.class);
                        i.putExtra("key",s);
                        getActivity().startActivity(i);
                    }
                };

                // Example: for "art,toys", "art" covers 0 to 3, indexCount moves to 4, and "toys"
                // covers 4 to 8; the +1 skips the comma.
                content.setSpan(cs,indexCount,indexCount+s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The underline span gets the tag's color and the tag's own start and end as
                // constructor values, while it is attached across the whole text.
                content.setSpan(new CustomizedUnderlineSpan(Util.getTagColor(s),indexCount,indexCount+s.length(),3F,6),0,tmpString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                indexCount+=s.length()+1;
            }

            holder.tagText.setText(content);

        return view;
        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // getItemAtPosition goes through getItem, so this is the User at that index of
            // userList.
            User clickedUser = (User) parent.getItemAtPosition(position);

            LoadingScreen.getInstance(getActivity()).show(getActivity());
            AppFlowController.openProfilePage(
                    getActivity(),
                    clickedUser);
        }
    }

    /**
     * Cached child views of one row; defaultDisplayNamePx is the name size captured when the row
     * was inflated.
     */
    static private class ViewHolder {
        TextView displayName;
        TextView numOfFollower;
        FollowerButton followerButton;
        TextView tagText;
        CoboAvatarImageView profileImg;
        float defaultDisplayNamePx;
    }
}
