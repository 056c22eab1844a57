/*
 * Shows one exhibition as a two-page swiping screen, a cover page and a page of exhibition items,
 * with a navigation bar, a comment bar and a comments overlay drawn on top. onCreate binds the
 * views and reads the intent extras to choose preview mode (object passed in, no id) or live mode
 * (id given). onResume then builds the pager, either from the passed object or after an
 * asynchronous load through ExhibitionController. A page listener changes the bars when the user
 * leaves or returns to the cover, lets only one pager swipe at a time, and wires comment posting
 * for the first item's collectable.
 */
package com.sollavan.android.cobo.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.ExhibitionCommentsAdapter;
import com.sollavan.android.cobo.controller.ExhibitionController;
import com.sollavan.android.cobo.fragment.ExhibitionCoverFragment;
import com.sollavan.android.cobo.fragment.ExhibitionItemFragment;
import com.sollavan.android.cobo.fragment.ExhibitionItemsFragment;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Comment;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.ExhibitionItem;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.widget.ExhibitionViewPager;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.fontview.FontButton;
import com.sollavan.android.cobo.widget.fontview.FontTextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public fields and the static accessor expose the loaded exhibition, the pagers, the bars and the
 * comment adapter to other classes, so these fields stay null until onResume has built the pager.
 */
public class ExhibitionViewActivity extends FragmentActivity {

    private static final int NUM_PAGES = 5;
    /**
     * Set in onCreate to the most recently created instance and never cleared, so getInstance can
     * return a finished activity or null if none has been created.
     */
    private static ExhibitionViewActivity sInstance;
    private static final String TAG = ExhibitionViewActivity.class.getName();
    private Context context = this;
    /**
     * Comes from the intent parcel in preview mode, or from the controller callback in live mode;
     * onResume reloads only while this is null.
     */
    public Exhibition mExhibition;
    /**
     * Taken from the exhibition; the page listener reads index 0 in live mode, so a live
     * exhibition needs at least one item.
     */
    public ArrayList<ExhibitionItem> mExhibitionItems;
    /**
     * Reversed copy of the exhibition's comments, so the last comment in the model list comes
     * first here.
     */
    public ArrayList<Comment> mExhibitionComments;
    public ExhibitionCommentsAdapter mExhibitionCommentsAdapter;
    private String mExhibitionId;
    /**
     * Cover fragment at pager position 0 and items fragment at position 1;
     * ExhibitionMainPagerAdapter returns these stored instances rather than new ones.
     */
    private ExhibitionCoverFragment ecf;
    public ExhibitionItemsFragment eif_main;
    public ExhibitionViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ExhibitionMainPageListener mPageListener;
    //navigation button bar components,
    public Button barBackButton;
    public FontButton barNextButton;
    private FontTextView barTitle;
    public Button barExitButton;
    /**
     * Set when the user returns from request 1 without RESULT_FIRST_USER, so a preview resume does
     * not rebuild the pager a second time.
     */
    private boolean backFromEnding = false;
    //comments bar components
    public LinearLayout commentsBar;
    public EditText commentsEditText;
    public Button commentsPostButton;
    //comments overlay components
    public RelativeLayout collectableCommentsSection;
    public ListView collectableCommentsListView;
    private Button commentsExitButton;
    public RelativeLayout navigationBar;
    /**
     * True when the intent extras carry no "id"; it turns off posting and changes which controls
     * the bar shows.
     */
    private boolean previewMode = false;

