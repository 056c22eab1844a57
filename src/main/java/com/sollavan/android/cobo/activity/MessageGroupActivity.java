/*
 * Lists the user's message groups with their unread counts and opens a group's chat on tap. Pages
 * come from MessageController.getContactListWithReference and are keyed by a reference string.
 * loadMore requests the next page, first from onCreate and then whenever scrolling comes to rest
 * with rows on screen. isLoading and lastPage block it while a request is pending or after the
 * last page. The static exist flag tells MessageActivity whether this screen is alive, and closing
 * the screen opens HomeTabbedActivity.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.controller.MessageController;
import com.sollavan.android.cobo.model.MessageGroup;
import com.sollavan.android.cobo.networking.VolleySingleton;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.TimeCalculation;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.util.ArrayList;

public class MessageGroupActivity extends Activity implements AbsListView.OnScrollListener{
    protected String mReference = "";
    protected ListView mListView;
    protected MessageGroupAdapter mMessageGroupAdapter;
    protected boolean lastPage = false;
    protected boolean isLoading = false;
    private static final String TAG = MessageGroupActivity.class.getName();

    /**
     * True from onCreate until onDestroy. MessageActivity reads it to decide whether to reopen
     * this list when it closes.
     */
    public static boolean exist = false;
    private int currentScrollState;
    private int currentVisibleItemCount;


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        exist = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_group);
        mListView = (ListView) findViewById(R.id.message_group_list);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(MessageGroupActivity.this, MessageActivity.class);
                // MessageActivity reads the groupId extra to look up and load the tapped group.
                intent.putExtra("groupId", ((MessageGroup) mMessageGroupAdapter.getItem(position)).id);
                intent.putExtra("groupName", ((MessageGroup) mMessageGroupAdapter.getItem(position)).getName());
                startActivity(intent);
            }
        });

        AlphaStateButton closeButton = (AlphaStateButton) findViewById(R.id.message_group_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        AlphaStateButton createButton = (AlphaStateButton) findViewById(R.id.message_group_new_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageGroupActivity.this, NewMessageActivity.class);
                startActivity(intent);
            }
        });

        this.loadMore();
    }

    protected void loadMore() {
        //clear empty hint
        findViewById(R.id.no_notification_wrap).setVisibility(View.GONE);

        if (!this.isLoading && !this.lastPage) {
            this.isLoading = true;


            final MessageController mc = new MessageController();
            // The loading screen is shown only when a request is actually made, and it is closed
            // in that request's callback.
            LoadingScreen.getInstance(MessageGroupActivity.this).show(MessageGroupActivity.this);
            mc.getContactListWithReference(MessageGroupActivity.this, this.mReference, new MessageController.MessageGroupResultHandler() {
                @Override
                public void holdMessageGroupResultObjects(ArrayList<MessageGroup> messageGroupResults, String nextReference) {
                    LoadingScreen.getInstance(MessageGroupActivity.this).close();

                    // After each response the hint is made visible and set as the list's empty
                    // view, so ListView shows it only while the adapter holds no groups.
                    findViewById(R.id.no_notification_wrap).setVisibility(View.VISIBLE);
                    mListView.setEmptyView(MessageGroupActivity.this.findViewById(R.id.no_notification_wrap));

                    // Both a missing reference and the text "null" are treated as the end of the
                    // list.
                    if (nextReference == null || nextReference.equals("null")) {
                        lastPage = true;
                    } else {
                        mReference = nextReference;
                        lastPage = false;
                    }

                    // The first page creates the adapter; later pages are appended below the
                    // existing groups.
                    if (mMessageGroupAdapter == null) {
                        mMessageGroupAdapter = new MessageGroupAdapter(LayoutInflater.from(MessageGroupActivity.this), messageGroupResults, MessageGroupActivity.this);
                        mListView.setAdapter(mMessageGroupAdapter);
                    } else {
                        mMessageGroupAdapter.addMessageGroups(messageGroupResults);
                    }
                    isLoading = false;
                }
            });

        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.currentScrollState = scrollState;
        this.isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Records the last known number of visible rows for isScrollCompleted, which checks it
        // when scrolling stops.
        this.currentVisibleItemCount = visibleItemCount;
    }

    /**
     * Requests the next page once scrolling has stopped and items are visible.
     */
    private void isScrollCompleted() {
        // Fires on every transition to idle, not only at the bottom of the list, so any finished
        // scroll asks for the next page. loadMore's flags drop the call while loading or after the
        // last page.
        if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) {
            this.loadMore();
        }
    }

    @Override
    protected void onDestroy() {
        exist = false;
        // Closing the list opens the home screen; a configuration change only recreates the list.
        if (!isChangingConfigurations()) {
            Intent i = new Intent(this, HomeTabbedActivity.class);
            this.startActivity(i);
        }
        super.onDestroy();
    }

    /**
     * Shows groups in the order they were received, one cell layout per group, appending each
     * later page at the end.
     */
    private class MessageGroupAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        ArrayList<MessageGroup> mMessageGroups;
        Activity mContext;
        ImageLoader mImageLoader;

        public MessageGroupAdapter(LayoutInflater inflater, ArrayList<MessageGroup> messageGroups, Activity context) {
            this.mContext = context;
            this.mInflater = inflater;
            this.mMessageGroups = messageGroups;

            this.mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
        }

        public void addMessageGroups(ArrayList<MessageGroup> messageGroups) {
            this.mMessageGroups.addAll(messageGroups);
            this.notifyDataSetChanged();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return mMessageGroups.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessageGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(final int position, final View oldView, final ViewGroup parent) {
            final MessageGroup messageGroup = this.mMessageGroups.get(position);

            MessageGroupViewHolder viewHolder;
            View view;

            if (oldView == null) {
                viewHolder = new MessageGroupViewHolder();
                view = this.mInflater.inflate(R.layout.cell_message_group, parent, false);
                viewHolder.avatarImageView = (CoboAvatarImageView) view.findViewById(R.id.cell_message_group_avatar);
                viewHolder.nameText = (TextView) view.findViewById(R.id.cell_message_group_name);
                viewHolder.lastMessageText = (TextView) view.findViewById(R.id.cell_message_group_last_message);
                viewHolder.lastTimeText = (TextView) view.findViewById(R.id.cell_message_group_lasttime);
                viewHolder.unreadCountText = (TextView) view.findViewById(R.id.cell_message_group_lasttime_unreadcount);
                viewHolder.unreadCountbar = view.findViewById(R.id.cell_message_group_unreadbar);
                view.setTag(viewHolder);
            } else {
                view = oldView;
                viewHolder = (MessageGroupViewHolder) view.getTag();
            }

            // The avatar shows the first member who is not the current user. If there is no such
            // member, setUser is not called for this cell.
            for (int i=0; i<messageGroup.users.size();i++){
                if(!messageGroup.users.get(i).equals(CurrentUserHelper.getInstance().getCurrentUser())){
                    viewHolder.avatarImageView.setUser(messageGroup.users.get(i));
                    break;
                }
            }

            viewHolder.nameText.setText(messageGroup.getName());
            viewHolder.lastMessageText.setText(messageGroup.lastMsg);

            // lastMsgTimestamp is divided by 1,000,000 before going to the same relative-time call
            // that MessageActivity feeds with Date.getTime(). Example: 5,000,000,000 becomes
            // 5,000.
            viewHolder.lastTimeText.setText(String.format(mContext.getString(R.string.ago), TimeCalculation.timeDifferenceFromNow(mContext, (long)(messageGroup.lastMsgTimestamp/1000000), false)));
            // The count text and the bar are both hidden when there are no unread messages and
            // shown otherwise.
            viewHolder.unreadCountText.setVisibility(messageGroup.unreadCount == 0 ? View.GONE : View.VISIBLE);
            // Concatenating with "" passes a String, since setText with a bare int would be read
            // as a string resource id.
            viewHolder.unreadCountText.setText("" + messageGroup.unreadCount);
            viewHolder.unreadCountbar.setVisibility(messageGroup.unreadCount == 0 ? View.GONE : View.VISIBLE);

            return view;

        }

        /**
         * Holds the views of one cell and is cached in the view's tag, so recycled rows skip the
         * lookups.
         */
        private class MessageGroupViewHolder {
            public CoboAvatarImageView avatarImageView;
            public TextView nameText;
            public TextView lastTimeText;
            public TextView lastMessageText;
            public TextView unreadCountText;
            public View unreadCountbar;
        }
    }
}
