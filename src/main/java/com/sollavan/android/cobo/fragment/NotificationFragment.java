/*
 * Shows the signed-in user's notifications in a list and opens the matching screen when a row is
 * tapped. Pages come from NotificationController.getNotificationsWithReference: a null reference
 * fetches the first page, and the returned timestamp is kept to fetch the next one.
 * getNotifications runs on view creation and on "MSG_Changed" broadcasts, onRefresh runs from the
 * swipe gesture or the refresh button, and loadMoreNotifications runs when the adapter binds the
 * last row. The shared isLoading flag lets only one of these fetches run at a time. The inner
 * adapter drops notifications without a target, puts a synthetic "UNREAD" row first when the user
 * has unread messages, and maps each notification type to one of six cell layouts.
 */
package com.sollavan.android.cobo.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CollectableViewActivity;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.MessageGroupActivity;
import com.sollavan.android.cobo.activity.StoryViewActivity;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.controller.NotificationController;
import com.sollavan.android.cobo.controller.UserController;
import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.model.Notification;
import com.sollavan.android.cobo.model.StoryLinkNotification;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.FollowerButton;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NotificationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotificationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onAttach from the host activity and cleared in onDetach; onButtonPressed forwards to
     * it only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    //Member variables
    private View mView;
    /**
     * Assigned in onCreateView only after the first getNotifications call has started, so the
     * fetch callback checks it for null before using it.
     */
    private ListView notificationListView;
    /**
     * getNotifications replaces this adapter on every call, onRefresh creates it only when it is
     * still null, and loadMoreNotifications appends to it.
     */
    private NotificationAdapter mAdapter;
    /**
     * Inflater kept from onCreateView so the broadcast receiver and updateNoti can call
     * getNotifications later, outside that method.
     */
    LayoutInflater mInflater;
    /**
     * Reference for the next page. Null means there is no next page yet, and loadMoreNotifications
     * returns early without fetching.
     */
    private String mNextTimestamp;
    private SwipeRefreshLayout swipeLayout;



    /**
     * Set true at the start of each of the three fetches and cleared in both their success and
     * error callbacks. While it is true, onRefresh only stops the spinner, loadMoreNotifications
     * returns, and getNotifications marks needUpdate instead of fetching.
     */
    private boolean isLoading = false;
    /**
     * Set when a "MSG_Changed" broadcast arrives while another tab is showing, or when a reload is
     * requested while another fetch runs. updateNoti consumes it later, so the list is reloaded
     * once instead of on every broadcast.
     */
    private boolean needUpdate = false;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, where it is also nulled so it
     * cannot be unregistered twice.
     */
    private BroadcastReceiver mReceiver;
    private static final String TAG = NotificationFragment.class.getName();

    /**
     * Takes no arguments, so the fragment is built without a Bundle and loads everything itself
     * when its view is created.
     */
    public static NotificationFragment newInstance() {
        NotificationFragment fragment = new NotificationFragment();
        return fragment;
    }

    /**
     * Reloads only if a broadcast was deferred. The flag is cleared before the fetch, so a second
     * call does nothing until it is set again.
     */
    public void updateNoti(){
        if(needUpdate){
            needUpdate = false;
            getNotifications(mInflater);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept in the field because later reloads run from callbacks that have no inflater
        // parameter of their own.
        mInflater = inflater;
        Log.w(TAG, "saved instance state = " + savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        // getNotifications and its callback look up the no_notification_wrap view through this
        // root view.
        mView = view;

        //Get Notification with TS
        getNotifications(inflater);
        // When the home activity's lastTabedIndex is 3 the list reloads at once; otherwise
        // needUpdate is set and the reload waits for updateNoti.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(HomeTabbedActivity.getInstance().lastTabedIndex == 3) {
                    getNotifications(mInflater);
                } else {
                    needUpdate = true;
                }
            }
        };
        // The receiver is registered on the activity for the "MSG_Changed" action, so it lives
        // until onDestroyView unregisters it.
        getActivity().registerReceiver(mReceiver, new IntentFilter("MSG_Changed"));

        notificationListView=(ListView)view.findViewById(R.id.notification_list_view);
        ImageView refresh_btn = (ImageView) view.findViewById(R.id.notirefresh);
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-screen loading screen is shown only when no fetch is running; onRefresh
                // closes it in its success callback.
                if(!isLoading) {
                    LoadingScreen.getInstance(getActivity()).show(getActivity());
                    onRefresh();
                }
            }
        });

        // Chooses a destination by notification type. Reddot and comment rows open a viewer for
        // their target, push rows fetch their link or story first, and the "UNREAD" row opens the
        // message groups.
        notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Notification noti = mAdapter.getItem(position);
                switch (noti.type) {
                    case "reddot_notification":
                    case "comment_notification":
                        BaseModel target = noti.target;
                        Intent iCollectable;
                        Intent iExhibition;
                        Intent iStory;
                        // Each viewer gets the target id under "id"; a target whose objectType is
                        // not one of these three does nothing on tap.
                        switch (target.objectType) {
                            case "Collectable":
                                iCollectable = new Intent(getActivity(), CollectableViewActivity.class);
                                iCollectable.putExtra("id", target.id);
                                getActivity().startActivity(iCollectable);
                                break;
                            case "Exhibition":
                                iExhibition = new Intent(getActivity(), ExhibitionViewActivity.class);
                                iExhibition.putExtra("id", target.id);
                                getActivity().startActivity(iExhibition);
                                break;
                            case "Story":
                                iStory = new Intent(getActivity(), StoryViewActivity.class);
                                iStory.putExtra("id", target.id);
                                getActivity().startActivity(iStory);
                                break;
                        }
                        break;
                    case "push_notification":
                        // The loading screen is closed only inside the "link" and "story" branches
                        // below.
                        LoadingScreen.getInstance(getActivity()).show(getActivity());
                        UserController uc = new UserController();
                        uc.getNotification(getActivity(), noti.targetId, new UserController.NotificationHandler() {
                            @Override
                            public void holdNotificationHandler(StoryLinkNotification storyLinkNotification) {
                                // For "link" the content is a URL opened in the in-app browser.
                                // For "story" the content is used as the story id, and isFromNoti
                                // is set on the intent.
                                if (storyLinkNotification.type.equals("link")) {
                                    String linkUrl = storyLinkNotification.content;
                                    AppFlowController.openInAppBrowserPage(getActivity(), linkUrl);
                                    getActivity().overridePendingTransition(R.anim.slideup, R.anim.slidedown);
                                    LoadingScreen.getInstance(getActivity()).close();
                                } else if (storyLinkNotification.type.equals("story")) {
                                    String storyId = storyLinkNotification.content;
                                    Intent intent = new Intent(getActivity(), StoryViewActivity.class);
                                    intent.putExtra("id", storyId);
                                    intent.putExtra("isFromNoti", true);
                                    getActivity().startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slideup, R.anim.slidedown);
                                    LoadingScreen.getInstance(getActivity()).close();
                                }
                            }
                        });
                        break;
                    // Matches the synthetic row that NotificationAdapter.addNotifications inserts
                    // at index 0.
                    case "UNREAD": {
                        Intent iMessageGroup = new Intent(getActivity(), MessageGroupActivity.class);
                        getActivity().startActivity(iMessageGroup);
                        break;
                    }
                    // These types, and any type not listed, fall through to default, so tapping
                    // them does nothing.
                    case "request_notification":
                    case "follow_notification":
                    case "message_notification":
                    case "undefined":
                    default:
                        break;

                }
            }
        });

        //Set up refresh layout
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // The swipe gesture calls onRefresh, which is the same method the refresh button calls.
        swipeLayout.setOnRefreshListener(this);
        // Four colours that the swipe spinner cycles through while refreshing.
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check and the reset below keep a second onDestroyView call from unregistering
        // the same receiver again.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds the visible rows when the fragment starts again, so the unread row re-reads the
        // current user's unread count.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("list", "ABCDE");
    }

    /**
     * Forwards the uri to the host activity only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnFragmentInteractionListener. If it does not, the cast
        // fails and the exception is thrown again with the activity named in the message.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Reloads the first page (null reference) and replaces the whole list. If a fetch is already
     * running, it only stops the spinner it was called from and returns.
     */
    @Override
    public void onRefresh() {
        if(isLoading){
            swipeLayout.setRefreshing(false);
            return;
        }
        isLoading = true;
        swipeLayout.setRefreshing(true);

        // The full-screen loading screen is shown only when no adapter exists yet; otherwise the
        // swipe spinner is the only indicator.
        if(mAdapter == null){
            LoadingScreen.getInstance(getActivity()).show(getActivity());
        }

        NotificationController uc = new NotificationController();
        uc.getNotificationsWithReference(getActivity(), null, new NotificationController.NotificationResultHandler() {
            @Override
            public void holdNotificationObjects(ArrayList<Notification> notifications, String nextTimestamp) {
                LoadingScreen.getInstance(getActivity()).close();
                isLoading = false;
                mNextTimestamp = nextTimestamp;

                // The adapter is created here only if getNotifications has not made one. The
                // setNotifications call below then builds the list again either way.
                if(mAdapter == null) {
                    mAdapter = new NotificationAdapter(mInflater);
                    mAdapter.setNotifications(notifications);
                    notificationListView.setAdapter(mAdapter);
                }

                if(CurrentUserHelper.getInstance().getCurrentUser().unreadMsgCount > 0){
                }
                // setNotifications starts from an empty list, so pages added by
                // loadMoreNotifications are dropped, and mNextTimestamp now points just past the
                // first page.
                mAdapter.setNotifications(notifications);
                mAdapter.notifyDataSetChanged();

                swipeLayout.setRefreshing(false);
            }

            @Override
            public void notificationError() {
                // Only clears the flag and the spinner; the list keeps its current rows.
                isLoading = false;
                swipeLayout.setRefreshing(false);
            }
        });
    }


    /**
     * Appends the page after mNextTimestamp. For example, if the first page returned reference T,
     * binding the last row fetches with T and appends the results. mNextTimestamp then takes the
     * new reference, and a null reference stops further paging.
     */
    public void loadMoreNotifications(){
        if(isLoading || mNextTimestamp == null)return;
        isLoading = true;

        NotificationController uc = new NotificationController();
        uc.getNotificationsWithReference(getActivity(), mNextTimestamp, new NotificationController.NotificationResultHandler() {
            @Override
            public void holdNotificationObjects(ArrayList<Notification> notifications, String nextTimestamp) {
                isLoading = false;
                mNextTimestamp = nextTimestamp;
                // addNotifications also skips rows without a target here, and adds no second
                // "UNREAD" row because the first row already is one.
                mAdapter.addNotifications(notifications);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void notificationError() {
                // The flag is cleared, so the next bind of the last row tries the same page again.
                isLoading = false;
            }
        });
    }

    /**
     * Fetches the first page and puts a brand-new adapter on the list built from the given
     * inflater. If a fetch is running, it only marks needUpdate so that updateNoti repeats the
     * load later.
     */
    public void getNotifications(LayoutInflater inflater){
        if(isLoading){
            needUpdate = true;
            return;
        }
        isLoading = true;

        NotificationController uc = new NotificationController();
        // The empty-state view is hidden while loading, so it does not show during the request.
        LoadingScreen.getInstance(getActivity()).show(getActivity());
        mView.findViewById(R.id.no_notification_wrap).setVisibility(View.GONE);

        uc.getNotificationsWithReference(getActivity(), null, new NotificationController.NotificationResultHandler() {
            @Override
            public void holdNotificationObjects(ArrayList<Notification> notifications, String nextTimestamp) {
                LoadingScreen.getInstance(getActivity()).close();
                // Both views are checked because the callback can arrive after this code runs. If
                // either is null, the response is ignored and isLoading stays set.
                if(notificationListView != null && mView != null) {
                    // Made visible and then set as the list's empty view, so the ListView itself
                    // shows it only when the new adapter has no rows.
                    mView.findViewById(R.id.no_notification_wrap).setVisibility(View.VISIBLE);
                    notificationListView.setEmptyView(mView.findViewById(R.id.no_notification_wrap));
                    isLoading = false;
                    mNextTimestamp = nextTimestamp;

                    // Replaces the adapter rather than updating the old one, so the list starts
                    // again from the first page and mNextTimestamp is reset with it.
                    mAdapter = new NotificationAdapter(inflater);
                    mAdapter.setNotifications(notifications);
                    notificationListView.setAdapter(mAdapter);

                }
            }

            @Override
            public void notificationError() {
                isLoading = false;
            }
        });

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // ADAPTER
    private class NotificationAdapter extends BaseAdapter {

        /**
         * Replaced at the start of every getView by the activity's inflater service, so the value
         * passed to the constructor is used only until the first bind.
         */
        private LayoutInflater mInflater;
        /**
         * Null until setNotifications runs. getCount, getItem and addNotifications need it, and
         * every caller here calls setNotifications right after constructing the adapter.
         */
        private List<Notification> mNotifications;

        /**
         * The six cell types, numbered 0 to 5, match getViewTypeCount, so the ListView recycles a
         * row view only into a row of the same type.
         */
        private static final int CELL_TYPE_GENERAL = 0;
        private static final int CELL_TYPE_FOLLOW = 1;
        private static final int CELL_TYPE_FOLLOWREQUEST = 2;
        private static final int CELL_TYPE_MESSAGE = 3;
        private static final int CELL_TYPE_MSG = 4;
        private static final int CELL_TYPE_STORY_LINK = 5;



        public NotificationAdapter(LayoutInflater inflater){
            mInflater = inflater;
        }

        /**
         * Adds only notifications with a non-null target. Afterwards, if the current user exists,
         * has unread messages, and the list is empty or does not start with "UNREAD", one
         * synthetic row is inserted at index 0. For example, with 2 unread messages and a page of
         * a, b, c, the list becomes UNREAD, a, b, c. A later page d, e is added at the end without
         * a second UNREAD row.
         */
        public void addNotifications(ArrayList<Notification> notifications){
            for(int i = 0;i < notifications.size();i++){
                Notification aNotification = notifications.get(i);
                if(aNotification.target != null){
                    mNotifications.add(aNotification);
                }
            }
            if(mNotifications!= null && CurrentUserHelper.getInstance().getCurrentUser()!= null && (
                    (mNotifications.size()== 0) || (mNotifications.size()>0 && !mNotifications.get(0).type.equals("UNREAD"))
            )){
                if(CurrentUserHelper.getInstance().getCurrentUser().unreadMsgCount > 0 ){
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("type", "UNREAD");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The synthetic notification is built from JSON that holds only its type, so
                    // its cell must not read a target or triggers; the CELL_TYPE_MSG branch reads
                    // neither.
                    Notification tmp = new Notification(obj);
                    mNotifications.add(0,tmp);
                }
            }
            // This goes through the fragment's mAdapter field, not this instance; both callers
            // assign mAdapter to this adapter before calling setNotifications.
            mAdapter.notifyDataSetChanged();
        }

        public void addUnreadNotification(Notification notification){

        }

        /**
         * Throws away any existing rows, so this is a full replacement, including re-deciding the
         * "UNREAD" row.
         */
        public void setNotifications(ArrayList<Notification> notifications){
            mNotifications = new ArrayList<>();       
            addNotifications(notifications);
        }

        @Override
        public int getCount() {
            return mNotifications.size();
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used as the id.
            return position;
        }

        @Override
        public Notification getItem(int position) {
            return mNotifications.get(position);
        }

        @Override
        public int getViewTypeCount() {
            return 6;
        }

        /**
         * "undefined" and any unknown type get the story-link cell, so a new server type still
         * renders, with the default avatar and its message text.
         */
        @Override
        public int getItemViewType(int position) {
            Notification noti = mNotifications.get(position);
            switch(noti.type){
                case "reddot_notification":
                case "comment_notification":
                    return CELL_TYPE_GENERAL;
                case "follow_notification":
                    return CELL_TYPE_FOLLOW;
                case "request_notification":
                    return CELL_TYPE_FOLLOWREQUEST;
                case "message_notification":
                    return CELL_TYPE_MESSAGE;
                case "UNREAD":
                    return CELL_TYPE_MSG;
                case "undefined":
                default:
                    return CELL_TYPE_STORY_LINK;

            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is taken from the activity on every bind, which requires the fragment
            // to be attached while rows are bound.
            mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled view may have been hidden by an earlier bind (a general row with no
            // target, or an unread row with a count of 0), so it is made visible again first.
            if(convertView != null){
                convertView.setVisibility(View.VISIBLE);
            }
            final Notification noti = getItem(position);

            // Binding the last row starts the next page. Repeated binds of that row do not send
            // duplicate requests because loadMoreNotifications checks isLoading and a null
            // mNextTimestamp.
            if (position == getCount() - 1){
                //Reached last item in list view. Need to load more notifications.
                loadMoreNotifications();
            }

            int type = getItemViewType(position);
            switch(type) {
                case CELL_TYPE_GENERAL:
                    GeneralViewHolder holder;
                    // Child views are looked up once when a cell is inflated and kept in a holder
                    // set as the view's tag. Recycled views reuse that holder instead of calling
                    // findViewById again.
                    if(convertView == null) {
                        holder = new GeneralViewHolder();
                        convertView = mInflater.inflate(R.layout.cell_notification_general, parent, false);
                        holder.avatar_image = (CoboAvatarImageView) convertView.findViewById(R.id.notification_avatar);
                        holder.content_text = (TextView) convertView.findViewById(R.id.notification_content_text);
                        holder.time_text = (TextView) convertView.findViewById(R.id.notification_time_text);
                        holder.target_image = (CoboDrawee) convertView.findViewById(R.id.target_image_view);
                        holder.unread_bar = convertView.findViewById(R.id.cell_unreadbar);
                        convertView.setTag(holder);

                    }else {
                        holder = (GeneralViewHolder) convertView.getTag();
                    }

                    // These cell types show the first trigger user, if there is one.
                    holder.avatar_image.setUser(noti.triggers.isEmpty() ? null : noti.triggers.get(0));
                    holder.content_text.setText(noti.getMessageByType());
                    holder.time_text.setText(Util.getTimeAgo(noti.updatedAt, getActivity()));
                    holder.unread_bar.setVisibility(noti.isRead ? View.GONE : View.VISIBLE);
                    // If the target is null, the row is hidden and removed from the parent;
                    // otherwise the target's thumbnail is loaded with its dominant colour as the
                    // background.
                    BaseModel.ActivityTarget activityTarget = (BaseModel.ActivityTarget)noti.target;
                    if(activityTarget == null) {
                        convertView.setVisibility(View.GONE);
                        parent.removeView(convertView);
                    } else {
                        holder.target_image.setResizeImageURLWithScreenOption(activityTarget.getTargetImageURL(), CoboDrawee.SIZE_THUMBNAIL);
                        holder.target_image.setBackgroundColor(activityTarget.getDominantColor());
                    }
                    break;
                case CELL_TYPE_FOLLOW:
                    FollowViewHolder fHolder;
                    if(convertView == null) {
                        fHolder = new FollowViewHolder();
                        convertView = mInflater.inflate(R.layout.cell_notification_follow, parent, false);
                        fHolder.avatar_image = (CoboAvatarImageView) convertView.findViewById(R.id.notification_avatar);
                        fHolder.content_text = (TextView) convertView.findViewById(R.id.notification_content_text);
                        fHolder.time_text = (TextView) convertView.findViewById(R.id.notification_time_text);
                        fHolder.follower_button = (FollowerButton) convertView.findViewById(R.id.follower_button);
                        fHolder.unread_bar = convertView.findViewById(R.id.cell_unreadbar);
                        convertView.setTag(fHolder);
                    }
                    else {
                        fHolder = (FollowViewHolder) convertView.getTag();
                    }
                    // Follow cells read the first trigger without a size check, so they need at
                    // least one trigger. The same user drives both the avatar and the follow
                    // button.
                    User user = noti.triggers.get(0);
                    fHolder.avatar_image.setUser(noti.triggers.get(0));
                    fHolder.content_text.setText(noti.getMessageByType());
                    fHolder.time_text.setText(Util.getTimeAgo(noti.updatedAt,getActivity()));
                    fHolder.follower_button.initButton(getActivity(), user);
                    fHolder.unread_bar.setVisibility(noti.isRead ? View.GONE : View.VISIBLE);
                    break;
                case CELL_TYPE_FOLLOWREQUEST:
                    FollowRequestViewHolder frHolder;
                    if(convertView == null) {
                        frHolder = new FollowRequestViewHolder();
                        convertView = mInflater.inflate(R.layout.cell_notification_followrequest, parent, false);
                        frHolder.avatar_image = (CoboAvatarImageView) convertView.findViewById(R.id.notification_avatar);
                        frHolder.content_text = (TextView) convertView.findViewById(R.id.notification_content_text);
                        frHolder.time_text = (TextView) convertView.findViewById(R.id.notification_time_text);
                        frHolder.yes_button = (ImageButton) convertView.findViewById(R.id.follow_request_yes_button);
                        frHolder.no_button = (ImageButton) convertView.findViewById(R.id.follow_request_no_button);
                        frHolder.unread_bar = convertView.findViewById(R.id.cell_unreadbar);
                        // These listeners are attached only when the cell is first inflated. They
                        // read the Notification from the button's tag, which every bind resets, so
                        // a recycled cell acts on the row it currently shows.
                        frHolder.yes_button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Notification noti = (Notification)view.getTag();
                                UserController uc = new UserController();
                                // After the server accepts, the request row is removed from the
                                // list and the adapter refreshes, so the cell disappears.
                                uc.acceptFollowRequest(getActivity(), noti.triggers.get(0), new UserController.FollowRequestHandler() {
                                    @Override
                                    public void followRequestCallback(){
                                        Log.d(TAG, "follow request callback");
                                        mNotifications.remove(noti);
                                        NotificationAdapter.this.notifyDataSetChanged();
                                    }
                                });
                            }

                        });
                        frHolder.no_button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Notification noti = (Notification)view.getTag();
                                UserController uc = new UserController();
                                // Ignoring works the same way as accepting: on the callback the
                                // row is removed and the list refreshes.
                                uc.ignoreFollowRequest(getActivity(), noti.triggers.get(0), new UserController.FollowRequestHandler() {
                                    @Override
                                    public void followRequestCallback(){
                                        Log.d(TAG, "follow request callback");
                                        mNotifications.remove(noti);
                                        NotificationAdapter.this.notifyDataSetChanged();
                                    }
                                });
                            }

                        });
                        convertView.setTag(frHolder);
                    }
                    else {
                        frHolder = (FollowRequestViewHolder) convertView.getTag();
                    }
                    frHolder.avatar_image.setUser(noti.triggers.get(0));
                    frHolder.content_text.setText(noti.getMessageByType());
                    frHolder.time_text.setText(Util.getTimeAgo(noti.updatedAt,getActivity()));
                    // Both buttons carry the current notification, which is what their click
                    // listeners read.
                    frHolder.yes_button.setTag(noti);
                    frHolder.no_button.setTag(noti);
                    frHolder.unread_bar.setVisibility(noti.isRead ? View.GONE : View.VISIBLE);

                    break;
                case CELL_TYPE_MESSAGE:
                    MessageViewHolder mHolder;

                    if(convertView == null) {
                        mHolder = new MessageViewHolder();
                        convertView = mInflater.inflate(R.layout.cell_notification_message, parent, false);
                        mHolder.avatar_image = (CoboAvatarImageView) convertView.findViewById(R.id.notification_avatar);
                        mHolder.content_text = (TextView) convertView.findViewById(R.id.notification_content_text);
                        mHolder.time_text = (TextView) convertView.findViewById(R.id.notification_time_text);
                        mHolder.unread_bar = convertView.findViewById(R.id.cell_unreadbar);

                        mHolder.target_image = (CoboDrawee) convertView.findViewById(R.id.target_image_view);
                        convertView.setTag(mHolder);
                    }
                    else {
                        mHolder = (MessageViewHolder) convertView.getTag();
                    }

                    mHolder.avatar_image.setUser(noti.triggers.get(0));
                    mHolder.content_text.setText(noti.getMessageByType());
                    mHolder.time_text.setText(Util.getTimeAgo(noti.updatedAt,getActivity()));
                    // Message cells cast the target to ActivityTarget to get a thumbnail URL.
                    mHolder.target_image.setResizeImageURLWithScreenOption(((BaseModel.ActivityTarget)noti.target).getTargetImageURL(), CoboDrawee.SIZE_THUMBNAIL);
                    mHolder.unread_bar.setVisibility(noti.isRead ? View.GONE : View.VISIBLE);

                    break;
                case CELL_TYPE_MSG:
                    UnreadViewHolder uHolder;

                    if(convertView == null) {
                        uHolder = new UnreadViewHolder();
                        convertView = mInflater.inflate(R.layout.cell_notification_unread, parent, false);
                        uHolder.content_text = (TextView) convertView.findViewById(R.id.notification_content_text);
                        convertView.setTag(uHolder);
                    }
                    else {
                        uHolder = (UnreadViewHolder) convertView.getTag();
                    }

                    // The text comes from the current user's unreadMsgCount at bind time, not from
                    // the notification. For example, a count of 3 uses the plural unreadMSGS
                    // string with 3, while 1 or 0 uses unreadMSG. A count of 0 hides the row.
                    int msgUnread = CurrentUserHelper.getInstance().getCurrentUser().unreadMsgCount;
                    if (msgUnread > 1) {
                        uHolder.content_text.setText(String.format(getString(R.string.unreadMSGS), msgUnread));
                    } else {
                        uHolder.content_text.setText(String.format(getString(R.string.unreadMSG), msgUnread));
                    }

                    if (msgUnread == 0) {
                        convertView.setVisibility(View.GONE);
                    } else {
                        convertView.setVisibility(View.VISIBLE);
                    }

                    break;
                case CELL_TYPE_STORY_LINK:
                    // Story-link rows reuse the message layout and MessageViewHolder but show no
                    // trigger user and no target image.
                    MessageViewHolder sHolder;
                    if(convertView == null) {
                        sHolder = new MessageViewHolder();
                        convertView = mInflater.inflate(R.layout.cell_notification_message, parent, false);
                        sHolder.avatar_image = (CoboAvatarImageView) convertView.findViewById(R.id.notification_avatar);
                        sHolder.content_text = (TextView) convertView.findViewById(R.id.notification_content_text);
                        sHolder.time_text = (TextView) convertView.findViewById(R.id.notification_time_text);
                        sHolder.unread_bar = convertView.findViewById(R.id.cell_unreadbar);

                        sHolder.target_image = (CoboDrawee) convertView.findViewById(R.id.target_image_view);
                        convertView.setTag(sHolder);
                    }
                    else {
                        sHolder = (MessageViewHolder) convertView.getTag();
                    }

                    // The avatar is set with setCoBoAsAvata instead of a trigger user, so these
                    // rows do not need any triggers.
                    sHolder.avatar_image.setCoBoAsAvata();
                    sHolder.content_text.setText(noti.getMessageByType());
                    sHolder.time_text.setText(Util.getTimeAgo(noti.updatedAt,getActivity()));
                    sHolder.unread_bar.setVisibility(noti.isRead ? View.GONE : View.VISIBLE);

                    break;

            }
            return convertView;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Views of a reddot or comment cell, found once at inflation and stored as the cell's tag.
     */
    public static class GeneralViewHolder {
        public CoboAvatarImageView avatar_image;
        public TextView content_text;
        public TextView time_text;
        public CoboDrawee target_image;
        public View unread_bar;
    }

    /**
     * Views of a follow cell, including the FollowerButton initialised with the first trigger
     * user.
     */
    public static class FollowViewHolder {
        public CoboAvatarImageView avatar_image;
        public TextView content_text;
        public TextView time_text;
        public FollowerButton follower_button;
        public View unread_bar;
    }
    /**
     * Views of a follow-request cell. Its yes and no buttons carry the bound Notification as their
     * tag.
     */
    public static class FollowRequestViewHolder {
        public CoboAvatarImageView avatar_image;
        public TextView content_text;
        public TextView time_text;
        public ImageButton yes_button;
        public ImageButton no_button;
        public View unread_bar;

    }

    /**
     * Shared by the message cells and the story-link cells, which both inflate
     * cell_notification_message.
     */
    public static class MessageViewHolder {
        public CoboAvatarImageView avatar_image;
        public TextView content_text;
        public TextView time_text;
        public CoboDrawee target_image;
        public View unread_bar;
    }
    /**
     * The synthetic unread row needs only its text view, whose text is rebuilt from the unread
     * count on each bind.
     */
    public static class UnreadViewHolder {
        public TextView content_text;
    }

}
