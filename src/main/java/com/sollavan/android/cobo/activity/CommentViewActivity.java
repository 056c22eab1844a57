/*
 * Shows the comments of one commentable object and lets the user post a new one. onCreate wires
 * the views, reads the "id" extra, looks the object up in the ApiManager cache and fills the
 * adapter. onStart and every successful post call updateGuiDisplay, which re-reads the object by
 * that same id so the list follows the cache. A post goes through Api.createComment behind a
 * loading screen; the new Comment is then fetched from the cache by the id in the response and
 * appended to the item. The id and item fields are the state these paths share.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.CommentsAdapter;
import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.model.Comment;
import com.sollavan.android.cobo.neioo.NeiooController;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.fontview.FontTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentViewActivity extends Activity {

    private static final String TAG = CommentViewActivity.class.getName();

    private ListView commentListView;
    private EditText writeCommentEditTxt;
    private Button commentPostBtn;

    private String id;
    private CommentsAdapter commentsAdapter;
    /**
     * Stays null when the intent has no extras or the cache has no entry for id; the display code
     * checks for this before touching the adapter.
     */
    private BaseModel.CommentableObject item;

    private void linkXmlToObject() {
        commentListView = (ListView) this.findViewById(R.id.comment_view_comments_list_view);
        writeCommentEditTxt = (EditText) this.findViewById(R.id.comment_view_comment_edit_text);
        commentPostBtn = (Button) this.findViewById(R.id.comment_view_post_comment_button);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleQA.getInstance().recordScreen("Comment List");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_comment_view);
        linkXmlToObject();
        // Must run after linkXmlToObject, because it attaches the adapter to commentListView,
        // which is null until the views are looked up.
        initAdapterAndSetupListViewRelationship();
        setupCommentPostBtnOnClickListener();

        // Get id passed into this activity
        Intent intent = getIntent();
        if (intent == null)
        {
            Log.w(TAG, "intent==null");
        }
        else
        {
            Bundle bundle = intent.getExtras();
            if (bundle == null)
            {
                Log.w(TAG, "bundle==null");
            }
            else
            {
                id = bundle.getString("id");
                // The cached object is cast to CommentableObject, so an entry of another type
                // under this key throws ClassCastException.
                item = (BaseModel.CommentableObject) ApiManager.getInstance(this).getObjectForKey(id);
            }
        }

        if (item==null)
        {
            Log.w(TAG, "item==null");
        }
        else
        {
            commentsAdapter.setCommentList(item.getComment());
        }

        // The scroll is posted rather than done here, so it runs after the list has taken the
        // comments just set.
        scrollCommentListViewToBottom();
        commentListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // hide keyboard when touch on ListView
                Util.hideKeyboard(CommentViewActivity.this);
                // Returning false leaves the touch unconsumed, so the ListView still scrolls and
                // handles clicks after the keyboard is hidden.
                return false;
            }
        });
        writeCommentEditTxt.requestFocus();
    }

    private void initAdapterAndSetupListViewRelationship() {
        // The null check means a second call keeps the existing adapter instead of replacing it.
        if (commentsAdapter == null) {
            commentsAdapter = new CommentsAdapter(this, Integer.MAX_VALUE);
            commentListView.setAdapter(commentsAdapter);
        }
    }

    private void setupCommentPostBtnOnClickListener() {
        commentPostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aNewCommentStr = writeCommentEditTxt.getText().toString().trim();
                // Because the text is trimmed, whitespace-only input sends nothing and stays in
                // the box.
                if (!aNewCommentStr.isEmpty()) {
                    LoadingScreen.getInstance(CommentViewActivity.this).show(CommentViewActivity.this);
                    Api.getInstance().createComment(CommentViewActivity.this, (BaseModel) item, aNewCommentStr, new Api.ApiCallback() {
                        @Override
                        public void onResultReturnJsonObject(JSONObject jsonObject) {
                            // The loading screen is closed before parsing, so it also closes when
                            // the response has no "id".
                            LoadingScreen.getInstance(CommentViewActivity.this).close();
                            try {
                                // Add success
                                String aCommentID = jsonObject.getString("id");
                                // The new comment is read back from the ApiManager cache by the
                                // returned key, not built from the JSON response.
                                Comment aComment = (Comment) ApiManager.getInstance(CommentViewActivity.this).getObjectForKey(aCommentID);
                                item.addNewComment(aComment);
                                updateGuiDisplay();
                            } catch (JSONException e) {
                                // Add failure
                                e.printStackTrace();
                            } finally {
                                // Runs in finally, so the box is cleared and the list scrolled
                                // whether or not the comment was added.
                                writeCommentEditTxt.setText("");
                                // Scroll to bottom
                                scrollCommentListViewToBottom();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing here means that returning to this screen reloads the item from the cache.
        updateGuiDisplay();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (item==null)
        {
            Log.w(TAG, "item==null");
        }

        NeiooController aNeiooController = NeiooController.getInstance();
        aNeiooController.setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        NeiooController aNeiooController = NeiooController.getInstance();
        aNeiooController.setActivity(this);
        // On pause this activity is registered with the controller and then stopNeioo is called;
        // onResume registers it again.
        aNeiooController.stopNeioo();
    }

    private void updateGuiDisplay() {

        // Reload the item and its comments from ApiManager
        if (id!=null)
        {
            item = (BaseModel.CommentableObject) ApiManager.getInstance(this).getObjectForKey(id);
        }

        if (item != null) {
            commentsAdapter.setCommentList(item.getComment());
        }
        commentsAdapter.notifyDataSetChanged();

        // The placeholder is only ever hidden here, never shown again, so it stays gone once any
        // comment has appeared.
        if (commentsAdapter.getCount() != 0) {
            FontTextView placeHolder = (FontTextView) this.findViewById(R.id.comment_list_placeholder);
            placeHolder.setVisibility(View.GONE);
        }
    }

    /**
     * The public void method with a single View parameter has the form a layout onClick attribute
     * needs; it closes the screen.
     */
    public void actionQuitView(View v) {
        this.finish();
    }

    private void scrollCommentListViewToBottom() {
        // A 1 ms delay defers the scroll until the list has processed the pending data change, so
        // getCount reflects the new rows.
        commentListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int commentListViewCount = commentListView.getCount();
                // Without this guard an empty list would call setSelection(-1).
                if (commentListViewCount > 0) {
                    commentListView.setSelection(commentListView.getCount() - 1);
                }
            }
        }, 1);
    }

}
