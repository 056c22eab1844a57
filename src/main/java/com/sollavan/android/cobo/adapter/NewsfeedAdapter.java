/*
 * Turns a list of Feed records into newsfeed rows of seven kinds: comment, red-dot and follow
 * activity rows, plus published collectables, uploads, exhibitions and stories. getItemViewType
 * picks the kind from each Feed's actionType and targetType, and getView inflates and sizes a
 * layout once per recycled view, caches it in a view holder, then rebinds data on every call.
 * Publish rows fetch their target from the ApiManager cache by targetId, while activity rows read
 * the object held on the Feed. Expanded sections, scroll-fade flags and the running fade animator
 * are kept on each Feed, so they outlive view recycling. The public scroll listener osl sets those
 * flags and calls notifyDataSetChanged, and it also hides or shows an optional header bar.
 */
package com.sollavan.android.cobo.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CollectableViewActivity;
import com.sollavan.android.cobo.activity.CommentViewActivity;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.ReddotterListActivity;
import com.sollavan.android.cobo.activity.StoryViewActivity;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Comment;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.Feed;
import com.sollavan.android.cobo.model.ReportableObject;
import com.sollavan.android.cobo.model.Story;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.ShareUtil;
import com.sollavan.android.cobo.util.TimeCalculation;
import com.sollavan.android.cobo.util.UploadManager;
import com.sollavan.android.cobo.util.UploadUnit;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.CoboNewsfeedVideoTextureView;
import com.sollavan.android.cobo.widget.FollowerButton;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.OnSingleClickListener;
import com.sollavan.android.cobo.widget.ReddotButton;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;
import com.sollavan.android.cobo.widget.imageview.SquareNetworkImageView;
import com.sollavan.android.cobo.widget.menu.CoboMenuTxtItem;
import com.sollavan.android.cobo.widget.menu.CoboTxtMenu;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter keeps the caller's list object rather than a copy, so addFeeds, addFeedsOnTop and
 * the cancel-upload handler change the same list the caller holds. Row views are sized from the
 * screen width measured once in the constructor, not from their parent. Each binder reattaches its
 * click listeners on every bind, because a recycled view would otherwise keep listeners that
 * captured the Feed it showed before.
 */
public class NewsfeedAdapter extends BaseAdapter {

    final private static String TAG = NewsfeedAdapter.class.getName();

    /**
     * Pixels per density-independent pixel, written by every constructor call and shared across
     * all instances because it is static. Margins and offsets are built as (int)(n * one_dp), so
     * on a device where one_dp is 2.625 a 5 dp margin truncates to 13 px.
     */
    public static float one_dp;

    /**
     * These values double as ListView view-type indices, so 0 to 6 must stay distinct and below
     * the count returned by getViewTypeCount. A type number added here must also raise that count.
     */
    public static final int TYPE_COMMENT = 0;
    public static final int TYPE_FOLLOW = 1;
    public static final int TYPE_REDDOT = 2;
    public static final int TYPE_COLLECTABLE = 3;
    public static final int TYPE_EXHIBITION = 4;
    public static final int TYPE_STORY = 5;
    public static final int TYPE_COLLECTABLE_UPLOAD = 6;
    /**
     * Equal to AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView does not place these rows in its
     * recycling pool, and getView inflates a fresh placeholder for them each time.
     */
    public static final int TYPE_UNKNOWN = -1;

    /**
     * Implemented by the owner of the list. getView calls loadMoreFeeds whenever it binds the
     * final position, and that happens again on every rebind of that row, including after
     * notifyDataSetChanged, so an implementation receives repeated calls for the same end of the
     * list.
     */
    public interface NewsfeedAdapterCallback {
        void loadMoreFeeds();
    }

    /**
     * Row order is list order. Besides the displayed data, each Feed carries the row's UI state:
     * the redDotSectionExpanded and commentsSectionExpanded flags, the scrolling flags and the
     * animator va.
     */
    private ArrayList<Feed> mFeeds;
    private Activity mActivity;
    private LayoutInflater mInflater;
    private NewsfeedAdapterCallback mCallback;
    private AnimationDrawable anim;
    private boolean isFling;

    /**
     * Base for every computed size. With a 1080 px wide screen the main images are 1080 by 1080,
     * activity avatars and thumbnails are 180 (width/6), poster avatars are 108 (width/10),
     * comment and share icons are 90 (width/12) and timer icons are 54 (width/20).
     */
    private int screenWidth;

    /**
     * Measures the screen width and one_dp from the activity once. A width change after
     * construction, such as a rotation without recreating the adapter, is not picked up by rows
     * inflated later.
     */
    public NewsfeedAdapter(Activity activity, LayoutInflater inflater, ArrayList<Feed> feeds, NewsfeedAdapterCallback callback) {
        mActivity = activity;
        mInflater = inflater;
        mFeeds = feeds;
        mCallback = callback;
        screenWidth = Util.getScreenWidth(activity);
        one_dp = Util.getOneDp(mActivity);
    }

    /**
     * Swaps the backing list reference without notifying, so the caller has to call
     * notifyDataSetChanged for the list to redraw.
     */
    public void setFeeds(ArrayList<Feed> feeds) {
        this.mFeeds = feeds;
    }

    /**
     * Appends to the shared list with no duplicate check and no notification. New rows appear only
     * after the caller calls notifyDataSetChanged.
     */
    public void addFeeds(ArrayList<Feed> notifications) {
        this.mFeeds.addAll(notifications);
    }

