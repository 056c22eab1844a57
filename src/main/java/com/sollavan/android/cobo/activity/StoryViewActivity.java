/*
 * Shows one story and lets the user react to it. onCreate reads the story cached in ApiManager
 * under the "id" extra, binds the section views, builds a WebView with a JavaScript bridge and
 * creates the list adapters. onResume, when online, fetches the story again along with its related
 * stories, and then updateGuiDisplay fills the title, image, tags, HTML content, reddotters and
 * the first three comments. Two inner adapters feed horizontal lists that open a profile or
 * another StoryViewActivity on tap. The static isWebViewImageClicked flag is shared between
 * JsInterface and the WebViewClient, so that a tap on a story image is not sent to the in-app
 * browser.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.sollavan.android.cobo.model.Comment;
import com.sollavan.android.cobo.model.ReportableObject;
import com.sollavan.android.cobo.model.Story;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.CustomizedUnderlineSpan;
import com.sollavan.android.cobo.util.DIYDebug;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.ShareUtil;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.util.VideoEnabledWebChromeClient;
import com.sollavan.android.cobo.util.VideoEnabledWebView;
import com.sollavan.android.cobo.widget.AutoResizeTextView;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.OnSingleClickListener;
import com.sollavan.android.cobo.widget.ReddotButton;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;
import com.sollavan.android.cobo.widget.menu.CoboMenuTxtItem;
import com.sollavan.android.cobo.widget.menu.CoboTxtMenu;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryViewActivity extends Activity {
    private static final String TAG =
            StoryViewActivity.class.getName();
    /**
     * Set to true by JsInterface.openImage when an image in the story HTML is tapped, and reset in
     * onResume. While it is true, shouldOverrideUrlLoading returns false for http(s) URLs, so the
     * WebView loads them itself instead of handing them to the in-app browser. Because it is
     * static, one value is shared by every StoryViewActivity instance.
     */
    public static boolean isWebViewImageClicked = false;

    /**
     * This activity as a Context, used for the online check, alerts, JsInterface and the share
     * calls, which cast it back to Activity.
     */
    private Context context = this;

    /**
     * Story key taken from the "id" intent extra. It is the ApiManager cache key, the argument to
     * getStory and getRelatedObject, and the extra passed on to the comment and reddotter list
     * screens.
     */
    private String id;
    /**
     * Read from the ApiManager cache in onCreate and read again after getStory succeeds.
     * updateGuiDisplay and the share and report handlers dereference it without a null check.
     */
    private Story thisStory;

    private TextView storyTitle;
    private TextView postedBy;
    private TextView commentLabel;
    private LinearLayout commentLayout;
    private ImageView more_icon;
    private CoboAvatarImageView postedByPic;
    private TextView storyDescription;
    private ImageView storyImageView;
    private ReddotButton redDotBtn;
    private LinearLayout commentList;
    private VideoEnabledWebView storyWebView;
    private LinearLayout storyLinear;
    private TextView tagsLabel;
    private RelativeLayout tagsRow;
    private RelativeLayout relatedStoryRL;
    private CommentsAdapter commentsAdapter;
    private TextView reddottersListTitle;
    private TextView commentSeeAll;
    private TextView commentsListTitle;
    private HListView reddotterListView;
    private HListView relatedStoryListView;
    private List<Story> listOfRelatedStory;
    private ReddottersAdapter reddottersAdapter;
    private EditText writeCommentEditTxt;
    private Button commentPostBtn;
    private Activity mActivity;
    private TextView seeAllReddot;
    private TextView seeAllComment;
    /**
     * Static, so the value computed in onCreate by Util.getOneDp is shared across instances.
     */
    private static float one_dp;
    private RelativeLayout reddotWrapper;
    private Button shareBtn;
    private RelativeLayout fullScreen;
    private ScrollView storyScrollView;
    private RelativeLayout storyScrollContent;
    /**
     * Backs the overridden isDestroyed(). It is false from onCreate until onDestroy sets it to
     * true.
     */
    private boolean isDestroyed;

    /**
     * Handles selections from popUpMenu. It is built once in onCreate, while popUpMenu is rebuilt
     * on every tap of more_icon.
     */
    private CoboTxtMenu.OnMenuItemSelectedListener onMenuItemSelectedListener;
    private CoboTxtMenu popUpMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this screen view with the analytics helper each time the activity is created.
        GoogleQA.getInstance().recordScreen("Story");

        // Runs before any WebView is created and points WebView's internal static config callback
        // at the application window manager. onDestroy clears it again by passing null.
        setConfigCallback((WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE));

        isDestroyed = false;

        // remove title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after requestWindowFeature, because Android only accepts window feature
        // requests before the content view is set.
        setContentView(R.layout.activity_story_view);
        mActivity = this;

        one_dp = Util.getOneDp(this);
        Intent intent = getIntent();
        // If the intent or its extras are missing, id and thisStory both stay null. The null id is
        // still passed to the API calls in onResume.
        if (intent == null) {
            Log.w(TAG, "intent==null");
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Log.w(TAG, "bundle==null");
            } else {
                id = bundle.getString("id");
                // Returns whatever object the cache holds under id, cast to Story. It is null if
                // the story has not been cached yet.
                thisStory = (Story) ApiManager.getInstance(this).getObjectForKey(id);
            }
        }

        seeAllReddot = (TextView) findViewById(R.id.view_story_reddotters_see_all);
        seeAllComment = (TextView) findViewById(R.id.view_story_comments_see_all);
        reddotWrapper = (RelativeLayout) findViewById(R.id.story_reddot_wrapper);
        fullScreen = (RelativeLayout) findViewById(R.id.story_view_base_layout);
        storyScrollView = (ScrollView) findViewById(R.id.storyScroll);
        storyScrollContent = (RelativeLayout) findViewById(R.id.storyScrollContent);
        commentLabel = (TextView) findViewById(R.id.comment_count);
        commentLayout = (LinearLayout) findViewById(R.id.lo_story_view_comment);
        // Opening from a notification only swaps the back icon for a close icon; the quit
        // behaviour stays the same.
        if(getIntent().getBooleanExtra("isFromNoti", false)) {
            ((ImageView)findViewById(R.id.backBtn)).setImageResource(R.drawable.nav_close);
        }

        // These init methods only look up views and set fonts. They must run before
        // updateGuiDisplay and before the listeners below, which use the fields they set.
        // initTagSection also sets storyLinear, which the chrome client and actionQuitView rely
        // on.
        initTopPhotoView();
        initInfoSection();
        initRedDotSection();
        initTagSection();

        // init the web view to display the story content
        storyWebView = new VideoEnabledWebView(getApplicationContext());
        ((FrameLayout) findViewById(R.id.story_web_view)).addView(storyWebView);
        // http and https links open in the in-app browser unless an image tap set the flag.
        // Returning true stops the WebView from loading the URL itself. Other schemes, or any URL
        // while the flag is set, fall through to the WebView by returning false.
        storyWebView.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // general URL
                if((url.startsWith("http://") || url.startsWith("https://")) &&
                        !isWebViewImageClicked) {
                    GoogleQA.getInstance().recordScreen("In App Browser");
                    AppFlowController.openInAppBrowserPage(StoryViewActivity.this, url);
                    return true;
                }
                return false;
            }

            // The click script is injected after every page load, because the img elements only
            // exist once the HTML has been parsed.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                addOnImageClickListener(view);
            }
        });

        // Exposes JsInterface as window.OnImageClickListener, the exact name the script in
        // addOnImageClickListener calls.
        storyWebView.addJavascriptInterface(new JsInterface(), "OnImageClickListener");

        // The adapters are created empty here. initRelatedStory receives listOfRelatedStory while
        // it is still null, so that list shows 0 items until getRelatedStory sets one.
        initReddottersAdapter();
        initCommentAdapter();
        initRelatedStory();

        // Any touch on the scroll view hides the keyboard. Returning false leaves the event
        // unconsumed, so scrolling still works.
        storyScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideKeyboard(StoryViewActivity.this);
                return false;
            }
        });

        onMenuItemSelectedListener = new CoboTxtMenu.OnMenuItemSelectedListener() {
            @Override
            public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {

                // 1234 is the id that loadYesNoMenu gives the Report item. After a successful
                // report the user sees an alert, and confirming it calls onBackPressed, which
                // quits this view.
                if(selection.getId() == 1234){  //ID for Report
                    thisStory.Report(StoryViewActivity.this, new ReportableObject.Callback() {
                        @Override
                        public void onSuccess() {
                            AlertUtil.showAlert(StoryViewActivity.this, "Cobo", "Thanks for your feedback, we will review the content soon.", new AlertUtil.Callback() {
                                @Override
                                public void onSuccess() {
                                    onBackPressed();
                                }
                            });
                        }
                    });
                }else if(selection.getId() == R.id.menu_edit_collectable_cancel){  //ID for Cancel

                }
            }
        };


        // These four layouts are the sections stacked above the comments.
        final RelativeLayout imageLayout = (RelativeLayout) findViewById(R.id.storyImageRelative);
        final RelativeLayout infoLayout = (RelativeLayout) findViewById(R.id.storyInfoRelative);
        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.storyLinear);
        final RelativeLayout reddotLayout = (RelativeLayout) findViewById(R.id.story_reddot_wrapper);
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the sum of the four section heights, which is where the comments
                // start. For example, heights of 600, 200, 1500 and 150 px give scrollTo(0, 2450).
                // The heights are read at click time, so they reflect the content as loaded.
                storyScrollView.scrollTo(0,
                        imageLayout.getHeight() + infoLayout.getHeight()
                                + contentLayout.getHeight() + reddotLayout . getHeight());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here means links go to the in-app browser again after returning from
        // an image page. The two lines below empty the story_web_view container and add
        // storyWebView back, so it is that container's only child after every resume.
        isWebViewImageClicked = false;
        // add storyWebView to layout
        ((FrameLayout) findViewById(R.id.story_web_view)).removeAllViews();
        ((FrameLayout) findViewById(R.id.story_web_view)).addView(storyWebView);

        // Despite its name, getStoryByIdIfNullAndUpdateGUI always fetches the story. When offline
        // only an alert is shown, so the share and menu listeners set by initShareSection are not
        // attached.
        if(Util.getInstance().isOnline(context)) {
            getStoryByIdIfNullAndUpdateGUI();
            getRelatedStory();
            initShareSection();
        } else {
            AlertUtil.showAlert(context, context.getString(R.string.connection_error),
                    context.getString(R.string.please_check_your_internet_connection));
        }
    }

    /**
     * onBackPressed calls this with a null view; the argument is not read. It detaches the WebView
     * from storyLinear, destroys it and finishes the activity.
     */
    public void actionQuitView(View view) {
        storyLinear.removeView(storyWebView);
        storyWebView.removeAllViews();
        storyWebView.destroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        actionQuitView(null);
    }

    /**
     * Needs a non-null thisStory with a non-null owner and tags, and needs the views from the init
     * methods. It is called from the getStory success callback, once per successful fetch.
     */
    private void updateGuiDisplay() {
        // The image arrives through a callback. The bitmap is copied and posted with
        // runOnUiThread, so setImageBitmap runs on the UI thread whichever thread delivers it.
        Util.getInstance().getBitmapByUrl(this, thisStory.getTargetImageURL(), new CoboDrawee.CallBack() {
            @Override
            public void onSuccess(Bitmap bmap) {
                final Bitmap b = Bitmap.createBitmap(bmap);
                StoryViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        storyImageView.setImageBitmap(b);
                    }
                });
            }
        });
        // update all the label and text fields
        storyTitle.setText(thisStory.title);
        storyDescription.setText(thisStory.desc);
        postedByPic.setUser(thisStory.owner);
        // The R.string.posted_by format string is filled with the owner's display name.
        postedBy.setText(String.format(getString(R.string.posted_by), thisStory.owner.displayName));
        // Tapping the name runs the avatar's own click handler, so both do the same thing.
        postedBy.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                postedByPic.callOnClick();
            }
        });

        // red dot section
        redDotBtn.initButton(this, thisStory, new ReddotButton.ReddotBtnCallback() {
            // After a reddot, the adapter redraws from its list, the title count is updated, and
            // the wrapper is shown only while the count is above 0.
            @Override
            public void onReddoted() {
                ((ReddottersAdapter) reddotterListView.getAdapter()).notifyDataSetChanged();
                setReddotterListTitle(thisStory.reddotCount());
                if (thisStory.reddotCount() > 0) {
                    reddotWrapper.setVisibility(View.VISIBLE);
                } else {
                    reddotWrapper.setVisibility(View.GONE);
                }
                if (thisStory.reddotCount() > 10) {
                    seeAllReddot.setVisibility(View.GONE);
                } else {
                    seeAllReddot.setVisibility(View.GONE);
                }
            }

            // Mirrors onReddoted after a reddot is removed. If the count drops to 0, the
            // reddotters section is hidden.
            @Override
            public void onUnReddoted() {
                ((ReddottersAdapter) reddotterListView.getAdapter()).notifyDataSetChanged();
                setReddotterListTitle(thisStory.reddotCount());
                if (thisStory.reddotCount() > 0) {
                    reddotWrapper.setVisibility(View.VISIBLE);
                } else {
                    reddotWrapper.setVisibility(View.GONE);
                }
                if (thisStory.reddotCount() > 10) {
                    seeAllReddot.setVisibility(View.GONE);
                } else {
                    seeAllReddot.setVisibility(View.GONE);
                }
            }
        });

        // tag section
        String tmpString = "";
        // The tags row is shown only when the story has at least one tag.
        if (thisStory.tags.size() > 0) {
            tagsRow.setVisibility(View.VISIBLE);
        } else {
            tagsRow.setVisibility(View.GONE);
        }
        // Joins the tags with bare commas. For example, ["a","bc","d"] becomes "a,bc,d".
        for (int i = 0; i < thisStory.tags.size(); i++) {
            tmpString += thisStory.tags.get(i);
            if (i != thisStory.tags.size() - 1) {
                tmpString += ",";
            }
        }
        // A line spacing multiplier of 2 doubles the line height. LinkMovementMethod is required
        // for taps on a ClickableSpan to reach its onClick.
        tagsLabel.setLineSpacing(0, 2);
        tagsLabel.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString content = new SpannableString(tmpString);
        int cursorPos = 0;
        Random random = new Random();
        // cursorPos tracks where each tag starts in the joined string. For "a,bc,d" the spans are
        // 0–1, 2–4 and 5–6; the +1 after each tag skips its comma.
        for (int i = 0; i < thisStory.tags.size(); i++) {
            final String aTagKeyword = thisStory.tags.get(i);
            // Each span captures its own keyword and opens SearchActivity with it as the "key"
            // extra.
            MyClickableSpan aClickableTag = new MyClickableSpan() {
                // my clickable span inner class!
                @Override
                public void onClick(View v) {
                    // executes when link is clicked
                    // search for the clicked tag
                    Intent i = new Intent();
                    i.setClass(StoryViewActivity.this, SearchActivity.class);
                    i.putExtra("key", aTagKeyword);
                    startActivity(i);
                }
            };
            content.setSpan(aClickableTag, cursorPos, aTagKeyword.length() + cursorPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The tag's range and colour are passed to the CustomizedUnderlineSpan constructor,
            // and that span is attached over the whole string from 0 to its length. One such span
            // is added per tag.
            content.setSpan(new CustomizedUnderlineSpan(Util.getTagColor(aTagKeyword), cursorPos, aTagKeyword.length() + cursorPos, 3, 6), 0, tmpString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cursorPos += aTagKeyword.length() + 1;
        }
        // The text is set only after every span has been attached.
        tagsLabel.setText(content);

        // web view section
        StringBuilder buf = new StringBuilder();
        // Reads css/story_style.css from assets line by line into buf, dropping the line breaks.
        // An IOException is only printed, which leaves buf partial or empty.
        InputStream cssJson;
        try {
            cssJson = this.getAssets().open("css/story_style.css");
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(cssJson, "UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Prepends an inline style block to the story's HTML: iframes are forced to full width and
        // 320px high, and figures and images to full width with automatic height.
        String html = "<style>\n" + "\n" +
                "iframe {\n" +
                "    width: 100% !important;\n" +
                "    height: 320px !important;\n" +
                "    margin: 16 0;\n" + "}\n" +
                "figure {\n" +
                "    width: 100%!important;\n" +
                "    height: auto;\n" +
                "    margin: 16 0;\n" + "}\n" +
                "img { \n" + "    width: 100%!important;\n" +
                "    height: auto;\n" +
                "}\n" + " </style>" + thisStory.content;
        // JavaScript has to stay enabled for the injected image script and the bridge. The wide
        // viewport and all zoom controls are turned off.
        WebSettings settings = storyWebView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        final ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

        // The chrome client receives storyLinear, the videoLayout container and the WebView. It is
        // set before the content is loaded.
        VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(storyLinear, videoLayout, null, storyWebView);
        storyWebView.setWebChromeClient(webChromeClient);
        // enable cache
        settings.setDomStorageEnabled(true);
        // The app cache may grow to 8 * 1024 * 1024 = 8388608 bytes, stored in the cache folder
        // under the package's data directory. All file-URL access is disabled.
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setAppCachePath("/data/data/" + context.getPackageName() + "/cache");
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAppCacheEnabled(true);

        // Loads the HTML string with a null base URL. When loading finishes, onPageFinished
        // injects the image click script.
        storyWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        // comments section and reddotters section
        reddottersAdapter.setReddotterList(thisStory.reddotUsers);
        // The adapter now uses the story's reddotUsers list.
        reddottersAdapter.notifyDataSetChanged();
        setReddotterListTitle(thisStory.reddotCount());
        commentsAdapter.setCommentList(thisStory.comments);
        commentsAdapter.notifyDataSetChanged();
        // commentList is a plain LinearLayout, so row views are built straight from the adapter.
        // Clearing it first stops repeated resumes from stacking duplicates. At most the first
        // three comments are shown here.
        commentList.removeAllViews();
        if (commentsAdapter.getCount() >= 1) {
            View child = commentsAdapter.getView(0, null, null);
            commentList.addView(child);
        }
        if (commentsAdapter.getCount() >= 2) {
            View child = commentsAdapter.getView(1, null, null);
            commentList.addView(child);
        }
        if (commentsAdapter.getCount() >= 3) {
            View child = commentsAdapter.getView(2, null, null);
            commentList.addView(child);
        }
        // The title comes from commentCount, not from the adapter size.
        setCommentListTitle(thisStory.commentCount);

        // The reddotters section is hidden when nobody has reddotted.
        if (reddottersAdapter.getCount() > 0) {
            reddotWrapper.setVisibility(View.VISIBLE);
        } else {
            reddotWrapper.setVisibility(View.GONE);
        }
        if (reddottersAdapter.getCount() > 10) {
            seeAllReddot.setVisibility(View.GONE);
        } else {
            seeAllReddot.setVisibility(View.GONE);
        }
        // "See all" appears only when there are more comments than the three shown inline. For
        // example, a commentCount of 4 shows it and 3 hides it.
        if (thisStory.commentCount > 3) {
            seeAllComment.setVisibility(View.VISIBLE);
        } else {
            seeAllComment.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the loading screen, then fetches the story. On success it reads the story from the
     * cache again and redraws, unless this activity is destroyed or finishing. The loading screen
     * is closed only on that path.
     */
    private void getStoryByIdIfNullAndUpdateGUI() {
        LoadingScreen.getInstance(this).show(this);
        Api.getInstance().getStory(this, id, new Api.ApiCallback(){
            @Override
            public void onSuccess() {
                thisStory =
                        (Story) ApiManager.getInstance(StoryViewActivity.this).getObjectForKey(id);
                if (!isDestroyed() && !mActivity.isFinishing()) {
                    updateGuiDisplay();
                    LoadingScreen.getInstance(StoryViewActivity.this).close();
                }
                // Restores the offset saved in onPause after the redraw. On first open it is 0.
                storyScrollView.setScrollY(scrollY);
            }
        });
    }

    /**
     * The response holds an "ids" array and a "stories" object keyed by those ids. Related stories
     * are built in the order of the ids.
     */
    private void getRelatedStory() {
        LoadingScreen.getInstance(this).show(this);
        Api.getInstance().getRelatedObject(this, "Story", id, new Api.ApiCallback() {
            @Override
            public void onResultReturnDataWithSupp(JSONObject data, JSONObject supp) {
                listOfRelatedStory = new ArrayList<>();
                try {
                    JSONArray ids = data.getJSONArray("ids");
                    JSONObject storiesJSON = data.getJSONObject("stories");
                    for (int i = 0; i < ids.length(); i++) {
                        String aStoryID = ids.getString(i);
                        JSONObject aStoryJSONObj = storiesJSON.getJSONObject(aStoryID);
                        Story aStory = new Story(aStoryJSONObj);
                        listOfRelatedStory.add(aStory);
                    }
                    // The adapter set in initRelatedStory is fetched back from the list view and
                    // given the new list.
                    RelatedStoryAdapter relatedStoryAdapter = ((RelatedStoryAdapter) relatedStoryListView.getAdapter());
                    relatedStoryAdapter.setRelatedStoryList(listOfRelatedStory);
                    relatedStoryAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block closes the loading screen even if the JSON is malformed.
                    LoadingScreen.getInstance(StoryViewActivity.this).close();
                }
            }
        }, new Api.ApiErrorCallback() {
            // errorCode is read after super.onError and is not declared in this class, so it is
            // inherited from ApiErrorCallback. "SRCH_0002" hides the related-stories section; any
            // other code goes to Util.volleyError.
            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                LoadingScreen.getInstance(StoryViewActivity.this).close();
                if (errorCode.equals("SRCH_0002")) {
                    relatedStoryRL.setVisibility(View.GONE);
                } else {
                    Util.volleyError(error, StoryViewActivity.this);
                }
            }
        });
    }

    private void initTopPhotoView() {
        // get views
        storyImageView = (ImageView) findViewById(R.id.storyImage);
    }

    /**
     * Looks up the info views and sets the title font to AvenirNextDemiBold and the description
     * font to AvenirNextRegular.
     */
    private void initInfoSection() {
        // get views
        storyTitle = (TextView) findViewById(R.id.story_title);
        storyDescription = (TextView) findViewById(R.id.story_description);
        postedBy = (TextView) findViewById(R.id.post_by_text);
        postedByPic = (CoboAvatarImageView) findViewById(R.id.post_by_image);

        // set fonts
        storyTitle.setTypeface(Util.getInstance().AvenirNextDemiBold);
        storyDescription.setTypeface(Util.getInstance().AvenirNextRegular);
    }

    private void initRedDotSection() {
        // get views
        redDotBtn = (ReddotButton) findViewById(R.id.story_red_dot);
    }

    /**
     * Also sets storyLinear, the layout the WebView's chrome client and actionQuitView work with.
     */
    private void initTagSection() {
        // get views
        storyLinear = (LinearLayout) findViewById(R.id.storyLinear);
        tagsLabel = (TextView) findViewById(R.id.tagsLabel);
        tagsRow = (RelativeLayout) findViewById(R.id.tagsRow);
    }

    /**
     * The same adapter object is both the data source and the item click handler.
     */
    private void initReddottersAdapter() {
        // get view
        reddottersListTitle = (TextView) findViewById(R.id.view_story_reddotters_list_title);
        reddotterListView =
                (HListView) findViewById(R.id.view_story_reddotter_horizontal_list_view);
        reddottersAdapter = new ReddottersAdapter();
        reddotterListView.setAdapter(reddottersAdapter);
        reddotterListView.setOnItemClickListener(reddottersAdapter);
    }

    /**
     * "See all" opens CommentViewActivity with this story's id. The post button sends new comments
     * and redraws the inline list.
     */
    private void initCommentAdapter() {
        // get view
        commentsListTitle = (TextView) findViewById(R.id.view_story_comments_list_title);
        commentSeeAll = (TextView) findViewById(R.id.view_story_comments_see_all);

        commentSeeAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(StoryViewActivity.this, CommentViewActivity.class);
                i.putExtra("id", id);
                startActivity(i);
            }
        });

        commentList = (LinearLayout) findViewById(R.id.lo_view_story_comment_list);
        commentsAdapter = new CommentsAdapter(this);
        writeCommentEditTxt = (EditText) findViewById(R.id.view_story_write_comment_edit_text);
        commentPostBtn = (Button) findViewById(R.id.view_story_post_comment_button);
        commentPostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts back the normal hint, replacing first_comment, which setCommentListTitle
                // sets when there are no comments.
                writeCommentEditTxt.setHint(StoryViewActivity.this.getString(R.string.write_a_comment));
                // post comment action
                String aNewCommentStr = writeCommentEditTxt.getText().toString();
                // Empty text does nothing. Otherwise the keyboard is hidden, the field is cleared
                // and a loading overlay is shown over the base layout before the request is sent.
                if (!aNewCommentStr.equals("") && !aNewCommentStr.isEmpty()) {
                    Util.hideKeyboard(StoryViewActivity.this);
                    writeCommentEditTxt.setText("");
                    LoadingScreen.getInstance(getBaseContext()).show((RelativeLayout) findViewById(R.id.story_view_base_layout));
                    Api.getInstance().createComment(StoryViewActivity.this, thisStory, aNewCommentStr, new Api.ApiCallback() {
                        @Override
                        public void onResultReturnJsonObject(JSONObject jsonObject) {
                            try {
                                // The overlay is closed first, so it is gone even when the JSON
                                // parse below throws.
                                LoadingScreen.getInstance(StoryViewActivity.this).close();
                                // The response carries the new comment's "id", and the Comment
                                // object is read from the ApiManager cache under that key.
                                String aCommentID = jsonObject.getString("id");
                                Comment aComment = (Comment) ApiManager.getInstance(StoryViewActivity.this).getObjectForKey(aCommentID);
                                thisStory.addNewComment(aComment);
                                // After showOneMore, every row the adapter now reports is rebuilt,
                                // so the inline list may grow past the three rows drawn in
                                // updateGuiDisplay.
                                commentsAdapter.showOneMore();
                                commentList.removeAllViews();
                                for (int i = 0; i < commentsAdapter.getCount(); i++) {
                                    View child = commentsAdapter.getView(i, null, null);
                                    commentList.addView(child);
                                }
                                setCommentListTitle(thisStory.getCommentCount());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * listOfRelatedStory is still null here, so the adapter starts empty until getRelatedStory
     * supplies a list.
     */
    private void initRelatedStory() {
        // get views
        relatedStoryRL =
                (RelativeLayout) findViewById(R.id.story_view_related_storys_relative_layout);
        relatedStoryListView = (HListView) findViewById(R.id.related_story_list);
        RelatedStoryAdapter relatedStoryAdapter = new RelatedStoryAdapter(listOfRelatedStory);
        relatedStoryListView.setAdapter(relatedStoryAdapter);
        relatedStoryListView.setOnItemClickListener(relatedStoryAdapter);
    }

    /**
     * Runs on every online resume, so the click listeners are set again each time.
     */
    private void initShareSection() {
        more_icon = (ImageView) findViewById(R.id.more_icon);
        shareBtn = (Button) findViewById(R.id.button);
        more_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open menu is hidden and dropped before a new one is built.
                if(popUpMenu != null){
                    popUpMenu.hide();
                    popUpMenu = null;
                }
                popUpMenu = new CoboTxtMenu(mActivity, onMenuItemSelectedListener, mActivity.getLayoutInflater());
                popUpMenu.setHideOnSelect(true);
                popUpMenu.setItemsPerLineInPortraitOrientation(1);
                popUpMenu.setItemsPerLineInLandscapeOrientation(1);
                // loadYesNoMenu fills the new menu, and showConfirmMenu anchors it to shareBtn.
                loadYesNoMenu();
                showConfirmMenu();
            }
        });

        ImageView shareIcon = (ImageView) findViewById(R.id.share_icon);
        shareIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The shared text is the title and the URL on separate lines. The share icon and
                // shareBtn send the same text.
                String shareText = thisStory.title + "\n" + thisStory.url ;
                ShareUtil.shareTo((Activity) context, shareText);
            }
        });

        shareBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {

                String shareText = thisStory.title + "\n" + thisStory.url ;
                ShareUtil.shareTo((Activity) context, shareText);
            }
        });
    }

    /**
     * Overrides Activity.isDestroyed with the local flag, which the getStory callback checks
     * before redrawing.
     */
    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * Uses reflection to follow WebView's private field mWebViewCore, then mBrowserFrame on that
     * field's type, then the static sConfigCallback. If that callback exists, its mWindowManager
     * is set. Any exception is swallowed, so this does nothing where those fields are absent.
     */
    public void setConfigCallback(WindowManager windowManager) {
        try {
            Field field = WebView.class.getDeclaredField("mWebViewCore");
            field = field.getType().getDeclaredField("mBrowserFrame");
            field = field.getType().getDeclaredField("sConfigCallback");
            field.setAccessible(true);
            Object configCallback = field.get(null);

            if (null == configCallback) {
                return;
            }

            field = field.getType().getDeclaredField("mWindowManager");
            field.setAccessible(true);
            field.set(configCallback, windowManager);
        } catch (Exception e) {
        }
    }

    /**
     * Clears the reflected window manager, releases the WebView and sets the flag that
     * isDestroyed() returns.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setConfigCallback(null);
        releaseWebView((FrameLayout) findViewById(R.id.story_web_view), storyWebView);
        isDestroyed = true;
    }

    /**
     * Backs the horizontal reddotter list. The list is set by reference through setReddotterList,
     * and a tap opens the tapped user's profile.
     */
    private class ReddottersAdapter extends BaseAdapter
            implements AdapterView.OnItemClickListener {
        private List<User> reddotterList;
        private LayoutInflater inflater = LayoutInflater.from(StoryViewActivity.this);

        ReddottersAdapter() {
        }

        public void setReddotterList(List<User> reddotterList) {
            this.reddotterList = reddotterList;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list view can be drawn before any story has
            // loaded.
            return (reddotterList == null) ? 0 : reddotterList.size();
        }

        @Override
        public Object getItem(int position) {
            return reddotterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The view holder is created only when no recycled view comes in, and is stored in the
            // view's tag for reuse.
            View view = convertView;
            RelatedReddottersViewHolder holder;

            if (convertView == null) {
                view = inflater.inflate(R.layout.item_list_red_dotters, parent, false);
                holder = new RelatedReddottersViewHolder();
                holder.photo = (CoboAvatarImageView) view.findViewById(
                        R.id.related_collectable_item_image);
                holder.photo.setClickable(false);
                holder.title = (TextView) view.findViewById(
                        R.id.related_collectable_item_collectable_title);
                view.setTag(holder);
            } else {
                holder = (RelatedReddottersViewHolder) view.getTag();
            }

            User reddotter = reddotterList.get(position);

            // show the current user's own object for the signed-in user
            User currentUser = CurrentUserHelper.getInstance().getCurrentUser();
            // Entries are matched to the signed-in user by wpUserId, and for that entry the
            // current user object is shown instead of the list copy. This requires both wpUserId
            // values to be non-null.
            if (reddotter.wpUserId.equals(currentUser.wpUserId)) {
                holder.photo.setUser(currentUser);
            } else {
                holder.photo.setUser(reddotter);
            }
            holder.title.setText(reddotter.getTargetTitle());
            return view;
        }

        /**
         * Shows the loading screen before opening the profile of the user at the tapped position.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            User selectedUser = (User) adapterView.getItemAtPosition(position);
            LoadingScreen.getInstance(StoryViewActivity.this).show(StoryViewActivity.this);
            AppFlowController.openProfilePage(StoryViewActivity.this, selectedUser);
        }
    }

    private static class RelatedReddottersViewHolder {
        CoboAvatarImageView photo;
        TextView title;
    }

    private static class RelatedCommentsViewHolder {
        CoboAvatarImageView photo;
        TextView name_view;
        AutoResizeTextView commentView;
        TextView dateTextView;
    }

    /**
     * Backs the horizontal related-stories list. Its list is replaced by getRelatedStory, and a
     * tap opens that story in a new StoryViewActivity.
     */
    class RelatedStoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater = LayoutInflater.from(StoryViewActivity.this);
        private List<Story> relatedStoryList;

        RelatedStoryAdapter(List<Story> storyList) {
            this.relatedStoryList = storyList;
        }

        public void setRelatedStoryList(List<Story> storyList) {
            this.relatedStoryList = storyList;
        }

        @Override
        public int getCount() {
            return (relatedStoryList == null) ? 0 : relatedStoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return relatedStoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            RelatedStoryViewHolder holder;

            if (convertView == null) {
                view = inflater.inflate(R.layout.item_list_related_collectable, parent, false);
                holder = new RelatedStoryViewHolder();
                holder.photo = (CoboDrawee) view.findViewById(R.id.related_collectable_item_image);
                holder.title = (TextView) view.findViewById(
                        R.id.related_collectable_item_collectable_title);
                view.setTag(holder);
            } else {
                holder = (RelatedStoryViewHolder) view.getTag();
            }

            Story aStory = relatedStoryList.get(position);
            // Loads the image from its URL, with the story's dominant colour as the background
            // behind it.
            holder.photo.setImageURI(Uri.parse(aStory.getTargetImageURL()));
            holder.photo.setBackgroundColor(aStory.getDominantColor());
            holder.title.setText(aStory.getTargetTitle());
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Story selectedStory = (Story) adapterView.getItemAtPosition(position);
            // Only the id is passed; the new activity looks the story up in its onCreate and
            // fetches it in onResume.
            Intent i = new Intent(CoboApp.getInstance().getApplicationContext(),
                    StoryViewActivity.class);
            i.putExtra("id", selectedStory.id);
            StoryViewActivity.this.startActivity(i);
        }
    }

    private static class RelatedStoryViewHolder {
        CoboDrawee photo;
        TextView title;
    }

    /**
     * Uses the singular label for 0 or 1 and the plural label above 1, followed by the count in
     * parentheses, as in the plural label plus "(3)".
     */
    private void setReddotterListTitle(int noOfReddotter) {
        String reddotter = getString(R.string.reddotter);
        if (noOfReddotter > 1) {
            reddotter = getString(R.string.reddotters);
        }
        reddottersListTitle.setText(reddotter + "(" + noOfReddotter + ")");
    }

    /**
     * Above 1 uses the comments format, 0 uses no_comment and also switches the input hint to
     * first_comment, and exactly 1 uses comment_no. commentLabel always shows the bare number.
     */
    private void setCommentListTitle(int noOfComment) {
        String comment;
        if(noOfComment > 1){
            comment = String.format(getString(R.string.comments), noOfComment);
        }else if(noOfComment == 0){
            comment = getString(R.string.no_comment);
            writeCommentEditTxt.setHint(getString(R.string.first_comment));
        } else {
            comment = String.format(getString(R.string.comment_no), noOfComment);
        }
        commentLabel.setText(noOfComment+"");
        commentsListTitle.setText(comment);
    }

    /**
     * Public and View-typed so it can act as a click handler. It opens ReddotterListActivity with
     * this story's id.
     */
    public void actionReddottersSeeAllClick(View view) {
        Intent intent = new Intent(this, ReddotterListActivity.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    /**
     * Saved in onPause and applied after the next successful getStory, so resuming keeps the
     * reading position.
     */
    public int scrollY = 0;
    @Override
    protected void onPause() {
        super.onPause();
        scrollY = storyScrollView.getScrollY();
    }

    private class JsInterface {
        // add javascript interface into webview to listen to image click event

        @JavascriptInterface
        public void openImage(String imageUrl) {
            DIYDebug.log("Image url clicked: " + imageUrl);

            // set flag so that webview.shouldOverrideUrlLoading won't intercept this url loading again
            isWebViewImageClicked = true;
            AppFlowController.openWebViewImagePage(context, imageUrl);
        }
    }

    // inject js into webview after loading the html page
    private void addOnImageClickListener(WebView wv) {
        // Attaches an onclick to every img present when the script runs. Each one calls openImage
        // with that image's src.
        wv.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName(\"img\"); " +
                "for(var i=0;i<objs.length;i++) " +
                "{    objs[i].onclick=function() " +
                "{        window.OnImageClickListener.openImage(this.src); " +
                "} }" + "})()");
    }

    /**
     * Base span for tag links, drawn in black with no underline. Each tag subclasses it in
     * updateDrawState's place to supply its own onClick.
     */
    private class MyClickableSpan extends ClickableSpan {
        // an inner class to make clickable span

        String clicked;

        public MyClickableSpan() {
            super();
        }

        @Override
        public void onClick(View tv) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {// override updateDrawState
            ds.setUnderlineText(false); // set to false to remove underline
            ds.setColor(Color.BLACK);
        }
    }

    /**
     * Sets a ListView's height to the total of its rows so it needs no scrolling of its own. Each
     * row is measured at the list's width with unspecified height, and the dividers between rows
     * are added. For example, three 100px rows with 2px dividers give 304. It does nothing when
     * there is no adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            // The first row gets layout params. Later rows reuse the previous view as convertView.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The WebView is also released here, so release can run more than once. Exceptions inside
     * releaseWebView are ignored, so a repeated call is absorbed.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseWebView(
                (FrameLayout) findViewById(R.id.story_web_view), storyWebView);
    }

    /**
     * Empties the container, then clears and destroys the WebView if there is one. Exceptions from
     * those calls are caught and dropped.
     */
    private void releaseWebView(FrameLayout webViewContainerRelView, WebView mWebView) {
        webViewContainerRelView.removeAllViews();
        if (null != mWebView) {
            try {
                mWebView.setTag(null);
                mWebView.clearHistory();
                mWebView.removeAllViews();
                mWebView.clearView();
                mWebView.destroy();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Builds a two-item menu: Report with id 1234 and Cancel with id 2234. Items are set only
     * while the menu is hidden, and a failure is shown in an alert with the exception message.
     */
    private void loadYesNoMenu() {
        ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();

        CoboMenuTxtItem cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.Report));
        cmi.setId(1234);
        menuItems.add(cmi);

        CoboMenuTxtItem cmi1 = new CoboMenuTxtItem();
        cmi1.setCaption(getString(R.string.cancel));
        cmi1.setId( 2234);
        menuItems.add(cmi1);

        if(!popUpMenu.isShowing()) {
            try{
                popUpMenu.setMenuItems(menuItems);
            }catch(Exception e){
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }

    /**
     * Toggles the menu: hides it if it is showing, otherwise shows it anchored to shareBtn. It
     * does nothing when popUpMenu is null.
     */
    private void showConfirmMenu(){
        if(popUpMenu != null){
            if(popUpMenu.isShowing()){
                popUpMenu.hide();
            }else {
                popUpMenu.show(shareBtn);
            }
        }
    }
}
