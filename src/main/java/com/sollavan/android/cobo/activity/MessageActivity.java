/*
 * Shows the messages of one message group as a chat list and lets the user send new ones. onCreate
 * reads the group id, takes the cached MessageGroup or builds a stub holding only that id, wires
 * up the input field and send button, and calls loadMore for the first page. Pages come from
 * MessageController and are keyed by a reference string: loadMore appends older pages as the user
 * reaches the top of the list. A "MSG_Changed" broadcast triggers loadUpdate, which refetches the
 * newest page and replaces the adapter. The isLoading flag is shared by both loaders and reset
 * only in their callbacks, so at most one page request is in flight.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.controller.MessageController;
import com.sollavan.android.cobo.model.Message;
import com.sollavan.android.cobo.model.MessageGroup;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.VolleySingleton;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.TimeCalculation;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity {
    /**
     * Reference of the next older page. It is empty for the first request and is then replaced by
     * each nextReference the server returns.
     */
    protected String mReference = "";
    protected String mGroupId = "";
    protected ListView mListView;
    protected MessageAdapter mMessageAdapter;
    protected MessageGroup mMessageGroup;
    /**
     * Set once a page arrives with no next reference, after which loadMore stops requesting.
     * loadUpdate ignores it and may clear it again.
     */
    protected boolean lastPage = false;
    protected boolean isLoading = false;
    private static final String TAG = MessageActivity.class.getName();
    /**
     * Points at the instance currently in the foreground. It is set in onResume and cleared in
     * onPause, so it is null while this screen is paused or gone.
     */
    public static MessageActivity me;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        me=this;
    }
    @Override
    protected void onPause(){
        me=null;
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // The extra may be absent; a null id is turned into an empty string below so the cache
        // lookup and the stub group always get a string.
        mGroupId = getIntent().getStringExtra("groupId");

        // Any "MSG_Changed" broadcast reloads the newest page through loadUpdate; the receiver is
        // unregistered in onDestroy.
        registerReceiver(broadcastReceiver,new IntentFilter("MSG_Changed"));

        if (mGroupId == null) {
            mGroupId = "";
        }

        // Uses the group cached under this id. When none is cached, a group is built from a JSON
        // object holding only the id, and loadMore's callback sets the title again once the first
        // page arrives.
        mMessageGroup = (MessageGroup) ApiManager.getInstance(MessageActivity.this).getObjectForKey(mGroupId);
        if (mMessageGroup == null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id",mGroupId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mMessageGroup = new MessageGroup(jsonObject);
        }
        TextView titleView = (TextView) findViewById(R.id.message_title_text);
        titleView.setText(mMessageGroup.getName());

        mListView = (ListView) findViewById(R.id.message_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            }
        });

        AlphaStateButton closeButton = (AlphaStateButton) findViewById(R.id.message_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final Button sendButton = (Button) findViewById(R.id.message_send_button);
        final EditText messageText = (EditText)findViewById(R.id.send_message_text);

        messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMessageAdapter != null) {
                    // The scroll is posted with a 1 ms delay so it runs on a later pass of the UI
                    // loop than the click, bringing the last row, the newest message, into view.
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListView.smoothScrollToPosition(mMessageAdapter.getCount() - 1);
                        }
                    }, 1);
                }

            }
        });

         // Whenever the keyboard is shown or hidden, the list scrolls to its last row. Before the
         // first page arrives the adapter is null and nothing happens.
         Util.setKeyboardVisibilityListener(this, new Util.KeyboardVisibilityListener() {
             @Override
             public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                 if (mMessageAdapter != null) {
                     mListView.smoothScrollToPosition(mMessageAdapter.getCount() - 1);
                 }
             }
         });

        messageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    if (mMessageAdapter != null) {
                        mListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.smoothScrollToPosition(mMessageAdapter.getCount() - 1);
                            }
                        }, 1 );
                    }

                }else{
                    // Losing focus hides the soft keyboard attached to this field's window.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
                }
            }
        });

        messageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               // Makes the send button grey when the field is empty and black with white text
               // otherwise. The click handler does its own empty check, so this styling is only a
               // visual cue.
               if (messageText.getText().toString().length()==0){
                   sendButton.setBackgroundResource(R.drawable.normal_grey_button2);
                   sendButton.setTextColor(Color.rgb(193, 193, 193));
               }else{
                   sendButton.setBackgroundResource(R.drawable.normal_black_button);
                   sendButton.setTextColor(Color.rgb(255, 255, 255));
               }
            }
        });

        messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes every editor action, so the keyboard's action key does
                // nothing here and sending happens only through the button.
                return true;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(messageText.getText().toString().length()>0){
                    final MessageController mc = new MessageController();
                    // The field is cleared right after the request is issued, without waiting for
                    // the result. On success the returned message is inserted as the newest and
                    // the list scrolls to it. If the first page has not loaded yet, the adapter is
                    // null and the sent message does not appear until a later load.
                    mc.sendMessageToGroup(MessageActivity.this, mMessageGroup, messageText.getText().toString(), new MessageController.SendMessageResultHandler() {
                        @Override
                        public void holdSendMessageResultObjects(Message message) {
                            if (mMessageAdapter != null) {
                                mMessageAdapter.addLatestMessage(message);
                                mListView.smoothScrollToPosition(mMessageAdapter.getCount()-1);
                            }
                        }
                    });
                    messageText.setText("");
                }
            }
        });

        this.loadMore();

        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Util.hideKeyboard(MessageActivity.this);
                // Touching the list hides the keyboard. Returning false leaves the touch to the
                // list, so scrolling and clicks still work.
                return false;
            }
        });
    }

    /**
     * synchronized makes the check-and-set of isLoading atomic against loadUpdate. The flag is
     * cleared only in the callback, so a call made while a page is pending, or after the last
     * page, does nothing.
     */
    protected synchronized void loadMore() {
        if (!this.isLoading && !this.lastPage) {
            this.isLoading = true;


            final MessageController mc = new MessageController();
            mc.getMessagesWithGroupId(MessageActivity.this, this.mReference, this.mGroupId, new MessageController.MessageResultHandler() {
                @Override
                public void holdMessageResultObjects(ArrayList<Message> messageResults, String nextReference) {
                    TextView titleView = (TextView) findViewById(R.id.message_title_text);
                    titleView.setText(mMessageGroup.getName());

                    // A null next reference marks the oldest page; otherwise the reference is kept
                    // for the next loadMore.
                    if (nextReference == null) {
                        lastPage = true;
                    } else {
                        mReference = nextReference;
                        lastPage = false;
                    }

                    // The first page creates the adapter. Later pages hold older messages, which
                    // are appended at the end of the newest-first list, and the adapter shows them
                    // above the current rows. Selecting the row at messageResults.size() keeps the
                    // former top row in place. Example: 20 rows are shown and 10 older ones
                    // arrive, so row 10 is the former row 0.
                    if (mMessageAdapter == null) {
                        mMessageAdapter = new MessageAdapter(LayoutInflater.from(MessageActivity.this), messageResults, MessageActivity.this);
                        mListView.setAdapter(mMessageAdapter);
                    } else {
                        mMessageAdapter.addMessages(messageResults);
                        mListView.setSelection(messageResults.size());
                    }

                    isLoading = false;
                }
            });

        }
    }

    /**
     * Refetches the newest page by passing a null reference, whatever lastPage says, and replaces
     * the adapter with that page, dropping any older pages loaded before. mReference and lastPage
     * restart from that page, so scrolling up loads the older pages again.
     */
    protected synchronized void loadUpdate() {
        if (!this.isLoading) {
            if (this.lastPage) {

            }

            this.isLoading = true;

            final MessageController mc = new MessageController();
            mc.getMessagesWithGroupId(MessageActivity.this, null, this.mGroupId, new MessageController.MessageResultHandler() {
                @Override
                public void holdMessageResultObjects(ArrayList<Message> messageResults, String nextReference) {
                    if (nextReference == null) {
                        lastPage = true;
                    } else {
                        mReference = nextReference;
                        lastPage = false;
                    }



                        mMessageAdapter = new MessageAdapter(LayoutInflater.from(MessageActivity.this), messageResults, MessageActivity.this);
                        mListView.setAdapter(mMessageAdapter);
                        mListView.smoothScrollToPosition(mMessageAdapter.getCount()-1);


                    isLoading = false;
                }
            });

        }
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadUpdate();
        }
    };

    @Override
    protected void onDestroy() {
        this.unregisterReceiver(this.broadcastReceiver);
        // Unless the group list's static exist flag says an instance is alive, closing this screen
        // opens the group list.
        if(!MessageGroupActivity.exist){
            Intent i = new Intent(this, MessageGroupActivity.class);
            this.startActivity(i);
        }
        super.onDestroy();
    }

    /**
     * Adapts a newest-first list of messages to rows shown oldest first. It uses two cell layouts:
     * one for the current user's messages on the right and one for others' messages on the left.
     */
    private class MessageAdapter extends BaseAdapter {
        private static final int CELL_TYPE_LEFT = 0;
        private static final int CELL_TYPE_RIGHT = 1;

        LayoutInflater mInflater;
        ArrayList<Message> mMessages;
        Activity mContext;
        ImageLoader mImageLoader;

        public MessageAdapter(LayoutInflater inflater, ArrayList<Message> messages, Activity context) {
            this.mContext = context;
            this.mInflater = inflater;
            this.mMessages = messages;

            this.mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
        }

        public void addLatestMessage(Message message){
          // Index 0 is the newest slot, so a sent message shows up as the last row.
          this.mMessages.add(0,message);
          this.notifyDataSetChanged();
        }


        public void addMessages(ArrayList<Message> messages) {
            // Pages from loadMore are older, so they go to the end of the stored list, which is
            // the top of the displayed list.
            this.mMessages.addAll(messages);
            this.notifyDataSetChanged();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return mMessages.size();
        }

        // Messages are stored newest first but listed oldest first; out-of-range positions are clamped.
        @Override
        public Object getItem(int position) {
            if (position < 0) {
                position = 0;
            }

            if (position >= getCount()) {
                position = getCount() - 1;
            }
            // Example: stored [newest, middle, oldest] gives a count of 3. Position 0 reads index
            // 2 (the oldest) and position 2 reads index 0 (the newest). Position -1 is clamped to
            // 0 and also gives the oldest.
            return mMessages.get(getCount() - position - 1);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns type 1 for messages whose owner id matches the current user, ignoring case,
            // and type 0 otherwise. ListView hands getView only recycled views of the same type,
            // so oldView matches the layout getView picks.
            Message message = (Message) this.getItem(position);


            if (message.ownerId.equalsIgnoreCase(CurrentUserHelper.getInstance().getUserId())) {
                return this.CELL_TYPE_RIGHT;
            } else {
                return this.CELL_TYPE_LEFT;
            }
        }

        @Override
        public View getView(final int position, final View oldView, final ViewGroup parent) {

            // Showing row 0, the oldest loaded message, requests the next older page. loadMore
            // ignores this while a page is loading or after the last page.
            if (position == 0) {
                    loadMore();
            }
            final Message message = (Message) this.getItem(position);
            // For row 0 the clamped getItem returns the same message, so the comparisons below
            // treat it as following itself.
            Message preMsg = (Message) this.getItem(position-1);

            MessageViewHolder viewHolder;
            View view;

            if (message.ownerId.equalsIgnoreCase(CurrentUserHelper.getInstance().getUserId())) {

                if (oldView == null) {
                    viewHolder = new MessageViewHolder();
                    view = mInflater.inflate(R.layout.cell_message_right, parent, false);
                    viewHolder.avatarImageView = (CoboAvatarImageView) view.findViewById(R.id.cell_message_right_avatar);
                    viewHolder.nameText = (TextView) view.findViewById(R.id.cell_message_right_text);
                    viewHolder.lastTimeText = (TextView) view.findViewById(R.id.cell_message_right_time);
                    view.setTag(viewHolder);
                } else {
                    view = oldView;
                    viewHolder = (MessageViewHolder) view.getTag();
                }
            } else {
                if (oldView == null) {
                    viewHolder = new MessageViewHolder();
                    view = mInflater.inflate(R.layout.cell_message_left, parent, false);
                    viewHolder.userNameText = (TextView) view.findViewById(R.id.cell_message_left_name);
                    viewHolder.avatarImageView = (CoboAvatarImageView) view.findViewById(R.id.cell_message_left_avatar);
                    viewHolder.nameText = (TextView) view.findViewById(R.id.cell_message_left_text);
                    viewHolder.lastTimeText = (TextView) view.findViewById(R.id.cell_message_left_time);
                    view.setTag(viewHolder);
                } else {
                    view = oldView;
                    viewHolder = (MessageViewHolder) view.getTag();
                }
            }

            // Left cells hide the sender name when the previous row has the same owner. Right
            // cells have no name view, hence the null checks.
            if(preMsg.owner.id.equals(message.owner.id)){
                if(viewHolder.userNameText!=null) viewHolder.userNameText.setVisibility(View.GONE);
            }else{
                if(viewHolder.userNameText!=null) viewHolder.userNameText.setVisibility(View.VISIBLE);
            }
            // The time is shown only when at least 24 hours (86,400,000 ms) separate this message
            // from the previous row. Example: rows 2 hours apart differ by 7,200,000 ms, so the
            // time is hidden; row 0 compares with itself and is hidden too.
            if(message.createdAt.getTime()-preMsg.createdAt.getTime()<60*60*24*1000L){
                viewHolder.lastTimeText.setVisibility(View.GONE);
            }else{
                viewHolder.lastTimeText.setVisibility(View.VISIBLE);
            }

            viewHolder.avatarImageView.setUser(message.owner);

            viewHolder.nameText.setText(message.text);

            try {
                // Any exception while formatting the relative time is ignored, which leaves the
                // view's previous text in place.
                viewHolder.lastTimeText.setText(String.format(mContext.getString(R.string.ago), TimeCalculation.timeDifferenceFromNow(mContext, message.createdAt.getTime(),false)));
            } catch (Exception e) {

            }

            return view;

        }

        /**
         * Holds a cell's views and is stored as the view's tag, so recycled rows skip
         * findViewById. userNameText stays null for right-hand cells.
         */
        private class MessageViewHolder {
            public CoboAvatarImageView avatarImageView;
            public TextView userNameText;
            public TextView nameText;
            public TextView lastTimeText;
        }
    }
}