    /**
     * Inserts at position 0 only when indexOf finds no equal Feed. indexOf relies on Feed.equals,
     * which means identity unless Feed overrides it, so a different Feed object for the same item
     * is still added. The method does not notify.
     */
    public void addFeedsOnTop (Feed feed){
        if (mFeeds.indexOf(feed)==-1) {
            this.mFeeds.add(0, feed);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Seven kinds, matching the constants 0 to 6. TYPE_UNKNOWN is negative and is not counted.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        // Classifies by actionType first. Only "publish_action" then checks targetType, so for
        // example a publish Story becomes TYPE_STORY (5) and an unrecognised action becomes
        // TYPE_UNKNOWN. actionType, and targetType for publish rows, must be non-null because
        // equals is called on them.
        if (mFeeds.get(position).actionType.equals("comment_action"))
            return TYPE_COMMENT;
        else if (mFeeds.get(position).actionType.equals("follow_action"))
            return TYPE_FOLLOW;
        else if (mFeeds.get(position).actionType.equals("reddot_action"))
            return TYPE_REDDOT;
        else if (mFeeds.get(position).actionType.equals("publish_action")) {
            // "Collectable_Upload" is tested before "Collectable" and maps to the upload layout.
            // The upload binder casts these Feeds to UploadUnit.
            if (mFeeds.get(position).targetType.equals("Collectable_Upload"))
                return TYPE_COLLECTABLE_UPLOAD;
            else if (mFeeds.get(position).targetType.equals("Collectable"))
                return TYPE_COLLECTABLE;
            else if (mFeeds.get(position).targetType.equals("Exhibition"))
                return TYPE_EXHIBITION;
            else if (mFeeds.get(position).targetType.equals("Story"))
                return TYPE_STORY;
            // A publish action whose targetType matches none of the four names gets the
            // placeholder layout.
            return TYPE_UNKNOWN;
        }
        else {
            return TYPE_UNKNOWN;
        }
    }

    @Override
    public int getCount() {
        // Row count is the live list size, so items added to the shared list appear after the next
        // notifyDataSetChanged.
        return mFeeds.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when addFeedsOnTop inserts at the front. BaseAdapter
        // reports hasStableIds as false, which keeps the list from relying on them.
        return position;
    }

    @Override
    public Feed getItem(int position) {
        return mFeeds.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is computed first because getItemViewType throws on a Feed with a null
        // actionType, and that happens before any view work.
        int type = getItemViewType(position);
        // Binding the final row asks the owner for the next page. With 20 feeds, binding position
        // 19 triggers loadMoreFeeds before the row is filled.
        if (position == getCount() - 1){
            mCallback.loadMoreFeeds();
        }
        // Declared final so that the click and animation listeners attached below can capture this
        // particular Feed.
        final Feed f = getItem(position);
        Log.d(TAG,"getting feed "+position);
        switch (type) {
            case TYPE_COMMENT:
                CommentViewHolder commentViewHolder;
                // A null convertView means no recycled row of this type exists. Each case inflates
                // with a null parent, so the root layout parameters from XML are dropped and the
                // ListView supplies defaults.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.newsfeed_comment_item, null);
                    commentViewHolder = new CommentViewHolder();
                    commentViewHolder.comment_main_view = convertView.findViewById(R.id.comment_item_main_view);
                    commentViewHolder.comment_user_image = (CoboAvatarImageView) convertView.findViewById(R.id.user_image);
                    commentViewHolder.comment_user_action = (TextView) convertView.findViewById(R.id.user_action);
                    commentViewHolder.comment_target_image = (SquareNetworkImageView) convertView.findViewById(R.id.target_image);

                    // Square user avatar one sixth of the screen wide, for example 180 by 180 px
                    // on a 1080 px screen.
                    LayoutParams paramsCommentImage = new LayoutParams(screenWidth / 6, screenWidth / 6);
                    commentViewHolder.comment_user_image.setLayoutParams(paramsCommentImage);
                    // A second LayoutParams object is built because one params instance carries
                    // its own rules, and only the thumbnail is pinned to the right edge.
                    LayoutParams paramsCommentImage2 = new LayoutParams(screenWidth / 6, screenWidth / 6);
                    paramsCommentImage2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    commentViewHolder.comment_target_image.setLayoutParams(paramsCommentImage2);

                    // Text width is four sixths of the screen less 32 dp and 5 dp, with each dp
                    // product truncated separately. At 1080 px and one_dp of 3, that is 720 - 96 -
                    // 15 = 609 px, which fits between the two sixth-wide images.
                    LayoutParams paramsCommentText = new LayoutParams(4 * screenWidth / 6 - (int) (32 * one_dp) - (int) (5 * one_dp), LayoutParams.WRAP_CONTENT);
                    paramsCommentText.addRule(RelativeLayout.RIGHT_OF, R.id.user_image);
                    paramsCommentText.addRule(RelativeLayout.CENTER_IN_PARENT);
                    paramsCommentText.setMargins((int) (5 * one_dp), 0, 0, 0);
                    commentViewHolder.comment_user_action.setLayoutParams(paramsCommentText);
                    // The holder is stored in the view's tag so that a recycled row can skip the
                    // findViewById lookups and the layout setup.
                    convertView.setTag(commentViewHolder);
                } else {
                    // ListView only hands back a convertView produced for the same view type, so
                    // this cast holds for every recycled comment row.
                    commentViewHolder = (CommentViewHolder) convertView.getTag();
                }
                // Binding runs for both new and recycled rows, so everything shown has to be set
                // on every call.
                updateViewHolder(commentViewHolder, f);
                break;

            case TYPE_FOLLOW:
                FollowActivityViewHolder followActivityViewHolder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.newsfeed_follow_item, null);
                    followActivityViewHolder = new FollowActivityViewHolder();
                    followActivityViewHolder.follow_followers_text = (TextView) convertView.findViewById(R.id.followers_text);
                    followActivityViewHolder.follow_user_image = (CoboAvatarImageView) convertView.findViewById(R.id.user_image);
                    followActivityViewHolder.follow_user_name = (TextView) convertView.findViewById(R.id.user_name);
                    followActivityViewHolder.follow_follow_button = (FollowerButton) convertView.findViewById(R.id.follow_button);
                    followActivityViewHolder.follow_num_followers = (TextView) convertView.findViewById(R.id.num_of_followers);

                    LayoutParams paramsFollowImage = new LayoutParams(screenWidth / 6, screenWidth / 6);
                    followActivityViewHolder.follow_user_image.setLayoutParams(paramsFollowImage);

                    // Name width is 14/24 of the screen less 32 dp and 15 dp. At 1080 px and
                    // one_dp of 3, that is 630 - 96 - 45 = 489 px. Multiplying before dividing
                    // keeps the fraction exact in integer math.
                    LayoutParams paramsFollowText = new LayoutParams(14 * screenWidth / 24 - (int) (32 * one_dp) - (int) (15 * one_dp), LayoutParams.WRAP_CONTENT);
                    paramsFollowText.addRule(RelativeLayout.RIGHT_OF, R.id.user_image);
                    paramsFollowText.addRule(RelativeLayout.CENTER_VERTICAL);
                    paramsFollowText.setMargins((int) (10 * one_dp), 0, 0, 0);
                    followActivityViewHolder.follow_user_name.setLayoutParams(paramsFollowText);

                    // Follow button box is a quarter of the screen wide and an eighth tall, 270 by
                    // 135 px at 1080, right-aligned and vertically centred with a 5 dp right
                    // margin.
                    LayoutParams paramsFollowText2 = new LayoutParams(screenWidth / 4, screenWidth / 8);
                    paramsFollowText2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    paramsFollowText2.addRule(RelativeLayout.CENTER_VERTICAL);
                    paramsFollowText2.setMargins(0, 0, (int) (5 * one_dp), 0);
                    followActivityViewHolder.follow_follow_button.setLayoutParams(paramsFollowText2);

                    LinearLayout.LayoutParams paramsFollowText3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    paramsFollowText3.setMargins(0,0,(int) (10*one_dp),0);
                    paramsFollowText3.gravity = Gravity.RIGHT;

                    convertView.setTag(followActivityViewHolder);
                } else {
                    followActivityViewHolder = (FollowActivityViewHolder) convertView.getTag();
                }
                updateViewHolder(followActivityViewHolder, f);
                // The listener is replaced on each bind because it captures the current f. Keeping
                // the listener from inflation time would open the profile of whichever user the
                // recycled row showed first.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingScreen.getInstance(mActivity).show(mActivity);
                        // For follow rows the Feed's targetObject must be a User, otherwise the
                        // cast throws inside the click.
                        AppFlowController.openProfilePage(mActivity, (User) f.targetObject);
                    }
                });
                break;

            case TYPE_REDDOT:
                ReddotActivityViewHolder reddotActivityViewHolder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.newsfeed_reddot_item, null);
                    reddotActivityViewHolder = new ReddotActivityViewHolder();
                    reddotActivityViewHolder.reddot_main_view = convertView.findViewById(R.id.reddot_item_main_view);
                    reddotActivityViewHolder.reddot_user_image = (CoboAvatarImageView) convertView.findViewById(R.id.user_image);
                    reddotActivityViewHolder.reddot_user_action = (TextView) convertView.findViewById(R.id.user_action);
                    reddotActivityViewHolder.reddot_target_image = (SquareNetworkImageView) convertView.findViewById(R.id.target_image);
                    reddotActivityViewHolder.reddot_red_dot_imageview = (ImageView) convertView.findViewById(R.id.red_dot_imageview);

                    LayoutParams paramsReddotImage = new LayoutParams(screenWidth / 6, screenWidth / 6);
                    reddotActivityViewHolder.reddot_user_image.setLayoutParams(paramsReddotImage);
                    LayoutParams paramsReddotImage2 = new LayoutParams(screenWidth / 6, screenWidth / 6);
                    paramsReddotImage2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    reddotActivityViewHolder.reddot_target_image.setLayoutParams(paramsReddotImage2);

                    LayoutParams paramsReddotText = new LayoutParams(4 * screenWidth / 6 - (int) (32 * one_dp) - (int) (5 * one_dp), LayoutParams.WRAP_CONTENT);
                    paramsReddotText.addRule(RelativeLayout.RIGHT_OF, R.id.user_image);
                    paramsReddotText.addRule(RelativeLayout.CENTER_IN_PARENT);
                    paramsReddotText.setMargins((int) (5 * one_dp), 0, 0, 0);
                    reddotActivityViewHolder.reddot_user_action.setLayoutParams(paramsReddotText);

                    // Unlike the other views here, the red-dot badge keeps the LayoutParams from
                    // its XML and only adds rules. This requires its parent to be a
                    // RelativeLayout. The rules place it at the bottom right of the target
                    // thumbnail, 8 dp in from each edge.
                    RelativeLayout.LayoutParams paramsReddotImage3 = (RelativeLayout.LayoutParams) reddotActivityViewHolder.reddot_red_dot_imageview.getLayoutParams();
                    paramsReddotImage3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    paramsReddotImage3.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.target_image);
                    paramsReddotImage3.setMargins(0,0,(int) (8*one_dp),(int) (8 * one_dp));
                    reddotActivityViewHolder.reddot_red_dot_imageview.setLayoutParams(paramsReddotImage3);

                    convertView.setTag(reddotActivityViewHolder);
                } else {
                    reddotActivityViewHolder = (ReddotActivityViewHolder) convertView.getTag();
                }
                updateViewHolder(reddotActivityViewHolder, f);
                break;

            case TYPE_COLLECTABLE:
                CollectableViewHolder collectableViewHolder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.newsfeed_collectable_item, null);
                    collectableViewHolder = new CollectableViewHolder();
                    collectableViewHolder.collectable_image = (CoboDrawee) convertView.findViewById(R.id.collectable_image);
                    // Square, full-width picture area, for example 1080 by 1080 px.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth,screenWidth);
                    collectableViewHolder.collectable_image.setLayoutParams(params);
                    collectableViewHolder.collectable_main_view = (RelativeLayout) convertView.findViewById(R.id.main_view);
                    collectableViewHolder.collectable_feed_shadow = (ImageView) convertView.findViewById(R.id.feed_shadow);
                    // The shadow strip is a third of the image height (360 px at 1080) and is
                    // aligned to the image's bottom edge, so it sits under the poster and icons
                    // row.
                    RelativeLayout.LayoutParams paramsShadow = new RelativeLayout.LayoutParams(screenWidth,screenWidth/3);
                    paramsShadow.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.collectable_image);
                    collectableViewHolder.collectable_feed_shadow.setLayoutParams(paramsShadow);
                    collectableViewHolder.collectable_poster_image = (CoboAvatarImageView) convertView.findViewById(R.id.poster_image);
                    // Poster avatar a tenth of the screen wide with a 5 dp gap before the poster
                    // text.
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(screenWidth/10,screenWidth/10);
                    params1.setMargins(0,0,(int) (5*one_dp),0);
                    collectableViewHolder.collectable_poster_image.setLayoutParams(params1);
                    collectableViewHolder.collectable_poster_text = (TextView) convertView.findViewById(R.id.poster_text);
                    collectableViewHolder.collectable_comment_icon = (ImageView) convertView.findViewById(R.id.comment_icon);
                    collectableViewHolder.dummy_comment_button = convertView.findViewById(R.id.dummy_comment_button);
                    // A single params object is given to both the comment and share icons, so both
                    // are width/12 squares with 5 dp on either side. A change to params3 would
                    // affect both icons.
                    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(screenWidth/12,screenWidth/12);
                    params3.setMargins((int) (5*one_dp),0,(int) (5*one_dp),0);
                    collectableViewHolder.collectable_comment_icon.setLayoutParams(params3);
                    collectableViewHolder.collectable_comment_count = (TextView) convertView.findViewById(R.id.comment_count);
                    collectableViewHolder.collectable_share_icon = (ImageView) convertView.findViewById(R.id.share_icon);
                    collectableViewHolder.collectable_more_icon = (ImageView) convertView.findViewById(R.id.more_icon);
                    collectableViewHolder.collectable_share_icon.setLayoutParams(params3);
                    collectableViewHolder.collectable_red_dot_button = (ReddotButton) convertView.findViewById(R.id.red_dot_button);
                    collectableViewHolder.collectable_red_dot_extend_button = convertView.findViewById(R.id.red_dot_extend_button);
                    collectableViewHolder.collectable_red_dot_scrollview = (LinearLayout) convertView.findViewById(R.id.red_dot_scrollview);
                    collectableViewHolder.collectable_red_dot_section  = (RelativeLayout) convertView.findViewById(R.id.red_dot_section);
                    collectableViewHolder.collectable_red_dot_title  = (TextView) convertView.findViewById(R.id.red_dot_title);
                    collectableViewHolder.collectable_comments_section  = (RelativeLayout) convertView.findViewById(R.id.comments_section);
                    collectableViewHolder.collectable_comments_scrollview  = (LinearLayout) convertView.findViewById(R.id.comments_scrollview);
                    collectableViewHolder.collectable_comments_title  = (TextView) convertView.findViewById(R.id.comments_title);
                    collectableViewHolder.collectable_comments_edittext  = (EditText) convertView.findViewById(R.id.comments_edittext);
                    collectableViewHolder.collectable_comments_post_button = (Button) convertView.findViewById(R.id.comments_post_button);
                    collectableViewHolder.collectable_red_dot_comments_section  = (RelativeLayout) convertView.findViewById(R.id.red_dot_comments_section);
                    collectableViewHolder.collectable_red_dot_see_all = (TextView) convertView.findViewById(R.id.red_dot_see_all);
                    collectableViewHolder.collectable_comments_see_all = (TextView) convertView.findViewById(R.id.comments_see_all);
                    collectableViewHolder.collectable_left_bottom_icons = (LinearLayout) convertView.findViewById(R.id.left_bottom_icons);
                    convertView.setTag(collectableViewHolder);
                } else {
                    collectableViewHolder = (CollectableViewHolder) convertView.getTag();
                }
                if (collectableViewHolder.ID != f.id){
                }
                // The row's content, listeners and fade state all come from the cached Collectable
                // for f.targetId.
                updateViewHolder(collectableViewHolder, f);
                break;

            case TYPE_COLLECTABLE_UPLOAD:
                CollectableUploadViewHolder collectableUploadViewHolder;
                if (convertView == null) {
                    // The upload row has its own layout with a progress cover and cancel and retry
                    // controls, and it is bound from the local UploadUnit instead of the server
                    // cache.
                    convertView = mInflater.inflate(R.layout.newsfeed_collectable_item_uploading, null);
                    collectableUploadViewHolder = new CollectableUploadViewHolder();
                    collectableUploadViewHolder.collectable_image = (ImageView) convertView.findViewById(R.id.collectable_image);
                    collectableUploadViewHolder.collectable_cover = convertView.findViewById(R.id.feed_black_cover);
                    collectableUploadViewHolder.collectable_cover2 = (ImageView) convertView.findViewById(R.id.feed_black_cover2);
                    // The cover's background must be an AnimationDrawable for this cast. The
                    // animation is started only when the view is first inflated, not on later
                    // rebinds of a recycled upload row.
                    AnimationDrawable logoAnimation = (AnimationDrawable) collectableUploadViewHolder.collectable_cover2.getBackground();
                    logoAnimation.start();
                    collectableUploadViewHolder.cancelUpload = (TextView) convertView.findViewById(R.id.upload_cancel);
                    collectableUploadViewHolder.reupload = (TextView) convertView.findViewById(R.id.re_upload);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth,screenWidth);
                    collectableUploadViewHolder.collectable_image.setLayoutParams(params);
                    // The image and the dark cover share one params object, so the cover lies
                    // exactly over the square photo.
                    collectableUploadViewHolder.collectable_cover.setLayoutParams(params);
                    collectableUploadViewHolder.collectable_main_view = (RelativeLayout) convertView.findViewById(R.id.main_view);

                    collectableUploadViewHolder.collectable_feed_shadow = (ImageView) convertView.findViewById(R.id.feed_shadow);
                    RelativeLayout.LayoutParams paramsShadow = new RelativeLayout.LayoutParams(screenWidth,screenWidth/3);
                    paramsShadow.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.collectable_image);
                    collectableUploadViewHolder.collectable_feed_shadow.setLayoutParams(paramsShadow);
                    collectableUploadViewHolder.collectable_poster_image = (CoboAvatarImageView) convertView.findViewById(R.id.poster_image);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(screenWidth/10,screenWidth/10);
                    params1.setMargins(0,0,(int) (5*one_dp),0);
                    collectableUploadViewHolder.collectable_poster_image.setLayoutParams(params1);
                    collectableUploadViewHolder.collectable_poster_text = (TextView) convertView.findViewById(R.id.poster_text);
                    collectableUploadViewHolder.collectable_comment_icon = (ImageView) convertView.findViewById(R.id.comment_icon);
                    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(screenWidth/12,screenWidth/12);
                    params3.setMargins((int) (5*one_dp),0,(int) (5*one_dp),0);
                    collectableUploadViewHolder.collectable_comment_icon.setLayoutParams(params3);
                    collectableUploadViewHolder.collectable_comment_count = (TextView) convertView.findViewById(R.id.comment_count);
                    collectableUploadViewHolder.collectable_share_icon = (ImageView) convertView.findViewById(R.id.share_icon);
                    collectableUploadViewHolder.collectable_share_icon.setLayoutParams(params3);
                    collectableUploadViewHolder.collectable_red_dot_button = (ReddotButton) convertView.findViewById(R.id.red_dot_button);
                    collectableUploadViewHolder.collectable_red_dot_extend_button = convertView.findViewById(R.id.red_dot_extend_button);
                    collectableUploadViewHolder.collectable_red_dot_scrollview = (LinearLayout) convertView.findViewById(R.id.red_dot_scrollview);
                    collectableUploadViewHolder.collectable_red_dot_section  = (RelativeLayout) convertView.findViewById(R.id.red_dot_section);
                    collectableUploadViewHolder.collectable_red_dot_title  = (TextView) convertView.findViewById(R.id.red_dot_title);
                    collectableUploadViewHolder.collectable_comments_section  = (RelativeLayout) convertView.findViewById(R.id.comments_section);
                    collectableUploadViewHolder.collectable_comments_scrollview  = (LinearLayout) convertView.findViewById(R.id.comments_scrollview);
                    collectableUploadViewHolder.collectable_comments_title  = (TextView) convertView.findViewById(R.id.comments_title);
                    collectableUploadViewHolder.collectable_comments_edittext  = (EditText) convertView.findViewById(R.id.comments_edittext);
                    collectableUploadViewHolder.collectable_comments_post_button = (Button) convertView.findViewById(R.id.comments_post_button);
                    collectableUploadViewHolder.collectable_red_dot_comments_section  = (RelativeLayout) convertView.findViewById(R.id.red_dot_comments_section);
                    collectableUploadViewHolder.collectable_red_dot_see_all = (TextView) convertView.findViewById(R.id.red_dot_see_all);
                    collectableUploadViewHolder.collectable_comments_see_all = (TextView) convertView.findViewById(R.id.comments_see_all);
                    collectableUploadViewHolder.collectable_left_bottom_icons = (LinearLayout) convertView.findViewById(R.id.left_bottom_icons);
                    convertView.setTag(collectableUploadViewHolder);
                } else {
                    collectableUploadViewHolder = (CollectableUploadViewHolder) convertView.getTag();
                }
                // An exception while binding an upload row is swallowed inside the binder, so a
                // bad UploadUnit leaves the row as inflated or as last bound.
                updateViewHolder(collectableUploadViewHolder, f);

                break;

            case TYPE_EXHIBITION:
                ExhibitionViewHolder exhibitionViewHolder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.newsfeed_exhibition_item, null);
                    exhibitionViewHolder = new ExhibitionViewHolder();
                    exhibitionViewHolder.exhibition_image = (CoboDrawee) convertView.findViewById(R.id.exhibition_image);
                    // The video view is given the same square params as the cover image and sits
                    // at the same place. The binder shows it only when a cover video URL exists.
                    exhibitionViewHolder.exhibition_video_view = (CoboNewsfeedVideoTextureView) convertView.findViewById(R.id.exhibition_video_view);
                    RelativeLayout.LayoutParams paramsEx = new RelativeLayout.LayoutParams(screenWidth,screenWidth);
                    exhibitionViewHolder.exhibition_image.setLayoutParams(paramsEx);
                    exhibitionViewHolder.exhibition_video_view.setLayoutParams(paramsEx);

                    exhibitionViewHolder.exhibition_main_view = (RelativeLayout) convertView.findViewById(R.id.main_view);
                    exhibitionViewHolder.exhibition_feed_shadow = (ImageView) convertView.findViewById(R.id.feed_shadow);
                    exhibitionViewHolder.exhibition_feed_cover = convertView.findViewById(R.id.feed_cover);
                    RelativeLayout.LayoutParams paramsShadowEx = new RelativeLayout.LayoutParams(screenWidth,screenWidth/3);
                    paramsShadowEx.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.exhibition_image);
                    exhibitionViewHolder.exhibition_feed_shadow.setLayoutParams(paramsShadowEx);
                    // The feed cover uses the same full square, and it is one of the overlays the
                    // scroll fade drives to alpha 0 and back.
                    exhibitionViewHolder.exhibition_feed_cover.setLayoutParams(paramsEx);

                    exhibitionViewHolder.exhibition_poster_image = (CoboAvatarImageView) convertView.findViewById(R.id.poster_image);
                    LinearLayout.LayoutParams paramsEx1 = new LinearLayout.LayoutParams(screenWidth/10,screenWidth/10);
                    paramsEx1.setMargins(0,0,(int) (5*one_dp),0);
                    exhibitionViewHolder.exhibition_poster_image.setLayoutParams(paramsEx1);
                    exhibitionViewHolder.exhibition_poster_text = (TextView) convertView.findViewById(R.id.poster_text);
                    exhibitionViewHolder.exhibition_comment_icon = (ImageView) convertView.findViewById(R.id.comment_icon);
                    exhibitionViewHolder.dummy_comment_button = convertView.findViewById(R.id.dummy_comment_button);
                    LinearLayout.LayoutParams paramsEx3 = new LinearLayout.LayoutParams(screenWidth/12,screenWidth/12);
                    paramsEx3.setMargins((int) (5*one_dp),0,(int) (5*one_dp),0);
                    exhibitionViewHolder.exhibition_comment_icon.setLayoutParams(paramsEx3);
                    exhibitionViewHolder.exhibition_comment_count = (TextView) convertView.findViewById(R.id.comment_count);
                    exhibitionViewHolder.exhibition_share_icon = (ImageView) convertView.findViewById(R.id.share_icon);
                    exhibitionViewHolder.exhibition_more_icon = (ImageView) convertView.findViewById(R.id.more_icon);
                    exhibitionViewHolder.exhibition_share_icon.setLayoutParams(paramsEx3);

                    exhibitionViewHolder.exhibition_title = (TextView) convertView.findViewById(R.id.exhibition_title);
                    exhibitionViewHolder.exhibition_timer_image = (ImageView) convertView.findViewById(R.id.timer_image);
                    // Timer icon a twentieth of the screen wide, 54 px at 1080, with a 10 dp gap
                    // before the timer text.
                    LinearLayout.LayoutParams paramsEx4 = new LinearLayout.LayoutParams(screenWidth/20,screenWidth/20);
                    paramsEx4.setMargins(0,0,(int) (10*one_dp),0);
                    exhibitionViewHolder.exhibition_timer_image.setLayoutParams(paramsEx4);
                    exhibitionViewHolder.exhibition_timer_text = (TextView) convertView.findViewById(R.id.timer_text);
                    exhibitionViewHolder.exhibition_past_viewer3 = (CoboAvatarImageView) convertView.findViewById(R.id.past_viewer3);
                    exhibitionViewHolder.exhibition_past_viewer2 = (CoboAvatarImageView) convertView.findViewById(R.id.past_viewer2);
                    exhibitionViewHolder.exhibition_past_viewer1 = (CoboAvatarImageView) convertView.findViewById(R.id.past_viewer1);
                    // All three past-viewer avatars share one params object: width/10 squares with
                    // a 5 dp left gap.
                    LinearLayout.LayoutParams paramsEx5 = new LinearLayout.LayoutParams(screenWidth/10,screenWidth/10);
                    paramsEx5.setMargins((int) (5*one_dp),0,0,0);
                    exhibitionViewHolder.exhibition_past_viewer3.setLayoutParams(paramsEx5);
                    exhibitionViewHolder.exhibition_past_viewer2.setLayoutParams(paramsEx5);
                    exhibitionViewHolder.exhibition_past_viewer1.setLayoutParams(paramsEx5);
                    exhibitionViewHolder.exhibition_attended_text = (TextView) convertView.findViewById(R.id.attended_text);
                    exhibitionViewHolder.exhibition_red_dot_button = (ReddotButton) convertView.findViewById(R.id.red_dot_button);
                    exhibitionViewHolder.exhibition_red_dot_extend_button = convertView.findViewById(R.id.red_dot_extend_button);
                    exhibitionViewHolder.exhibition_red_dot_scrollview = (LinearLayout) convertView.findViewById(R.id.red_dot_scrollview);
                    exhibitionViewHolder.exhibition_red_dot_section  = (RelativeLayout) convertView.findViewById(R.id.red_dot_section);
                    exhibitionViewHolder.exhibition_red_dot_title  = (TextView) convertView.findViewById(R.id.red_dot_title);
                    exhibitionViewHolder.exhibition_comments_section  = (RelativeLayout) convertView.findViewById(R.id.comments_section);
                    exhibitionViewHolder.exhibition_comments_scrollview  = (LinearLayout) convertView.findViewById(R.id.comments_scrollview);
                    exhibitionViewHolder.exhibition_comments_title  = (TextView) convertView.findViewById(R.id.comments_title);
                    exhibitionViewHolder.exhibition_comments_edittext  = (EditText) convertView.findViewById(R.id.comments_edittext);
                    exhibitionViewHolder.exhibition_comments_post_button = (Button) convertView.findViewById(R.id.comments_post_button);
                    exhibitionViewHolder.exhibition_red_dot_comments_section  = (RelativeLayout) convertView.findViewById(R.id.red_dot_comments_section);
                    exhibitionViewHolder.exhibition_red_dot_see_all = (TextView) convertView.findViewById(R.id.red_dot_see_all);
                    exhibitionViewHolder.exhibition_comments_see_all = (TextView) convertView.findViewById(R.id.comments_see_all);
                    exhibitionViewHolder.exhibition_left_bottom_icons = (LinearLayout) convertView.findViewById(R.id.left_bottom_icons);
                    exhibitionViewHolder.exhibition_left_top_icons = (LinearLayout) convertView.findViewById(R.id.left_top_icons);
                    exhibitionViewHolder.exhibition_right_top_icons = (LinearLayout) convertView.findViewById(R.id.right_top_icons);
                    convertView.setTag(exhibitionViewHolder);
                } else {
                    exhibitionViewHolder = (ExhibitionViewHolder) convertView.getTag();
                }
                updateViewHolder(exhibitionViewHolder, f);
                break;

            case TYPE_STORY:
                StoryViewHolder storyViewHolder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.newsfeed_story_item, null);
                    storyViewHolder = new StoryViewHolder();
                    storyViewHolder.story_image = (CoboDrawee) convertView.findViewById(R.id.story_image);
                    // feed_black_cover is faded along with the title, shadow and icons during
                    // scrolling.
                    storyViewHolder.story_cover = convertView.findViewById(R.id.feed_black_cover);
                    RelativeLayout.LayoutParams paramsStory = new RelativeLayout.LayoutParams(screenWidth,screenWidth);
                    storyViewHolder.story_image.setLayoutParams(paramsStory);
                    storyViewHolder.story_main_view = (RelativeLayout) convertView.findViewById(R.id.main_view);
                    storyViewHolder.story_feed_shadow = (ImageView) convertView.findViewById(R.id.feed_shadow);
                    RelativeLayout.LayoutParams paramsShadowStory = new RelativeLayout.LayoutParams(screenWidth,screenWidth/3);
                    paramsShadowStory.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.story_image);
                    storyViewHolder.story_feed_shadow.setLayoutParams(paramsShadowStory);
                    storyViewHolder.story_poster_image = (CoboAvatarImageView) convertView.findViewById(R.id.poster_image);
                    LinearLayout.LayoutParams paramsStory1 = new LinearLayout.LayoutParams(screenWidth/10,screenWidth/10);
                    paramsStory1.setMargins(0,0,(int) (5*one_dp),0);
                    storyViewHolder.story_poster_image.setLayoutParams(paramsStory1);
                    storyViewHolder.story_cover.setLayoutParams(paramsStory);
                    storyViewHolder.story_poster_text = (TextView) convertView.findViewById(R.id.poster_text);
                    storyViewHolder.story_comment_icon = (ImageView) convertView.findViewById(R.id.comment_icon);
                    storyViewHolder.dummy_comment_button = convertView.findViewById(R.id.dummy_comment_button);
                    LinearLayout.LayoutParams paramsStory3 = new LinearLayout.LayoutParams(screenWidth/12,screenWidth/12);
                    paramsStory3.setMargins((int) (5*one_dp),0,(int) (5*one_dp),0);
                    storyViewHolder.story_comment_icon.setLayoutParams(paramsStory3);
                    storyViewHolder.story_comment_count = (TextView) convertView.findViewById(R.id.comment_count);
                    storyViewHolder.story_share_icon = (ImageView) convertView.findViewById(R.id.share_icon);
                    storyViewHolder.story_more_icon = (ImageView) convertView.findViewById(R.id.more_icon);
                    storyViewHolder.story_share_icon.setLayoutParams(paramsStory3);
                    storyViewHolder.story_title = (TextView) convertView.findViewById(R.id.story_title);
                    storyViewHolder.story_red_dot_button = (ReddotButton) convertView.findViewById(R.id.red_dot_button);
                    storyViewHolder.story_red_dot_extend_button = convertView.findViewById(R.id.red_dot_extend_button);
                    storyViewHolder.story_red_dot_scrollview = (LinearLayout) convertView.findViewById(R.id.red_dot_scrollview);
                    storyViewHolder.story_red_dot_section  = (RelativeLayout) convertView.findViewById(R.id.red_dot_section);
                    storyViewHolder.story_red_dot_title  = (TextView) convertView.findViewById(R.id.red_dot_title);
                    storyViewHolder.story_comments_section  = (RelativeLayout) convertView.findViewById(R.id.comments_section);
                    storyViewHolder.story_comments_scrollview  = (LinearLayout) convertView.findViewById(R.id.comments_scrollview);
                    storyViewHolder.story_comments_title  = (TextView) convertView.findViewById(R.id.comments_title);
                    storyViewHolder.story_comments_edittext  = (EditText) convertView.findViewById(R.id.comments_edittext);
                    storyViewHolder.story_comments_post_button = (Button) convertView.findViewById(R.id.comments_post_button);
                    storyViewHolder.story_red_dot_comments_section  = (RelativeLayout) convertView.findViewById(R.id.red_dot_comments_section);
                    storyViewHolder.story_red_dot_see_all = (TextView) convertView.findViewById(R.id.red_dot_see_all);
                    storyViewHolder.story_comments_see_all = (TextView) convertView.findViewById(R.id.comments_see_all);
                    storyViewHolder.story_left_bottom_icons = (LinearLayout) convertView.findViewById(R.id.left_bottom_icons);
                    convertView.setTag(storyViewHolder);
                } else {
                    storyViewHolder = (StoryViewHolder) convertView.getTag();
                }
                // Story rows follow the same pattern as collectables but add the title and cover
                // overlay to the faded views.
                updateViewHolder(storyViewHolder, f);
                break;

            // The placeholder is inflated fresh every time, with any convertView ignored. Because
            // this type is excluded from recycling, there is nothing to reuse.
            case TYPE_UNKNOWN:
                Log.d(TAG, "Unknown type "+position);
                convertView = mInflater.inflate(R.layout.newsfeed_not_implemented, null);
                break;

            // getItemViewType returns only the values handled above, so this branch returns
            // convertView unchanged.
            default:
                break;
        }
        return convertView;
    }

    /**
     * Binds an exhibition row from the Exhibition cached under f.targetId. A missing cache entry
     * leaves the row's views as they were last bound. Every step runs inside one try, so an
     * exception such as a bad colour string or a null date stops the binding partway and is only
     * logged. Besides the content, it rebuilds the red-dot strip, reattaches all listeners,
     * restores the expanded-section layout from the Feed flags, and applies the scroll-fade state.
     */
    private void updateViewHolder(final ExhibitionViewHolder holder, final Feed f) {
        try {
            // The cast assumes the cache holds an Exhibition under this id. Any other type throws
            // ClassCastException, which the catch at the end logs.
            Exhibition e = (Exhibition) ApiManager.getInstance(mActivity).getObjectForKey(f.targetId);
            if (e != null) {
                final String photoUrl = e.getTargetImageURL();
                final String coverVideo = e.coverVideoURL;
                final ArrayList<User> viewers;
                if (e.viewers == null)
                    viewers = new ArrayList<User>();
                else {
                    // The viewers are copied before Collections.reverse so that reversing for
                    // display does not reorder the model's own list.
                    viewers = new ArrayList<User>(e.viewers);
                }
                // Reversal shows the last-listed viewers first. For viewers [A, B, C, D] the slots
                // become viewer1 = D, viewer2 = C, viewer3 = B.
                Collections.reverse(viewers);
                final String ownerName = e.owner.displayName;
                if (e.coverImage != null) {
                    String dominant = e.coverImage.dominant;
                    // Background colour from the image's dominant value. Null or the literal text
                    // "null" gives a fixed dark grey, and an empty string leaves the previous
                    // background in place. Any other value is read as hex after a leading '#', so
                    // "336699" becomes #336699. parseColor throws on malformed text, which aborts
                    // the binding.
                    if (dominant == null || !dominant.isEmpty())
                        if (dominant == null || dominant.equals("null")) {
                            holder.exhibition_image.setBackgroundColor(Color.rgb(20, 20, 20));
                            holder.exhibition_red_dot_section.setBackgroundColor(Color.rgb(20, 20, 20));
                            holder.exhibition_comments_section.setBackgroundColor(Color.rgb(20, 20, 20));
                        }
                        else {
                            holder.exhibition_image.setBackgroundColor(Color.parseColor("#"+dominant));
                            holder.exhibition_red_dot_section.setBackgroundColor(Color.parseColor("#"+dominant));
                            holder.exhibition_comments_section.setBackgroundColor(Color.parseColor("#"+dominant));
                        }
                }
                int redDotUserCount = 0;
                // reddotUsers is read only when reddotCount is non-zero. The number of avatar rows
                // built below is the list's size, not reddotCount, so the two can differ.
                int redDotCount = e.reddotCount;
                if (redDotCount != 0)
                    redDotUserCount = e.reddotUsers.size();

                // createdAt, startAt and endAt must all be set, because getTime on a null date
                // throws and ends the binding.
                final long timeCreated = e.createdAt.getTime();
                long timeStarted = e.startAt.getTime();
                long timeEnded = e.endAt.getTime();
                boolean isVernissage = e.isVernissage;

                holder.exhibition_image.setResizeImageURLWithScreenOption(photoUrl, CoboDrawee.SIZE_HALF_SCREEN);
                holder.exhibition_poster_image.setUser(e.owner);
                // The poster line is two lines joined with a newline: the formatted "posted by"
                // owner name, then a relative age built from the creation time.
                holder.exhibition_poster_text.setText(String.format(mActivity.getString(R.string.posted_by), ownerName) + "\n" + TimeCalculation.timeDifferenceFromNow(mActivity, timeCreated,true));
                holder.exhibition_poster_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoadingScreen.getInstance(mActivity).show(mActivity);
                        AppFlowController.openProfilePage(mActivity, e.owner);
                    }
                });
                holder.exhibition_comment_count.setText(""+e.commentCount);
                // The button is initialised again further down with a callback attached. This
                // first call passes none.
                holder.exhibition_red_dot_button.initButton(mActivity, e);
                holder.exhibition_title.setText(e.title);
                // For non-vernissage exhibitions the text depends on time. A start time still
                // ahead shows a countdown to the start; an end already past shows closed;
                // otherwise it counts down to closing. For example, started yesterday and ending
                // tomorrow gives the closing countdown.
                if (!isVernissage) {
                    holder.exhibition_timer_image.setImageResource(R.drawable.clock_white);
                    if (TimeCalculation.inFuture(timeStarted))
                        holder.exhibition_timer_text.setText(String.format(mActivity.getString(R.string.start), TimeCalculation.timeDifferenceFromNow(mActivity, timeStarted, true)));
                    else if (!TimeCalculation.inFuture(timeEnded))
                        holder.exhibition_timer_text.setText(R.string.closed);
                    else
                        holder.exhibition_timer_text.setText(String.format(mActivity.getString(R.string.closing), TimeCalculation.timeDifferenceFromNow(mActivity, timeEnded, true)));
                }
                else
                {
                    holder.exhibition_timer_image.setImageResource(R.drawable.vernissage_black);
                    // The vernissage icon is tinted white with SRC_ATOP so that it matches the
                    // white clock used for other exhibitions.
                    holder.exhibition_timer_image.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    holder.exhibition_timer_text.setText(R.string.Vernissage);

                }

                // Each slot is shown only when enough viewers exist. INVISIBLE, not GONE, keeps
                // the slots at fixed positions, so two viewers leave the third space empty.
                if (viewers.size() >= 1) {
                    holder.exhibition_past_viewer1.setVisibility(View.VISIBLE);
                    holder.exhibition_past_viewer1.setUser(viewers.get(0));
                } else {
                    holder.exhibition_past_viewer1.setVisibility(View.INVISIBLE);
                }
                if (viewers.size() >= 2) {
                    holder.exhibition_past_viewer2.setVisibility(View.VISIBLE);
                    holder.exhibition_past_viewer2.setUser(viewers.get(1));
                } else {
                    holder.exhibition_past_viewer2.setVisibility(View.INVISIBLE);
                }
                if (viewers.size() >= 3) {
                    holder.exhibition_past_viewer3.setVisibility(View.VISIBLE);
                    holder.exhibition_past_viewer3.setUser(viewers.get(2));
                } else {
                    holder.exhibition_past_viewer3.setVisibility(View.INVISIBLE);
                }
                // The attended text counts views beyond the three avatar slots. A viewCount of 10
                // passes 7 to the format string, and 3 or fewer clears the text.
                if (e.viewCount > 3) {
                    int d = e.viewCount - 3;
                    holder.exhibition_attended_text.setText(String.format(mActivity.getString(R.string.attended), d));
                } else
                    holder.exhibition_attended_text.setText("");

                Log.d(TAG,"Cover Video URL "+coverVideo);
                // A non-empty cover video URL shows the looping, centre-cropped video over the
                // image area. Otherwise the video view is GONE so that the still image is visible.
                if (coverVideo != null && coverVideo.length() > 0) {
                    holder.exhibition_video_view.setVisibility(View.VISIBLE);
                    holder.exhibition_video_view.setScaleType(CoboNewsfeedVideoTextureView.ScaleType.CENTER_CROP);
                    holder.exhibition_video_view.setLooping(true);
                    holder.exhibition_video_view.setDataSource(coverVideo);
                }
                else {
                    holder.exhibition_video_view.setVisibility(View.GONE);
                }

                // Final copies of the holder views are taken for the anonymous listeners below,
                // which run long after this bind returns.
                final RelativeLayout red_dot_section = holder.exhibition_red_dot_section;
                final View red_dot_extend_button = holder.exhibition_red_dot_extend_button;
                final RelativeLayout comments_section = holder.exhibition_comments_section;
                final RelativeLayout red_dot_comments_section = holder.exhibition_red_dot_comments_section;
                final EditText comments_edittext = holder.exhibition_comments_edittext;
                final TextView exhibition_comment_count = holder.exhibition_comment_count;
                final TextView exhibition_comments_title = holder.exhibition_comments_title;

                // Restores the red-dot and comment sections from the Feed's two flags. When both
                // are collapsed, both sections are INVISIBLE and the container has no BELOW rule.
                // In each expanded state the container sits below main_view and a section not
                // expanded is GONE. Fresh params are built every time, so offsets left by an
                // earlier animation are discarded.
                if (!f.redDotSectionExpanded && !f.commentsSectionExpanded) {
                    holder.exhibition_comments_section.setVisibility(View.INVISIBLE);
                    holder.exhibition_red_dot_section.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    holder.exhibition_red_dot_comments_section.setLayoutParams(params);
                }
                else if (f.redDotSectionExpanded && f.commentsSectionExpanded) {
                    holder.exhibition_comments_section.setVisibility(View.VISIBLE);
                    holder.exhibition_red_dot_section.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.BELOW, R.id.main_view);
                    holder.exhibition_red_dot_comments_section.setLayoutParams(params);
                }
                else if (f.redDotSectionExpanded && !f.commentsSectionExpanded){
                    holder.exhibition_comments_section.setVisibility(View.GONE);
                    holder.exhibition_red_dot_section.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.BELOW, R.id.main_view);
                    holder.exhibition_red_dot_comments_section.setLayoutParams(params);
                }
                else if (f.commentsSectionExpanded && !f.redDotSectionExpanded){
                    holder.exhibition_comments_section.setVisibility(View.VISIBLE);
                    holder.exhibition_red_dot_section.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.BELOW, R.id.main_view);
                    holder.exhibition_red_dot_comments_section.setLayoutParams(params);
                }

                // Reddoting marks the extend button clickable and, if the red-dot section was
                // collapsed, slides it in and records the expansion on the Feed. Unreddoting
                // collapses it only once reddotCount reaches zero. notifyDataSetChanged runs first
                // so that counts and titles are refreshed by a rebind.
                holder.exhibition_red_dot_button.initButton(mActivity,e,new ReddotButton.ReddotBtnCallback() {
                    @Override
                    public void onReddoted() {
                        NewsfeedAdapter.this.notifyDataSetChanged();
                        red_dot_extend_button.setClickable(true);
                        if (!f.redDotSectionExpanded) {
                            if (comments_section.getVisibility() == View.VISIBLE) {
                                red_dot_section.setVisibility(View.VISIBLE);
                                // When comments are already visible, only the red-dot section's
                                // height is animated in, so the comments slide down by that amount
                                // instead of the whole container moving.
                                expandViewAnimation(red_dot_comments_section, red_dot_section, R.id.main_view);
                            }
                            else {
                                red_dot_section.setVisibility(View.VISIBLE);
                                comments_section.setVisibility(View.GONE);
                                red_dot_comments_section.requestLayout();
                                expandViewAnimation(red_dot_comments_section, R.id.main_view);
                            }
                            f.redDotSectionExpanded = true;
                        }
                    }

                    @Override
                    public void onUnReddoted() {
                        NewsfeedAdapter.this.notifyDataSetChanged();
                        // Only the last removal, when reddotCount is 0, collapses the section.
                        // With other red-dotters remaining, the section stays open.
                        if(e.reddotCount==0) {
                            red_dot_extend_button.setClickable(false);
                            if (red_dot_section.getVisibility() == View.VISIBLE) {
                                if (comments_section.getVisibility() == View.VISIBLE)
                                    shrinkViewAnimation_variation1(red_dot_comments_section, red_dot_section);
                                else
                                    shrinkViewAnimation(red_dot_comments_section, red_dot_section);
                                f.redDotSectionExpanded = false;
                            }
                        }
                    }
                });

                // The plural string is used for 2 or more users. Zero and one use the singular
                // string, so no red-dotters renders the singular form with 0.
                if (redDotUserCount > 1)
                    holder.exhibition_red_dot_title.setText(String.format(mActivity.getString(R.string.red_dotters), redDotUserCount));
                else
                    holder.exhibition_red_dot_title.setText(String.format(mActivity.getString(R.string.red_dotter), redDotUserCount));


                // A recycled row still holds the avatar rows of its previous item, so they are
                // removed before rebuilding.
                holder.exhibition_red_dot_scrollview.removeAllViews();
                // One inflated row per red-dot user, each with an avatar a sixth of the screen
                // wide and a name label of the same width. For 4 users at 1080 px, that adds four
                // 180 px columns.
                for (int i = 0; i<redDotUserCount;i++){
                    final View redDotItemView = mInflater.inflate(R.layout.newsfeed_reddot_row_item,null);
                    CoboAvatarImageView caiv = (CoboAvatarImageView) redDotItemView.findViewById(R.id.red_dot_imageview);
                    LinearLayout.LayoutParams paramsCAIV = new LinearLayout.LayoutParams(screenWidth/6,screenWidth/6);
                    caiv.setLayoutParams(paramsCAIV);
                    caiv.setUser(e.reddotUsers.get(i));
                    LinearLayout.LayoutParams paramsRdun = new LinearLayout.LayoutParams(screenWidth/6, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView rdun = (TextView) redDotItemView.findViewById(R.id.red_dot_user_name);
                    rdun.setLayoutParams(paramsRdun);
                    rdun.setText(e.reddotUsers.get(i).displayName);
                    holder.exhibition_red_dot_scrollview.addView(redDotItemView);
                }

                // Toggles the red-dot section. A visible section is collapsed, using the variant
                // that keeps the comments when they are showing, and a hidden one is expanded,
                // matching the onReddoted paths. The Feed flag records the new state for later
                // rebinds.
                holder.exhibition_red_dot_extend_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewsfeedAdapter.this.notifyDataSetChanged();
                        Log.d(TAG,"height of red dot section: "+red_dot_section.getHeight());
                        Log.d(TAG,"measured height of red dot section: "+red_dot_section.getMeasuredHeight());
                        int heightOfView = red_dot_section.getHeight();
                        if (red_dot_section.getVisibility() == View.VISIBLE) {
                            if (comments_section.getVisibility() == View.VISIBLE)
                                shrinkViewAnimation_variation1(red_dot_comments_section, red_dot_section);
                            else
                                shrinkViewAnimation(red_dot_comments_section, red_dot_section);
                            f.redDotSectionExpanded = false;
                        }
                        else {
                            if (comments_section.getVisibility() == View.VISIBLE) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) red_dot_comments_section.getLayoutParams();
                                red_dot_section.setVisibility(View.VISIBLE);
                                expandViewAnimation(red_dot_comments_section, red_dot_section, R.id.main_view);

                            }
                            else {
                                red_dot_section.setVisibility(View.VISIBLE);
                                comments_section.setVisibility(View.GONE);
                                red_dot_comments_section.requestLayout();
                                expandViewAnimation(red_dot_comments_section, R.id.main_view);
                            }
                            f.redDotSectionExpanded = true;
                        }
                    }
                });

                // The extend toggle responds only when there are red-dot users to list.
                if (redDotUserCount == 0)
                    holder.exhibition_red_dot_extend_button.setClickable(false);
                else
                    holder.exhibition_red_dot_extend_button.setClickable(true);


                // One listener object serves both the comment icon and the invisible dummy button,
                // so either opens the comment screen for this exhibition's id.
                final View.OnClickListener comment_click_listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, CommentViewActivity.class);
                        i.putExtra("id", e.id);
                        mActivity.startActivity(i);
                    }
                };

                holder.exhibition_comment_icon.setOnClickListener(comment_click_listener);
                holder.dummy_comment_button.setOnClickListener(comment_click_listener);

                // Comment Section
                holder.exhibition_comments_post_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty input is ignored, but whitespace-only text is still posted. The
                        // field is cleared and the keyboard hidden before the request returns, so
                        // the text is gone even if posting fails.
                        String comments = comments_edittext.getText().toString();
                        if (comments.equals("") || comments.isEmpty())
                            return;
                        else {
                            comments_edittext.setText("");
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(comments_edittext.getWindowToken(), 0);

                            // On success the new comment's id is read from the response and its
                            // object is fetched from the ApiManager cache, then placed first in
                            // comments and commentIds and counted. Only JSONException is caught
                            // here, so commentIds must already exist.
                            Api.getInstance().createComment(mActivity, e, comments, new Api.ApiCallback() {
                                @Override
                                public void onResultReturnJsonObject(JSONObject jsonObject) {
                                    try {
                                        String newCommentID = jsonObject.getString("id");
                                        Comment newComment = (Comment) ApiManager.getInstance(mActivity).getObjectForKey(newCommentID);
                                        if (e.comments == null)
                                            e.comments = new ArrayList<Comment>();
                                        e.comments.add(0,newComment);
                                        e.commentIds.add(0,newCommentID);
                                        e.commentCount++;
                                        NewsfeedAdapter.this.notifyDataSetChanged();
                                    } catch (JSONException exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });

                        }
                    }
                });

                // Logs focus changes only. Focus does not change the row's expanded state.
                holder.exhibition_comments_edittext.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus){
                            Log.d(TAG, "Gain Focus");
                        }else{
                            Log.d(TAG, "Lost Focus");
                        }
                    }
                });

                // The see-all link appears only when more than two comments exist. A count of 3
                // shows it and a count of 2 hides it.
                holder.exhibition_comments_see_all.setVisibility(e.commentCount > 2 ? View.VISIBLE : View.GONE);
                holder.exhibition_comments_see_all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity,CommentViewActivity.class);
                        i.putExtra("id", e.id);
                        mActivity.startActivity(i);
                    }
                });

                holder.exhibition_red_dot_see_all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, ReddotterListActivity.class);
                        intent.putExtra("id",e.id);
                        mActivity.startActivity(intent);
                    }
                });

                holder.exhibition_main_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, ExhibitionViewActivity.class);
                        intent.putExtra("id", e.id);
                        mActivity.startActivity(intent);
                    }
                });

                holder.exhibition_more_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // moreAction builds and shows the report menu for this exhibition.
                        moreAction(e);
                    }
                });

                // OnSingleClickListener is used for sharing, and shareAction formats the title and
                // URL for the share sheet.
                holder.exhibition_share_icon.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        shareAction(e);
                    }
                });

                // Applies the scroll-fade state set by osl. With appearing set, the overlays fade
                // to opaque over 1000 ms from their current alpha. Disappearing cancels any
                // running fade and hides them, scrolling alone hides them, and with no flag set
                // they are opaque. The animator is kept on f.va so that a later bind can cancel
                // it.
                if (f.scrollingAppearingAnimationTriggered) {
                    // The start value is the icons' current alpha, so a row already at 1 does not
                    // flicker. A row at 0 after a touch scroll ramps smoothly from 0 to 1.
                    f.va = ValueAnimator.ofFloat(holder.exhibition_left_bottom_icons.getAlpha(), 1);
                    f.va.setDuration(1000);
                    f.va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            holder.exhibition_left_bottom_icons.setAlpha(value);
                            holder.exhibition_feed_shadow.setAlpha(value);
                            holder.exhibition_feed_cover.setAlpha(value);
                            holder.exhibition_title.setAlpha(value);
                            holder.exhibition_left_top_icons.setAlpha(value);
                            holder.exhibition_right_top_icons.setAlpha(value);
                        }
                    });
                    // The end listener forces every overlay to 1, so the overlays are fully opaque
                    // even though the update listener may last have set a value short of 1.
                    f.va.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            holder.exhibition_feed_shadow.setAlpha(1f);
                            holder.exhibition_left_bottom_icons.setAlpha(1f);
                            holder.exhibition_feed_cover.setAlpha(1f);
                            holder.exhibition_title.setAlpha(1f);
                            holder.exhibition_left_top_icons.setAlpha(1f);
                            holder.exhibition_right_top_icons.setAlpha(1f);
                        }
                    });
                    f.va.start();
                }
                else if (f.scrollingDisappearingAnimationTriggered) {
                    // Cancelling the animator stored on the Feed stops a fade-in started by an
                    // earlier idle state from raising alpha again while the user scrolls.
                    if (f.va != null) {
                        f.va.cancel();
                        f.va = null;
                    }
                    holder.exhibition_feed_shadow.setAlpha(0);
                    holder.exhibition_feed_cover.setAlpha(0);
                    holder.exhibition_left_bottom_icons.setAlpha(0);
                    holder.exhibition_title.setAlpha(0);
                    holder.exhibition_left_top_icons.setAlpha(0);
                    holder.exhibition_right_top_icons.setAlpha(0);
                }
                else if (f.scrollingInAction){
                    holder.exhibition_feed_shadow.setAlpha(0);
                    holder.exhibition_feed_cover.setAlpha(0);
                    holder.exhibition_left_bottom_icons.setAlpha(0);
                    holder.exhibition_title.setAlpha(0);
                    holder.exhibition_left_top_icons.setAlpha(0);
                    holder.exhibition_right_top_icons.setAlpha(0);
                }
                else {
                    holder.exhibition_feed_shadow.setAlpha(1.0f);
                    holder.exhibition_feed_cover.setAlpha(1f);
                    holder.exhibition_left_bottom_icons.setAlpha(1);
                    holder.exhibition_title.setAlpha(1f);
                    holder.exhibition_left_top_icons.setAlpha(1);
                    holder.exhibition_right_top_icons.setAlpha(1);
                }
            }
        } catch (Exception ignored) {
            // Failures are logged with the row type, and the row keeps whatever its views held
            // before binding failed.
            Log.e(TAG, "Failed to bind exhibition row", ignored);
        }
    }

    /**
     * Binds a pending upload from the local UploadUnit, which is the Feed itself: the local photo
     * bitmap plus the current user as poster. Cancel and retry controls appear only while
     * u.uploading is false. Retry and the first-bind start share the completion steps: tell
     * UploadManager the unit is done, record an analytics event, and refresh the collectables
     * screen.
     */
    private void updateViewHolder(final CollectableUploadViewHolder holder, final Feed f) {
        try {
            final UploadUnit u = (UploadUnit) f;
            holder.collectable_image.setImageBitmap(u.photo);

            final User me = CurrentUserHelper.getInstance().getCurrentUser();
            holder.collectable_poster_text.setText(me.displayName);
            holder.collectable_poster_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoadingScreen.getInstance(mActivity).show(mActivity);
                    AppFlowController.openProfilePage(mActivity, me);
                }
            });
            holder.collectable_poster_image.setUser(me);

            // While the upload is running the controls are hidden. After it stops they show so the
            // user can retry or discard.
            if (!u.uploading) {
                holder.cancelUpload.setVisibility(View.VISIBLE);
                holder.reupload.setVisibility(View.VISIBLE);

            }else {
                holder.cancelUpload.setVisibility(View.GONE);
                holder.reupload.setVisibility(View.GONE);
            }
            // The uploading check makes repeated taps start only one upload. Setting the flag and
            // hiding the controls before startUpload keeps a rebind during the upload from showing
            // them again.
            holder.reupload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!u.uploading) {
                        u.uploading = true;
                        holder.cancelUpload.setVisibility(View.GONE);
                        holder.reupload.setVisibility(View.GONE);
                        u.startUpload(mActivity, new ApiManager.CompletionHandler() {
                            @Override
                            public void holdDataObjects() {
                                UploadManager.getInstance().uploaded(u);
                                GoogleQA.getInstance().recordEvent("Upload Collectable", "upload", "Success");
                                HomeTabbedActivity.refreshCollectable();
                            }
                        });
                    }
                }
            });

            // notStarted marks a unit that has not been started. The first bind starts it and
            // clears the flag, so later rebinds do not start it again.
            if(u.notStarted && !u.uploading) {
                u.uploading = true;
                u.notStarted = false;

                holder.cancelUpload.setVisibility(View.GONE);
                holder.reupload.setVisibility(View.GONE);


                // The completion handler here matches the retry path but also calls
                // HomeTabbedActivity.getInstance() before the refresh.
                u.startUpload(mActivity, new ApiManager.CompletionHandler() {
                    @Override
                    public void holdDataObjects() {
                        UploadManager.getInstance().uploaded(u);
                        GoogleQA.getInstance().recordEvent("Upload Collectable", "upload", "Success");
                        HomeTabbedActivity.getInstance();
                        HomeTabbedActivity.refreshCollectable();
                    }
                });
            }

            // Cancel removes the unit from UploadManager through uploaded, drops it from the
            // shared feed list and redraws. List removal uses equals, so it targets this same
            // UploadUnit object.
            holder.cancelUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UploadManager.getInstance().uploaded(u);
                    mFeeds.remove(u);
                    NewsfeedAdapter.this.notifyDataSetChanged();
                }
            });

            // An empty listener still makes the cover clickable, so taps on the progress cover are
            // consumed and do not pass to views beneath it.
            holder.collectable_cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        } catch (Exception ignored) {

        }
    }

    /**
     * Binds a collectable row from the cached Collectable. The flow matches the exhibition binder:
     * dominant colour, poster, the expanded-section layout from the Feed flags, red-dot strip,
     * comment posting, navigation and scroll fade. Only the shadow and bottom icons fade here. A
     * missing cache entry throws at the first field access, and the catch logs it without binding
     * the row.
     */
    private void updateViewHolder(final CollectableViewHolder holder, final Feed f){
        try {
            final Collectable c = (Collectable) ApiManager.getInstance(mActivity).getObjectForKey(f.targetId);
            String photoUrl = c.getTargetImageURL();
            String ownerName = c.owner.displayName;
            int redDotUserCount = 0;
            int redDotCount = c.reddotCount;
            if (redDotCount != 0)
                redDotUserCount = c.reddotUsers.size();
            final long timeCreated = c.createdAt.getTime();
            // getPhoto supplies the dominant colour. The colour rules are those used for
            // exhibitions: null or "null" gives dark grey, empty keeps the old background, and any
            // other value is read as hex.
            if (c.getPhoto() != null) {
                String dominant = c.getPhoto().dominant;
                if (dominant == null || !dominant.isEmpty())
                    if (dominant == null || dominant.equals("null")) {
                        holder.collectable_image.setBackgroundColor(Color.rgb(20, 20, 20));
                        holder.collectable_red_dot_section.setBackgroundColor(Color.rgb(20, 20, 20));
                        holder.collectable_comments_section.setBackgroundColor(Color.rgb(20, 20, 20));
                    }
                    else {
                        holder.collectable_image.setBackgroundColor(Color.parseColor("#"+dominant));
                        holder.collectable_red_dot_section.setBackgroundColor(Color.parseColor("#"+dominant));
                        holder.collectable_comments_section.setBackgroundColor(Color.parseColor("#"+dominant));
                    }
            }

            // The photo is requested at the half-screen size option even though the view spans the
            // full width.
            holder.collectable_image.setResizeImageURLWithScreenOption(photoUrl, CoboDrawee.SIZE_HALF_SCREEN);
            holder.collectable_poster_image.setUser(c.owner);
            holder.collectable_poster_text.setText(String.format(mActivity.getString(R.string.posted_by),ownerName) + "\n" + TimeCalculation.timeDifferenceFromNow(mActivity, timeCreated,true));
            holder.collectable_comment_count.setText(""+c.commentCount);

            holder.collectable_poster_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoadingScreen.getInstance(mActivity).show(mActivity);
                    AppFlowController.openProfilePage(mActivity, c.owner);
                }
            });

            final RelativeLayout red_dot_section = holder.collectable_red_dot_section;
            final View red_dot_extend_button = holder.collectable_red_dot_extend_button;
            final RelativeLayout comments_section = holder.collectable_comments_section;
            final RelativeLayout red_dot_comments_section = holder.collectable_red_dot_comments_section;
            final EditText comments_edittext = holder.collectable_comments_edittext;
            final TextView collectable_comment_count = holder.collectable_comment_count;
            final TextView collectable_comments_title = holder.collectable_comments_title;


            // Restores the layout from the two Feed flags, as for exhibitions, because a recycled
            // row may carry the other item's expanded layout.
            if (!f.redDotSectionExpanded && !f.commentsSectionExpanded) {
                holder.collectable_comments_section.setVisibility(View.INVISIBLE);
                holder.collectable_red_dot_section.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                holder.collectable_red_dot_comments_section.setLayoutParams(params);
            }
            else if (f.redDotSectionExpanded && f.commentsSectionExpanded) {
                holder.collectable_comments_section.setVisibility(View.VISIBLE);
                holder.collectable_red_dot_section.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.main_view);
                holder.collectable_red_dot_comments_section.setLayoutParams(params);
            }
            else if (f.redDotSectionExpanded && !f.commentsSectionExpanded){
                holder.collectable_comments_section.setVisibility(View.GONE);
                holder.collectable_red_dot_section.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.main_view);
                holder.collectable_red_dot_comments_section.setLayoutParams(params);
            }
            else if (f.commentsSectionExpanded && !f.redDotSectionExpanded){
                holder.collectable_comments_section.setVisibility(View.VISIBLE);
                holder.collectable_red_dot_section.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.main_view);
                holder.collectable_red_dot_comments_section.setLayoutParams(params);
            }

            // The red-dot button callback keeps the section in step with reddoting. Reddoting
            // expands it if it is collapsed, and removing the last red dot collapses it. Both
            // paths refresh the list first.
            holder.collectable_red_dot_button.initButton(mActivity, c, new ReddotButton.ReddotBtnCallback() {
                @Override
                public void onReddoted() {
                    NewsfeedAdapter.this.notifyDataSetChanged();
                    red_dot_extend_button.setClickable(true);
                    if (!f.redDotSectionExpanded) {
                        if (comments_section.getVisibility() == View.VISIBLE) {
                            red_dot_section.setVisibility(View.VISIBLE);
                            expandViewAnimation(red_dot_comments_section, red_dot_section, R.id.main_view);
                        }
                        else {
                            red_dot_section.setVisibility(View.VISIBLE);
                            comments_section.setVisibility(View.GONE);
                            red_dot_comments_section.requestLayout();
                            expandViewAnimation(red_dot_comments_section, R.id.main_view);
                        }
                        f.redDotSectionExpanded = true;
                    }
                }

                @Override
                public void onUnReddoted() {
                    NewsfeedAdapter.this.notifyDataSetChanged();
                    if(c.reddotCount==0) {
                        red_dot_extend_button.setClickable(false);
                        if (red_dot_section.getVisibility() == View.VISIBLE) {
                            if (comments_section.getVisibility() == View.VISIBLE)
                                shrinkViewAnimation_variation1(red_dot_comments_section, red_dot_section);
                            else
                                shrinkViewAnimation(red_dot_comments_section, red_dot_section);
                            f.redDotSectionExpanded = false;
                        }
                    }
                }
            });

            if (redDotUserCount > 1)
                holder.collectable_red_dot_title.setText(String.format(mActivity.getString(R.string.red_dotters), redDotUserCount));
            else
                holder.collectable_red_dot_title.setText(String.format(mActivity.getString(R.string.red_dotter), redDotUserCount));


            holder.collectable_red_dot_scrollview.removeAllViews();
            // redDotUserCount is 0 when reddotCount is 0, so no rows are built and reddotUsers is
            // not read in that case.
            for (int i = 0; i<redDotUserCount;i++){
                final View redDotItemView = mInflater.inflate(R.layout.newsfeed_reddot_row_item, null);
                CoboAvatarImageView caiv = (CoboAvatarImageView) redDotItemView.findViewById(R.id.red_dot_imageview);
                LinearLayout.LayoutParams paramsCAIV = new LinearLayout.LayoutParams(screenWidth/6,screenWidth/6);
                caiv.setLayoutParams(paramsCAIV);
                caiv.setUser(c.reddotUsers.get(i));
                LinearLayout.LayoutParams paramsRdun = new LinearLayout.LayoutParams(screenWidth/6, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView rdun = (TextView) redDotItemView.findViewById(R.id.red_dot_user_name);
                rdun.setLayoutParams(paramsRdun);
                rdun.setText(c.reddotUsers.get(i).displayName);
                holder.collectable_red_dot_scrollview.addView(redDotItemView);

            }

            // Toggle for the red-dot section, with the same shrink and expand choices as the
            // reddot callbacks. The Feed flag is updated immediately, before the animation ends.
            holder.collectable_red_dot_extend_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewsfeedAdapter.this.notifyDataSetChanged();
                    int heightOfView = red_dot_section.getHeight();
                    if (red_dot_section.getVisibility() == View.VISIBLE) {
                        if (comments_section.getVisibility() == View.VISIBLE)
                            shrinkViewAnimation_variation1(red_dot_comments_section, red_dot_section);
                        else
                            shrinkViewAnimation(red_dot_comments_section, red_dot_section);
                        f.redDotSectionExpanded = false;
                    }
                    else {
                        if (comments_section.getVisibility() == View.VISIBLE) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) red_dot_comments_section.getLayoutParams();
                            red_dot_section.setVisibility(View.VISIBLE);
                            expandViewAnimation(red_dot_comments_section, red_dot_section, R.id.main_view);

                        }
                        else {
                            red_dot_section.setVisibility(View.VISIBLE);
                            comments_section.setVisibility(View.GONE);
                            red_dot_comments_section.requestLayout();
                            expandViewAnimation(red_dot_comments_section, R.id.main_view);
                        }
                        f.redDotSectionExpanded = true;
                    }
                }
            });
            if (redDotUserCount == 0)
                holder.collectable_red_dot_extend_button.setClickable(false);
            else
                holder.collectable_red_dot_extend_button.setClickable(true);


            final View.OnClickListener commentClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mActivity, CommentViewActivity.class);
                    i.putExtra("id", c.id);
                    mActivity.startActivity(i);
                }
            };

            holder.collectable_comment_icon.setOnClickListener(commentClickListener);
            holder.dummy_comment_button.setOnClickListener(commentClickListener);

            // Posting follows the exhibition flow: skip empty text, clear the field, hide the
            // keyboard, then on success prepend the cached Comment and bump commentCount before
            // redrawing.
            holder.collectable_comments_post_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String comments = comments_edittext.getText().toString();
                    if (comments.equals("") || comments.isEmpty())
                        return;
                    else {
                        comments_edittext.setText("");
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(comments_edittext.getWindowToken(), 0);

                        Api.getInstance().createComment(mActivity, c, comments, new Api.ApiCallback() {
                            @Override
                            public void onResultReturnJsonObject(JSONObject jsonObject) {
                                try {
                                    String newCommentID = jsonObject.getString("id");
                                    Comment newComment = (Comment) ApiManager.getInstance(mActivity).getObjectForKey(newCommentID);
                                    if (c.comments == null)
                                        c.comments = new ArrayList<Comment>();
                                    c.comments.add(0,newComment);
                                    c.commentIds.add(0,newCommentID);
                                    c.commentCount++;
                                    NewsfeedAdapter.this.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }
            });

            holder.collectable_comments_edittext.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        Log.d(TAG, "Gain Focus");
                    }else{
                        Log.d(TAG, "Lost Focus");
                    }
                }
            });

            holder.collectable_comments_see_all.setVisibility(c.commentCount > 2 ? View.VISIBLE : View.GONE);
            holder.collectable_comments_see_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mActivity,CommentViewActivity.class);
                    i.putExtra("id", c.id);
                    mActivity.startActivity(i);
                }
            });

            holder.collectable_red_dot_see_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ReddotterListActivity.class);
                    intent.putExtra("id",c.id);
                    mActivity.startActivity(intent);
                }
            });

            // Tapping the image area opens the collectable's detail screen, keyed by its id.
            holder.collectable_main_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, CollectableViewActivity.class);
                    intent.putExtra("id", c.id);
                    mActivity.startActivity(intent);
                }
            });

            holder.collectable_more_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreAction(c);
                }
            });

            holder.collectable_share_icon.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    shareAction(c);
                }
            });

            // The fade covers only the shadow and the bottom icon row. Collectable rows have no
            // title or cover overlay to animate.
            if (f.scrollingAppearingAnimationTriggered) {
                f.va = ValueAnimator.ofFloat(holder.collectable_left_bottom_icons.getAlpha(), 1);
                f.va.setDuration(1000);
                f.va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        holder.collectable_left_bottom_icons.setAlpha(value);
                        holder.collectable_feed_shadow.setAlpha(value);
                    }
                });
                f.va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        holder.collectable_feed_shadow.setAlpha(1f);
                        holder.collectable_left_bottom_icons.setAlpha(1f);

                    }
                });
                // The animator is started from inside getView, so each rebind while the appearing
                // flag is still set creates and starts a new animator on f.va.
                f.va.start();
            }
            else if (f.scrollingDisappearingAnimationTriggered) {
                if (f.va != null) {
                    f.va.cancel();
                    f.va = null;

                }
                holder.collectable_feed_shadow.setAlpha(0);
                holder.collectable_left_bottom_icons.setAlpha(0);
            }
            else if (f.scrollingInAction){
                holder.collectable_feed_shadow.setAlpha(0);
                holder.collectable_left_bottom_icons.setAlpha(0);
            }
            else {
                holder.collectable_feed_shadow.setAlpha(1.0f);
                holder.collectable_left_bottom_icons.setAlpha(1);
            }
        } catch (Exception ignored) {
            // Errors are logged with a row-specific message, and the row keeps its earlier
            // contents.
            Log.e(TAG, "Failed to bind collectable row", ignored);
        }
    }

    /**
     * Binds a story row from the cached Story. The sequence is the collectable one, with the story
     * title added and the title and dark cover joining the faded overlays. Exceptions are caught
     * at the end and logged at verbose level.
     */
    private void updateViewHolder(final StoryViewHolder holder, final Feed f) {
        try {
            final Story s = (Story) ApiManager.getInstance(mActivity).getObjectForKey(f.targetId);
            String photoUrl = s.getTargetImageURL();
            String ownerName = s.owner.displayName;
            if (s.coverImage != null) {
                String dominant = s.coverImage.dominant;
                // An empty dominant string skips the colour update and keeps the previous
                // background. "null" gives dark grey, and other values are read as hex, as for the
                // other binders.
                if (!dominant.isEmpty())
                    if (dominant == null || dominant.equals("null")) {
                        holder.story_image.setBackgroundColor(Color.rgb(20, 20, 20));
                        holder.story_red_dot_section.setBackgroundColor(Color.rgb(20, 20, 20));
                        holder.story_comments_section.setBackgroundColor(Color.rgb(20, 20, 20));
                    }
                    else {
                        holder.story_image.setBackgroundColor(Color.parseColor("#"+dominant));
                        holder.story_red_dot_section.setBackgroundColor(Color.parseColor("#"+dominant));
                        holder.story_comments_section.setBackgroundColor(Color.parseColor("#"+dominant));
                    }
            }

            int redDotUserCount = 0;
            int redDotCount = s.reddotCount;
            if (redDotCount != 0)
                redDotUserCount = s.reddotUsers.size();
            final long timeCreated = s.createdAt.getTime();

            holder.story_image.setResizeImageURLWithScreenOption(photoUrl, CoboDrawee.SIZE_HALF_SCREEN);
            holder.story_poster_image.setUser(s.owner);
            // Same two-line poster text: the formatted owner name, a newline, then the relative
            // age from createdAt.
            holder.story_poster_text.setText(String.format(mActivity.getString(R.string.posted_by), ownerName) + "\n" + TimeCalculation.timeDifferenceFromNow(mActivity, timeCreated, true));
            holder.story_poster_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoadingScreen.getInstance(mActivity).show(mActivity);
                    AppFlowController.openProfilePage(mActivity, s.owner);
                }
            });
            holder.story_comment_count.setText(""+s.commentCount);
            holder.story_title.setText(s.title);

            final RelativeLayout red_dot_section = holder.story_red_dot_section;
            final View red_dot_extend_button = holder.story_red_dot_extend_button;
            final RelativeLayout comments_section = holder.story_comments_section;
            final RelativeLayout red_dot_comments_section = holder.story_red_dot_comments_section;
            final EditText comments_edittext = holder.story_comments_edittext;
            final TextView story_comment_count = holder.story_comment_count;
            final TextView story_comments_title = holder.story_comments_title;

            // Section layout is restored from the Feed flags, so scrolling a story out and back
            // keeps its expanded or collapsed state.
            if (!f.redDotSectionExpanded && !f.commentsSectionExpanded) {
                holder.story_comments_section.setVisibility(View.INVISIBLE);
                holder.story_red_dot_section.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                holder.story_red_dot_comments_section.setLayoutParams(params);
            }
            else if (f.redDotSectionExpanded && f.commentsSectionExpanded) {
                holder.story_comments_section.setVisibility(View.VISIBLE);
                holder.story_red_dot_section.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.main_view);
                holder.story_red_dot_comments_section.setLayoutParams(params);
            }
            else if (f.redDotSectionExpanded && !f.commentsSectionExpanded){
                holder.story_comments_section.setVisibility(View.GONE);
                holder.story_red_dot_section.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.main_view);
                holder.story_red_dot_comments_section.setLayoutParams(params);
            }
            else if (f.commentsSectionExpanded && !f.redDotSectionExpanded){
                holder.story_comments_section.setVisibility(View.VISIBLE);
                holder.story_red_dot_section.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.main_view);
                holder.story_red_dot_comments_section.setLayoutParams(params);
            }

            // The red-dot callback behaves as for collectables. A first red dot opens the section
            // and clears of all red dots close it.
            holder.story_red_dot_button.initButton(mActivity,s,new ReddotButton.ReddotBtnCallback() {
                @Override
                public void onReddoted() {
                    NewsfeedAdapter.this.notifyDataSetChanged();
                    red_dot_extend_button.setClickable(true);
                    if (!f.redDotSectionExpanded) {
                        if (comments_section.getVisibility() == View.VISIBLE) {
                            red_dot_section.setVisibility(View.VISIBLE);
                            expandViewAnimation(red_dot_comments_section, red_dot_section, R.id.main_view);
                        }
                        else {
                            red_dot_section.setVisibility(View.VISIBLE);
                            comments_section.setVisibility(View.GONE);
                            red_dot_comments_section.requestLayout();
                            expandViewAnimation(red_dot_comments_section, R.id.main_view);
                        }
                        f.redDotSectionExpanded = true;
                    }
                }

                @Override
                public void onUnReddoted() {
                    NewsfeedAdapter.this.notifyDataSetChanged();
                    if(s.reddotCount==0){
                        red_dot_extend_button.setClickable(false);
                        if (red_dot_section.getVisibility() == View.VISIBLE) {
                            if (comments_section.getVisibility() == View.VISIBLE)
                                shrinkViewAnimation_variation1(red_dot_comments_section, red_dot_section);
                            else
                                shrinkViewAnimation(red_dot_comments_section, red_dot_section);
                            f.redDotSectionExpanded = false;
                        }
                    }

                }
            });

            if (redDotUserCount > 1)
                holder.story_red_dot_title.setText(String.format(mActivity.getString(R.string.red_dotters), redDotUserCount));
            else
                holder.story_red_dot_title.setText(String.format(mActivity.getString(R.string.red_dotter), redDotUserCount));

            holder.story_red_dot_scrollview.removeAllViews();
            for (int i = 0; i<redDotUserCount;i++){
                final View redDotItemView = mInflater.inflate(R.layout.newsfeed_reddot_row_item,null);
                CoboAvatarImageView caiv = (CoboAvatarImageView) redDotItemView.findViewById(R.id.red_dot_imageview);
                LinearLayout.LayoutParams paramsCAIV = new LinearLayout.LayoutParams(screenWidth/6,screenWidth/6);
                caiv.setLayoutParams(paramsCAIV);
                caiv.setUser(s.reddotUsers.get(i));
                LinearLayout.LayoutParams paramsRdun = new LinearLayout.LayoutParams(screenWidth/6, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView rdun = (TextView) redDotItemView.findViewById(R.id.red_dot_user_name);
                rdun.setLayoutParams(paramsRdun);
                rdun.setText(s.reddotUsers.get(i).displayName);
                holder.story_red_dot_scrollview.addView(redDotItemView);
            }

            // Toggles the red-dot section and logs its current and measured heights. Height is
            // read as laid out, so a section never laid out reports 0 and slides by nothing.
            holder.story_red_dot_extend_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewsfeedAdapter.this.notifyDataSetChanged();
                    Log.d(TAG,"height of red dot section: "+red_dot_section.getHeight());
                    Log.d(TAG,"measured height of red dot section: "+red_dot_section.getMeasuredHeight());
                    int heightOfView = red_dot_section.getHeight();
                    if (red_dot_section.getVisibility() == View.VISIBLE) {
                        if (comments_section.getVisibility() == View.VISIBLE)
                            shrinkViewAnimation_variation1(red_dot_comments_section, red_dot_section);
                        else
                            shrinkViewAnimation(red_dot_comments_section, red_dot_section);
                        f.redDotSectionExpanded = false;
                    }
                    else {

                        if (comments_section.getVisibility() == View.VISIBLE) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) red_dot_comments_section.getLayoutParams();
                            red_dot_section.setVisibility(View.VISIBLE);
                            expandViewAnimation(red_dot_comments_section, red_dot_section, R.id.main_view);

                        }
                        else {
                            red_dot_section.setVisibility(View.VISIBLE);
                            comments_section.setVisibility(View.GONE);
                            red_dot_comments_section.requestLayout();
                            expandViewAnimation(red_dot_comments_section, R.id.main_view);
                        }
                        f.redDotSectionExpanded = true;
                    }
                }
            });
            if (redDotUserCount == 0)
                holder.story_red_dot_extend_button.setClickable(false);
            else
                holder.story_red_dot_extend_button.setClickable(true);


            final View.OnClickListener comment_click_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mActivity, CommentViewActivity.class);
                    i.putExtra("id", s.id);
                    mActivity.startActivity(i);
                }
            };
            holder.dummy_comment_button.setOnClickListener(comment_click_listener);
            holder.story_comment_icon.setOnClickListener(comment_click_listener);

            // Comment Section
            holder.story_comments_post_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String comments = comments_edittext.getText().toString();
                    if (comments.equals("") || comments.isEmpty())
                        return;
                    else {
                        comments_edittext.setText("");
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(comments_edittext.getWindowToken(), 0);

                        // The new comment is prepended to the story's model lists, so a rebind
                        // shows the updated count without refetching the story.
                        Api.getInstance().createComment(mActivity, s, comments, new Api.ApiCallback() {
                            @Override
                            public void onResultReturnJsonObject(JSONObject jsonObject) {
                                try {
                                    String newCommentID = jsonObject.getString("id");
                                    Comment newComment = (Comment) ApiManager.getInstance(mActivity).getObjectForKey(newCommentID);
                                    if (s.comments == null)
                                        s.comments = new ArrayList<Comment>();
                                    s.comments.add(0,newComment);
                                    s.commentIds.add(0,newCommentID);
                                    s.commentCount++;
                                    NewsfeedAdapter.this.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }
            });

            holder.story_comments_edittext.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        Log.d(TAG, "Gain Focus");
                    }else{
                        Log.d(TAG, "Lost Focus");
                    }
                }
            });

            holder.story_comments_see_all.setVisibility(s.commentCount > 2 ? View.VISIBLE : View.GONE);
            holder.story_comments_see_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mActivity,CommentViewActivity.class);
                    i.putExtra("id", s.id);
                    mActivity.startActivity(i);
                }
            });

            holder.story_red_dot_see_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ReddotterListActivity.class);
                    intent.putExtra("id",s.id);
                    mActivity.startActivity(intent);
                }
            });

            holder.story_main_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, StoryViewActivity.class);
                    intent.putExtra("id", s.id);
                    mActivity.startActivity(intent);
                }
            });

            holder.story_more_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreAction(s);
                }
            });

            holder.story_share_icon.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    shareAction(s);
                }
            });

            // The appearing fade includes the title and cover, so the whole overlay returns
            // together after scrolling stops.
            if (f.scrollingAppearingAnimationTriggered) {
                f.va = ValueAnimator.ofFloat(holder.story_left_bottom_icons.getAlpha(), 1);
                f.va.setDuration(1000);
                f.va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        holder.story_left_bottom_icons.setAlpha(value);
                        holder.story_cover.setAlpha(value);
                        holder.story_feed_shadow.setAlpha(value);
                        holder.story_title.setAlpha(value);
                    }
                });
                f.va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        holder.story_cover.setAlpha(1f);
                        holder.story_feed_shadow.setAlpha(1.0f);
                        holder.story_left_bottom_icons.setAlpha(1f);
                        holder.story_title.setAlpha(1f);
                    }
                });
                f.va.start();
            }
            else if (f.scrollingDisappearingAnimationTriggered) {
                if (f.va != null) {
                    f.va.cancel();
                    f.va = null;
                }
                // When the scroll starts, the stored animator is cancelled first and the overlays
                // are then set to 0, so a half-finished fade cannot override the hide.
                holder.story_feed_shadow.setAlpha(0);
                holder.story_cover.setAlpha(0);
                holder.story_left_bottom_icons.setAlpha(0);
                holder.story_title.setAlpha(0);
            }
            else if (f.scrollingInAction){
                holder.story_feed_shadow.setAlpha(0);
                holder.story_left_bottom_icons.setAlpha(0);
                holder.story_cover.setAlpha(0);
                holder.story_title.setAlpha(0);
            }
            else {
                holder.story_feed_shadow.setAlpha(1.0f);
                holder.story_left_bottom_icons.setAlpha(1.0f);
                holder.story_cover.setAlpha(1.0f);
                holder.story_title.setAlpha(1f);
            }
        } catch (Exception e) {
            Log.v("", e.toString());
        }
    }

    /**
     * Uses f.targetObject directly rather than the cache. The target image is loaded before the
     * text is set. A missing target is logged with its id and type.
     */
    private void updateViewHolder(final CommentViewHolder holder, final Feed f) {
        // targetObject is captured as final for the click listener, which opens the matching
        // detail screen.
        final BaseModel.ActivityTarget targetObject = f.targetObject;
        // A Feed without a target object is logged and left unbound, so a recycled view shows its
        // previous item in that case.
        if (targetObject == null) {
            Log.e(TAG, "TargetObject ID: + " + f.targetId);
            Log.d(TAG, "TargetObject Type: " + f.targetType);
            return;
        }
        String targetImageUrl = targetObject.getTargetImageURL();
        String dominant = "";
        // The target thumbnail is requested with -1 as the size argument of
        // SquareNetworkImageView.setResizedImageURL.
        holder.comment_target_image.setResizedImageURL(targetImageUrl, -1);
        // The dominant colour source depends on targetType: a Collectable's photo, or the cover
        // image of a Story or Exhibition. Each cast runs only after its targetType test, so a
        // mismatched type fails only when targetType and the object's class disagree.
        if (f.targetType.equals("Collectable") && ((Collectable) f.targetObject).getPhoto() != null)
            dominant = ((Collectable) f.targetObject).getPhoto().dominant;
        if (f.targetType.equals("Story") && ((Story)f.targetObject).coverImage != null)
            dominant = ((Story)f.targetObject).coverImage.dominant;
        if (f.targetType.equals("Exhibition") && ((Exhibition)f.targetObject).coverImage != null)
            dominant = ((Exhibition)f.targetObject).coverImage.dominant;
        // The default "" keeps the previous background for target types other than these three.
        // Null or "null" gives dark grey, and any other value is parsed as hex.
        if (dominant == null || !dominant.isEmpty())
            if (dominant == null || dominant.equals("null"))
                holder.comment_target_image.setBackgroundColor(Color.rgb(20,20,20));
            else
                holder.comment_target_image.setBackgroundColor(Color.parseColor("#"+dominant));

        ArrayList<User> triggerUsers = f.triggerUsers;
        // Text depends on how many trigger users there are. 0 falls back to f.user, 1 names that
        // user, and 2 joins both names. 3 or more names the first two and passes the remainder to
        // the "and others" string, so 5 users give "A, B" and 3. The avatar is always f.user or
        // the first trigger user.
        switch (triggerUsers.size()) {
            case 0:
                holder.comment_user_action.setText(String.format(mActivity.getString(R.string.commented_on), f.user.displayName, targetObject.getTargetTitle()));
                holder.comment_user_image.setUser(f.user);
                break;
            case 1:
                holder.comment_user_action.setText(String.format(mActivity.getString(R.string.commented_on), triggerUsers.get(0).displayName, targetObject.getTargetTitle()));
                holder.comment_user_image.setUser(triggerUsers.get(0));
                break;
            case 2:
                holder.comment_user_action.setText(String.format(mActivity.getString(R.string.commented_on), triggerUsers.get(0).displayName+", "+triggerUsers.get(1).displayName, targetObject.getTargetTitle()));
                holder.comment_user_image.setUser(triggerUsers.get(0));
                break;
            default:
                holder.comment_user_action.setText(String.format(mActivity.getString(R.string.and_others_commented_on), triggerUsers.get(0).displayName+", "+triggerUsers.get(1).displayName, triggerUsers.size()-2, targetObject.getTargetTitle()));
                holder.comment_user_image.setUser(triggerUsers.get(0));
                break;
        }
        // Opens the target through launchViewActivity, which chooses the screen from the object's
        // objectType, not from the Feed's targetType.
        holder.comment_main_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchViewActivity((BaseModel) targetObject);
            }
        });
    }

    /**
     * Binds a red-dot activity row from the Feed's own target object, with the same trigger-user
     * wording rules as comment rows but the red-dot strings. The background colour is set before
     * the thumbnail loads, so the dominant colour shows while the image is fetched.
     */
    private void updateViewHolder(final ReddotActivityViewHolder holder, final Feed f) {
        final BaseModel.ActivityTarget targetObject = f.targetObject;
        if (targetObject == null) {
            Log.e(TAG, "TargetObject ID: + " + f.targetId);
            Log.d(TAG, "TargetObject Type: " + f.targetType);
            return;
        }

        String dominant = "";
        if (f.targetType.equals("Collectable") && ((Collectable) f.targetObject).getPhoto() != null)
            dominant = ((Collectable) f.targetObject).getPhoto().dominant;
        if (f.targetType.equals("Story") && ((Story)f.targetObject).coverImage != null)
            dominant = ((Story)f.targetObject).coverImage.dominant;
        if (f.targetType.equals("Exhibition") && ((Exhibition)f.targetObject).coverImage != null)
            dominant = ((Exhibition)f.targetObject).coverImage.dominant;

        // Background rules are the same: an unset or empty dominant leaves it alone, null or
        // "null" gives dark grey, and anything else is parsed as hex.
        if (dominant == null || !dominant.isEmpty())
            if (dominant == null || dominant.equals("null"))
                holder.reddot_target_image.setBackgroundColor(Color.rgb(20, 20, 20));
            else
                holder.reddot_target_image.setBackgroundColor(Color.parseColor("#"+dominant));

        String targetImageUrl = targetObject.getTargetImageURL();
        // Thumbnails are centre-cropped into the square and requested at the thumbnail size
        // option, unlike the comment row, which passes -1.
        holder.reddot_target_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.reddot_target_image.setResizeImageURLWithScreenOption(targetImageUrl, CoboDrawee.SIZE_THUMBNAIL);

        ArrayList<User> triggerUsers = f.triggerUsers;
        // For 4 trigger users the text names the first two and passes 2 as the count of others,
        // and the avatar shows the first user.
        switch (triggerUsers.size()) {
            case 0:
                holder.reddot_user_action.setText(String.format(mActivity.getString(R.string.reddotted), f.user.displayName, targetObject.getTargetTitle()));
                holder.reddot_user_image.setUser(f.user);
                break;
            case 1:
                holder.reddot_user_action.setText(String.format(mActivity.getString(R.string.reddotted), triggerUsers.get(0).displayName, targetObject.getTargetTitle()));
                holder.reddot_user_image.setUser(triggerUsers.get(0));
                break;
            case 2:
                holder.reddot_user_action.setText(String.format(mActivity.getString(R.string.reddotted), triggerUsers.get(0).displayName+", "+triggerUsers.get(1).displayName, targetObject.getTargetTitle()));
                holder.reddot_user_image.setUser(triggerUsers.get(0));
                break;
            default:
                holder.reddot_user_action.setText(String.format(mActivity.getString(R.string.and_others_reddotted), triggerUsers.get(0).displayName+", "+triggerUsers.get(1).displayName, triggerUsers.size()-2, targetObject.getTargetTitle()));
                holder.reddot_user_image.setUser(triggerUsers.get(0));
                break;
        }
        holder.reddot_main_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchViewActivity((BaseModel) targetObject);
            }
        });
    }

    /**
     * Binds a follow row. The followed user is the Feed's targetObject, shown with name, follower
     * count and a follow button, while the trigger users are the followers named in the text.
     * targetObject must be a non-null User.
     */
    private void updateViewHolder(final FollowActivityViewHolder holder, final Feed f) {
        User targetObject = (User) f.targetObject;
        holder.follow_user_image.setUser(targetObject);
        holder.follow_user_name.setText(targetObject.displayName);
        // Plural form for more than one follower, singular for 0 or 1.
        if (targetObject.numOfFollowers > 1)
            holder.follow_num_followers.setText(String.format(mActivity.getString(R.string.num_followers), targetObject.numOfFollowers));
        else
            holder.follow_num_followers.setText(String.format(mActivity.getString(R.string.num_follower), targetObject.numOfFollowers));
        // Refreshes the whole list when the follow status changes, so counts and button state are
        // rebound.
        holder.follow_follow_button.initButton(mActivity, targetObject, 2, new FollowerButton.FollowBtnCallback() {
            @Override
            public void onUpdatedStatus() {
                NewsfeedAdapter.this.notifyDataSetChanged();
            }
        });

        ArrayList<User> triggerUsers = f.triggerUsers;
        // 0 trigger users falls back to f.user, and 1 uses the single-person string. 2 uses the
        // plural string with both names, and 3 or more uses the "and others" string with the
        // remainder, so 4 users give a count of 2.
        switch (triggerUsers.size()) {
            case 0:
                holder.follow_followers_text.setText(String.format(mActivity.getString(R.string.is_now_following_this_collector), f.user.displayName));
                break;
            case 1:
                holder.follow_followers_text.setText(String.format(mActivity.getString(R.string.is_now_following_this_collector), triggerUsers.get(0).displayName));
                break;
            case 2:
                holder.follow_followers_text.setText(String.format(mActivity.getString(R.string.are_now_following_this_collector), triggerUsers.get(0).displayName+", "+triggerUsers.get(1).displayName));
                break;
            default:
                holder.follow_followers_text.setText(String.format(mActivity.getString(R.string.and_others_are_now_following_this_collector), triggerUsers.get(0).displayName+", "+triggerUsers.get(1).displayName, triggerUsers.size()-2));
                break;
        }
    }

    /**
     * Slides v up out of sight by animating its top margin from 0 to minus its height over 700 ms,
     * then hides it with GONE and resets the margin to 0. v's parent must be a RelativeLayout.
     * With a height of 300 the margin runs from 0 to -300.
     */
    public void shrinkViewAnimation(final View v){
        int height = v.getHeight();
        ValueAnimator va = ValueAnimator.ofInt(0, -height);
        va.setDuration(700);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer)animation.getAnimatedValue();
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
                paramsRds.setMargins(0, value, 0, 0);
                v.setLayoutParams(paramsRds);
                v.requestLayout();
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
                paramsRds.setMargins(0, 0, 0, 0);
                v.setLayoutParams(paramsRds);
            }
        });
        va.start();
    }

    /**
     * Collapses the whole container v1 by sliding it up its own height over 300 ms. At the end the
     * inner section v2 becomes INVISIBLE, v1's BELOW rule is cleared and v1 becomes INVISIBLE,
     * matching the bind state in which both sections are collapsed. The negative margin stays
     * until the next bind replaces the params.
     */
    public void shrinkViewAnimation(final View v1, final View v2){
        int height = v1.getHeight();
        ValueAnimator va = ValueAnimator.ofInt(0, -height);
        va.setDuration(300);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer)animation.getAnimatedValue();
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v1.getLayoutParams();
                paramsRds.setMargins(0, value, 0, 0);
                v1.setLayoutParams(paramsRds);
                v1.requestLayout();
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v2.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v1.getLayoutParams();
                // Adding the rule with anchor 0 removes BELOW, so the container returns to the
                // parent's top, as in the collapsed bind state.
                paramsRds.addRule(RelativeLayout.BELOW, 0);
                v1.setLayoutParams(paramsRds);
                v1.setVisibility(View.INVISIBLE);
            }
        });
        va.start();
    }

    /**
     * Used when comments stay open. The container slides up only by the red-dot section v2's
     * height, then v2 becomes GONE and the margin returns to 0, leaving the comments directly
     * below the main view. With v2 200 px tall, the margin goes from 0 to -200 and then back to 0.
     */
    public void shrinkViewAnimation_variation1(final View v1, final View v2){
        int height = v2.getHeight();
        ValueAnimator va = ValueAnimator.ofInt(0, -height);
        va.setDuration(300);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer)animation.getAnimatedValue();
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v1.getLayoutParams();
                paramsRds.setMargins(0, value, 0, 0);
                v1.setLayoutParams(paramsRds);
                v1.requestLayout();
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v2.setVisibility(View.GONE);
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v1.getLayoutParams();
                paramsRds.setMargins(0, 0, 0, 0);
                v1.setLayoutParams(paramsRds);
            }
        });
        va.start();
    }

    /**
     * Slides v down from behind its anchor. It first puts v below anchorViewId with a top margin
     * of minus its current height, makes it visible, then animates the margin to 0 over 300 ms. A
     * view not yet laid out has height 0 and appears without sliding.
     */
    public void expandViewAnimation(final View v, final int anchorViewId){
        int height = v.getHeight();
        Log.d(TAG,"height of view to animate: "+height);
        RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
        paramsRds.setMargins(0, -height, 0, 0);
        paramsRds.addRule(RelativeLayout.BELOW, anchorViewId);
        v.setLayoutParams(paramsRds);
        v.requestLayout();
        v.setVisibility(View.VISIBLE);
        ValueAnimator va = ValueAnimator.ofInt(-height, 0);
        va.setDuration(300);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer)animation.getAnimatedValue();
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
                paramsRds.setMargins(0, value, 0, 0);
                v.setLayoutParams(paramsRds);
                v.requestLayout();
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        va.start();
    }

    /**
     * The same slide, but the offset comes from v2, the section being revealed. For a 200 px
     * red-dot section the container starts 200 px up and eases to 0, so the open comments slide
     * down by that amount.
     */
    public void expandViewAnimation(final View v, final View v2, final int anchorViewId){
        int height = v2.getHeight();
        Log.d(TAG, "height of view to animate: " + height);
        RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
        paramsRds.setMargins(0, -height, 0, 0);
        paramsRds.addRule(RelativeLayout.BELOW, anchorViewId);
        v.setLayoutParams(paramsRds);
        v.requestLayout();
        v.setVisibility(View.VISIBLE);
        ValueAnimator va = ValueAnimator.ofInt(-height, 0);
        va.setDuration(300);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer)animation.getAnimatedValue();
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
                paramsRds.setMargins(0, value, 0, 0);
                v.setLayoutParams(paramsRds);
                v.requestLayout();
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        va.start();
    }

    /**
     * Opens the screen for the object's objectType: Exhibition, Story and Collectable each go to
     * their own detail activity keyed by id, and "Collector" opens a profile after showing the
     * loading screen. Any other type does nothing.
     */
    private void launchViewActivity(BaseModel obj) {
        String objType = obj.objectType;
        String id = obj.id;
        if ("Exhibition".equals(objType)) {
            Intent intent = new Intent(mActivity, ExhibitionViewActivity.class);
            intent.putExtra("id", id);
            mActivity.startActivity(intent);
        } else if ("Story".equals(objType)) {
            Intent intent = new Intent(mActivity, StoryViewActivity.class);
            intent.putExtra("id", id);
            mActivity.startActivity(intent);
        } else if ("Collectable".equals(objType)) {
            Intent intent = new Intent(mActivity, CollectableViewActivity.class);
            intent.putExtra("id", id);
            mActivity.startActivity(intent);
        } else if ("Collector".equals(objType)) {
            LoadingScreen.getInstance(mActivity).show(mActivity);
            AppFlowController.openProfilePage(mActivity, (User)obj);
        }
    }

    /**
     * Holds at most one menu. moreAction hides any earlier one before building a new one for the
     * tapped item.
     */
    private CoboTxtMenu popUpMenu;

    /**
     * Builds a two-item popup (Report and cancel) for obj and shows it. Item selection is matched
     * by the numeric ids assigned in loadYesNoMenu.
     */
    private void moreAction(final BaseModel obj) {

        // define the event when a menu item is selected
        CoboTxtMenu.OnMenuItemSelectedListener onMenuItemSelectedListener =
                new CoboTxtMenu.OnMenuItemSelectedListener() {

                    @Override
                    public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
                        // define the menu's on click actions here
                        if (selection.getId() == 1234) {

                            // Report this object
                            ReportableObject objToReport = (ReportableObject) obj;
                            // The success handler for reporting only shows a thank-you alert. The
                            // alert's own callback does nothing.
                            objToReport.Report(mActivity, new ReportableObject.Callback() {
                                @Override
                                public void onSuccess() {
                                    AlertUtil.showAlert(mActivity, "Cobo", "Thanks for your feedback, we will review the content soon.", new AlertUtil.Callback() {
                                        @Override
                                        public void onSuccess() {

                                        }
                                    });
                                }
                            });
                        } else if (selection.getId() == R.id.menu_edit_collectable_cancel) {

                        }
                    }
                };

        // replace any previously created menu
        if (popUpMenu != null) {
            // Hiding before dropping the reference keeps an old menu from staying on screen
            // without an owner.
            popUpMenu.hide();
            popUpMenu = null;
        }
        popUpMenu = new CoboTxtMenu(mActivity, onMenuItemSelectedListener, mActivity.getLayoutInflater());
        // With hide-on-select, any choice closes the menu. The cancel item (id 2234) matches no
        // branch in the listener, so its only effect is closing.
        popUpMenu.setHideOnSelect(true);
        popUpMenu.setItemsPerLineInPortraitOrientation(1);
        popUpMenu.setItemsPerLineInLandscapeOrientation(1);
        if (!(obj instanceof ReportableObject)) {

        }
        // Items must be loaded before showing. loadYesNoMenu sets them only when the new menu is
        // not already visible.
        loadYesNoMenu();
        showConfirmMenu();
    }

    /**
     * Shares the object's title and URL on two lines through ShareUtil. An objectType outside the
     * three handled types shares nothing.
     */
    private void shareAction(final BaseModel obj) {
        String objType = obj.objectType;
        if ("Exhibition".equals(objType)) {
            Exhibition objToShare = (Exhibition) obj;
            String shareText = objToShare.title + "\n" + objToShare.url;
            ShareUtil.shareTo(mActivity, shareText);
        } else if ("Story".equals(objType)) {
            Story objToShare = (Story) obj;
            String shareText = objToShare.title + "\n" + objToShare.url;
            ShareUtil.shareTo(mActivity, shareText);
        } else if ("Collectable".equals(objType)) {
            Collectable objToShare = (Collectable) obj;
            String shareText = objToShare.title + "\n" + objToShare.url;
            ShareUtil.shareTo(mActivity, shareText);
        }
    }

    /**
     * Builds the menu entries, Report with id 1234 and cancel with id 2234, which are the ids the
     * selection listener tests. If setMenuItems throws, the exception message is shown in an alert
     * dialog rather than crashing.
     */
    private void loadYesNoMenu(){
        ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();

        CoboMenuTxtItem cmi = new CoboMenuTxtItem();
        cmi.setCaption(mActivity.getString(R.string.Report));
        cmi.setId(1234);
        menuItems.add(cmi);

        // add a Cancel option to the menu
        CoboMenuTxtItem cmi1 = new CoboMenuTxtItem();
        cmi1.setCaption(mActivity.getString(R.string.cancel));
        cmi1.setId(2234);
        menuItems.add(cmi1);

        if (!popUpMenu.isShowing()) {
            try {
                popUpMenu.setMenuItems(menuItems);
            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }

    /**
     * Toggles the popup. A visible menu is hidden, otherwise it is shown on the activity window's
     * root view. Each null step in the chain from window to root view logs a warning and leaves
     * the menu unshown.
     */
    private void showConfirmMenu() {
        if (popUpMenu != null) {
            if (popUpMenu.isShowing()) {
                popUpMenu.hide();
            } else {
                Window window = mActivity.getWindow();
                if (window == null) {
                    Log.w(TAG, "window==null");
                } else {
                    View decorView = window.getDecorView();
                    if (decorView == null) {
                        Log.w(TAG, "decorView==null");
                    } else {
                        View rootView = decorView.getRootView();
                        if (rootView == null) {
                            Log.w(TAG, "rootView==null");
                        } else {
                            popUpMenu.show(rootView);
                        }
                    }
                }
            }
        }
    }

    /**
     * Meant to be set as the list's scroll listener. Every scroll callback updates the header
     * position. A touch scroll hides the overlays on visible rows, and the idle state fades them
     * back in; both work by setting Feed flags and calling notifyDataSetChanged so the binders
     * apply the change. Fling leaves the flags unchanged.
     */
    public AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            showHideHeader(view);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // First resets all feeds to scrolling and clears both animation flags. It then marks
            // the visible range plus one row above as disappearing, so their binders cancel any
            // fade-in and set alpha 0.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                Log.d(TAG,"touch");
                Log.d(TAG,"First visible: "+view.getFirstVisiblePosition());
                Log.d(TAG,"Last Visible: "+view.getLastVisiblePosition());
                for (int i = 0; i <mFeeds.size();i++) {
                    mFeeds.get(i).scrollingInAction = true;
                    mFeeds.get(i).scrollingDisappearingAnimationTriggered = false;
                    mFeeds.get(i).scrollingAppearingAnimationTriggered = false;
                }
                // The range starts one row above the first visible position. With first 4 and last
                // 6, rows 3 to 6 are marked, and the bounds check skips -1 when the first visible
                // row is 0.
                for(int i= view.getFirstVisiblePosition()-1;i<=view.getLastVisiblePosition();i++)
                {
                    if (i< mFeeds.size() && i>=0)
                        mFeeds.get(i).scrollingDisappearingAnimationTriggered = true;
                }
                NewsfeedAdapter.this.notifyDataSetChanged();

            }
            else if (scrollState == SCROLL_STATE_FLING){
                Log.d(TAG,"fling");
            }
            else if (scrollState == SCROLL_STATE_IDLE){
                Log.d(TAG,"idle");
                Log.d(TAG,"First visible: "+view.getFirstVisiblePosition());
                Log.d(TAG,"Last Visible: "+view.getLastVisiblePosition());
                for (int i = 0; i <mFeeds.size();i++) {
                    mFeeds.get(i).scrollingInAction = false;
                    mFeeds.get(i).scrollingDisappearingAnimationTriggered = false;
                    mFeeds.get(i).scrollingAppearingAnimationTriggered = false;
                }
                for(int i= view.getFirstVisiblePosition()-1;i<=view.getLastVisiblePosition();i++)
                {
                    if (i< mFeeds.size() && i>=0)
                        mFeeds.get(i).scrollingAppearingAnimationTriggered = true;
                }
                NewsfeedAdapter.this.notifyDataSetChanged();
            }
        }
    };

    private int verticalMinDistance = 20;
    private int minVelocity         = 0;

    /**
     * The scroll position from the previous callback, used to compute the change in scroll for
     * each step.
     */
    int newY = 0;
    /**
     * Scroll accumulated against the header's current state: downward while it is visible, upward
     * while it is hidden. It is reset to 0 each time the header moves.
     */
    int scrolledDistance = 0;
    /**
     * Starts false, so the header is treated as hidden at first. Scrolling down does not hide it
     * until scrolling up has shown it once.
     */
    boolean controlsVisible;
    /**
     * Pixels of accumulated scroll needed to toggle the header, compared against scrolledDistance
     * in both directions.
     */
    int HIDE_THRESHOLD = 50;
    /**
     * Optional bar moved by hideHeader and showHeader. It is null until setHeader is called, and
     * then only the flags change.
     */
    LinearLayout lo_dossiers_tab_bar;

    /**
     * The threshold is checked before the current change is added, so the toggle fires on the
     * callback after crossing. With the header visible, changes of 30 and 30 bring
     * scrolledDistance to 60, and the next callback hides the header. Movement in the direction
     * that does not toggle the header is not accumulated.
     */
    private void showHideHeader(AbsListView view) {
        int oldY = newY;
        newY = getScrollY(view); // newY is the current scroll Y position of the list
        int dy = newY - oldY;
        Log.v("R7:", "" + dy);
        if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
            hideHeader();
        } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
            showHeader();
        }
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
            scrolledDistance += dy;
        }
    }

    /**
     * Moves the bar up by its own height with an accelerating curve. ViewPropertyAnimator starts
     * by itself, so no start call is needed.
     */
    public void hideHeader(){
        controlsVisible = false;
        scrolledDistance = 0;
        if(lo_dossiers_tab_bar!=null)
            lo_dossiers_tab_bar.animate().translationY(-lo_dossiers_tab_bar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
    }

    /**
     * Returns the bar to its resting position with a decelerating curve and clears the accumulated
     * distance.
     */
    public void showHeader(){
        controlsVisible = true;
        scrolledDistance = 0;
        if(lo_dossiers_tab_bar!=null)
            lo_dossiers_tab_bar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
    }

    public void setHeader(LinearLayout lo){
        this.lo_dossiers_tab_bar = lo;
    }

    /**
     * Estimates the list's scroll offset by assuming every row is as tall as the first visible
     * child. With the first visible position 3, a child 500 px tall and its top at -120, the
     * result is 120 + 1500 = 1620. Rows of different heights make the estimate jump when the first
     * visible row changes.
     */
    public int getScrollY(AbsListView view)	{
        View c = view.getChildAt(0);
        if (c == null)
            return 0;

        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = c.getTop();
        return -top + firstVisiblePosition * c.getHeight() ;
    }


    /**
     * Cached views for one comment activity row, stored in the row's tag so that rebinding skips
     * findViewById.
     */
    private static class CommentViewHolder {

        public View comment_main_view;
        public CoboAvatarImageView comment_user_image;
        public TextView comment_user_action;
        public SquareNetworkImageView comment_target_image;

    }

    /**
     * Cached views for a red-dot activity row. The badge image is positioned once at inflation and
     * not touched again when the row is bound.
     */
    private static class ReddotActivityViewHolder {

        public View reddot_main_view;
        public CoboAvatarImageView reddot_user_image;
        public TextView reddot_user_action;
        public SquareNetworkImageView reddot_target_image;
        public ImageView reddot_red_dot_imageview;

    }

    /**
     * Cached views for a follow row: the followed user's avatar, name and follower count, the
     * follow button, and the text naming the followers.
     */
    private static class FollowActivityViewHolder {

        public CoboAvatarImageView follow_user_image;
        public TextView follow_user_name;
        public TextView follow_followers_text;
        public FollowerButton follow_follow_button;
        public TextView follow_num_followers;

    }

    /**
     * Cached views for a published collectable, including both collapsible sections and the
     * container that is slid to open and close them.
     */
    private static class CollectableViewHolder {
        public String ID;

        public RelativeLayout collectable_main_view;
        public CoboDrawee collectable_image;
        public ImageView collectable_feed_shadow;
        public CoboAvatarImageView collectable_poster_image;
        public TextView collectable_poster_text;
        public ImageView collectable_comment_icon;
        public TextView collectable_comment_count;
        public ReddotButton collectable_red_dot_button;
        public View collectable_cover;
        public ImageView collectable_share_icon;
        public TextView collectable_red_dot_see_all;
        public TextView collectable_comments_see_all;
        public View collectable_red_dot_extend_button;
        public LinearLayout collectable_left_bottom_icons;
        public View dummy_comment_button;
        public ImageView collectable_more_icon;
        public LinearLayout collectable_red_dot_scrollview;
        public RelativeLayout collectable_red_dot_section;
        public TextView collectable_red_dot_title;
        public RelativeLayout collectable_comments_section;
        public LinearLayout collectable_comments_scrollview;
        public TextView collectable_comments_title;
        public EditText collectable_comments_edittext;
        public Button collectable_comments_post_button;
        public RelativeLayout collectable_red_dot_comments_section;

    }

    /**
     * Cached views for an upload row. It holds the same social controls as a collectable row plus
     * the animated cover and the cancel and retry labels, though the upload binder fills only the
     * photo, poster and upload controls.
     */
    private static class CollectableUploadViewHolder {

        public RelativeLayout collectable_main_view;
        public ImageView collectable_image;
        public ImageView collectable_feed_shadow;
        public CoboAvatarImageView collectable_poster_image;
        public TextView collectable_poster_text;
        public ImageView collectable_comment_icon;
        public TextView collectable_comment_count;
        public ReddotButton collectable_red_dot_button;
        public View collectable_cover;
        public ImageView collectable_cover2;
        public TextView cancelUpload;
        public TextView reupload;
        public ImageView collectable_share_icon;
        public TextView collectable_red_dot_see_all;
        public TextView collectable_comments_see_all;
        public View collectable_red_dot_extend_button;
        public LinearLayout collectable_left_bottom_icons;
        public LinearLayout collectable_red_dot_scrollview;
        public RelativeLayout collectable_red_dot_section;
        public TextView collectable_red_dot_title;
        public RelativeLayout collectable_comments_section;
        public LinearLayout collectable_comments_scrollview;
        public TextView collectable_comments_title;
        public EditText collectable_comments_edittext;
        public Button collectable_comments_post_button;
        public RelativeLayout collectable_red_dot_comments_section;

    }

    /**
     * Cached views for an exhibition row. It adds the cover video, title, timer, the three
     * past-viewer avatars, and the top icon groups that fade with scrolling.
     */
    private static class ExhibitionViewHolder {

        public RelativeLayout exhibition_main_view;
        public CoboDrawee exhibition_image;
        public CoboNewsfeedVideoTextureView exhibition_video_view;
        public ImageView exhibition_feed_shadow;
        public CoboAvatarImageView exhibition_poster_image;
        public TextView exhibition_poster_text;
        public ImageView exhibition_comment_icon;
        public View dummy_comment_button;
        public ImageView exhibition_more_icon;
        public TextView exhibition_comment_count;
        public ReddotButton exhibition_red_dot_button;
        public ImageView exhibition_share_icon;
        public TextView exhibition_red_dot_see_all;
        public TextView exhibition_comments_see_all;
        public View exhibition_red_dot_extend_button;
        public LinearLayout exhibition_left_bottom_icons;
        public LinearLayout exhibition_left_top_icons;
        public LinearLayout exhibition_right_top_icons;
        public TextView exhibition_title;
        public ImageView exhibition_timer_image;
        public TextView exhibition_timer_text;
        public CoboAvatarImageView exhibition_past_viewer3;
        public CoboAvatarImageView exhibition_past_viewer2;
        public CoboAvatarImageView exhibition_past_viewer1;
        public TextView exhibition_attended_text;
        public LinearLayout exhibition_red_dot_scrollview;
        public RelativeLayout exhibition_red_dot_section;
        public TextView exhibition_red_dot_title;
        public RelativeLayout exhibition_comments_section;
        public LinearLayout exhibition_comments_scrollview;
        public TextView exhibition_comments_title;
        public EditText exhibition_comments_edittext;
        public Button exhibition_comments_post_button;
        public RelativeLayout exhibition_red_dot_comments_section;
        public View exhibition_feed_cover;

    }

    /**
     * Cached views for a story row. It adds the title and the dark cover overlay, both of which
     * the scroll fade drives.
     */
    private static class StoryViewHolder {

        public RelativeLayout story_main_view;
        public CoboDrawee story_image;
        public ImageView story_feed_shadow;
        public CoboAvatarImageView story_poster_image;
        public TextView story_poster_text;
        public ImageView story_comment_icon;
        public TextView story_comment_count;
        public ReddotButton story_red_dot_button;
        public ImageView story_share_icon;
        public ImageView story_more_icon;
        public TextView story_red_dot_see_all;
        public TextView story_comments_see_all;
        public LinearLayout story_left_bottom_icons;
        public String ID;
        public View story_cover;
        public View dummy_comment_button;
        public TextView story_title;
        public LinearLayout story_red_dot_scrollview;
        public RelativeLayout story_red_dot_section;
        public TextView story_red_dot_title;
        public RelativeLayout story_comments_section;
        public LinearLayout story_comments_scrollview;
        public TextView story_comments_title;
        public EditText story_comments_edittext;
        public Button story_comments_post_button;
        public RelativeLayout story_red_dot_comments_section;
        public View story_red_dot_extend_button;

    }
}
