/*
 * Shows a collector's profile as the header of a ListView that lists that user's activity feed.
 * The header has a three-slide horizontal pager (follower avatars circling the centre, the profile
 * picture and name, and the collects and bio text) above counters for exhibitions, collectables
 * and red dots. newInstance with a user id makes it load that collector through UserController;
 * without one it loads the signed-in user's own profile. setUser stores the user, recomputes
 * privateMode and starts the first feed fetch, and refreshView then fills the header and requests
 * the follower and following lists. The isLoading flag guards profile and feed requests, while
 * mNextTimestamp and endOfFeed drive paging when NewsfeedAdapter calls loadMoreFeeds. A RunRotate
 * background thread posts icon positions to the UI thread every 16 ms while the first slide is
 * showing.
 */
package com.sollavan.android.cobo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CameraActivity;
import com.sollavan.android.cobo.activity.CollectableChooseOnBackground;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.ProfileActivity;
import com.sollavan.android.cobo.activity.ProfileSettingActivity;
import com.sollavan.android.cobo.adapter.NewsfeedAdapter;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.controller.UserController;
import com.sollavan.android.cobo.model.Feed;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.CustomizedUnderlineSpan;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.ResizeAnimation;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.AutoResizeTextView;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.CoboSwipeRefreshLayout;
import com.sollavan.android.cobo.widget.FollowerButton;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.fontview.FontTextView;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;
import com.sollavan.android.cobo.widget.menu.CoboMenuTxtItem;
import com.sollavan.android.cobo.widget.menu.CoboTxtMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment contains feeds of newsfeed and it contains activities of a user
 * use newInstance with userId to create an instance of ProfileFragment if
 * needed
 * 
 */
public class ProfileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        CurrentUserHelper.CurrentUserChangeListener, NewsfeedAdapter.NewsfeedAdapterCallback {
    /**
     * Bundle key for the profile owner's id. newInstance stores it only when the id is non-empty,
     * so a missing key means the signed-in user's own profile.
     */
    private static final String ARG_USERID = "ARG_USERID";
    private static final String TAG = ProfileFragment.class.getName();

    /**
     * Host activity cast in onAttach and cleared in onDetach. onButtonPressed forwards to it only
     * while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    // collector profile related variables
    private CoboSwipeRefreshLayout swipeLayout; // the swipe to refresh layout
    /**
     * Hidden in onCreateView unless the host activity is HomeTabbedActivity.
     */
    private ImageButton hamburgerMenu;

    private LinearLayout bigPicLinearLayout;
    private HorizontalScrollView horizontalScrollView;
    private Activity mActivity;
    private Button pageIndicator1;
    private Button pageIndicator2;
    private Button pageIndicator3;
    /**
     * Built in loadMidSection from the three indicator buttons. horizontalScrollViewSmoothScrollTo
     * indexes it by pages 0 to 2, so it must be filled before any posted page change runs.
     */
    private Button page_dots[];

    private RelativeLayout followerLayout;
    private TextView numOfFollowerTxt;
    private TextView numOfFollowerTxt2ndLine;
    private RelativeLayout pictureLayout;
    private AutoResizeTextView displayName;
    private CoboAvatarImageView profilePicture;
    private CoboDrawee coverPicture;
    private ImageView coverPicture_blur;
    private Button profileNumOfFollowingButton;
    private TextView picNumOfFollowerTxt;
    private TextView collectorCollectsInfoTextView; // collect text
                                                    // (collectorCollectsLabel =
    // collects)

    private CoboAvatarImageView[] follower;
    /**
     * Profile ids for up to eight follower icons, indexed by each icon's view id. The empty
     * initial entries make followerInside ignore a tap until loadFollowerIconsImg has stored a
     * real id.
     */
    private String[] ids = { "", "", "", "", "", "", "", "" };
    /**
     * Current rotation loop. It is stopped in onStop, when the pager leaves the first slide, and
     * before reloadAnimation builds a new one.
     */
    private RunRotate runRotate;
    private Thread runRotateThread;

    private LayoutInflater mInflater;

    /**
     * Set true on resume and false once a follower or following list fragment is pushed from the
     * first slide.
     */
    private boolean onTop = true;
    private GestureDetectorCompat mDetector;
    private ScrollView bioScrollView; // the bio scroll_view_labels
    private TextView collectorCollectsBioTextView; // bio content
    private TextView bioLabel;
    private RelativeLayout camIconLayout; // camera icon layout
    private ImageView cameraIcon; // camera icon
    private TextView collectorCollectsLabel;

    private ImageView arrowLeft;
    private ImageView arrowRight;

    private RelativeLayout exhibitionRL;
    private RelativeLayout collectableRL;
    private RelativeLayout redDotsRL;

    private TextView exhibitionsLabel;
    private TextView collectablesLabel;
    private TextView reddotLabel;

    private TextView numOfExhibitions;
    private TextView numOfCollectables;
    private TextView numOfRedDots;

    /**
     * Makes the loading screen show on the first header binding, whatever tab index was last
     * selected.
     */
    private boolean firstTime = true;

    // for refreshing activity feeds
    public ListView mActivityListView;
    private NewsfeedAdapter mAdapter;

    private FollowerButton middleBtn;
    private FollowerButton privateBtn;
    private AlphaStateButton direct_msg_btn;

    // User Data
    private String mUserId;
    private User mProfileUser;

    /**
     * Minimum horizontal travel in pixels for onFling to treat a gesture as a page swipe. With
     * minVelocity at 0, any nonzero horizontal speed passes the velocity check.
     */
    private int verticalMinDistance = 20;
    private int minVelocity = 0;

    /**
     * Pixels per dp, set in onCreate through Util and used to size the bio slide.
     */
    public static float one_dp;

    /**
     * True from the moment onFling detects a swipe until its posted snap has run.
     * forceProfileToPage skips its own nearest-page snap while this is set, so only one snap runs.
     */
    private boolean isFling;
    /**
     * Number of frames RunRotate waits before the ring starts growing and turning. onStart sets
     * 30, about half a second at 16 ms per frame, and the loop counts it down to zero.
     */
    int animDelay = 0;
    private int nowHeight = 1600;
    private View headerView;
    private View footerView;

    // information about follow
    private ArrayList<User> followerUser;
    /**
     * This list and followerUser are filled by the API callbacks and handed to
     * FollowerListFragment. Each stays null until its first response, and the list buttons do
     * nothing while it is null.
     */
    private ArrayList<User> followingUser;
    /**
     * Stops horizontalScrollViewSmoothScrollTo from rebuilding the ring on every snap to page 0.
     * It is cleared when the pager leaves that page and in onDestroyView.
     */
    private boolean followerIconsLoaded = false;
    private int lastScrolled = 0;
    /**
     * True for someone else's private profile that the viewer doesn't follow. It suppresses feed
     * requests, follower requests and the pager arrows.
     */
    public boolean privateMode = false;
    /**
     * Monitor that loadFollowerIconsImg waits on, in 100 ms steps, while followerUser is still
     * null.
     */
    private Object followerIconLock = new Object();
    /**
     * Paging references returned with the follower and following lists. They are passed to
     * FollowerListFragment together with the lists.
     */
    private String followerNextReference;
    private String followingNextReference;

    private FollowerButton profilePrivateButton;
    private FontTextView profilePrivateText;
    private ScrollView profilePrivateBlock;

    // code dealing with amounts of followers
    private int totalFollower;
    /**
     * displayProfile sets this layout's top margin to 0 when the profile is shown in private mode.
     */
    private LinearLayout pageIndicatorLinearLayout;

    // code for cobo advanced menu
    private CoboTxtMenu popUpMenu;
    /**
     * Created in onCreate and shared by the cover menu and the profile-picture menu. It dispatches
     * on the id of the selected item.
     */
    private CoboTxtMenu.OnMenuItemSelectedListener onMenuItemSelectedListener;

    /**
     * Shared guard for profile and feed requests. While it is true, onRefreshSecretly,
     * getProfileActivities and loadMoreFeeds start no new request.
     */
    private boolean isLoading = false;
    /**
     * Set when a feed response arrives without a next timestamp. loadMoreFeeds stops paging once
     * it is true.
     */
    private boolean endOfFeed = false;

    /**
     * Holds the exhibition fragment created on the latest tap of the exhibition counter. It is
     * assigned even when that fragment isn't committed because one with the same tag already
     * exists.
     */
    public MyExhibitionFragment mMyExhibitionFragment;

    /**
     * Cursor for the next feed page, taken from each response. A null value means there is no
     * further page.
     */
    private String mNextTimestamp;
    /**
     * Holds the collectables fragment created on the latest tap of the collectables counter,
     * whether or not it was committed.
     */
    public ListCollectablesFragment mListCollectablesFragment;

    /**
     * Own-profile variant. Passing null means no arguments are set.
     */
    public static ProfileFragment newInstance() {
        return newInstance(null);
    }