    /**
     * Returns whatever onCreate stored last; it does no creation and does no lifecycle check.
     */
    public static synchronized ExhibitionViewActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the only one handled: RESULT_FIRST_USER closes this screen too, and
        // any other result marks the return so onResume keeps the current preview pages.
        if(requestCode == 1) {
            if(resultCode == RESULT_FIRST_USER) {
                finish();
            }
            else
                backFromEnding = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before anything else so that code running during later setup can reach this
        // activity through getInstance.
        sInstance = this;

        setContentView(R.layout.activity_exhibition_view);

        // May be null; then preview mode stays false and the id stays null, and onResume still
        // tries a live load with that null id.
        Bundle extras = getIntent().getExtras();


        barTitle = (FontTextView) findViewById(R.id.bar_title);
        barNextButton = (FontButton) findViewById(R.id.bar_nextBtn);
        barBackButton = (Button) findViewById(R.id.back_button);
        navigationBar = (RelativeLayout) findViewById(R.id.navigation_bar);

        commentsBar = (LinearLayout) findViewById(R.id.exhibition_comments_bar);
        commentsEditText = (EditText) findViewById(R.id.exhibition_comments_edittext);
        commentsPostButton = (Button) findViewById(R.id.exhibition_comments_post_button);

        barExitButton = (Button) findViewById(R.id.exhibition_preview_exit_button);

        collectableCommentsListView = (ListView) findViewById(R.id.collectable_comments_listview);
        collectableCommentsSection = (RelativeLayout) findViewById(R.id.collectable_comments_section);
        commentsExitButton = (Button) findViewById(R.id.comments_exit_button);
        // Closing the overlay also hides the keyboard, which may still be open for the comment
        // field beneath it.
        commentsExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectableCommentsSection.setVisibility(View.INVISIBLE);

                //hide the keyboard after the user is done leave a comment & click on exit button
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentsEditText.getWindowToken(), 0);
            }
        });

        //Get the exhibition id passed in through the intent.
        //If the exhibition id is null, then it is in previewmode
        //If it is in previewmode then it has to load the object passed in from the intent
        if(extras != null) {
            // Both extras are read separately: a missing "id" means preview, and the parcelable is
            // only needed in that case.
            mExhibitionId = extras.getString("id");
            mExhibition = extras.getParcelable("EXHIBITION_OBJECT");
            // The screen name sent to GoogleQA tells preview visits apart from live ones.
            if(mExhibitionId == null) {
                GoogleQA.getInstance().recordScreen("Exhibition - Preview");
                previewMode = true;
            }
            else {
                GoogleQA.getInstance().recordScreen("Exhibition");
                previewMode = false;
                // The exit control belongs only to preview, so live mode removes it from layout
                // entirely.
                barExitButton.setVisibility(View.GONE);
            }
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        //load exhibition
        if(!previewMode && mExhibition == null) {
            // Live mode with nothing loaded yet: the bars are cleared to an empty, transparent
            // cover state while the load runs.
            Log.d(TAG, "Loading Exhibition");

            setBarTitle("", R.color.white);
            setBarNextButton("", R.color.white);
            barBackButton.setVisibility(View.INVISIBLE);
            barExitButton.setVisibility(View.GONE);
            // A fully transparent colour, so the cover page shows through the navigation bar.
            navigationBar.setBackgroundColor(Color.parseColor("#00000000"));
            commentsBar.setVisibility(View.INVISIBLE);
            collectableCommentsSection.setVisibility(View.INVISIBLE);


            // The same loading screen instance is shown here and closed in the callback, both on
            // the full_screen container.
            LoadingScreen.getInstance(getBaseContext()).show((RelativeLayout) findViewById(R.id.full_screen));
            ExhibitionController ec = new ExhibitionController();
            // The callback builds all pager state; until it runs, mPager and eif_main stay null,
            // so the page listener cannot run before this.
            ec.getExhibitionById(this, mExhibitionId, new ExhibitionController.ExhibitionViewHandler() {
                @Override
                public void holdExhibitionObject(Exhibition exhibition) {
                    // Closed before the null check, so a failed load still removes the spinner but
                    // leaves an empty screen.
                    LoadingScreen.getInstance(getBaseContext()).close((RelativeLayout) findViewById(R.id.full_screen));
                    mExhibition = exhibition;
                    if (mExhibition != null)
                        Log.d(TAG, "Exhibition items id size " + mExhibition.exhibitionItemIds.size());
                    else {
                        Log.d(TAG, "Exhibition = null");
                        // Nothing is built when no exhibition arrives; a later onResume will try
                        // the load again because mExhibition is still null.
                        return;
                    }

                    mExhibitionItems = mExhibition.exhibitionItems;
                    if (mExhibitionItems == null)
                        Log.d(TAG, "exhibition items = null");
                    // Live fragments get only the id, not the object, unlike the preview branch
                    // below.
                    ecf = ExhibitionCoverFragment.create(0, mExhibitionId);
                    eif_main = ExhibitionItemsFragment.create(1, mExhibitionId);
                    mPager = (ExhibitionViewPager) findViewById(R.id.exhibition_pager);
                    // The adapter reads ecf and eif_main, so both must be set before this line.
                    mPagerAdapter = new ExhibitionMainPagerAdapter(getSupportFragmentManager());
                    mPager.setAdapter(mPagerAdapter);
                    // Passing true draws pages in reverse order, which lets the incoming page
                    // appear above the one fading out.
                    mPager.setPageTransformer(true, new DepthPageTransformer());

                    mPageListener = new ExhibitionMainPageListener();
                    // The listener owns all later bar and paging changes; until the first page
                    // change the cover state set above stays in place.
                    mPager.setOnPageChangeListener(mPageListener);

                    //back button on navigation bar to switch current item to cover page (0)
                    barBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPager.setCurrentItem(0, true);
                        }
                    });

                    // Keeps the navigation bar above the pager, which was filled in after the bar
                    // was laid out.
                    navigationBar.bringToFront();

                    // Copies before reversing, so the exhibition's own comment list keeps its
                    // order; a null list becomes empty.
                    ArrayList<Comment> tempElements = mExhibition.comments == null ? new ArrayList<Comment>() : new ArrayList<Comment>(mExhibition.comments);
                    Collections.reverse(tempElements);
                    mExhibitionComments = tempElements;
                    mExhibitionCommentsAdapter = new ExhibitionCommentsAdapter(ExhibitionViewActivity.this, LayoutInflater.from(ExhibitionViewActivity.this), mExhibitionComments);

                }
            });
        }

        else if(previewMode && (!backFromEnding)) {
            // Preview mode, skipped after a return from request 1; comment entry is dimmed to 0.2
            // opacity and the text field is turned off.
            collectableCommentsSection.setVisibility(View.INVISIBLE);
            commentsEditText.setAlpha((float)0.2);
            commentsEditText.setEnabled(false);
            // The post button stays clickable so that tapping it can show the preview-mode alert.
            commentsPostButton.setAlpha((float)0.2);

            setBarTitle("", R.color.white);
            setBarNextButton("", R.color.white);
            barBackButton.setVisibility(View.INVISIBLE);
            barExitButton.setVisibility(View.INVISIBLE);
            navigationBar.setBackgroundColor(Color.parseColor("#00000000"));
            commentsBar.setVisibility(View.INVISIBLE);

            // mExhibition must come from the intent parcel here; a preview intent without it fails
            // at this dereference.
            mExhibitionItems = mExhibition.exhibitionItems;
            if (mExhibitionItems == null)
                Log.d(TAG, "exhibition items = null");
            // Preview fragments get the whole object, since there is no id to load by.
            ecf = ExhibitionCoverFragment.create(0, mExhibition);
            eif_main = ExhibitionItemsFragment.create(1, mExhibition);
            mPager = (ExhibitionViewPager) findViewById(R.id.exhibition_pager);
            mPagerAdapter = new ExhibitionMainPagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            mPager.setPageTransformer(true, new DepthPageTransformer());

            mPageListener = new ExhibitionMainPageListener();
            mPager.setOnPageChangeListener(mPageListener);

            //back button on navigation bar to switch current item to cover page (0)
            barBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(0, true);
                }
            });

            //exit button - finish preview
            barExitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves the preview; this is the only listener the exit button gets.
                    finish();
                }
            });

            navigationBar.bringToFront();

            ArrayList<Comment> tempElements = mExhibition.comments == null ? new ArrayList<Comment>() : new ArrayList<Comment>(mExhibition.comments);
            Collections.reverse(tempElements);
            mExhibitionComments = tempElements;
            mExhibitionCommentsAdapter = new ExhibitionCommentsAdapter(ExhibitionViewActivity.this, LayoutInflater.from(ExhibitionViewActivity.this), mExhibitionComments);


        }

    }

    /**
     * Shows the comments overlay and raises it above the pager and bars.
     */
    public void displayCommectSection() {
        collectableCommentsSection.setVisibility(View.VISIBLE);
        collectableCommentsSection.bringToFront();
    }


    /**
     * Fades and shrinks the page on the right while the page on the left slides normally, which
     * gives a depth effect.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        /**
         * Smallest scale of a page at the far right edge of its range.
         */
        private static final float MIN_SCALE = 0.75f;

        /**
         * Position is relative to the centred page: 0 is centred, -1 is one page width left and 1
         * is one width right.
         */
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            // Pages more than a full width away are hidden by alpha only; translation and scale
            // keep their last values.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Resets values that an earlier pass through the right-hand branch may have left
                // on this view.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // Example: at position 0.5 the alpha is 0.5, the translation is minus half the
                // width and the scale is 0.75 + 0.25 × 0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }


    /**
     * Only two pages exist, so every position other than 0 means the items page.
     */
    public class ExhibitionMainPageListener extends ViewPager.SimpleOnPageChangeListener{
        @Override
        public void onPageSelected(int position) {
            Log.i(TAG, "page selected " + position);

            // Hidden on every change so the keyboard does not stay over the new page.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentsEditText.getWindowToken(), 0);

            // Moving to the items page: the bar is set up for the first item and swiping moves to
            // the inner pager.
            if (position != 0) {
                // With a statement page the bar shows the statement title and the comment bar is
                // slid away; without one the first collectable's comment controls are wired.
                if(ExhibitionController.shouldShowStatementPage(mExhibition)) {
                    //If in preview mode, the exit button should be visible on all pages minus main
                    if(previewMode) {
                        barExitButton.setVisibility(View.VISIBLE);
                        setBarTitle("", R.color.black);
                    }
                    else {
                        setBarTitle(getString(R.string.curatorial_statement), R.color.black);
                        barExitButton.setVisibility(View.GONE);
                    }
                    // In both cases the next button shows the Q and A label in black over the
                    // light bar.
                    barNextButton.setVisibility(View.VISIBLE);
                    setBarNextButton(getString(R.string.q_and_a), R.color.black);
                    //hide the comment bar if it is showing
                    if(commentsBar.getVisibility() == View.VISIBLE)
                        commentsBarMovingDownAnimation(commentsBar);
                }
                else {
                    //if a curatorial statement page does not exist - display collectables page
                    if(previewMode) {
                        barExitButton.setVisibility(View.VISIBLE);
                        setBarTitle("", R.color.black);
                    }
                    else
                    {
                        barExitButton.setVisibility(View.INVISIBLE);
                        setBarTitle("", R.color.black);
                    }
                    barNextButton.setVisibility(View.VISIBLE);
                    setBarNextButton(getString(R.string.q_and_a), R.color.black);

                    //If the comment bar does not show up - move comment bar up
                    if(commentsBar.getVisibility() == View.INVISIBLE || (commentsBar.getVisibility() == View.GONE))
                        //comments bar is invisible the first time ever from the first page - move up with animation
                        commentsBarMovingUpAnimation(commentsBar);

                    // Preview looks up the first collectable in the ApiManager cache by id; live
                    // mode takes the first item's collectable object.
                    Collectable c;
                    c = previewMode ? (Collectable) ApiManager.getInstance(ExhibitionViewActivity.this).getObjectForKey(
                            mExhibition.collectableIds.get(0)) : mExhibitionItems.get(0).collectable;

                    if (c != null) {
                        // A zero count chooses the invitation to comment first; any other count
                        // chooses the plain prompt.
                        if (c.commentCount == 0)
                            commentsEditText.setHint(R.string.be_the_first_to_comment);
                        else
                            commentsEditText.setHint(R.string.write_a_comment);


                        // Re-registered on each visit to the items page, replacing the earlier
                        // listener rather than adding a second.
                        commentsPostButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String comments = commentsEditText.getText().toString();
                                // Only non-empty text posts outside preview; empty text outside
                                // preview does nothing, and any tap in preview shows an alert.
                                if(!previewMode && !comments.equals("") && !comments.isEmpty()) {
                                    //comment is submitted. so exit button should disappear
                                    barExitButton.setVisibility(View.GONE);
                                    // The field is cleared before the request, so text is not
                                    // restored if the request fails.
                                    commentsEditText.setText("");

                                    //hide the keyboard after the user is done leave a comment and click on post button
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(commentsEditText.getWindowToken(), 0);

                                    Collectable c;
                                    // The collectable is resolved again at tap time instead of
                                    // reusing the outer variable.
                                    c = previewMode ? (Collectable) ApiManager.getInstance(ExhibitionViewActivity.this).getObjectForKey(
                                            mExhibition.collectableIds.get(0)) : mExhibitionItems.get(0).collectable;
                                    //send the comment.
                                    Api.getInstance().createComment(ExhibitionViewActivity.this, c, comments, new Api.ApiCallback() {
                                        @Override
                                        public void onResultReturnJsonObject(JSONObject jsonObject) {
                                            // Runs when the request returns; the new comment is
                                            // added locally rather than reloading the whole
                                            // exhibition.
                                            String newCommentID;
                                            try {
                                                // The response must carry an "id" field; without it
                                                // the JSONException branch runs and nothing local
                                                // changes.
                                                newCommentID = jsonObject.getString("id");
                                                // The comment object comes from the ApiManager cache
                                                // under the new id, so that cache must hold it by
                                                // now.
                                                Comment newComment = (Comment) ApiManager.getInstance(ExhibitionViewActivity.this).getObjectForKey(newCommentID);
                                                Collectable c;
                                                c = previewMode ? (Collectable) ApiManager.getInstance(ExhibitionViewActivity.this).getObjectForKey(
                                                        mExhibition.collectableIds.get(0)) : mExhibitionItems.get(0).collectable;

                                                // A collectable with no comment list gets one here
                                                // so the add below does not meet null.
                                                if(c.comments == null) {
                                                    c.comments = new ArrayList<Comment>();
                                                }
                                                // The same comment goes into the collectable's list,
                                                // its id list and its count, then into the first
                                                // item fragment's list so the visible list updates.
                                                c.comments.add(newComment);
                                                c.commentIds.add(newCommentID);
                                                c.commentCount++;
                                                ((ExhibitionItemFragment)((ExhibitionItemsFragment.ExhibitionItemsPagerAdapter)eif_main.mPagerAdapter).getItem(0)).mCollectableItemComments.add(newComment);
                                                ((ExhibitionItemFragment)((ExhibitionItemsFragment.ExhibitionItemsPagerAdapter)eif_main.mPagerAdapter).getItem(0)).mCollectableItemCommentsAdapter.notifyDataSetChanged();
                                                ((ExhibitionItemFragment)((ExhibitionItemsFragment.ExhibitionItemsPagerAdapter)eif_main.mPagerAdapter).getItem(0)).getCommentsText().setText(c.commentCount+"");
                                                // After a post the count is at least one, so the
                                                // first-comment hint no longer applies.
                                                commentsEditText.setHint(R.string.write_a_comment);

                                            } catch (JSONException e) {
                                                // Failures are only printed; the field has already
                                                // been cleared.
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                else if(previewMode)
                                    AlertUtil.showAlert(ExhibitionViewActivity.this, "", getString(R.string.comments_cannot_be_posted_under_preview_mode));
                            }
                        });

                        // Lifting a finger on the comment field opens the comments overlay above
                        // the pager.
                        commentsEditText.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    Log.d(TAG, "Showing Comments View");
                                    collectableCommentsSection.setVisibility(View.VISIBLE);
                                    collectableCommentsSection.bringToFront();
                                }
                                // Returning false lets the EditText still take focus and open the
                                // keyboard.
                                return false;
                            }
                        });

                        // The overlay list shares the first item fragment's adapter, so a
                        // notifyDataSetChanged there refreshes both lists.
                        collectableCommentsListView.setAdapter(((ExhibitionItemFragment)((ExhibitionItemsFragment.ExhibitionItemsPagerAdapter)eif_main.mPagerAdapter).getItem(0)).mCollectableItemCommentsAdapter);
                    }
                }

                // Shown on both item-page cases: black back arrow over a light gray bar that
                // slides in from the top.
                barBackButton.setVisibility(View.VISIBLE);
                barBackButton.setBackgroundResource(R.drawable.back_black);
                navigationBar.setBackgroundColor(getResources().getColor(R.color.cobo_light_gray));
                //animation requirement - nav bar move down from top, enable EIF paging
                navBarMovingDownAnimation(navigationBar);

                // Only the inner items pager swipes here; going back to the cover needs the back
                // button, which calls setCurrentItem(0).
                mPager.setPagingEnabled(false);
                eif_main.mPager.setPagingEnabled(true);

                // Any open overlay is closed when the page changes.
                collectableCommentsSection.setVisibility(View.INVISIBLE);

            } else {
                //remove back button and go back to landing page
                setBarTitle("", R.color.white);
                // Back on the cover, the bar returns to white, empty, transparent-style controls
                // and slides up out of view.
                setBarNextButton("", R.color.white);
                barNextButton.setVisibility(View.INVISIBLE);
                barBackButton.setVisibility(View.INVISIBLE);
                barExitButton.setVisibility(View.INVISIBLE);
                // Swiping is handed back to the outer pager and the inner one is locked, the
                // reverse of the items-page case.
                mPager.setPagingEnabled(true);
                eif_main.mPager.setPagingEnabled(false);
                navBarMovingUpAnimation(navigationBar);
                if(commentsBar.getVisibility() == View.VISIBLE)
                    commentsBarMovingDownAnimation(commentsBar);
            }
            // Records the gallery screen under the exhibition title each time the items page is
            // selected.
            if(position == 1)
                GoogleQA.getInstance().recordScreen("Exhibition - Gallery - " + mExhibition.title);


        }


    }


    /**
     * A FragmentStatePagerAdapter over two fragments made ahead of time in onResume.
     */
    public class ExhibitionMainPagerAdapter extends FragmentStatePagerAdapter {
        public ExhibitionMainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 returns the items fragment.
            return position == 0 ? ecf:eif_main;
        }

        @Override
        public int getCount() {
            // Fixed at two pages: cover and items.
            return 2;
        }
    }

    /**
     * Lets other classes change the exit button's visibility.
     */
    public void setBarExitButtonVisibility(int visibility) {
        barExitButton.setVisibility(visibility);
    }

    /**
     * Color is a colour resource id, resolved through getResources before use.
     */
    public void setBarTitle(String text, int color) {
        barTitle.setTextColor(getResources().getColor(color));
        barTitle.setText(text);
    }

    /**
     * Same as setBarTitle but for the next button's label.
     */
    public void setBarNextButton(String text, int color) {
        barNextButton.setTextColor(getResources().getColor(color));
        barNextButton.setText(text);
    }

    public void setBarNextButtonVisibility(int visibility) {
        barNextButton.setVisibility(visibility);
    }

    /**
     * Slides the view in from above by animating its top margin; the view's parent must lay it out
     * with RelativeLayout parameters.
     */
    public void navBarMovingDownAnimation(final View v) {
        int height = v.getHeight();
        Log.d(TAG, "height of view to animate: " + height);
        RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // Starts fully above its place: a negative top margin equal to its height.
        paramsRds.setMargins(0, -height, 0, 0);
        v.setLayoutParams(paramsRds);
        v.requestLayout();
        v.setVisibility(View.VISIBLE);
        // Example: a 120 pixel bar goes from a top margin of -120 to 0 in 700 ms; a view not yet
        // measured has height 0 and does not move.
        ValueAnimator va = ValueAnimator.ofInt(-height, 0);
        int mDuration = 700;
        va.setDuration(mDuration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Every frame writes the new margin and asks for layout, because margins only take
                // effect on layout.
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
     * Opposite of navBarMovingDownAnimation: the top margin goes from 0 to minus the height.
     */
    public void navBarMovingUpAnimation(final View v) {
        int height = v.getHeight();
        Log.d(TAG, "height of view to animate: " + height);
        ValueAnimator va = ValueAnimator.ofInt(0, -height);
        int mDuration = 700;
        va.setDuration(mDuration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
                paramsRds.setMargins(0, value, 0, 0);
                v.setLayoutParams(paramsRds);
                v.requestLayout();
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden at the end so the off-screen bar no longer takes touches or draws.
                v.setVisibility(View.INVISIBLE);

            }
        });
        va.start();

    }

    /**
     * Slides the comment bar off the bottom by taking its bottom margin from 0 to minus its
     * height, then hides it.
     */
    public void commentsBarMovingDownAnimation(final View v) {
        int height = v.getHeight();
        Log.d(TAG, "height of view to animate: " + height);
        ValueAnimator va = ValueAnimator.ofInt(0, -height);
        int mDuration = 700;
        va.setDuration(mDuration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // Only the bottom margin changes; the others are set to 0 on every frame.
                paramsRds.setMargins(0, 0, 0, value);
                v.setLayoutParams(paramsRds);
                v.requestLayout();
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.INVISIBLE);

            }
        });
        va.start();
    }

    /**
     * Places the bar just below the bottom edge first, makes it visible, then raises its bottom
     * margin to 0 over 700 ms.
     */
    public void commentsBarMovingUpAnimation(final View v) {
        int height = v.getHeight();
        Log.d(TAG, "height of view to animate: " + height);
        RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // Without this starting margin, a bar that was invisible would show in place for a moment
        // before moving.
        paramsRds.setMargins(0, 0, 0, -height);
        v.setLayoutParams(paramsRds);
        v.requestLayout();
        v.setVisibility(View.VISIBLE);
        ValueAnimator va = ValueAnimator.ofInt(-height, 0);
        int mDuration = 700;
        va.setDuration(mDuration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams paramsRds = (RelativeLayout.LayoutParams) v.getLayoutParams();
                paramsRds.setMargins(0, 0, 0, value);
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

}
