/*
 * Shows one collectable in a scrolling screen: a square photo, title, creator and year, poster,
 * annotation counts, red-dot state, tags, collection, story text and audio, reddotters, the first
 * comments and related collectables. onCreate works out the collectable id and binds views. Each
 * onResume, unless a share just set ignoreLoad, fetches the collectable and its related items.
 * Both land in the ApiManager cache or the adapters before updateGuiDisplay fills the views. After
 * a successful load the edit button gets a menu: edit and delete for the owner, report for anyone
 * else, with delete confirmed through a second menu.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.CommentsAdapter;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Collection;
import com.sollavan.android.cobo.model.Comment;
import com.sollavan.android.cobo.model.Photo;
import com.sollavan.android.cobo.model.ReportableObject;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.neioo.NeiooController;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.CustomizedUnderlineSpan;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.ShareUtil;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.CoboSmallAudioView;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.OnSingleClickListener;
import com.sollavan.android.cobo.widget.ReddotButton;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;
import com.sollavan.android.cobo.widget.menu.CoboConfirmMenu;
import com.sollavan.android.cobo.widget.menu.CoboMenuTxtItem;
import com.sollavan.android.cobo.widget.menu.CoboTxtMenu;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * View photo details.
 * </p>
 */
public class CollectableViewActivity extends BaseActivity {
    /**
     * Request code used when starting CollectableEditActivity. onActivityResult does not check it;
     * the screen refreshes because onResume reloads the collectable when the editor closes.
     */
    public static final int REQUESTCODE_UPDATE = 201;
    private static final String TAG = CollectableViewActivity.class.getName();

    /**
     * Kept only to be cast to Activity for the share call and the two menu constructors.
     */
    private Context context = this;
    /**
     * Set by the share button so that the next onResume, which runs when the share chooser closes,
     * skips one server reload. onResume clears it again.
     */
    private boolean ignoreLoad;
    private ScrollView scrollView;
    private AlphaStateButton backButton;

    // GUI Controls
    private EditText titleText;
    private TextView artistText;
    private EditText yearText;

    private ImageView collectableImageView;
    private RelativeLayout collectableImageRelative;

    private RelativeLayout audioPlayback;
    private CoboSmallAudioView storyAudioPlayButton;

    private TextView postedBy;
    private CoboAvatarImageView postedByPic;

    // GUI Controls' List
    private EditText writeCommentEditTxt;


    private TextView tagsLabel;
    private TextView collectionLabel;
    private TextView storyLabel;
    private TextView storyLabelLong;
    private ImageView story_label_more;

    private TextView commentsListTitle;
    private TextView commentSeeAll;
    private Button commentPostBtn;
    private RelativeLayout relatedCollectableRL;
    private HListView relatedCollectableListView;
    private AlphaStateButton editButton;
    private LinearLayout commentList;
    private RelativeLayout reddotWrapper;
    private TextView seeAllReddot;
    private TextView seeAllComment;

    private TextView reddottersListTitle;
    private HListView reddotterListView;
    private LinearLayout shareButton;

    private View baseLayout;

    /**
     * Static, so every instance shares it; onCreate sets it from Util.getOneDp.
     */
    private static float one_dp;
    private String id;
    /**
     * The collectable being shown. It may be null until getCollectableByIdAndUpdateGUI replaces it
     * with the cached object after the server replies. Click handlers that read its fields assume
     * that load has finished.
     */
    private Collectable thisCollectable;

    /**
     * Created on the first updateGuiDisplay call and reused on later reloads, so the list view
     * keeps a single adapter and item click listener.
     */
    private ReddottersAdapter reddottersAdapter;
    private CommentsAdapter commentsAdapter;
    /**
     * Stays null until the related-items request succeeds; RelatedCollectableAdapter treats a null
     * list as zero items.
     */
    private List<Collectable> listOfRelatedCollectable;

    private CoboTxtMenu collectableEditMenu;
    private CoboConfirmMenu collectableConfirmDeleteMenu;

    private CoboTxtMenu.OnMenuItemSelectedListener onCollectableEditMenuItemSelectedListener;
    private CoboConfirmMenu.OnMenuItemSelectedListener onCollectableConfirmDeleteMenuItemSelectedListener;
    private TextView annoTextNum;
    private TextView annoAudioNum;
    private ReddotButton redDotBtn;
    /**
     * A measure spec with no size limit, so a measured child reports its natural height; used by
     * getItemHeightofListView.
     */
    private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    private boolean isKeyboardShowing;
    private EditText focusThief;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the window feature and soft-input mode come before setContentView,
        // and the id must be resolved before onResume starts the network loads.
        super.onCreate(savedInstanceState);
        GoogleQA.getInstance().recordScreen("Collectable");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With ALWAYS_HIDDEN the keyboard stays closed on entry even though the screen holds
        // several EditText fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_collectable_view);

        this.backButton = (AlphaStateButton) findViewById(R.id.backBtn);
        this.reddotWrapper = (RelativeLayout) findViewById(R.id.collectable_reddot_wrapper);
        this.seeAllReddot = (TextView) findViewById(R.id.view_collectable_reddotters_see_all);
        this.seeAllComment = (TextView) findViewById(R.id.view_collectable_comments_see_all);

        backButton.setFocusable(true);
        backButton.setFocusableInTouchMode(true);
        // Focusing the back button, which was just made focusable in touch mode, keeps the title,
        // year and comment fields from holding focus when the screen opens.
        focusToBackButton();