    /**
     * Stores userId only when it is non-empty, so both null and "" produce the signed-in user's
     * profile.
     */
    public static ProfileFragment newInstance(String userId) {
        ProfileFragment fragment = new ProfileFragment();
        if (!TextUtils.isEmpty(userId)) {
            Bundle args = new Bundle();
            args.putString(ARG_USERID, userId);
            fragment.setArguments(args);
        }

        return fragment;
    }

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onCreate reads the screen metrics and builds the menu listener only if this field has
        // been set.
        this.mActivity = activity;
        // Fails fast with a ClassCastException naming the activity when the host doesn't implement
        // OnFragmentInteractionListener.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so mActivity is normally set here. If it isn't,
        // screenWidth, screenHeight, one_dp and the menu listener keep their defaults.
        if (mActivity != null) {
            Context context = getActivity();
            screenWidth = Util.getScreenWidth(context);
            screenHeight = Util.getScreenHeight(mActivity);
            one_dp = Util.getOneDp(mActivity);

            // define cobo advanced menu events related callbacks
            onMenuItemSelectedListener = new CoboTxtMenu.OnMenuItemSelectedListener() {
                @Override
                public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
                    // Item ids come from loadEditBgMenuItems and loadEditProfilePicMenuItems. The
                    // two cancel ids match no branch and do nothing here.
                    if (selection.getId() == R.id.menu_profile_bg_camera_upload) {
                        Intent i = new Intent(mActivity, CameraActivity.class);
                        // Started from the activity, so the result goes to the activity's
                        // onActivityResult under its PROFILE_* request code, not to this fragment.
                        mActivity.startActivityForResult(i, HomeTabbedActivity.PROFILE_BG_CAM_UPLOAD);
                    } else if (selection.getId() == R.id.menu_profile_bg_choose_from_collectables) {
                        Intent i = new Intent(mActivity, CollectableChooseOnBackground.class);
                        mActivity.startActivityForResult(i, HomeTabbedActivity.PROFILE_FROM_COLLECTABLE);
                    } else if (selection.getId() == R.id.menu_profile_bg_remove) {
                        // Removing the cover sends a single space as cover_photodata through
                        // updateProfile. On success, the cover and its blurred copy are cleared
                        // and the avatar is redrawn from the current user with no rotation.
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("cover_photodata", " ");
                            Api.getInstance().updateProfile(mActivity, obj, "", false, new Api.ApiCallback() {
                                @Override
                                public void onSuccess() {
                                    User currentUser = CurrentUserHelper.getInstance().getCurrentUser();
                                    profilePicture.setUser(currentUser);
                                    profilePicture.setRotation(0);
                                    coverPicture.setImageBitmap(null);
                                    coverPicture_blur.setImageBitmap(null);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (selection.getId() == R.id.menu_edit_profile_pic_camera_upload) {
                        Intent i = new Intent(mActivity, CameraActivity.class);
                        mActivity.startActivityForResult(i, HomeTabbedActivity.PROFILE_PICTURE_CAM_UPLOAD);
                    } else if (selection.getId() == R.id.menu_edit_profile_pic_remove) {
                        // Removing the avatar sends a single space as photodata, with the boolean
                        // argument true. On success, both the header avatar and the activity's
                        // button5 avatar are reset to the current user with rotation 0.
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("photodata", " ");
                            Api.getInstance().updateProfile(mActivity, obj, " ", true, new Api.ApiCallback() {
                                @Override
                                public void onSuccess() {
                                    User currentUser = CurrentUserHelper.getInstance().getCurrentUser();
                                    profilePicture.setUser(currentUser);
                                    profilePicture.setRotation(0);
                                    profilePicture.invalidate();
                                    try {
                                        ((CoboAvatarImageView) mActivity.findViewById(R.id.button5))
                                                .setUser(currentUser);
                                        ((CoboAvatarImageView) mActivity.findViewById(R.id.button5)).setRotation(0);
                                        ((CoboAvatarImageView) mActivity.findViewById(R.id.button5)).invalidate();
                                    } catch (Exception e) {
                                        // Any failure while updating the activity's button5 view
                                        // is only logged, and the header avatar keeps its new
                                        // state.
                                        Log.e(TAG, e.getStackTrace().toString());
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

        }
    }

    /**
     * Binds the views of the fragment's own layout and inflates the loading footer once. The
     * footer is attached to the list only while loadMoreFeeds waits for a page.
     */
    private void linkXmlToObject(View view) {
        // newsfeed related xml
        hamburgerMenu = (ImageButton) view.findViewById(R.id.fragment_profile_hamburger_menu);
        swipeLayout = (CoboSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mActivityListView = (ListView) view.findViewById(R.id.profile_activity_listview);

        footerView = View.inflate(getActivity(), R.layout.fragment_newsfeed_footer, null);

    }

    // Linking all objects to xml files
    private void linkHeaderXmlToObject() {
        // Needs mInflater from onCreateView and mActivityListView from linkXmlToObject. The header
        // is inflated with the list as layout parent but not attached, then added as the list's
        // header row.
        if (mInflater != null) {
            // header layout
            headerView = mInflater.inflate(R.layout.header_profile_list, mActivityListView, false);

            // Stays invisible until updateUserProfile has data, so the empty header is never seen
            // half-filled.
            headerView.setVisibility(View.INVISIBLE);

            // add header to the ListView
            mActivityListView.addHeaderView(headerView);

            // Header views are bound only when the tabbed activity's instance exists. The setup
            // steps that follow in onCreateView read every one of these fields.
            if (HomeTabbedActivity.getInstance() != null) {
                // The loading screen shows on the first binding, or whenever the last tab index is
                // 4. updateUserProfile closes it.
                if (HomeTabbedActivity.getInstance().lastTabedIndex == 4 || firstTime) {
                    firstTime = false;
                    LoadingScreen.getInstance(getActivity()).show(getActivity());
                }

                if (headerView != null) {

                    exhibitionsLabel = (TextView) headerView.findViewById(R.id.profile_label_exhibitions);
                    collectablesLabel = (TextView) headerView.findViewById(R.id.profile_label_collectables);
                    reddotLabel = (TextView) headerView.findViewById(R.id.profile_label_reddot);
                    bioLabel = (TextView) headerView.findViewById(R.id.profile_label_bio);
                    collectorCollectsLabel = (TextView) headerView.findViewById(R.id.profile_label_collector_collects);
                    editBackgroundButton = (ImageView) headerView.findViewById(R.id.change_profile_background_button);
                    bigPicLinearLayout = (LinearLayout) headerView.findViewById(R.id.profile_big_pic_linear_layout);
                    profilePicture = (CoboAvatarImageView) headerView.findViewById(R.id.profile_pic_picture);
                    coverPicture = (CoboDrawee) headerView.findViewById(R.id.profile_bg_cover_picture);
                    coverPicture_blur = (ImageView) headerView.findViewById(R.id.profile_bg_cover_picture_blur);
                    horizontalScrollView = (HorizontalScrollView) headerView
                            .findViewById(R.id.profile_horizontal_scroll_view);
                    bioScrollView = (ScrollView) headerView.findViewById(R.id.bio_scroll_view);
                    arrowLeft = (ImageView) headerView.findViewById(R.id.arrow_left);
                    arrowRight = (ImageView) headerView.findViewById(R.id.arrow_right);
                    followerLayout = (RelativeLayout) headerView.findViewById(R.id.profile_follower_relative_layout);
                    profileNumOfFollowingButton = (Button) headerView
                            .findViewById(R.id.profile_num_of_following_button);
                    numOfFollowerTxt = (TextView) headerView.findViewById(R.id.profile_follow_no_of_follower);
                    numOfFollowerTxt2ndLine = (TextView) headerView.findViewById(R.id.profile_follow_follower);
                    pictureLayout = (RelativeLayout) headerView.findViewById(R.id.profile_picture_relative_layout);
                    displayName = (AutoResizeTextView) headerView.findViewById(R.id.profile_pic_display_name);
                    picNumOfFollowerTxt = (TextView) headerView.findViewById(R.id.profile_pic_no_of_follower);
                    cameraIcon = (ImageView) headerView.findViewById(R.id.profile_pic_small_cam_icon);
                    collectorCollectsInfoTextView = (TextView) headerView.findViewById(R.id.profile_collector_collects);
                    collectorCollectsBioTextView = (TextView) headerView.findViewById(R.id.profile_bio);
                    camIconLayout = (RelativeLayout) headerView
                            .findViewById(R.id.profile_pic_small_cam_icon_RelativeLayout);
                    middleBtn = (FollowerButton) headerView.findViewById(R.id.profile_middle_btn);
                    privateBtn = (FollowerButton) headerView.findViewById(R.id.profile_private_btn);
                    exhibitionRL = (RelativeLayout) headerView.findViewById(R.id.profile_exhibition_layout);
                    collectableRL = (RelativeLayout) headerView.findViewById(R.id.profile_collectable_layout);
                    redDotsRL = (RelativeLayout) headerView.findViewById(R.id.profile_red_dots_layout);
                    numOfExhibitions = (TextView) headerView.findViewById(R.id.profile_num_of_exhibitions);
                    numOfCollectables = (TextView) headerView.findViewById(R.id.profile_num_of_collectables);
                    numOfRedDots = (TextView) headerView.findViewById(R.id.profile_num_of_red_dots);
                    pageIndicator1 = (Button) headerView.findViewById(R.id.page_dot1);
                    pageIndicator2 = (Button) headerView.findViewById(R.id.page_dot2);
                    pageIndicator3 = (Button) headerView.findViewById(R.id.page_dot3);
                    profilePrivateText = (FontTextView) headerView.findViewById(R.id.profile_private_text);
                    // Looked up with the same id as privateBtn, so both fields refer to one view.
                    profilePrivateButton = (FollowerButton) headerView.findViewById(R.id.profile_private_btn);
                    pageIndicatorLinearLayout = (LinearLayout) headerView.findViewById(R.id.profile_choose_menu);
                    profilePrivateBlock = (ScrollView) headerView.findViewById(R.id.profile_private_block);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored for linkHeaderXmlToObject, which must run after linkXmlToObject because it adds
        // the header to mActivityListView.
        mInflater = inflater;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        linkXmlToObject(view);
        linkHeaderXmlToObject();

        // With no attached activity, the app is relaunched and the inflated view is returned with
        // no listeners or data.
        if (mActivity == null) {
            Util.getInstance().reLaunchApp(mActivity);
        } else {

            if (!(mActivity instanceof HomeTabbedActivity)) {
                hamburgerMenu.setVisibility(View.GONE);
            }
            swipeLayout.setOnRefreshListener(this);

            // The listener returns false, so touches still go through the refresh layout's normal
            // handling.
            swipeLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, final MotionEvent ev) {
                    return false;
                }
            });

            // initial newsfeed adapter
            mAdapter = new NewsfeedAdapter(getActivity(), inflater, new ArrayList<Feed>(), this);
            // The adapter starts empty and gets its first page from getProfileActivities. This
            // fragment is its callback for loadMoreFeeds, and the adapter's own scroll listener
            // watches the list.
            mActivityListView.setAdapter(mAdapter);
            mActivityListView.setOnScrollListener(mAdapter.osl);

            // binding the gesture detector in order to capture double click
            // event
            this.mDetector = new GestureDetectorCompat(getActivity(), this);
            // Fling detection drives page snapping. forceProfileToPage feeds every pager touch
            // into this detector before it decides on its own snap.
            mDetector.setOnDoubleTapListener(this);

            collectorCollectsLabel.setTypeface(Util.getInstance().AvenirNextMedium);
            collectorCollectsLabel.setTextSize(13);

            // Each tap replaces any open menu with a new one, so the remove item matches whether
            // the user currently has a cover picture.
            editBackgroundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popUpMenu != null) {
                        popUpMenu.hide();
                        popUpMenu = null;
                    }
                    popUpMenu = new CoboTxtMenu(mActivity, onMenuItemSelectedListener, mActivity.getLayoutInflater());
                    popUpMenu.setHideOnSelect(true);
                    popUpMenu.setItemsPerLineInPortraitOrientation(1);
                    popUpMenu.setItemsPerLineInLandscapeOrientation(1);
                    loadEditBgMenuItems();
                    showEditBgMenu();
                }
            });
            // Sets up the bio scroll view's touch handling before the pager's own listener is
            // installed.
            makeMyScrollSmart();
            horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    return forceProfileToPage(v, ev);
                }
            });

            // Posted so it runs after layout. It scrolls to x = screenWidth and highlights dot 1,
            // which opens the pager on the middle slide.
            horizontalScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    horizontalScrollViewSmoothScrollTo(screenWidth, 0, 1);
                }
            }, 1);

            // The slides are sized from screenWidth and screenHeight set in onCreate.
            // loadMidSection also builds page_dots, which the scroll posted above needs when it
            // runs.
            loadFirstSlide(headerView);
            loadSecondSlide(headerView);
            loadThirdSlide(headerView);
            loadMidSection(headerView);

            // An id argument means another collector's profile. No arguments plus a stored token
            // means the signed-in user's profile; with neither, nothing is loaded.
            Bundle args = getArguments();
            if (args != null) {
                mUserId = args.getString(ARG_USERID);
                if (!TextUtils.isEmpty(mUserId)) {
                    // load other collector profile
                    UserController uc = new UserController();
                    // The result goes through setUser, which starts the feed fetch, and then
                    // refreshView, which fills the header. On failure nothing happens, so the
                    // header stays invisible.
                    uc.getCollectorProfile(getActivity(), mUserId, new UserController.ProfileHandler() {
                        @Override
                        public void holdUserObject(User user) {
                            setUser(user);
                            refreshView();
                        }

                        @Override
                        public void profileError() {
                        };
                    });

                }
            } else {
                if (CurrentUserHelper.getInstance().hasToken()) {
                    UserController uc = new UserController();
                    uc.getMyProfile(getActivity(), new UserController.ProfileHandler() {
                        @Override
                        public void holdUserObject(User user) {
                            setUser(user);
                            refreshView();
                        }

                        @Override
                        public void profileError() {
                        };
                    });
                }
            }

            // If the profile hasn't arrived by now, the collects label is shown without a display
            // name prefix.
            loadStaticLabel();
        }
        return view;
    }