        scrollView = (ScrollView) findViewById(R.id.collectableScroll);

        Intent intent = getIntent();
        if (intent == null)
            Log.w(TAG, "intent==null");
        else {

            intent.getAction();
            Uri data = intent.getData();
            if (data != null) {
                // The id is the text after the last slash of the data URI; a path ending in
                // /abc123 gives abc123. With no slash, lastIndexOf is -1 and the whole string is
                // used.
                id = data.toString().substring(data.toString().lastIndexOf("/") + 1);
            }

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Log.w(TAG, "bundle==null");
            } else {
                // Extras take priority over the URI: an "id" extra replaces the URI id; without one
                // the URI id stays.
                id = bundle.getString("id", id);
                // A parcelled collectable, when present, overrides both earlier sources of the id.
                // Only its id is kept, because the next step replaces the object.
                thisCollectable = bundle.getParcelable("selectedCollectable");
                if (thisCollectable != null)
                    id = thisCollectable.id;

                // Replaces the extra with the object cached under the id, which may be null if
                // nothing is cached yet. The views are filled later, from onResume.
                thisCollectable =  (Collectable) ApiManager.getInstance(this).getObjectForKey(id);
            }
        }

        one_dp = Util.getOneDp(this);

        // These only look up views and attach listeners that need no data. Content is set in
        // updateGuiDisplay once the collectable has loaded.
        this.initTopPhotoView();
        this.initInfoSection();
        this.initRedDotSection();
        this.initAnnotationSection();
        this.initTagSection();
        this.initReddotterAdapter();
        this.initCommentAdapter();
        this.initRelatedCollectable();
        this.initShareSection();

        // Any touch on the scroll area closes the keyboard. Returning false leaves the event
        // unconsumed, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideKeyboard(CollectableViewActivity.this);
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag skips exactly one reload, the one after the share chooser returns. Every other
        // resume, including the return from the edit screen, fetches the collectable and related
        // items again.
        if (ignoreLoad) {
            ignoreLoad = false;
        } else {
            this.getCollectableByIdAndUpdateGUI();
            this.getRelatedCollectable();
        }

        //set neioo context
        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The controller is pointed at this activity again before it is stopped.
        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);
        neiooController.stopNeioo();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the story audio player that updateGuiDisplay may have started with initPlayer.
        storyAudioPlayButton.destroyPlayer();

    }


    private void initTopPhotoView() {
        collectableImageView = (ImageView) findViewById(R.id.collectableImage);
        collectableImageRelative = (RelativeLayout) findViewById(R.id.collectableImageRelative);
        // One LayoutParams, screen width by screen width, is given to both the container and the
        // image, so the photo area is a square as wide as the screen. A 1080-pixel-wide screen
        // gives a 1080×1080 area.
        RelativeLayout.LayoutParams collectableImageViewLP = new RelativeLayout
                .LayoutParams(Util.getScreenWidth(this), Util.getScreenWidth(this));
        collectableImageRelative.setLayoutParams(collectableImageViewLP);
        collectableImageView.setLayoutParams(collectableImageViewLP);
        collectableImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionFullScreen(v);
            }
        });

    }

    private void initInfoSection() {
        titleText = (EditText) findViewById(R.id.collectableName);
        artistText = (TextView) findViewById(R.id.collectableArtist);
        yearText = (EditText) findViewById(R.id.collectableYear);

        postedBy = (TextView) findViewById(R.id.post_by_text);
        postedByPic = (CoboAvatarImageView) findViewById(R.id.post_by_image);
    }

    private void initRedDotSection() {
        redDotBtn = (ReddotButton) findViewById(R.id.collectable_red_dot);

    }

    private void initShareSection() {
        shareButton = (LinearLayout) findViewById(R.id.button);
        shareButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Set before the share sheet opens so the onResume that follows it keeps the
                // current data instead of reloading.
                ignoreLoad = true;

                // The shared text is the title, a line break, then the url. This throws if clicked
                // before thisCollectable has loaded.
                String shareText = thisCollectable.title + "\n" + thisCollectable.url;
                ShareUtil.shareTo((Activity) context, shareText);
            }
        });
    }

    private void initAnnotationSection() {
        annoTextNum = (TextView) findViewById(R.id.collectable_txt_anno_num);
        annoAudioNum = (TextView) findViewById(R.id.collectable_txt_audio_num);
    }

    private void initTagSection() {
        tagsLabel = (TextView) findViewById(R.id.tagsLabel);
        collectionLabel = (TextView) findViewById(R.id.collectableLabel);
        storyLabel = (TextView) findViewById(R.id.storyLabel);
        storyLabelLong = (TextView) findViewById(R.id.storyLabelLong);
        story_label_more = (ImageView) findViewById(R.id.story_label_more);
        audioPlayback = (RelativeLayout) findViewById(R.id.story_audio_playback);
        storyAudioPlayButton = (CoboSmallAudioView) findViewById(R.id.story_audio_play);
    }

    private void initReddotterAdapter() {
        reddottersListTitle = (TextView) findViewById(R.id.view_collectable_reddotters_list_title);
        reddotterListView = (HListView) findViewById(R.id.view_collectable_reddotter_horizontal_list_view);
    }

    private void initCommentAdapter() {
        commentsListTitle = (TextView) findViewById(R.id.view_collectable_comments_list_title);

        commentSeeAll = (TextView) findViewById(R.id.view_collectable_comments_see_all);
        // Opens the full comment list for this collectable, passing its id under "id".
        commentSeeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(CollectableViewActivity.this, CommentViewActivity.class);
                i.putExtra("id", thisCollectable.id);

                startActivity(i);
            }
        });
        commentList = (LinearLayout) findViewById(R.id.lo_view_collectable_comment_list);
        commentsAdapter = new CommentsAdapter(this);

        writeCommentEditTxt = (EditText) findViewById(R.id.view_collectable_write_comment_edit_text);
        commentPostBtn = (Button) findViewById(R.id.view_collectable_post_comment_button);
        commentPostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press puts the regular hint back, replacing the first-comment hint that
                // setCommentListTitle sets when there are no comments.
                writeCommentEditTxt.setHint(R.string.write_a_comment);
                String aNewCommentStr = writeCommentEditTxt.getText().toString();
                if (!aNewCommentStr.equals("") && !aNewCommentStr.isEmpty()) {
                    // The input is cleared before the request is sent, so a failed post loses the
                    // typed text. Only a success callback is passed.
                    writeCommentEditTxt.setText("");
                    // The loading overlay is attached to the base layout and is closed first thing
                    // in the success callback.
                    LoadingScreen.getInstance(getBaseContext()).show((RelativeLayout) findViewById(R.id.collectable_view_base_layout));
                    Api.getInstance().createComment(
                            CollectableViewActivity.this,
                            thisCollectable,
                            aNewCommentStr,
                            new Api.ApiCallback() { // success callback
                                @Override
                                public void onResultReturnJsonObject(JSONObject jsonObject) {
                                    try {
                                        LoadingScreen.getInstance(getBaseContext()).close((RelativeLayout) findViewById(R.id.collectable_view_base_layout));
                                        // The reply carries only the new comment's id. The full
                                        // Comment is read back from the ApiManager cache, which
                                        // the create call is assumed to have filled.
                                        String aCommentID = jsonObject.getString("id");
                                        Comment aComment = (Comment) ApiManager.getInstance(CollectableViewActivity.this).getObjectForKey(aCommentID);
                                        thisCollectable.addNewComment(aComment);
                                        // The adapter is told to show one more row, then the
                                        // LinearLayout is rebuilt from every row the adapter now
                                        // reports. For example, three shown before the post gives
                                        // four rows after it.
                                        commentsAdapter.showOneMore();
                                        commentList.removeAllViews();
                                        for (int i = 0; i < commentsAdapter.getCount(); i++) {
                                            // Rows are built with no convertView and no parent
                                            // because they go into a plain LinearLayout instead of
                                            // a recycling list.
                                            View v = commentsAdapter.getView(i, null, null);
                                            commentList.addView(v);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    );


                }
            }
        });



    }

    private void initRelatedCollectable() {
        relatedCollectableRL = (RelativeLayout) findViewById(R.id.collectable_view_related_collectables_relative_layout);
        relatedCollectableListView = (HListView) findViewById(R.id.related_collectable_list);
        // listOfRelatedCollectable is still null here, so the adapter starts empty.
        // getRelatedCollectable later gives it the parsed list.
        RelatedCollectableAdapter relatedCollectableAdapter = new RelatedCollectableAdapter(listOfRelatedCollectable);
        relatedCollectableListView.setAdapter(relatedCollectableAdapter);
        // The adapter is also the click listener, so a tap opens another instance of this activity
        // for the chosen item.
        relatedCollectableListView.setOnItemClickListener(relatedCollectableAdapter);

    }

    public void actionQuitView(View view) {
        this.finish();
    }

    public void actionFullScreen(View view) {
        // Ignored until a collectable has loaded; otherwise the photo is passed as a Parcelable
        // extra under PHOTO_OBJECT.
        if (thisCollectable != null) {
            Intent i = new Intent(this, ViewPhotoFullScreenActivity.class);
            i.putExtra("PHOTO_OBJECT", (Parcelable) thisCollectable.getPhoto());
            startActivity(i);
        }
    }

    /**
     * This function update the GUI display according to thisCollectable loaded
     */
    public void updateGuiDisplay() {
        try {

            // A second loading show; together with the one in getCollectableByIdAndUpdateGUI, it
            // is matched by the two close calls in each image callback.
            LoadingScreen.getInstance(this).show(this);
            Util.getInstance().getBitmapByUrl(this, thisCollectable.getTargetImageURL(), new CoboDrawee.CallBack() {
                @Override
                public void onSuccess(final Bitmap bitmap) {
                    // Bitmap.createBitmap with one source bitmap returns an immutable bitmap with
                    // the same pixels. runOnUiThread then moves the ImageView update onto the main
                    // thread.
                    final Bitmap b = Bitmap.createBitmap(bitmap);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            collectableImageView.setImageBitmap(b);
                            LoadingScreen.getInstance(null).close();
                            LoadingScreen.getInstance(null).close();
                        }
                    });

                }

                @Override
                public void onFail() {
                    LoadingScreen.getInstance(null).close();
                    LoadingScreen.getInstance(null).close();
                }
            });

            if (thisCollectable.owner != (CurrentUserHelper.getInstance().getCurrentUser())) {
            }

            //set up basic info buttons
            titleText.setText(thisCollectable.getTargetTitle());

            // getCreator and getYear must return non-null strings. An empty string hides the field
            // with GONE, so it takes no layout space.
            if (thisCollectable.getCreator().length() > 0) {
                artistText.setText(thisCollectable.getCreator());

                artistText.setVisibility(View.VISIBLE);

            } else {
                artistText.setVisibility(View.GONE);
            }
            if (thisCollectable.getYear().length() > 0) {
                yearText.setVisibility(View.VISIBLE);
                yearText.setText(thisCollectable.getYear());
            } else {
                yearText.setVisibility(View.GONE);
            }

            // The poster's display name is put into the posted_by format string. Tapping the text
            // forwards to the avatar's own click handling.
            String as = String.format(getString(R.string.posted_by), thisCollectable.owner.displayName);

            postedBy.setText(as);
            postedBy.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    postedByPic.callOnClick();
                }
            });

            postedByPic.setUser(thisCollectable.owner);

            // annotation numbers
            Photo thisPhoto = thisCollectable.getPhoto();
            // Both annotation counts show "0" when the collectable has no photo, so neither count
            // needs a photo.
            if (thisPhoto == null) {
                annoTextNum.setText("0");
                annoAudioNum.setText("0");
            } else {
                annoTextNum.setText(String.valueOf(thisCollectable.getPhoto().numberOfTextAnnotation()));
                annoAudioNum.setText(String.valueOf(thisCollectable.getPhoto().numberOfAudioAnnotation()));

            }

            // reddot button
            redDotBtn.initButton(this, thisCollectable, new ReddotButton.ReddotBtnCallback() {
                @Override
                public void onReddoted() {
                    ((ReddottersAdapter)reddotterListView.getAdapter()).notifyDataSetChanged();
                    setReddotterListTitle(thisCollectable.reddotCount());

                    if (thisCollectable.reddotCount() > 0) {
                        reddotWrapper.setVisibility(View.VISIBLE);
                    } else {
                        reddotWrapper.setVisibility(View.GONE);
                    }

                    if (thisCollectable.reddotCount() > 10) {
                        seeAllReddot.setVisibility(View.VISIBLE);
                    } else {
                        seeAllReddot.setVisibility(View.GONE);
                    }


                }

                @Override
                public void onUnReddoted() {
                    ((ReddottersAdapter)reddotterListView.getAdapter()).notifyDataSetChanged();
                    setReddotterListTitle(thisCollectable.reddotCount());

                    if (thisCollectable.reddotCount() > 0) {
                        reddotWrapper.setVisibility(View.VISIBLE);
                    } else {
                        reddotWrapper.setVisibility(View.GONE);
                    }

                    if (thisCollectable.reddotCount() > 10) {
                        seeAllReddot.setVisibility(View.VISIBLE);
                    } else {
                        seeAllReddot.setVisibility(View.GONE);
                    }

                }
            });

            // Join all tags into one string
            String tmpJoinTagsString = "";
            // Joins the tags with commas and no spaces, so ["art","sky"] becomes "art,sky". The
            // offsets below depend on exactly one separator character between tags.
            for (int i = 0; i < thisCollectable.tags.size(); i++) {
                tmpJoinTagsString += thisCollectable.tags.get(i);
                if (i != (thisCollectable.tags.size() - 1)) {
                    tmpJoinTagsString += ",";
                }
            }
            // A spacing multiplier of 2 doubles the line height, leaving room between wrapped
            // lines for the underline spans.
            tagsLabel.setLineSpacing(0, 2);
            // To make a string as clickable
            SpannableString joinedTagsSpannableStr = new SpannableString(tmpJoinTagsString);
            int cursorPos = 0;
            // LinkMovementMethod makes the TextView pass taps on to the ClickableSpan under the
            // touch point; without it the tag spans would not respond.
            tagsLabel.setMovementMethod(LinkMovementMethod.getInstance());
            for (int i = 0; i < thisCollectable.tags.size(); i++) {
                String aTagKeyword = thisCollectable.tags.get(i);
                // Each span captures its own keyword and opens SearchActivity with it under "key".
                MyClickableSpan aClickableTag = new MyClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        final Intent i = new Intent();
                        i.setClass(CollectableViewActivity.this, SearchActivity.class);
                        i.putExtra("key", aTagKeyword);
                        CollectableViewActivity.this.startActivity(i);
                    }
                };
                // cursorPos walks the joined string: for "art,sky" the first span covers 0 to 3,
                // then cursorPos becomes 4 (3 letters plus the comma), and the second covers 4 to
                // 7.
                joinedTagsSpannableStr.setSpan(aClickableTag, cursorPos, cursorPos + aTagKeyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Each underline span is attached over the whole string but is given its own tag's
                // start and end and a colour from Util.getTagColor, so each tag is drawn in its
                // own colour.
                joinedTagsSpannableStr.setSpan(new CustomizedUnderlineSpan(Util.getTagColor(aTagKeyword), cursorPos, cursorPos + aTagKeyword.length(), 3, 6), 0, tmpJoinTagsString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                cursorPos += aTagKeyword.length() + 1;
            }
            tagsLabel.setText(joinedTagsSpannableStr);

            //hide the tag label if tags contain nothing
            if (thisCollectable.tags.size() != 0 && tagsLabel.getText().length() != 0) {
                this.findViewById(R.id.tagsRow).setVisibility(View.VISIBLE);
            } else {
                this.findViewById(R.id.tagsRow).setVisibility(View.GONE);
            }

            // set collection label
            Collection collection = thisCollectable.getCollection();
            if (collection != null) {
                // The default collection's title is overwritten on the model object itself with
                // the localized "my collections" string before it is shown.
                if (collection.isDefault) {
                    collection.title = getResources().getString(R.string.my_collections);
                }
                collectionLabel.setText(collection.title);
            }

            //story
            if (thisCollectable.getStory().length() > 0) {
                storyLabel.setText(thisCollectable.story);
                storyLabelLong.setText(thisCollectable.story);
                this.findViewById(R.id.storyRow).setVisibility(View.VISIBLE);
                storyLabel.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // To bring the full text
                        story_label_more.setVisibility(View.GONE);
                        storyLabel.setVisibility(View.GONE);
                        storyLabelLong.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                this.findViewById(R.id.storyRow).setVisibility(View.GONE);
            }

            // The player row shows only when an audio story exists and has a non-empty url; only
            // then is the player set up with that url.
            if (thisCollectable.audioStory == null || thisCollectable.audioStory.url == null || thisCollectable.audioStory.url.length() <= 0) {
                audioPlayback.setVisibility(View.GONE);
            } else {
                audioPlayback.setVisibility(View.VISIBLE);
                storyAudioPlayButton.initPlayer(thisCollectable.audioStory.url);
            }
            setReddotterListTitle(thisCollectable.reddotCount());
            // The first load creates the adapter and attaches it. Later loads swap in the new
            // reddotUsers list and notify, keeping the same adapter.
            if (reddottersAdapter == null) {
                reddottersAdapter = new ReddottersAdapter(thisCollectable.reddotUsers);
                reddotterListView.setAdapter(reddottersAdapter);
                reddotterListView.setOnItemClickListener(reddottersAdapter);
            } else {
                reddottersAdapter.setReddotterList(thisCollectable.reddotUsers);
                reddottersAdapter.notifyDataSetChanged();
            }

            // These visibility rules match the red-dot callbacks above, but here they use the
            // adapter's row count instead of reddotCount().
            if (reddottersAdapter.getCount() > 0){
                reddotWrapper.setVisibility(View.VISIBLE);
            } else {
                reddotWrapper.setVisibility(View.GONE);
            }

            if (reddottersAdapter.getCount() > 10) {
                seeAllReddot.setVisibility(View.VISIBLE);
            } else {
                seeAllReddot.setVisibility(View.GONE);
            }

            setCommentListTitle(thisCollectable.commentCount);
            commentsAdapter.setCommentList(thisCollectable.comments);
            commentsAdapter.notifyDataSetChanged();
            // The see-all link depends on the server's commentCount, not on how many comments are
            // in the loaded list.
            if (thisCollectable.commentCount > 0) {
                seeAllComment.setVisibility(View.VISIBLE);
            } else {
                seeAllComment.setVisibility(View.GONE);
            }
            // self-set comment list
            commentList.removeAllViews();
            if (commentsAdapter.getCount() >= 1){
                View v = commentsAdapter.getView(0, null, null);
                commentList.addView(v);
            }
            if (commentsAdapter.getCount() >= 2){
                View v = commentsAdapter.getView(1, null, null);
                commentList.addView(v);
            }
            if (commentsAdapter.getCount() >= 3){
                View v = commentsAdapter.getView(2, null, null);
                commentList.addView(v);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressWarnings("unchecked")
    private void getRelatedCollectable() {

        // Asks for items related to this id. The reply's data has an ordered "ids" array and a
        // "collectables" map keyed by id; supp has a "photos" map keyed by photo id.
        Api.getInstance().getRelatedObject(this, "Collectable", this.id, new Api.ApiCallback() {
                    @Override
                    public void onResultReturnDataWithSupp(JSONObject data, JSONObject supp) {
                        // A new list is built on every reply, so a reload replaces the old items
                        // instead of adding to them.
                        listOfRelatedCollectable = new ArrayList<Collectable>();
                        try {
                            JSONArray ids = data.getJSONArray("ids");
                            JSONObject collectablesJSON = data.getJSONObject("collectables");
                            for (int i = 0; i < ids.length(); i++) {
                                String collectableID = ids.getString(i);

                                JSONObject collectableJSON = collectablesJSON.getJSONObject(collectableID);
                                Collectable collectable = new Collectable(collectableJSON);

                                // Only the first photo id is used. Its JSON comes from supp.photos
                                // and is attached so the adapter can show an image; items with no
                                // photo ids are added without one.
                                if (collectable.photoIds.size() != 0) {


                                    String photoID = collectable.photoIds.get(0);
                                    JSONObject photosJSON = supp.getJSONObject("photos");
                                    JSONObject photoJSON = photosJSON.getJSONObject(photoID);
                                    Photo photo = new Photo(photoJSON);

                                    collectable.setPhoto(photo);

                                }
                                listOfRelatedCollectable.add(collectable);

                            }
                            RelatedCollectableAdapter relatedCollectableAdapter = (RelatedCollectableAdapter) relatedCollectableListView.getAdapter();
                            relatedCollectableAdapter.setRelatedCollectableList(listOfRelatedCollectable);
                            relatedCollectableAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            // A missing key or wrong JSON type shows the cannot-access alert
                            // through showAlertWithActivityExit.
                            AlertUtil.showAlertWithActivityExit(CollectableViewActivity.this,
                                    getString(R.string.cannot_access),
                                    getString(R.string.we_cannot_access_collectable_at_this_time));
                            e.printStackTrace();
                        }
                    }
                },
                new Api.ApiErrorCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        // super.onError runs first so that errorCode, which this callback
                        // inherits, is set before it is compared.
                        super.onError(error);
                        // SRCH_0002 only closes one loading layer and hides the related section.
                        // Any other code clears every loading layer and shows the cannot-access
                        // alert.
                        if (errorCode.equals("SRCH_0002")) {
                            LoadingScreen.getInstance(null).close();
                            relatedCollectableRL.setVisibility(View.GONE);
                        } else {
                            LoadingScreen.getInstance(null).clearAllLoading();
                            AlertUtil.showAlertWithActivityExit(CollectableViewActivity.this,
                                    getString(R.string.cannot_access),
                                    getString(R.string.we_cannot_access_collectable_at_this_time));
                        }
                    }
                });

    }

    /**
     * Set the listr title according to the Reddot number of current collectable
     *
     * @param noOfReddotter By default, the noOfReddotter is thisCollectable.reddotCount()
     */
    private void setReddotterListTitle(int noOfReddotter) {
        String reddotter = getString(R.string.reddotter);
        // The singular string is used for 0 or 1 and the plural for 2 or more. The count goes in
        // parentheses after it, so 3 gives the plural string followed by (3).
        if (noOfReddotter > 1) {
            reddotter = getString(R.string.reddotters);
        }
        reddottersListTitle.setText(reddotter + "(" + noOfReddotter + ")");

        // This also sets the red-dot section's visibility, so callers that show or hide the
        // wrapper again get the same result.
        if (noOfReddotter > 0) {
            reddotWrapper.setVisibility(View.VISIBLE);
        } else {
            reddotWrapper.setVisibility(View.GONE);
        }
    }

    private void setCommentListTitle(int noOfComment) {
        String title = getString(R.string.comment);

        // Each branch replaces the initial title. More than one uses the comments format with the
        // count. Zero uses the no-comment text and switches the input hint to first_comment.
        // Exactly one, and any negative value, uses the comment_no format.
        if (noOfComment > 1) {
            title = String.format (getString(R.string.comments), noOfComment);
        } else if (noOfComment == 0) {
            writeCommentEditTxt.setHint (getString(R.string.first_comment));
            title = getString(R.string.no_comment);
        } else {
            title = String.format(getString(R.string.comment_no), noOfComment);
        }

        commentsListTitle.setText(title);

    }

    public void actionReddottersSeeAllClick(View v){
        Intent intent = new Intent(this, ReddotterListActivity.class);
        // Opens the full reddotter list for the loaded collectable's id; thisCollectable must
        // already be loaded.
        intent.putExtra("id", this.thisCollectable.id);
        this.startActivity(intent);
    }

    private void getCollectableByIdAndUpdateGUI() {

        // This loading show, plus the one in updateGuiDisplay, is the pair the image callbacks
        // close.
        LoadingScreen.getInstance(this).show(this);
        Api.getInstance().getCollectable(this, this.id,
                new Api.ApiCallback() {
                    @Override
                    public void onSuccess() { // success callback
                        // The success callback carries no data. The collectable is read from the
                        // ApiManager cache under the same id, which getCollectable is assumed to
                        // have filled.
                        thisCollectable = (Collectable) ApiManager.getInstance(CollectableViewActivity.this).getObjectForKey(id);
                        // Called before the null check below; if the cache gave null, the
                        // NullPointerException is caught inside updateGuiDisplay and the menus are
                        // not built.
                        updateGuiDisplay();

                        // menu implementation
                        editButton = (AlphaStateButton) findViewById(R.id.editBtn);

                        if (thisCollectable == null)
                            Log.w(TAG, "onCreate thisCollectable==null");
                        else {

                            // Handles the four item ids loadCollectableEditMenuItems can add. 1234
                            // is the report item shown to non-owners. Edit opens the editor for a
                            // result. Delete opens the confirm menu. Cancel does nothing, since
                            // the menu hides on select.
                            onCollectableEditMenuItemSelectedListener = new CoboTxtMenu.OnMenuItemSelectedListener() {
                                @Override
                                public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
                                    if(selection.getId() == 1234){
                                        // A successful report shows a thank-you alert; closing it
                                        // runs onBackPressed and leaves this screen.
                                        thisCollectable.Report(CollectableViewActivity.this, new ReportableObject.Callback(){
                                            @Override
                                            public void onSuccess(){
                                                AlertUtil.showAlert(CollectableViewActivity.this, "Cobo", "Thanks for your feedback, we will review the content soon.", new AlertUtil.Callback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        onBackPressed();
                                                    }
                                                });

                                            }
                                        });
                                    }
                                    else if (selection.getId() == R.id.menu_edit_collectable_edit) {
                                        Intent i = new Intent();
                                        i.setClass(CollectableViewActivity.this, CollectableEditActivity.class);
                                        i.putExtra("COLLECTABLE_ID", thisCollectable.id);
                                        startActivityForResult(i, REQUESTCODE_UPDATE);
                                    } else if (selection.getId() == R.id.menu_edit_collectable_delete) {
                                        showCollectableConfirmDeleteMenu();
                                    } else if (selection.getId() == R.id.menu_edit_collectable_cancel) {
                                        ;
                                    }

                                }
                            };
                            // A new menu is built on every successful load, so its items follow
                            // the latest owner check.
                            collectableEditMenu = new CoboTxtMenu((Activity) context,
                                    onCollectableEditMenuItemSelectedListener,
                                    ((Activity) context).getLayoutInflater());
                            collectableEditMenu.setHideOnSelect(true);
                            collectableEditMenu.setItemsPerLineInPortraitOrientation(1);
                            collectableEditMenu.setItemsPerLineInLandscapeOrientation(1);
                            loadCollectableEditMenuItems();


                            onCollectableConfirmDeleteMenuItemSelectedListener = new CoboConfirmMenu.OnMenuItemSelectedListener() {
                                @Override
                                public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
                                    if (selection.getId() == R.id.menu_collectable_confirm_delete_ok) {
                                        // Only the OK item deletes. On success the home screen's
                                        // collectable data is refreshed before this screen closes.
                                        Api.getInstance().deleteCollectable(CollectableViewActivity.this, thisCollectable, new Api.ApiCallback() {
                                            @Override
                                            public void onSuccess() {
                                                HomeTabbedActivity.refreshCollectable();
                                                onBackPressed();
                                            }
                                        });
                                    } else if (selection.getId() == R.id.menu_collectable_confirm_delete_cancel) {
                                        ;
                                    }
                                }
                            };


                            collectableConfirmDeleteMenu = new CoboConfirmMenu((Activity) context,
                                    onCollectableConfirmDeleteMenuItemSelectedListener,
                                    ((Activity) context).getLayoutInflater());
                            collectableConfirmDeleteMenu.setHideOnSelect(true);
                            collectableConfirmDeleteMenu.setItemsPerLineInPortraitOrientation(1);
                            collectableConfirmDeleteMenu.setItemsPerLineInLandscapeOrientation(1);
                            loadCollectableConfirmDeleteMenuItems();

                            // Shows the loading layer, toggles the menu, then closes the layer in
                            // the same click, so the layer is only up while the menu call runs.
                            editButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    LoadingScreen.getInstance(CollectableViewActivity.this).show(CollectableViewActivity.this);
                                    showCollectableEditMenu();
                                    LoadingScreen.getInstance(CollectableViewActivity.this).close();
                                }
                            });
                        }
                    }
                });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the menu only for the owner, compared by reference with the
        // current user. It returns false in every case, so the key is not marked as handled.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (thisCollectable != null && thisCollectable.owner == CurrentUserHelper.getInstance().getCurrentUser()) {
                this.showCollectableEditMenu();
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void showCollectableEditMenu() {
        // Does nothing until a successful load has built the menu; otherwise each call toggles it,
        // anchored to the edit button.
        if (collectableEditMenu == null) {
            return;
        } else {
            if (collectableEditMenu.isShowing())
                collectableEditMenu.hide();
            else {

                collectableEditMenu.show(editButton);
            }
        }
    }

    private void showCollectableConfirmDeleteMenu() {
        if (collectableConfirmDeleteMenu == null) {
            return;
        } else {
            if (collectableConfirmDeleteMenu.isShowing())
                collectableConfirmDeleteMenu.hide();
            else {

                collectableConfirmDeleteMenu.show(editButton);
            }
        }
    }

    /**
     * Owner is decided by reference identity with the current user. Non-owners get Report (id
     * 1234), owners get Edit and Delete, and Cancel is always last.
     */
    private void loadCollectableEditMenuItems() {

        ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();
        if(thisCollectable.owner != CurrentUserHelper.getInstance().getCurrentUser()){
            CoboMenuTxtItem cmi = new CoboMenuTxtItem();
            cmi.setCaption(getString(R.string.Report));
            cmi.setId(1234);
            menuItems.add(cmi);
        }
        else{
            CoboMenuTxtItem cmi = new CoboMenuTxtItem();
            cmi.setCaption(getString(R.string.edit));
            cmi.setId(R.id.menu_edit_collectable_edit);
            menuItems.add(cmi);

            cmi = new CoboMenuTxtItem();
            cmi.setCaption(getString(R.string.delete));
            cmi.setId(R.id.menu_edit_collectable_delete);
            menuItems.add(cmi);
        }

        CoboMenuTxtItem cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.cancel));
        cmi.setId(R.id.menu_edit_collectable_cancel);
        menuItems.add(cmi);

        // While the menu is open its items are left as they are; the new list is dropped, not
        // queued.
        if (collectableEditMenu.isShowing()) {
            ;//do nothing
        } else {
            try {
                collectableEditMenu.setMenuItems(menuItems);
            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }

    /**
     * Fills collectableConfirmDeleteMenu with a Report caption carrying the confirm-OK id and a
     * cancel item, under the delete-confirm title, so the existing confirm listener handles
     * whichever is chosen.
     */
    private void loadCollectableReporteMenuItems() {
        ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();
        CoboMenuTxtItem cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.Report));
        cmi.setId(R.id.menu_collectable_confirm_delete_ok);
        menuItems.add(cmi);


        cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.cancel));
        cmi.setId(R.id.menu_collectable_confirm_delete_cancel);
        menuItems.add(cmi);

        if (collectableConfirmDeleteMenu.isShowing()) {
            ;//do nothing
        } else {
            try {
                collectableConfirmDeleteMenu.setMenuTitle(getString(R.string.are_you_sure_to_delete));
                collectableConfirmDeleteMenu.setMenuItems(menuItems);
            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }
    /**
     * Two items, OK then cancel, under the are-you-sure title. Their ids are the ones the confirm
     * listener checks; any setMenuItems failure is shown in a dialog.
     */
    private void loadCollectableConfirmDeleteMenuItems() {
        ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();
        CoboMenuTxtItem cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.ok));
        cmi.setId(R.id.menu_collectable_confirm_delete_ok);
        menuItems.add(cmi);


        cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.cancel));
        cmi.setId(R.id.menu_collectable_confirm_delete_cancel);
        menuItems.add(cmi);

        if (collectableConfirmDeleteMenu.isShowing()) {
            ;//do nothing
        } else {
            try {
                collectableConfirmDeleteMenu.setMenuTitle(getString(R.string.are_you_sure_to_delete));
                collectableConfirmDeleteMenu.setMenuItems(menuItems);
            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only toggles the comments see-all link by commentCount; it changes no view size.
     */
    private void updateCommentListViewHeight() {

        if (thisCollectable.commentCount > 0) {
            seeAllComment.setVisibility(View.VISIBLE);
        } else {
            seeAllComment.setVisibility(View.GONE);
        }

    }

    private void focusToBackButton() {
        backButton.requestFocus();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sums the measured heights of the first items rows of the list's adapter, each inflated fresh
     * and measured with no size limit. Rows of 40, 60 and 50 pixels with items = 3 give 150. items
     * must not exceed the adapter's count.
     */
    public static int getItemHeightofListView(ListView listView, int items) {

        ListAdapter adapter = listView.getAdapter();

        int grossElementHeight = 0;
        for (int i = 0; i < items; i++) {

            View childView = adapter.getView(i, null, listView);
            childView.measure(UNBOUNDED, UNBOUNDED);
            grossElementHeight += childView.getMeasuredHeight();
        }

        return grossElementHeight;
    }

    // Necessary stuffs for clicking tags
    class MyClickableSpan extends ClickableSpan {
        String clicked;

        public MyClickableSpan() {
        }

        @Override
        public void onClick(View tv) {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Turns off the default link underline and colour so tags draw in black, leaving the
            // coloured underline to the CustomizedUnderlineSpan attached to the same text.
            ds.setUnderlineText(false);
            ds.setColor(Color.BLACK);
        }
    }


    /**
     * Caches the two child views of a related-item row so a recycled row skips findViewById.
     */
    private static class RelatedCollectableViewHolder {
        CoboDrawee photo;
        TextView title;
    }

    class RelatedCollectableAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater = LayoutInflater.from(CollectableViewActivity.this);
        private List<Collectable> relatedCollectableList;

        RelatedCollectableAdapter(List<Collectable> collectableList) {
            this.relatedCollectableList = collectableList;
        }

        public void setRelatedCollectableList(List<Collectable> collectableList) {
            this.relatedCollectableList = collectableList;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, which covers the time before the first related-items
            // reply.
            return (relatedCollectableList == null) ? 0 : relatedCollectableList.size();
        }

        @Override
        public Collectable getItem(int position) {
            return relatedCollectableList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            RelatedCollectableViewHolder holder;

            // New rows are inflated and given a holder in their tag; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_list_related_collectable, parent, false);
                holder = new RelatedCollectableViewHolder();
                holder.photo = (CoboDrawee) view.findViewById(R.id.related_collectable_item_image);
                holder.title = (TextView) view.findViewById(R.id.related_collectable_item_collectable_title);
                view.setTag(holder);
            } else {
                holder = (RelatedCollectableViewHolder) view.getTag();
            }

            Collectable collectable = relatedCollectableList.get(position);

            String photoUrl = collectable.getTargetImageURL();
            // The image URI and dominant background colour are set only when the item has an image
            // URL; the title is always set.
            if (photoUrl != null) {

                holder.photo.setImageURI(Uri.parse(collectable.getTargetImageURL()));
                holder.photo.setBackgroundColor(collectable.getDominantColor());
            }
            holder.title.setText(collectable.getTargetTitle());


            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Collectable selectedCollectable = (Collectable) adapterView.getItemAtPosition(position);

            // Starts a new instance of this activity with only the chosen item's id under "id";
            // that instance then loads its data from the server.
            Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), CollectableViewActivity.class);
            i.putExtra("id", selectedCollectable.id);
            CollectableViewActivity.this.startActivity(i);
        }
    }

    /**
     * Caches a reddotter row's avatar and name views for reuse through the row's tag.
     */
    private static class RelatedReddottersViewHolder {
        CoboAvatarImageView photo;
        TextView title;
    }

    private class ReddottersAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater = LayoutInflater.from(CollectableViewActivity.this);
        private List<User> reddotterList;

        ReddottersAdapter(List<User> reddotterList) {
            this.reddotterList = reddotterList;
        }

        public void setReddotterList(List<User> reddotterList) {
            this.reddotterList = reddotterList;
        }

        @Override
        public int getCount() {
            // A null user list counts as empty.
            return (reddotterList == null) ? 0 : reddotterList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.reddotterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            RelatedReddottersViewHolder holder;

            if (convertView == null) {
                view = inflater.inflate(R.layout.item_list_red_dotters, parent, false);
                holder = new RelatedReddottersViewHolder();
                holder.photo = (CoboAvatarImageView) view.findViewById(R.id.related_collectable_item_image);
                // The avatar is made non-clickable so a tap reaches the list's item click listener
                // instead of the avatar.
                holder.photo.setClickable(false);
                holder.title = (TextView) view.findViewById(R.id.related_collectable_item_collectable_title);
                view.setTag(holder);
            } else {
                holder = (RelatedReddottersViewHolder) view.getTag();
            }

            User reddotter = reddotterList.get(position);
            holder.photo.setUser(reddotter);
            holder.title.setText(reddotter.getTargetTitle());


            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            User selectedUser = (User) adapterView.getItemAtPosition(position);
            // The loading layer is shown before the profile page is opened through
            // AppFlowController.
            LoadingScreen.getInstance(CollectableViewActivity.this).show(CollectableViewActivity.this);
            AppFlowController.openProfilePage(CollectableViewActivity.this, selectedUser);
        }
    }

}