    @Override
    public void onRefresh() {
        // A user's pull shows the spinner and repaints the header before the first feed page is
        // fetched again.
        onRefreshSecretly(false);
    }

    /**
     * similar with onRefresh() but invisible and user can not see from UI
     */
    public void onRefreshSecretly(boolean secret) {
        // While a request is pending, nothing new starts; a visible refresh only has its spinner
        // turned off.
        if (!isLoading) {
            isLoading = true;

            UserController uc = new UserController();
            // Without a profile yet, this fetches it the same way onCreateView does: by the
            // argument id first, otherwise the own profile when a token exists.
            if (mProfileUser == null) {
                if (!TextUtils.isEmpty(mUserId)) {
                    uc.getCollectorProfile(getActivity(), mUserId, new UserController.ProfileHandler() {
                        @Override
                        public void holdUserObject(User user) {
                            // isLoading is cleared before setUser, because getProfileActivities,
                            // called from setUser, would otherwise be blocked by this request's
                            // own flag.
                            isLoading = false;
                            setUser(user);
                            refreshView();
                            swipeLayout.setRefreshing(false);
                        }

                        @Override
                        public void profileError() {
                            isLoading = false;
                            swipeLayout.setRefreshing(false);
                        }
                    });
                } else if (CurrentUserHelper.getInstance().hasToken()) {
                    uc.getMyProfile(getActivity(), new UserController.ProfileHandler() {
                        @Override
                        public void holdUserObject(User user) {
                            isLoading = false;
                            setUser(user);
                            refreshView();
                            swipeLayout.setRefreshing(false);
                        }

                        @Override
                        public void profileError() {
                            isLoading = false;
                            swipeLayout.setRefreshing(false);
                        }
                    });
                } else {
                    // With no id and no token there is nothing to load, so the flag and the
                    // spinner are reset straight away.
                    isLoading = false;
                    swipeLayout.setRefreshing(false);
                }
            } else {
                // With a profile loaded, a visible refresh also repaints the header; a secret
                // refresh only fetches the first feed page again.
                if (!secret) {
                    swipeLayout.setRefreshing(true);
                    refreshView();
                }

                // A null timestamp requests the first page. The response replaces every feed in
                // the adapter, and a null next timestamp marks the end of the feed.
                uc.getActivities(getActivity(), null, mProfileUser.id, new UserController.NewsfeedHandler() {
                    @Override
                    public void holdNewsfeedObjects(ArrayList<Feed> feeds, String nextTimestamp) {
                        isLoading = false;
                        mNextTimestamp = nextTimestamp;
                        endOfFeed = mNextTimestamp == null;
                        swipeLayout.setRefreshing(false);
                        if (mAdapter != null) {

                            mAdapter.setFeeds(feeds);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void newsfeedError() {
                        isLoading = false;
                        swipeLayout.setRefreshing(false);
                    }
                });

            }
        } else if (!secret) {
            // A visible pull during a pending request only hides the spinner again, and the
            // pending request goes on.
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Doubles the line spacing and wraps the whole current text in a white
     * CustomizedUnderlineSpan. It must run after setText, because it copies whatever text is
     * present at that moment.
     */
    private void underlineTextView(TextView v) {
        v.setLineSpacing(0.0f, 2.0f);
        SpannableString content = new SpannableString(v.getText());
        CustomizedUnderlineSpan tdb = new CustomizedUnderlineSpan(getResources().getColor(R.color.white), 0,
                v.getText().length(), 3.0f, 6);
        content.setSpan(tdb, 0, v.getText().length(), 0);
        v.setText(content);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");

        // When the screen becomes visible again, the header is repainted and the follower ring
        // rebuilt, with a 30-frame pause before the ring grows.
        if (mProfileUser != null) {
            refreshView();

            animDelay = 30;
            reloadAnimation();
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the old loop, detaches each old icon from its parent, then builds a new ring and loads
     * its images. Any exception thrown by the rebuild is swallowed.
     */
    private void reloadAnimation() {
        if (runRotate != null) {
            runRotate.stop();
        }
        if (mProfileUser != null) {
            try {
                // follower is null before the first ring exists, so the removal loop is skipped in
                // that case.
                if (follower != null) {
                    for (int i = 0; i < follower.length; ++i) {
                        try {
                            ImageView v = follower[i];
                            ((RelativeLayout) v.getParent()).removeView(v);
                        } catch (Exception e) {
                        }
                    }
                }

                loadFollowerIconsAnim();
                loadFollowerIconsImg();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onResume() {
        onTop = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the ring loop. Its thread leaves the loop after the current 16 ms sleep.
        if (runRotate != null) {
            runRotate.stop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // without this. Animation won't load next time
        followerIconsLoaded = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // prevent from memory leak
        mActivity = null;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Of the gesture callbacks, only onFling acts. The others return false, so the touch keeps
     * flowing to the pager.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * A leftward swipe longer than 20 px rounds the scroll up to the next page; a rightward one
     * rounds it down. With screenWidth 1080 and scrollX 1200, left gives ceil(1.11) = 2 and
     * scrolls to 2160, while right gives floor(1.11) = 1 and scrolls to 1080.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            if ((e1.getX() - e2.getX()) > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
                // Posted so the snap reads scrollX after the pager has handled this touch. isFling
                // stays true until the snap runs.
                horizontalScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int page = (int) Math.ceil(horizontalScrollView.getScrollX() / (double) screenWidth);
                        int scrollToX = screenWidth * page;
                        horizontalScrollViewSmoothScrollTo(scrollToX, 0, page);
                        isFling = false;
                    }
                }, 1);
                isFling = true;
            } else if ((e2.getX() - e1.getX()) > verticalMinDistance && Math.abs(velocityX) > minVelocity) {

                horizontalScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int page = (int) Math.floor(horizontalScrollView.getScrollX() / (double) screenWidth);
                        int scrollToX = screenWidth * page;
                        horizontalScrollViewSmoothScrollTo(scrollToX, 0, page);
                        isFling = false;
                    }
                }, 1);

                isFling = true;
            }

        } catch (Exception e) {
            // Any exception while computing the swipe is printed, and the method still returns
            // false so the touch passes on.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The arrows show only on the middle slide, where scrollX equals screenWidth, and only outside
     * private mode.
     */
    private void showHideArrows() {
        final int scrollX = horizontalScrollView.getScrollX();

        if (scrollX == screenWidth && !privateMode) {
            arrowLeft.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.VISIBLE);
        } else {
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);
        }

    }

    /**
     * Central page change: it scrolls, resets all three dots and highlights the target one,
     * toggles the arrows, and starts or stops the follower ring. goToPage is clamped to 2, so a
     * page computed past the last slide still marks the last dot; y is not used.
     */
    private void horizontalScrollViewSmoothScrollTo(int scrollToX, int y, int goToPage) {
        horizontalScrollView.smoothScrollTo(scrollToX, 0);

        page_dots[0].setBackgroundResource(R.drawable.page_dot_indicatior);
        page_dots[1].setBackgroundResource(R.drawable.page_dot_indicatior);
        page_dots[2].setBackgroundResource(R.drawable.page_dot_indicatior);
        if (goToPage >= page_dots.length) goToPage = page_dots.length - 1;

        page_dots[goToPage].setBackgroundResource(R.drawable.page_dot_indicatior2);

        // The arrows are keyed to the target x rather than the current scroll, so they switch as
        // soon as the smooth scroll starts.
        if (scrollToX == screenWidth) {
            arrowLeft.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.VISIBLE);
        } else {
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);
        }

        // Reaching the first slide builds the ring once per visit. Leaving it stops the loop and
        // clears the flag, so the next visit rebuilds the ring.
        if (scrollToX == 0) {
            if (!followerIconsLoaded) {
                followerIconsLoaded = true;
                reloadAnimation();

            }
        } else {
            followerIconsLoaded = false;
            if (runRotate != null) {
                runRotate.stop();
            }
        }
    }

    private int screenWidth;
    private int screenHeight;

    private ImageView editBackgroundButton;

    /**
     * Makes the follower slide a screenWidth-sided square. It wires the following button and both
     * follower labels to push list fragments into base_layout.
     */
    private void loadFirstSlide(View view) {
        // /////////////////// First Slide ////////////////////
        LinearLayout.LayoutParams followerLayoutParams = new LinearLayout.LayoutParams(screenWidth, screenWidth);
        followerLayout.setLayoutParams(followerLayoutParams);
        profileNumOfFollowingButton.setTypeface(Util.getInstance().AvenirNextDemiBold);
        profileNumOfFollowingButton.setTextSize(12);
        profileNumOfFollowingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only while the back stack is empty. It picks mode 2 when the profile is the
                // very same User object as the current user, and mode 4 otherwise.
                if (isTopFragment()) {
                    onTop = false;
                    int MODE;
                    if (CurrentUserHelper.getInstance().getCurrentUser() == mProfileUser) {
                        MODE = 2;
                    } else {
                        MODE = 4;
                    }
                    // Nothing opens until the following list has arrived. The fragment tag and the
                    // back stack name both include the profile id.
                    if (followingUser != null) {
                        FollowerListFragment fr = FollowerListFragment.newInstance(MODE, mProfileUser.id, followingUser,
                                followingNextReference);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.base_layout, fr, "following" + mProfileUser.id)
                                .addToBackStack("following" + mProfileUser.id).commit();
                    }
                }

            }
        });
        // /////////////////// Followers ////////////////////
        View.OnClickListener followerClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same rule as the following button, but with modes 3 and 5 and the follower list
                // with its next reference.
                if (isTopFragment()) {
                    onTop = false;
                    int MODE;
                    if (CurrentUserHelper.getInstance().getCurrentUser() == mProfileUser) {
                        MODE = 3;
                    } else {
                        MODE = 5;
                    }
                    if (followerUser != null) {
                        FollowerListFragment fr = FollowerListFragment.newInstance(MODE, mProfileUser.id, followerUser,
                                followerNextReference);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.base_layout, fr, "follower" + mProfileUser.id)
                                .addToBackStack("follower" + mProfileUser.id).commit();
                    }
                }
            }
        };
        numOfFollowerTxt.setOnClickListener(followerClickListener);
        numOfFollowerTxt.setTextSize(30);
        numOfFollowerTxt2ndLine.setTextSize(12);
        numOfFollowerTxt.setTypeface(Util.getInstance().AvenirNextRegular);
        numOfFollowerTxt2ndLine.setTypeface(Util.getInstance().AvenirNextDemiBold);
        numOfFollowerTxt2ndLine.setOnClickListener(followerClickListener);
    }

    /**
     * The picture slide starts at full screen height, and displayProfile later animates it down to
     * screenWidth. The display name is set to 30 sp, with its minimum size set to the original
     * text size divided by 1.1; for example, 44 px gives 40 px.
     */
    private void loadSecondSlide(View view) {
        // /////////////////// Second Slide ////////////////////
        LinearLayout.LayoutParams pictureLayoutParams = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        pictureLayout.setLayoutParams(pictureLayoutParams);
        float displayNamePx = displayName.getTextSize();
        displayName.setTextSize(30);
        displayName.setTypeface(Util.getInstance().AvenirNextRegular);
        displayName.setMinTextSize((float) (displayNamePx / 1.1));
        picNumOfFollowerTxt.setTextSize(12);
        picNumOfFollowerTxt.setTypeface(Util.getInstance().AvenirNextDemiBold);

        View.OnClickListener changeProfilePicListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the avatar menu only on the user's own profile, judged by object identity
                // with the current user. Taps on another user's avatar do nothing.
                if (mProfileUser != null) {
                    if (mProfileUser == CurrentUserHelper.getInstance().getCurrentUser()) {
                        if (popUpMenu != null) {
                            popUpMenu.hide();
                            popUpMenu = null;
                        }
                        popUpMenu = new CoboTxtMenu(mActivity, onMenuItemSelectedListener,
                                mActivity.getLayoutInflater());
                        popUpMenu.setHideOnSelect(true);
                        popUpMenu.setItemsPerLineInPortraitOrientation(1);
                        popUpMenu.setItemsPerLineInLandscapeOrientation(1);
                        loadEditProfilePicMenuItems();
                        showEditProfilePicMenu();
                    }
                }
            }
        };

        profilePicture.setOnClickListener(changeProfilePicListener);
        cameraIcon.setOnClickListener(changeProfilePicListener);
    }

    /**
     * The bio scroll area is screenWidth wide and 70 dp less than that tall. For example, 1080 px
     * at 3 px per dp gives 1080 - 210 = 870 px.
     */
    private void loadThirdSlide(View view) {
        // /////////////////// Third Slide ////////////////////
        LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(screenWidth, screenWidth
                - (int) (70 * one_dp));
        bioScrollView.setLayoutParams(infoLayoutParams);
        collectorCollectsBioTextView.setTextSize(13);
        collectorCollectsBioTextView.setTypeface(Util.getInstance().AvenirNextMedium);

    }

    private void loadMidSection(View view) {
        middleBtn.setGravity(Gravity.CENTER_HORIZONTAL);

        // /////////////////// Mid Section ////////////////////
        float screenWidthD3 = screenWidth / 3;
        LinearLayout.LayoutParams exhibitionRLParams = new LinearLayout.LayoutParams((int) screenWidthD3,
                (int) (screenWidthD3 * 0.63));
        exhibitionRL.setLayoutParams(exhibitionRLParams);

        LinearLayout.LayoutParams collectableRLParams = new LinearLayout.LayoutParams((int) screenWidthD3,
                (int) (screenWidthD3 * 0.63));
        collectableRL.setLayoutParams(collectableRLParams);

        LinearLayout.LayoutParams redDotsRLParams = new LinearLayout.LayoutParams((int) screenWidthD3,
                (int) (screenWidthD3 * 0.63));
        redDotsRL.setLayoutParams(redDotsRLParams);

        // The order of page_dots matches the slide order 0, 1, 2.
        page_dots = new Button[] { pageIndicator1, pageIndicator2, pageIndicator3 };

        numOfExhibitions.setTextSize(30);
        numOfCollectables.setTextSize(30);
        numOfRedDots.setTextSize(30);
        numOfExhibitions.setTypeface(Util.getInstance().AvenirNextRegular);
        numOfCollectables.setTypeface(Util.getInstance().AvenirNextRegular);
        numOfRedDots.setTypeface(Util.getInstance().AvenirNextRegular);
    }

    /**
     * Background loop for the ring. It computes a growing radius and a rotating angle offset and
     * posts them to the UI thread, since views can only be moved there.
     */
    private class RunRotate implements Runnable {
        private boolean keepRunning;
        private CoboAvatarImageView[] threadHoldingImages;
        private Thread rotateThread;
        private Activity runRotateAttachedActivity;

        public RunRotate(Activity runRotateAttachedActivity) {
            this.runRotateAttachedActivity = runRotateAttachedActivity;
        }

        /**
         * Creates the thread on first use, records the icons and starts the thread, then returns
         * it to loadFollowerIconsAnim.
         */
        public Thread startRotate(CoboAvatarImageView[] threadHoldingImages) {
            if (rotateThread == null) {
                rotateThread = new Thread(this);
            }
            this.threadHoldingImages = threadHoldingImages;
            keepRunning = true;
            rotateThread.start();

            return rotateThread;
        }

        /**
         * Only clears the flag. The loop sees it at its next check, about one frame later.
         */
        public void stop() {
            keepRunning = false;
        }

        @Override
        public void run() {
            // An empty ring, such as for a user with zero followers, ends the thread immediately.
            if (threadHoldingImages == null || threadHoldingImages.length == 0) return;
            try {
                double delta_r = 0;
                // target_r is a quarter of screenWidth, for example 270 px at 1080. Each active
                // frame closes 10% of the remaining gap, so r goes 27, 51.3, 73.2 and so on
                // towards 270. The offset grows 0.002 rad per frame, about 3142 frames for one
                // turn.
                float target_r = (float) (screenWidth / 4.0);
                float r = 0;
                // the radius eases towards target_r while the icons keep turning
                while (keepRunning) {
                    if (animDelay <= 0) {
                        r += (target_r - r) * 0.1;
                        delta_r += 0.002;
                    } else
                        animDelay--;
                    final double finalDelta_r = delta_r;
                    final float finalR = r;
                    Runnable f = new Runnable() {
                        @Override
                        public void run() {
                            performAction(finalDelta_r, finalR);
                        }
                    };
                    // getActivity() is read on each frame. The catch around the loop ends the
                    // thread silently on any exception, including an interrupted sleep.
                    getActivity().runOnUiThread(f);
                    // A 16 ms sleep gives roughly 60 position updates per second.
                    Thread.sleep(16);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Spaces up to eight icons evenly on a circle of radius r, shifted by delta_r. For example, 4
     * followers at offset 0 sit at (r,0), (0,r), (-r,0) and (0,-r). The extra bound on
     * follower.length stops at the icons actually built when the follower count has grown since.
     */
    private void performAction(double delta_r, float r) {
        totalFollower = mProfileUser.numOfFollowers;
        int numOfSmallIconFollower = totalFollower;
        if (totalFollower > 8) {
            numOfSmallIconFollower = 8;
        }
        for (int i = 0; i < numOfSmallIconFollower && i < follower.length; ++i) {
            double rad = (double) i * 2 * Math.PI / (numOfSmallIconFollower) + delta_r;
            follower[i].setTranslationX((float) (r * Math.cos(rad)));
            follower[i].setTranslationY((float) (r * Math.sin(rad)));
        }
    }

    /**
     * Stops the ring loop if there is one. The icons stay where they last were.
     */
    public void stopRotate() {
        if (runRotate != null) {
            runRotate.stop();
        }
    }

    /**
     * Repaints without the loading screen and fetches the first feed page again without the
     * spinner. It does nothing until a profile has been loaded.
     */
    public void justInTab() {
        if (mProfileUser != null) {
            refreshViewSecretly(true);
            onRefreshSecretly(true);
        }
    }

    /**
     * Uses the same circle placement as performAction, but reads the offset and radius from the
     * message's "count" and "rad" values, which default to 0.
     */
    private Handler followerIconPositionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            totalFollower = mProfileUser.numOfFollowers;
            int numOfSmallIconFollower = totalFollower;
            if (totalFollower > 8) {
                numOfSmallIconFollower = 8;
            }

            double delta_r = msg.getData().getDouble("count", 0);
            float r = msg.getData().getFloat("rad", 0);

            for (int i = 0; i < numOfSmallIconFollower && i < follower.length; ++i) {
                double rad = (double) i * 2 * Math.PI / numOfSmallIconFollower + delta_r;
                follower[i].setTranslationX((float) (r * Math.cos(rad)));
                follower[i].setTranslationY((float) (r * Math.sin(rad)));
            }
        }
    };

    /**
     * Creates one avatar view per follower, up to 8, each screenWidth / 10 square (108 px at 1080)
     * and centred in followerLayout. They start stacked at radius 0. The view id i is the index
     * followerInside uses into ids. The RunRotate started afterwards spreads them out.
     */
    private void loadFollowerIconsAnim() {
        totalFollower = mProfileUser.numOfFollowers;
        // at most 8 follower icons circle around the centre
        int numOfSmallIconFollower = totalFollower;
        if (totalFollower > 8) {
            numOfSmallIconFollower = 8;
        }

        follower = new CoboAvatarImageView[numOfSmallIconFollower];
        for (int i = 0; i < numOfSmallIconFollower; ++i) {
            follower[i] = new CoboAvatarImageView(getActivity());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth / 10, screenWidth / 10);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            followerLayout.addView(follower[i], lp);

            float r = 0;
            double rad = i * 2 * Math.PI / numOfSmallIconFollower;

            follower[i].setTranslationX((float) (r * Math.cos(rad)));
            follower[i].setTranslationY((float) (r * Math.sin(rad)));
            follower[i].setId(i);
            follower[i].setOnClickListener(followerInside);

        }

        runRotate = new RunRotate(mActivity);
        runRotateThread = runRotate.startRotate(follower);
    }

    /**
     * Opens ProfileActivity for the tapped icon only when its stored id is longer than two
     * characters. Entries still empty from initialisation are ignored.
     */
    View.OnClickListener followerInside = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ids[v.getId()].length() > 2) {
                Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), ProfileActivity.class);
                i.putExtra("id", ids[v.getId()]);
                getActivity().startActivity(i);
            }
        };
    };

    /**
     * Runs off the UI thread so it can wait for followerUser, which updateFollowerAndFollowing
     * fills, and posts each icon update back to the UI thread. At most 20 waits of 100 ms, about 2
     * s, happen; if the list is still null after that, the icons stay blank.
     */
    private void loadFollowerIconsImg() {
        final Activity activity = getActivity();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // wait up to 20 * 100 ms for the follower list to arrive
                try {
                    synchronized (followerIconLock) {
                        int count = 0;
                        while ((followerUser == null) && (count < 20)) {
                            followerIconLock.wait(100);
                            count++;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Fills at most 8 icons and never more than the ring holds. A follower without an
                // image URL still gets its id stored, so that icon can still be tapped.
                if (followerUser != null) {
                    for (int i = 0; (i < followerUser.size() && i < 8 && i < follower.length); ++i) {
                        // j is a final copy of i, so each posted runnable uses its own index.
                        final int j = i;
                        if (followerUser.get(i).getTargetImageURL() != null
                                && !followerUser.get(i).getTargetImageURL().isEmpty()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    follower[j].setUser(followerUser.get(j));
                                    ids[j] = followerUser.get(j).id;
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ids[j] = followerUser.get(j).id;
                                }
                            });

                        }
                    }
                }

            }
        });
        thread.start();
    }

    /**
     * For the own profile, it refreshes through meProfile before displayProfile, and shows the
     * header and closes the loading screen only when the bio is non-null. For another collector,
     * it displays at once, fetches that profile again for the bio, and shows the header.
     */
    private void updateUserProfile() {
        if (HomeTabbedActivity.getInstance().lastTabedIndex == 4) {
            LoadingScreen.getInstance(mActivity).show(mActivity);
        }

        if (CurrentUserHelper.getInstance().getCurrentUser() == mProfileUser) {
            Api.getInstance().meProfile(mActivity, new Api.ApiCallback() {
                @Override
                public void onSuccess() {
                    displayProfile();
                    if (mProfileUser.bio != null) {
                        collectorCollectsBioTextView.setText(mProfileUser.bio);
                        LoadingScreen.getInstance(mActivity).close();
                        LoadingScreen.getInstance(mActivity).close();
                        headerView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            displayProfile();

            LoadingScreen.getInstance(mActivity).close();
            apiCollectorProfile(mProfileUser.id);
            headerView.setVisibility(View.VISIBLE);
            LoadingScreen.getInstance(mActivity).close();
        }

    }

    /**
     * Switches between the private layout and the open layout, using the same test as setUser.
     */
    private void displayProfile() {

        if (CurrentUserHelper.getInstance().getCurrentUser() == mProfileUser) {
        }

        if (CurrentUserHelper.getInstance().getCurrentUser() != mProfileUser && mProfileUser.privacy != null
                && mProfileUser.privacy.equals("private") && mProfileUser.getFollowStatus() != null
                && !mProfileUser.getFollowStatus().equals("followed")) {
            // privateMode is set here and cleared again when the profile is open.
            privateMode = true;

            // Private mode fades in the notice and its follow button over 1 s, and pulls the page
            // indicator up to a top margin of 0.
            profilePrivateText.setVisibility(View.VISIBLE);
            profilePrivateButton.setVisibility(View.VISIBLE);
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(1000);
            profilePrivateText.startAnimation(fadeIn);
            profilePrivateButton.startAnimation(fadeIn);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pageIndicatorLinearLayout.getLayoutParams();
            lp.topMargin = 0;
            pageIndicatorLinearLayout.setLayoutParams(lp);

            // These listeners block paging and pull-to-refresh. The private block and the avatar
            // consume their touches, while the private button locks the parent scroll views and
            // then returns false so it still gets its press.
            profilePrivateBlock.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    swipeLayout.disableBubble(true);
                    requestDisallowParentInterceptTouchEvent(v, true);
                    profilePrivateBlock.requestDisallowInterceptTouchEvent(true);
                    return true;
                }
            });
            profilePicture.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    requestDisallowParentInterceptTouchEvent(v, true);
                    horizontalScrollView.requestDisallowInterceptTouchEvent(true);
                    return true;
                }
            });
            privateBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    requestDisallowParentInterceptTouchEvent(v, true);
                    horizontalScrollView.requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

        } else {
            privateMode = false;
            profilePrivateText.setVisibility(View.GONE);
            profilePrivateButton.setVisibility(View.GONE);

            // On an open profile, tapping an arrow jumps straight to slide 2 or slide 0.
            arrowRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int page = 2;
                    int scrollToX = screenWidth * page;
                    horizontalScrollViewSmoothScrollTo(scrollToX, 0, page);
                }
            });

            arrowLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int page = 0;
                    int scrollToX = screenWidth * page;
                    horizontalScrollViewSmoothScrollTo(scrollToX, 0, page);
                }
            });

            // The picture slide shrinks over 500 ms from its current height, screenHeight as set
            // by loadSecondSlide, to screenWidth.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pictureLayout.getLayoutParams();

            ResizeAnimation a = new ResizeAnimation(pictureLayout);
            a.setDuration(500);
            a.setParams(lp.height, screenWidth);
            pictureLayout.startAnimation(a);
        }

    }

    /**
     * Skipped in private mode. The own profile uses the me endpoints; another collector uses the
     * endpoints keyed by that collector's id.
     */
    private void updateFollowerAndFollowing() {
        if (!privateMode) {
            if (CurrentUserHelper.getInstance().getCurrentUser() == mProfileUser) { // me
                Api.getInstance().getMeFollowers(getActivity(), new Api.ApiCallback() {
                    @Override
                    public void onResultReturnJSONArrayWithNextRef(JSONArray userIds, String nextRef) {
                        if (followerUser == null) {
                            followerUser = new ArrayList<User>();
                        } else {
                            followerUser.clear();
                        }
                        // Each id is turned into a User through ApiManager's getObjectForKey, and
                        // an id that can't be read is skipped. The existing list object is cleared
                        // and refilled rather than replaced.
                        for (int i = 0; i < userIds.length(); ++i) {
                            try {
                                User aUser = (User) ApiManager.getInstance(getActivity()).getObjectForKey(
                                        userIds.getString(i));
                                followerUser.add(aUser);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        followerNextReference = nextRef;

                    }
                });

                apiMeFollowings();
            } else {
                // adding followers
                apiCollectorFollowers(mProfileUser.id);
                // adding following
                apiCollectorFollowings(mProfileUser.id);
            }
        }
    }

    /**
     * Fills followingUser for another collector the same way the followers callback does, and
     * keeps the returned next reference.
     */
    private void apiCollectorFollowings(String thisProfileUserId) {
        Api.getInstance().getCollectorFollowings(getActivity(), thisProfileUserId, new Api.ApiCallback() {
            @Override
            public void onResultReturnJSONArrayWithNextRef(JSONArray userIds, String nextRef) {
                if (followingUser == null) {
                    followingUser = new ArrayList<User>();
                } else {
                    followingUser.clear();
                }
                for (int i = 0; i < userIds.length(); ++i) {
                    try {
                        User aUser = (User) ApiManager.getInstance(getActivity())
                                .getObjectForKey(userIds.getString(i));
                        followingUser.add(aUser);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                followingNextReference = nextRef;
            }
        });
    }

    /**
     * Fills followingUser for the signed-in user and keeps the returned next reference.
     */
    public void apiMeFollowings() {
        Api.getInstance().getMeFollowings(getActivity(), new Api.ApiCallback() {
            @Override
            public void onResultReturnJSONArrayWithNextRef(JSONArray userIds, String nextRef) {
                if (followingUser == null) {
                    followingUser = new ArrayList<User>();
                } else {
                    followingUser.clear();
                }
                for (int i = 0; i < userIds.length(); ++i) {
                    try {
                        User aUser = (User) ApiManager.getInstance(getActivity())
                                .getObjectForKey(userIds.getString(i));
                        followingUser.add(aUser);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                followingNextReference = nextRef;
            }
        });
    }

    /**
     * On success, only the bio text is updated, read from mProfileUser.
     */
    public void apiCollectorProfile(String userHashedId) {
        Api.getInstance().getCollectorProfile(getActivity(), userHashedId, new Api.ApiCallback() {
            @Override
            public void onSuccess() {
                collectorCollectsBioTextView.setText(mProfileUser.bio);
            }
        });
    }

    /**
     * Fills followerUser for another collector and keeps the returned next reference for the
     * follower list fragment.
     */
    public void apiCollectorFollowers(String collectorID) {
        Api.getInstance().getCollectorFollowers(getActivity(), collectorID, new Api.ApiCallback() {
            @Override
            public void onResultReturnJSONArrayWithNextRef(JSONArray userIds, String nextRef) {
                if (followerUser == null) {
                    followerUser = new ArrayList<User>();
                } else {
                    followerUser.clear();
                }
                for (int i = 0; i < userIds.length(); ++i) {
                    try {
                        User aUser = (User) ApiManager.getInstance(getActivity())
                                .getObjectForKey(userIds.getString(i));

                        followerUser.add(aUser);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                followerNextReference = nextRef;
            }
        });
    }

    /**
     * The profile counts as the viewer's own only when it is the same User object as the current
     * user. Private mode holds for someone else's profile marked "private" whose follow status is
     * known and isn't "followed"; a null status leaves the profile open.
     */
    public void setUser(User user) {
        this.mProfileUser = user;

        if (CurrentUserHelper.getInstance().getCurrentUser() != mProfileUser && mProfileUser.privacy != null
                && mProfileUser.privacy.equals("private") && mProfileUser.getFollowStatus() != null
                && !mProfileUser.getFollowStatus().equals("followed")) {
            privateMode = true;
        } else {
            privateMode = false;
        }

        // Starts the first feed page, unless a request is already pending.
        getProfileActivities();
    }

    /**
     * Sets the three counter captions with their underline, the bio caption and the collects
     * label. onConfigurationChanged runs it again.
     */
    private void loadStaticLabel() {
        exhibitionsLabel.setText(R.string.exhibition);
        exhibitionsLabel.setTextSize(12);
        exhibitionsLabel.setTypeface(Util.getInstance().AvenirNextMedium);
        underlineTextView(exhibitionsLabel);

        collectablesLabel.setText(R.string.collectables);
        collectablesLabel.setTextSize(12);
        collectablesLabel.setTypeface(Util.getInstance().AvenirNextMedium);
        underlineTextView(collectablesLabel);

        reddotLabel.setText(R.string.reddot);
        reddotLabel.setTextSize(12);
        reddotLabel.setTypeface(Util.getInstance().AvenirNextMedium);
        underlineTextView(reddotLabel);

        bioLabel.setText(R.string.bio);
        bioLabel.setTextSize(13);
        bioLabel.setTypeface(Util.getInstance().AvenirNextMedium);

        if (mProfileUser != null) {
            // With a profile loaded, the label reads the display name, a space and the collects
            // string.
            collectorCollectsLabel.setText(mProfileUser.displayName + " " + getString(R.string.collecter_collects));
        } else {
            collectorCollectsLabel.setText(R.string.collecter_collects);
        }
    }

    /**
     * Paints the header from mProfileUser. noLoading set to true skips updateUserProfile, so there
     * is no loading screen, no server refresh and no private/open layout switch. The follower and
     * following lists are requested on each call unless privateMode is set.
     */
    public void refreshViewSecretly(Boolean noLoading) {
        if (isAdded()) {
            if (!noLoading) {
                updateUserProfile();
            }
            updateFollowerAndFollowing();

            if (mProfileUser != null) {
                profileNumOfFollowingButton.setText(String.format(getString(R.string.profile_page1_following),
                        mProfileUser.numOfFollowing));
                collectorCollectsLabel.setText(mProfileUser.displayName + " " + mActivity.getString(R.string.Collects));
                numOfFollowerTxt.setText("" + mProfileUser.numOfFollowers);
                // Only counts above 1 use the plural label; 0 and 1 both get the singular one.
                if (mProfileUser.numOfFollowers > 1) {
                    numOfFollowerTxt2ndLine.setText(R.string.Followers);
                } else {
                    numOfFollowerTxt2ndLine.setText(R.string.Follower);
                }

                if (mProfileUser == null) {
                    Log.e(TAG, "We don't load profile picture if it is null");
                } else {
                    profilePicture.setUser(mProfileUser);
                    profilePicture.invalidate();
                    profilePicture.requestLayout();
                }

                if (mProfileUser == null) {
                    Log.e(TAG, "We don't load profile picture if it is null");
                } else if (mProfileUser.getCoverPictureUrl() != null) {

                    String url = mProfileUser.getCoverPictureUrl();

                    // With no cached blur yet, the cover loads from its URL, and a blurred copy is
                    // made, shown and saved. Later refreshes instead load that saved file into the
                    // cover view, passing screenWidth / 2.
                    if (mProfileUser.tmpCover == null) {
                        coverPicture.setImageURI(Uri.parse(url));

                        Util.getInstance().getBitmapByUrl(getActivity(), url, new CoboDrawee.CallBack() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                // The downloaded bitmap is copied and the copy is passed to
                                // fastblur with 5. The copy is recycled on the UI thread after the
                                // blurred result has been made.
                                final Bitmap tmp = Bitmap.createBitmap(bitmap);
                                final Bitmap b = Util.getInstance().fastblur(tmp, 5);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tmp.recycle();
                                        coverPicture_blur.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                                        coverPicture_blur.setImageBitmap(b);
                                        coverPicture_blur
                                                .setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);

                                        Animation fadeIn = new AlphaAnimation(0, 1);
                                        fadeIn.setDuration(500);
                                        coverPicture_blur.startAnimation(fadeIn);

                                        // cache the blurred cover for the next time
                                        mProfileUser.tmpCover = mProfileUser.id + "_cover.jpg";
                                        try {

                                            // Written as a quality-100 JPEG named after the user
                                            // id, under CameraActivity's output path. Any write
                                            // failure is only printed.
                                            String path = CameraActivity.getOutputPath(getActivity());
                                            File file = new File(path, mProfileUser.tmpCover);
                                            OutputStream fOut = new FileOutputStream(file);
                                            b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

                                            fOut.close();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });

                    } else {
                        coverPicture
                                .setResizedImageURI(Uri.fromFile(new File(CameraActivity.getOutputPath(getActivity())
                                        .toString(), mProfileUser.tmpCover)), screenWidth / 2);
                    }

                }
                displayName.setText(mProfileUser.displayName);
                String followerStr;
                if (mProfileUser.numOfFollowers > 1) {
                    followerStr = String.format(getString(R.string.num_followers), mProfileUser.numOfFollowers);
                } else {
                    followerStr = String.format(getString(R.string.num_follower), mProfileUser.numOfFollowers);
                }
                picNumOfFollowerTxt.setText(followerStr);
                collectorCollectsInfoTextView.setText(mProfileUser.collects);
                // Collects text longer than 70 characters, such as 71, is set at 24 instead of 30.
                if (mProfileUser.collects.length() > 70) {
                    collectorCollectsInfoTextView.setTextSize(24);
                } else {
                    collectorCollectsInfoTextView.setTextSize(30);
                }
                collectorCollectsInfoTextView.setTypeface(Util.getInstance().PlayfairDisplayRegular);
                collectorCollectsBioTextView.setText(mProfileUser.bio);

                if (mProfileUser != null) {
                    // On the own profile, the camera icon and background button are shown and the
                    // middle button opens settings. On others they are hidden, and both follow
                    // buttons are bound to the profile.
                    if (mProfileUser == CurrentUserHelper.getInstance().getCurrentUser()) {
                        camIconLayout.setVisibility(View.VISIBLE);
                        editBackgroundButton.setVisibility(View.VISIBLE);

                        middleBtn.setText(getString(R.string.edit));
                        middleBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i = new Intent(CoboApp.getInstance().getApplicationContext(),
                                        ProfileSettingActivity.class);
                                getActivity().startActivity(i);
                            }
                        });
                    } else {
                        camIconLayout.setVisibility(View.GONE);
                        editBackgroundButton.setVisibility(View.GONE);
                        middleBtn.setText("Follow");
                        middleBtn.initButton(mActivity, mProfileUser, 1,
                                new FollowerButton.FollowBtnCallback() {
                                    @Override
                                    public void onUpdatedStatus() {
                                        // After a follow change from the middle button, the
                                        // profile page is reopened through AppFlowController and
                                        // this activity is finished.
                                        LoadingScreen.getInstance(getActivity()).show(getActivity());
                                        AppFlowController.openProfilePage(getActivity(), mProfileUser);
                                        getActivity().finish();
                                    }
                                });

                        privateBtn.initButton(mActivity, mProfileUser, 1,
                                new FollowerButton.FollowBtnCallback() {
                                    @Override
                                    public void onUpdatedStatus() {
                                        // The private-mode button instead repaints in place and
                                        // rebuilds the follower ring.
                                        refreshView();
                                        reloadAnimation();
                                    }
                                });
                    }
                }

                numOfExhibitions.setText("" + mProfileUser.numOfExhibitions);
                numOfCollectables.setText("" + mProfileUser.numOfCollectables);
                numOfRedDots.setText("" + mProfileUser.numOfRedDots);

                // Each counter opens its list fragment in base_layout, unless a fragment tagged
                // with the same prefix and profile id is already in the manager. Repeated taps
                // therefore don't stack copies.
                exhibitionRL.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MyExhibitionFragment fr = MyExhibitionFragment.newInstance(mProfileUser.id);
                        mMyExhibitionFragment = fr;

                        Fragment targetFragment = (Fragment) getFragmentManager().findFragmentByTag(
                                "Exhibition" + mProfileUser.id);

                        if (targetFragment == null) {
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.base_layout, fr, "Exhibition" + mProfileUser.id)
                                    .addToBackStack("Exhibition" + mProfileUser.id).commit();
                        }
                    }
                });

                collectableRL.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ListCollectablesFragment fr = ListCollectablesFragment.newInstance(mProfileUser.id);
                        mListCollectablesFragment = fr;

                        Fragment targetFragment = (Fragment) getFragmentManager().findFragmentByTag(
                                "listCollectable" + mProfileUser.id);

                        if (targetFragment == null) {

                            getFragmentManager().beginTransaction()
                                    .replace(R.id.base_layout, fr, "listCollectable" + mProfileUser.id)
                                    .addToBackStack("listCollectable" + mProfileUser.id).commit();
                        }
                    }
                });

                redDotsRL.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MyRedDotsFragment fr = MyRedDotsFragment.newInstance(mProfileUser.id);
                        Fragment targetFragment = (Fragment) getFragmentManager().findFragmentByTag(
                                "Reddotlist" + mProfileUser.id);

                        if (targetFragment == null) {
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.base_layout, fr, "Reddotlist" + mProfileUser.id)
                                    .addToBackStack("Reddotlist" + mProfileUser.id).commit();

                        }
                    }
                });
            }
        }
    }

    /**
     * Full repaint, including updateUserProfile's server refresh, loading screen and layout
     * switch.
     */
    private void refreshView() {
        refreshViewSecretly(false);
    }

    /**
     * This event get triggered when current user gets changed
     */
    @Override
    public void currentUserChanged() {
        // Adopts the new current user, which recomputes privateMode and fetches that user's feed.
        // A null user is ignored, and the header isn't repainted here.
        if (CurrentUserHelper.getInstance().getCurrentUser() != null) {
            setUser(CurrentUserHelper.getInstance().getCurrentUser());
        }
    }

    /**
     * Context menu item ids matched by onContextItemSelected.
     */
    private static final int MENU_ITEM_1 = 0;
    private static final int MENU_ITEM_2 = 1;
    private static final int MENU_ITEM_3 = 2;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Each of the three ids shows a long toast naming its option and reports the item as
        // handled; any other id goes to the superclass.
        case MENU_ITEM_1:
            Toast.makeText(getActivity(), "Option 0", Toast.LENGTH_LONG).show();
            return true;
        case MENU_ITEM_2:
            Toast.makeText(getActivity(), "Option 1", Toast.LENGTH_LONG).show();
            return true;
        case MENU_ITEM_3:
            Toast.makeText(getActivity(), "Option 2", Toast.LENGTH_LONG).show();
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the static labels again only while attached, since getString needs an attached
        // fragment.
        if (isAdded()) {
            loadStaticLabel();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated to
     * the activity and potentially other fragments contained in that activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * called by communication to go to this mProfileUser (the users own
     * profile) from other tab This replace any fragment that covers current tab
     * (e.g. suggested collectors)
     */
    public void goToProfileHome() {
        // Pops exactly one back stack entry, and only when the host is a running
        // HomeTabbedActivity with a non-empty stack. Deeper entries stay on the stack.
        if (mActivity instanceof HomeTabbedActivity) {
            HomeTabbedActivity homeTabbedActivity = (HomeTabbedActivity) mActivity;
            if (homeTabbedActivity.isRunning()) {

                FragmentManager fragmentManager = getFragmentManager();
                int count = fragmentManager.getBackStackEntryCount();
                if (count > 0) {
                    fragmentManager.popBackStack();
                }
            } else {
                Log.w(TAG, "HomeTabbed is not visible. I think it is not human action. We do not goToProfileHome");
            }
        } else {
            Log.w(TAG, "Should not ever run here. Run goToProfileHome for other collector profile");
        }

    }

    /**
     * Toggles the menu: a showing menu is hidden, otherwise it is shown anchored at
     * editBackgroundButton.
     */
    private void showEditBgMenu() {
        if (popUpMenu != null) {
            if (popUpMenu.isShowing()) {
                popUpMenu.hide();
            } else {
                popUpMenu.show(editBackgroundButton);
            }
        }
    }

    /**
     * Same toggle for the avatar menu, which is also anchored at editBackgroundButton.
     */
    private void showEditProfilePicMenu() {
        if (popUpMenu != null) {
            if (popUpMenu.isShowing()) {
                popUpMenu.hide();
            } else {
                popUpMenu.show(editBackgroundButton);
            }
        }
    }

    /**
     * Items are camera upload, remove (only when the user has a profile image URL) and cancel.
     * They are set only while the menu isn't showing, and a failure is shown in an alert with the
     * exception message.
     */
    private void loadEditProfilePicMenuItems() {
        ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();
        CoboMenuTxtItem cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.camera_upload));
        cmi.setId(R.id.menu_edit_profile_pic_camera_upload);
        menuItems.add(cmi);
        if (mProfileUser.getTargetImageURL() != null) {
            CoboMenuTxtItem cmi1 = new CoboMenuTxtItem();
            cmi1.setCaption(getString(R.string.remove_profile_picture));
            cmi1.setId(R.id.menu_edit_profile_pic_remove);
            menuItems.add(cmi1);
        }

        cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.cancel));
        cmi.setId(R.id.menu_edit_profile_pic_canel);
        menuItems.add(cmi);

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
     * Items are camera upload, choose from collectables, remove (only when a cover URL exists) and
     * cancel, loaded under the same not-showing rule.
     */
    private void loadEditBgMenuItems() {
        ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();
        CoboMenuTxtItem cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.camera_upload));
        cmi.setId(R.id.menu_profile_bg_camera_upload);
        menuItems.add(cmi);

        CoboMenuTxtItem cmi1 = new CoboMenuTxtItem();
        cmi1.setCaption(getString(R.string.choose_from_collectable));
        cmi1.setId(R.id.menu_profile_bg_choose_from_collectables);
        menuItems.add(cmi1);

        if (mProfileUser.getCoverPictureUrl() != null) {
            CoboMenuTxtItem cmi2 = new CoboMenuTxtItem();
            cmi2.setCaption(getString(R.string.remove_cover_picture));
            cmi2.setId(R.id.menu_profile_bg_remove);
            menuItems.add(cmi2);
        }

        CoboMenuTxtItem cmi2 = new CoboMenuTxtItem();
        cmi2.setCaption(getString(R.string.cancel));
        cmi2.setId(R.id.menu_profile_bg_cancel);
        menuItems.add(cmi2);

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
     * Resets endOfFeed, fetches the first page, and replaces the adapter's feeds with the result.
     * It throws RuntimeException when no profile is set; in private mode no request is sent.
     */
    public void getProfileActivities() {
        if (!isLoading) {
            isLoading = true;
            UserController uc = new UserController();
            endOfFeed = false;

            if (uc == null) {
                throw new RuntimeException("uc is null @ProfileFragment-getProfileActivities");
            }

            if (mProfileUser == null) {
                throw new RuntimeException("mProfileUser is null @ProfileFragment-getProfileActivities");
            }

            if (!privateMode) {
                uc.getActivities(getActivity(), null, mProfileUser.id, new UserController.NewsfeedHandler() {
                    @Override
                    public void holdNewsfeedObjects(ArrayList<Feed> feeds, String nextTimestamp) {
                        isLoading = false;
                        mNextTimestamp = nextTimestamp;
                        if (mNextTimestamp == null) {
                            endOfFeed = true;
                        }
                        if (mAdapter != null) {
                            mAdapter.setFeeds(feeds);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void newsfeedError() {
                        isLoading = false;
                    }
                });
            }
        }
    }

    /**
     * Called by the adapter. It asks for the page after mNextTimestamp only when no request is
     * pending and a cursor remains, and shows the footer animation meanwhile.
     */
    @Override
    public void loadMoreFeeds() {
        if (!isLoading) {

            if (!endOfFeed && mNextTimestamp != null) {
                isLoading = true;
                mActivityListView.addFooterView(footerView);

                ImageView logoAnimationView = (ImageView) footerView.findViewById(R.id.logo_animation);
                AnimationDrawable logoAnimation = (AnimationDrawable) logoAnimationView.getBackground();
                logoAnimation.start();

                UserController uc = new UserController();
                uc.getActivities(getActivity(), mNextTimestamp, mProfileUser.id, new UserController.NewsfeedHandler() {
                    @Override
                    public void holdNewsfeedObjects(ArrayList<Feed> feeds, String nextTimestamp) {
                        isLoading = false;
                        // The footer is removed on both success and error. Only success appends
                        // feeds and moves the cursor.
                        mActivityListView.removeFooterView(footerView);
                        mNextTimestamp = nextTimestamp;
                        if (mNextTimestamp == null) {
                            endOfFeed = true;
                        }
                        if (mAdapter != null) {
                            mAdapter.addFeeds(feeds);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void newsfeedError() {
                        isLoading = false;
                        mActivityListView.removeFooterView(footerView);
                    };
                });
            }
        }

    }

    /**
     * Each pager touch goes to the gesture detector first, so onFling can set isFling. Down
     * disables the refresh bubble; up or cancel enables it again and, unless a fling is handling
     * the gesture, snaps to the nearest slide. For example, scrollX 600 at width 1080 gives
     * (int)(0.556 + 0.5) = 1 and scrolls to 1080, while 500 gives 0. Returning false lets the
     * pager keep following the finger.
     */
    private boolean forceProfileToPage(View v, MotionEvent ev) {
        mDetector.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            swipeLayout.disableBubble(true);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (!isFling) {

                // Auto pace to correct page
                horizontalScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int page = (int) (((double) horizontalScrollView.getScrollX()) / screenWidth + 0.5);
                        int scrollToX = screenWidth * page;
                        horizontalScrollViewSmoothScrollTo(scrollToX, 0, page);
                    }
                }, 1);
            }
            swipeLayout.disableBubble(false);
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (!isFling) {
                // Auto pace to correct page
                horizontalScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int page = (int) (((double) horizontalScrollView.getScrollX()) / screenWidth + 0.5);
                        int scrollToX = screenWidth * page;
                        horizontalScrollViewSmoothScrollTo(scrollToX, 0, page);
                    }
                }, 1);
            }
            swipeLayout.disableBubble(false);
        }
        return false;
    }

    /**
     * Lets the bio scroll inside the list. Touch down locks the ancestor scroll views and disables
     * pull-to-refresh; up or cancel enables both again.
     */
    private void makeMyScrollSmart() {
        bioScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    swipeLayout.disableBubble(true);
                    requestDisallowParentInterceptTouchEvent(view, true);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Only at the top of the bio can a pull start a refresh. Since the oldest
                    // point in this event's history, the move must go more than 20 px down and
                    // less than 20 px right; dy 35 with dx 5 enables it, and so does any leftward
                    // move with enough downward travel.
                    if (bioScrollView.getScrollY() == 0) {
                        if (event.getHistorySize() > 0) {
                            float firstTouchY = event.getHistoricalY(0);
                            float nowTouchY = event.getY();
                            float diffY = nowTouchY - firstTouchY;
                            float firstTouchX = event.getHistoricalX(0);
                            float nowTouchX = event.getX();

                            float diffX = nowTouchX - firstTouchX;

                            if (diffY > 20 && diffX < 20) {
                                swipeLayout.disableBubble(false);
                            } else {
                                swipeLayout.disableBubble(true);
                            }
                        } else {
                            swipeLayout.disableBubble(true);
                        }
                    } else {
                        swipeLayout.disableBubble(true);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    swipeLayout.disableBubble(false);
                    requestDisallowParentInterceptTouchEvent(view, false);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    swipeLayout.disableBubble(false);
                    requestDisallowParentInterceptTouchEvent(view, false);
                }

                return false;
            }
        });
    }

    /**
     * parentEventReceiver.requestDisallowInterceptTouchEvent() is performed on
     * every ScrollView among the parent views.
     */
    private void requestDisallowParentInterceptTouchEvent(View neighbourView, Boolean disallowIntercept) {
        // The walk ends at the first parent that is not a View, such as the view root. A detached
        // view has no parent, so nothing is called for it.
        View parentEventReceiver = neighbourView;

        while (parentEventReceiver.getParent() != null && parentEventReceiver.getParent() instanceof View) {
            if (parentEventReceiver.getParent() instanceof ScrollView) {
                parentEventReceiver.getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
            }
            parentEventReceiver = (View) parentEventReceiver.getParent();
        }
    }

    /**
     * True only with an empty back stack. With any entry it returns false, so the list buttons on
     * the first slide do nothing while another fragment is pushed.
     */
    private boolean isTopFragment() {
        String tag;
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            return true;
        } else {
            tag = getFragmentManager().getBackStackEntryAt(0).getName();
            return false;
        }
    }

    /**
     * Records the screen as "My Profile" or "Collector Profile", using the same object-identity
     * test against the current user as the rest of the class.
     */
    public void triggerLogGA() {
        if (CurrentUserHelper.getInstance().getCurrentUser() == mProfileUser) {
            GoogleQA.getInstance().recordScreen("My Profile");
        } else {
            GoogleQA.getInstance().recordScreen("Collector Profile");
        }
    }
}
