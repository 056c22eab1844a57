/*
 * Hosts the main screen: a four-page ViewPager holding the newsfeed, search, notifications and
 * profile fragments, five bottom tab buttons, a right-side drawer menu and the unread badge.
 * onCreate sends a first run to SplashActivity and a missing token to AuthActivity. Otherwise it
 * builds the layout, pager and drawer, then passes the launch intent through onNewIntent and
 * loadScheme, so push-notification extras and deep-link URIs open the matching detail screen. Five
 * buttons map onto four pages because the third button starts a capture activity instead of
 * paging. A static sInstance, set in onCreate and onResume and cleared in onDestroy, lets the
 * static refresh helpers reach the live fragments, and onActivityResult uploads chosen or captured
 * images as the profile picture or cover.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.multidex.MultiDex;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.controller.NotificationController;
import com.sollavan.android.cobo.controller.UserController;
import com.sollavan.android.cobo.fragment.BaseFragment;
import com.sollavan.android.cobo.fragment.NewsfeedFragment;
import com.sollavan.android.cobo.fragment.NotificationFragment;
import com.sollavan.android.cobo.fragment.ProfileFragment;
import com.sollavan.android.cobo.fragment.SearchFragment;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.Notification;
import com.sollavan.android.cobo.model.Photo;
import com.sollavan.android.cobo.model.Story;
import com.sollavan.android.cobo.model.StoryLinkNotification;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.neioo.BluetoothReceiver;
import com.sollavan.android.cobo.neioo.NeiooController;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;
import com.sollavan.android.cobo.widget.menu.CoboConfirmMenu;
import com.sollavan.android.cobo.widget.menu.CoboMenuTxtItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeTabbedActivity extends BaseActivity implements
        NewsfeedFragment.OnNewsfeedListener,
        NotificationFragment.OnFragmentInteractionListener,
        SearchFragment.OnSearchListener,
        ProfileFragment.OnFragmentInteractionListener,
        BaseFragment.BackHandlerInterface {

    private static final String TAG = HomeTabbedActivity.class.getName();

    private static final int ANNOTATION = 1003;
    /**
     * Request codes handled in onActivityResult: 1001 uploads the returned image as the cover
     * photo, 1002 as the profile picture, and 1005 uses an already chosen image as the cover. They
     * are public, so code outside this class can use them.
     */
    public static final int PROFILE_BG_CAM_UPLOAD = 1001;
    public static final int PROFILE_PICTURE_CAM_UPLOAD = 1002;
    public static final int PROFILE_FROM_COLLECTABLE = 1005;
    /**
     * Chooses which options menu onCreateOptionsMenu inflates: 1 for the cover-background menu, 2
     * for the profile-picture menu, 0 for none. onPrepareOptionsMenu and the menu key both reset
     * it to 0 after use.
     */
    public int menuID = 0;
    /**
     * Index of the selected bottom button, 0 to 4, not of the pager page; the capture button, 2,
     * is never stored because selectTab ignores it.
     */
    public int lastTabedIndex=0;

    ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerUpperList;
    private ListView mDrawerLowerList;
    private CustomFontArrayAdapter<String> mDrawerUpperListAdapter;
    private CustomFontArrayAdapter<String> mDrawerLowerListAdapter;
    private TextView versionTextView;
    /**
     * The bottom button highlighted last; null until the first selectTab, which is how selectTab
     * knows there is no previous button to dim.
     */
    private View lasttabed;
    private CoboConfirmMenu popUpMenu;
    private CoboConfirmMenu.OnMenuItemSelectedListener onMenuItemSelectedListener;
    private SharedPreferences mPrefs = null;

    /**
     * The four page fragments are created in the SectionsPagerAdapter constructor, which writes
     * them into these fields, so they stay null until onCreate builds the adapter.
     */
    public NewsfeedFragment newsFragment;
    public NotificationFragment notiFragment;
    public ProfileFragment profileFragment;
    private SearchFragment searchFragment;

    public ArrayList<Notification> NotificationQueue;

    /**
     * isDestroyed becomes true in onDestroy and is what the isDestroyed override returns;
     * isRunning is true from onStart or onResume until onPause or onStop.
     */
    private boolean isDestroyed, isRunning;

    /**
     * Registered on the Application rather than on the activity, so onDestroy must unregister it;
     * otherwise the Application would keep delivering callbacks to this destroyed activity.
     */
    private ComponentCallbacks onConfigurationChangedCallback;
    /**
     * Together these debounce the capture button: a new capture screen starts only if none was
     * started in the last 5000 ms (see actionThirdTab).
     */
    private boolean thirdTabLoading;
    private long lastClickThirdTabTime;
    /**
     * The five bottom buttons in screen order, button1 to button5; selectTab indexes this array
     * with the button number 0 to 4.
     */
    private View[] tabButtons;
    /**
     * The instance that last ran onCreate or onResume. It is read through the synchronized
     * getInstance and cleared in onDestroy only while it still points at the instance being
     * destroyed.
     */
    private static HomeTabbedActivity sInstance;
    /**
     * A new receiver is registered in each onResume and unregistered in onPause, so those two
     * calls must stay paired.
     */
    public BluetoothReceiver bluetoothReceiver;
    /**
     * Set to this in onCreate; used as the Context for launcher badge updates and for screens
     * opened from push notifications.
     */
    Context context;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HomeTabbedActivity.this.updateNotification();
        }
    };

    /**
     * Returns null before the first onCreate and after the current instance is destroyed.
     */
    public static synchronized HomeTabbedActivity getInstance() {
        return sInstance;
    }

    /**
     * Asks the newsfeed, the profile page and the profile's exhibition list to reload. Any
     * exception is logged and ignored, including the NullPointerException thrown when getInstance
     * returns null, so a refresh that fails is simply skipped.
     */
    public static void refreshExhibition(){
        try {
            if (getInstance().newsFragment != null){
                getInstance().newsFragment.cancelRefreshAnimation();
                getInstance().newsFragment.onRefresh();
            }
            if (getInstance().profileFragment!= null){
                getInstance().profileFragment.onRefresh();
                if (getInstance().profileFragment.mMyExhibitionFragment!= null){
                    getInstance().profileFragment.mMyExhibitionFragment.refresh();
                }
            }
        }catch (Exception e){
            Log.e("TAG","There's something released randomly sometime, can be ignore");
        }
    }

    /**
     * Same reload as refreshExhibition, but it targets the profile's collectables list and first
     * clears every loading overlay; that clearing happens before, and outside, the try block.
     */
    public static void refreshCollectable(){
        LoadingScreen.getInstance(getInstance()).clearAllLoading();
        try {
            if (getInstance().newsFragment != null){
                getInstance().newsFragment.cancelRefreshAnimation();
                getInstance().newsFragment.onRefresh();
            }
            if (getInstance().profileFragment!= null){
                getInstance().profileFragment.onRefresh();
                if (getInstance().profileFragment.mListCollectablesFragment!= null){
                    getInstance().profileFragment.mListCollectablesFragment.refresh();
                }
            }
        }catch (Exception e){
            Log.e("TAG","There's something released randomly sometime, can be ignore");
        }
    }

    public boolean isRunning() {
        return this.isRunning;
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-claims the static instance on every resume, so getInstance points at the activity now
        // in front.
        sInstance = this;
        // Checks the intent again for a deep link; loadScheme removes the URI after opening it, so
        // a link already opened in onCreate is not opened a second time here.
        loadScheme(this.getIntent());
        LoadingScreen.getInstance(getInstance()).clearAllLoading();
        // Reloads newsfeed and profile collectables each time this screen comes back to the
        // foreground, for example after the capture activity closes.
        refreshCollectable();

        this.isRunning = true;

        updateBadgeCount();
        updateUserIcon();

        // Each resume makes a fresh receiver for Bluetooth adapter state changes; onPause
        // unregisters it.
        bluetoothReceiver = new BluetoothReceiver();
        registerReceiver(bluetoothReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));

        NeiooController neiooController = NeiooController.getInstance();
        // Hands this activity to the shared NeiooController; onPause sets it again before stopping
        // Neioo.
        neiooController.setActivity(this);

    }

    /**
     * Computes the unread badge and shows it on the in-app badge views and the launcher icon. It
     * starts from the count cached under "notification" in preferences; when a user is logged in
     * it recomputes the count from that user and caches the new value. Example: 3 unread
     * notifications and 5 unread messages give 3 + 1 = 4. ShortcutBadger failures are swallowed,
     * so a launcher error never stops the in-app update.
     */
    public void updateBadgeCount() {
        // for compat icon use
        int badgeCount = mPrefs.getInt("notification", 0);
        try {
            ShortcutBadger.setBadge(context, badgeCount);
        }catch(Exception e){

        }

        // for badge use
        if (CurrentUserHelper.getInstance().getCurrentUser() != null) {
            // Unread messages add a single unit to the badge, however many there are.
            badgeCount = CurrentUserHelper.getInstance().getCurrentUser().unreadNotiCount + (CurrentUserHelper.getInstance().getCurrentUser().unreadMsgCount > 0 ? 1 : 0);
            mPrefs.edit().putInt("notification", badgeCount).apply();
            try {
                ShortcutBadger.setBadge(context, badgeCount);
            }catch(Exception e){

            }

        }

        // The outer catch covers a layout without the badge views, where findViewById returns null
        // and the cast view throws; in that case it only logs the count.
        try {
            if (badgeCount > 0) {
                ((ImageView) findViewById(R.id.badgeIcon)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.badgeText)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.badgeText)).setText(String.valueOf(badgeCount));
                try {
                    ShortcutBadger.setBadge(context, badgeCount);
                } catch (Exception e) {

                }
            } else {
                ((ImageView) findViewById(R.id.badgeIcon)).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.badgeText)).setVisibility(View.INVISIBLE);
                try {
                    ShortcutBadger.setBadge(context, 0);
                } catch (Exception e) {

                }
            }
        }catch(Exception e){
            Log.v("Update Badge:",""+badgeCount);
        }
    }

    /**
     * Hides the in-app badge and clears the launcher badge without touching the count cached in
     * preferences, so the next updateBadgeCount recomputes it and shows it again.
     */
    public void resetBadgeCount() {
        ((ImageView) findViewById(R.id.badgeIcon)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.badgeText)).setVisibility(View.INVISIBLE);
        try {
            ShortcutBadger.setBadge(context, 0);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        // Loading overlays are cleared before the activity leaves the foreground.
        LoadingScreen.getInstance(this).clearAllLoading();
        super.onPause();

        this.isRunning = false;

        // Undoes the registration made in the matching onResume.
        unregisterReceiver(bluetoothReceiver);
        // Stopping Neioo is best effort; any failure is ignored so that onPause still completes.
        try {
            NeiooController neiooController = NeiooController.getInstance();
            neiooController.setActivity(this);
            neiooController.stopNeioo();
        } catch (Exception e) {

        }
    }

    /**
     * isRunning becomes true as early as onStart, before onResume, and becomes false at onStop as
     * well as at onPause.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.isRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        this.isRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.isDestroyed = true;

        // Locks on the class, the same monitor the synchronized getInstance uses. The identity
        // check stops an older instance being destroyed from clearing a newer one that already set
        // sInstance in its own onCreate or onResume.
        synchronized (HomeTabbedActivity.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }

        // Still null when onCreate ended early at the splash or auth redirect, because the
        // callback is only created on the logged-in path.
        if (onConfigurationChangedCallback != null) {
            getApplication().unregisterComponentCallbacks(onConfigurationChangedCallback);
        }
    }

    /**
     * Rebuilds both drawer lists from their string-array resources, so after a language change
     * they show the strings of the current locale. It is called from onCreate and from the
     * configuration callback.
     */
    private void updateDrawerListText() {
        if (mDrawerUpperList != null) {
            mDrawerUpperListAdapter = new CustomFontArrayAdapter<String>(this, R.layout.side_menu_item, getResources().getStringArray(R.array.upper_side_menu_option_array));
            mDrawerUpperList.setAdapter(mDrawerUpperListAdapter);
        }

        if (mDrawerLowerList != null) {
            mDrawerLowerListAdapter = new CustomFontArrayAdapter<String>(this, R.layout.side_menu_item, getResources().getStringArray(R.array.lower_side_menu_option_array));
            mDrawerLowerList.setAdapter(mDrawerLowerListAdapter);
        }
    }

    /**
     * Decides where the app starts. A first run goes to SplashActivity and a missing token to
     * AuthActivity; each of these finishes this activity without building the layout. Otherwise it
     * checks Bluetooth and location, builds the tabs, drawer and pager, then routes the launch
     * intent. mViewPager, the fragments and the drawer are only set on that last path, so code
     * that uses them depends on it having run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Util.softButtonHeight = Util.getInstance().getSoftbuttonsbarHeight(this);
        Util.statusBarHeight = Util.getInstance().getStatusBarHeight(this);
        Util.ScreenHeight = Util.getInstance().getScreenHeight(this);

        isDestroyed = false;
        this.NotificationQueue = new ArrayList<Notification>();

        // first we initialize the SharePreferences instance
        CoboApp coboApp = CoboApp.getInstance();
        // Set before any redirect, so getInstance is non-null for the rest of onCreate.
        sInstance = this;
        this.mPrefs = coboApp.getCoboPrefs();
        // The locale comes from preferences first, with "en" as the default; the server setting
        // fetched below may change it again.
        String language = mPrefs.getString("language","en");
        // Defaults to true, so unless the preference says otherwise the Bluetooth/location page is
        // forced whenever the check fails.
        boolean isForceShowIbeaconOnOff = mPrefs.getBoolean("ibeaconOnOffForce", true);

        Util.getInstance().changeLang(this, language);
        NeiooController neiooController = NeiooController.getInstance();

        // on first run, show the splash screen instead
        boolean isFirstRun = mPrefs.getBoolean("first_run", true);
        if (isFirstRun) {
            // commit writes synchronously, so the flag is stored before the activity finishes and
            // the splash screen is shown only once.
            mPrefs.edit().putBoolean("first_run", false).commit();
            Intent i = new Intent(HomeTabbedActivity.this, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(i);
            finish();
        } else {
            if (!CurrentUserHelper.getInstance().hasToken()) {
                Log.d(TAG, "token is empty, redirect to login activity");
                Intent i = new Intent(HomeTabbedActivity.this, AuthActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            } else {
                // Three cases are checked in order. If checkBluetoothLocation fails and forcing is
                // on, the must-show page opens on every onCreate. If it fails, forcing is off and
                // isAppLaunch is set, the optional page opens. If it passes with isAppLaunch set,
                // Neioo is started. A passing check on a later onCreate does nothing. isAppLaunch
                // is then cleared, so later onCreate calls in the same application instance are
                // not treated as a launch.
                if(!neiooController.checkBluetoothLocation(this) && isForceShowIbeaconOnOff){
                    AppFlowController.openIBeaconOnOffPageMustShow(this);
                } else if(!neiooController.checkBluetoothLocation(this) && ((CoboApp)getApplication()).isAppLaunch){
                    AppFlowController.openIBeaconOnOffPage(this);
                } else if(neiooController.checkBluetoothLocation(this) && ((CoboApp)getApplication()).isAppLaunch){
                    neiooController.setActivity(this);
                    neiooController.setupNeioo();
                }
                ((CoboApp)getApplication()).isAppLaunch = false;

                setContentView(R.layout.activity_home_tabbed);

                // Order matters: the index in this array is the button number that selectTab and
                // the actionXxxTab methods use.
                this.tabButtons = new View[]{
                        findViewById(R.id.button1),
                        findViewById(R.id.button2),
                        findViewById(R.id.button3),
                        findViewById(R.id.button4),
                        findViewById(R.id.button5)};

                ((CoboAvatarImageView) findViewById(R.id.button5)).setUser(CurrentUserHelper.getInstance().getCurrentUser());
                ((CoboAvatarImageView) findViewById(R.id.button5)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionFifthTab(v);
                    }
                });

                // Registered on the Application to receive configuration changes such as a locale
                // switch. It forwards the new configuration to all four pager fragments and then
                // rebuilds the drawer text.
                onConfigurationChangedCallback = new ComponentCallbacks() {
                    @Override
                    public void onLowMemory() {

                    }

                    @Override
                    public void onConfigurationChanged(Configuration newConfig) {
                        if (mViewPager != null) {
                            SectionsPagerAdapter adapter = (SectionsPagerAdapter) mViewPager.getAdapter();

                            if (adapter != null) {
                                // notify all fragments attached to the viewpager to reconfigure their UI
                                int adapterCount = adapter.getCount();

                                for (int i = 0; i < adapterCount; i++) {
                                    adapter.getItem(i).onConfigurationChanged(newConfig);
                                }
                            }
                        }

                        updateDrawerListText();
                    }
                };

                getApplication().registerComponentCallbacks(onConfigurationChangedCallback);

                // Only an item whose id is R.string.logout does anything here; any other
                // selection, such as cancel, has no effect in this handler.
                onMenuItemSelectedListener = new CoboConfirmMenu.OnMenuItemSelectedListener() {
                    @Override
                    public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
                        if (selection.getId() == R.string.logout) {
                            Api.getInstance().logout(HomeTabbedActivity.this);
                        }
                    }
                };

                // Get user profile setting from server when app launches
                Api.getInstance().getProfileSetting(this, new Api.ApiCallback() {
                    @Override
                    public void onResultReturnJsonObject(JSONObject jsonObject) {
                        try {
                            // The server's language overrides the one read from preferences, and
                            // the Neioo criteria are updated after the switch. A response without
                            // "language" throws JSONException, which leaves the current locale
                            // unchanged.
                            String language = jsonObject.getString("language");
                            Util.getInstance().changeLang(HomeTabbedActivity.this, language);
                            NeiooController.getInstance().updateCriteria();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                ImageView mDrawerClose = (ImageView) findViewById(R.id.menu_close);

                mDrawerClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSideMenu();
                    }
                });

                mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                versionTextView = (TextView) findViewById(R.id.ver_number);

                // Shows the environment name and, on the next line, the version name followed by
                // the version code in parentheses.
                String prefix = CoboApp.getInstance().getEnvironment();
                String versionName = CoboApp.getVersionName();
                String versionCode = "(" + CoboApp.getVersionCode() + ")";

                versionTextView.setText(prefix + "\r\n" + versionName + versionCode);

                mDrawerUpperList = (ListView) findViewById(R.id.left_drawer_upper_list_view);
                mDrawerLowerList = (ListView) findViewById(R.id.left_drawer_lower_list_view);
                // The constructor argument tells the shared listener which list fired: 1 for the
                // upper list, 2 for the lower one.
                mDrawerUpperList.setOnItemClickListener(new DrawerItemClickListener(1));
                mDrawerLowerList.setOnItemClickListener(new DrawerItemClickListener(2));

                updateDrawerListText();

                mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
                mViewPager = (ViewPager) findViewById(R.id.pager);
                // With four pages, a limit of 3 keeps every page's fragment alive whichever page
                // is shown, so switching tabs does not rebuild them.
                mViewPager.setOffscreenPageLimit(3);
                mViewPager.setAdapter(mSectionsPagerAdapter);
                // log GA screen whenever the page changes
                mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        LogGAScreen(position);
                    }
                });
                Intent intent = getIntent();
                // The launch intent goes through the same handler as later intents, so
                // push-notification extras are also handled on a cold start.
                onNewIntent(intent);
                // GOTO picks the starting tab case-insensitively: null or "newsfeed" opens the
                // first tab and "profile" the fifth; any other value selects no tab.
                String goToTab = intent.getStringExtra("GOTO");

                // A "message_notification" launch also opens MessageActivity on top of this screen
                // for the given group id and name.
                String TYPE = intent.getStringExtra("TYPE");
                if (TYPE != null) {
                    if (TYPE.equals("message_notification")) {
                        Intent notificationIntent = new Intent(this, MessageActivity.class);
                        notificationIntent.putExtra("TYPE", TYPE);
                        notificationIntent.putExtra("groupId", intent.getStringExtra("groupId"));
                        notificationIntent.putExtra("groupName", intent.getStringExtra("groupName"));
                        startActivity(notificationIntent);
                    }
                }

                if (goToTab == null) {
                    actionFirstTab(null);
                } else {
                    goToTab = goToTab.toLowerCase();
                    if (goToTab.equals("profile")) {
                        actionFifthTab(null);
                    } else if (goToTab.equals("newsfeed")) {
                        actionFirstTab(null);
                    }
                }

                // Usually does nothing, since the onNewIntent call above already ran loadScheme
                // and cleared the URI.
                loadScheme(intent);
                // Records the page selected at start; later changes are recorded by the
                // page-change listener.
                LogGAScreen(mViewPager.getCurrentItem());
            }

        }
    }

    /**
     * Handles push-notification extras and deep links for a running activity, and onCreate also
     * calls it directly for the launch intent. It does not call setIntent, so getIntent in
     * onResume still returns the intent that created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        NeiooController neiooController = NeiooController.getInstance();

        // check entrance campaign first
        neiooController.showNotificationCampaignIfNeeded(intent);

        // NOTI_TYPE chooses the route. The four social types fetch one notification by "nid" and
        // open its target, while "story" and "link" fetch by "push_notification_id". Any other
        // value goes straight on to loadScheme.
        if (intent.getStringExtra("NOTI_TYPE") != null) {

            if (intent.getStringExtra("NOTI_TYPE").equals("reddot_notification") ||
                    intent.getStringExtra("NOTI_TYPE").equals("follow_notification") ||
                    intent.getStringExtra("NOTI_TYPE").equals("request_notification") ||
                    intent.getStringExtra("NOTI_TYPE").equals("comment_notification")) {

                String notiId = intent.getStringExtra("nid");
                // The overlay is closed once the notification arrives.
                LoadingScreen.getInstance(this).show(this);
                NotificationController nc = new NotificationController();
                nc.getSingleNotification(this, notiId, new NotificationController.NotificationResultHandler() {
                    @Override
                    public void holdNotificationObjects(ArrayList<Notification> notifications, String latestTimestamp) {
                        LoadingScreen.getInstance(HomeTabbedActivity.this).close();
                        // Only the first result is used, since the request is for a single id.
                        Notification n = notifications.get(0);
                        String id = n.targetId;
                        // A request notification switches to the notifications tab, a follow opens
                        // the sender's profile through targetId, and reddot or comment opens the
                        // target by its model type: Collectable, Story or Exhibition.
                        if (intent.getStringExtra("NOTI_TYPE").equals("request_notification")) {
                            actionFourthTab(null);
                        }
                        if (intent.getStringExtra("NOTI_TYPE").equals("follow_notification")) {
                            Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), ProfileActivity.class);
                            i.putExtra("id", id);
                            startActivity(i);
                        }
                        if (intent.getStringExtra("NOTI_TYPE").equals("reddot_notification") ||
                                intent.getStringExtra("NOTI_TYPE").equals("comment_notification")) {
                            if (n.target instanceof Collectable) {
                                Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), CollectableViewActivity.class);
                                i.putExtra("id", id);
                                startActivity(i);
                            }
                            if (n.target instanceof Story) {
                                Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), StoryViewActivity.class);
                                i.putExtra("id", id);
                                startActivity(i);
                            }
                            if (n.target instanceof Exhibition) {
                                Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), ExhibitionViewActivity.class);
                                i.putExtra("id", id);
                                startActivity(i);
                            }
                        }
                    }

                    @Override
                    public void notificationError() {


                    }
                });
            } else if (intent.getStringExtra("NOTI_TYPE").equals("story") || intent.getStringExtra("NOTI_TYPE").equals("link")) {
                if (intent.getStringExtra("NOTI_TYPE").equals("story")) {
                    String push_notification_id = intent.getStringExtra("push_notification_id");
                    UserController uc = new UserController();
                    uc.getNotification((Activity) context, push_notification_id, new UserController.NotificationHandler() {
                        @Override
                        public void holdNotificationHandler(StoryLinkNotification storyLinkNotification) {
                            // For "story" the notification content is the story id, which is
                            // opened with isFromNoti set to true and a slide transition.
                            String storyId = storyLinkNotification.content;
                            Intent i = new Intent(context, StoryViewActivity.class);
                            i.putExtra("id", storyId);
                            i.putExtra("isFromNoti", true);
                            context.startActivity(i);
                            ((Activity) context).overridePendingTransition(R.anim.slideup, R.anim.slidedown);
                        }
                    });
                } else if (intent.getStringExtra("NOTI_TYPE").equals("link")) {
                    String push_notification_id = intent.getStringExtra("push_notification_id");
                    UserController uc = new UserController();
                    uc.getNotification((Activity) context, push_notification_id, new UserController.NotificationHandler() {
                        @Override
                        public void holdNotificationHandler(StoryLinkNotification storyLinkNotification) {
                            // For "link" the content is a URL, shown in the in-app browser with
                            // the same slide transition.
                            String linkUrl = storyLinkNotification.content;
                            AppFlowController.openInAppBrowserPage((Activity) context, linkUrl);
                            ((Activity) context).overridePendingTransition(R.anim.slideup, R.anim.slidedown);
                        }
                    });
                }
            }
        }

        // Runs after the notification routes, so one intent can open both a notification target
        // and a deep-link target.
        this.loadScheme(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    // opens the item named by a deep-link uri (.../type/id)
    public void loadScheme(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        // The URI text is split on "/" and its last two pieces are read as type and id, so it
        // needs at least two pieces. Example: "a/b/Story/7" splits into "a", "b", "Story", "7",
        // giving type "Story" and id "7". The type is matched case-insensitively against
        // Collectable, Story and Exhibition; any other type opens nothing.
        if (data != null) {
            String tmp[] = data.toString().split("/");
            String id = tmp[tmp.length - 1];
            String type = tmp[tmp.length - 2];

            if (type.toLowerCase().equals("Collectable".toLowerCase())) {
                Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), CollectableViewActivity.class);
                i.putExtra("id", id);
                startActivity(i);
            }

            if (type.toLowerCase().equals("Story".toLowerCase())) {
                Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), StoryViewActivity.class);
                i.putExtra("id", id);
                startActivity(i);
            }

            if (type.toLowerCase().equals("Exhibition".toLowerCase())) {
                Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), ExhibitionViewActivity.class);
                i.putExtra("id", id);
                startActivity(i);
            }
            // The URI is removed from the intent so that the loadScheme call in onResume does not
            // open the same item again.
            intent.setData(null);
        }
    }

    // state is written to a throwaway bundle, so nothing is kept
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle outState1 = new Bundle();
        super.onSaveInstanceState(outState1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Wraps the base context with Calligraphy so custom fonts apply to this activity's views, and
     * installs MultiDex so classes outside the main dex file can load.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    /**
     * Enables items of the menu inflated for menuID. For 1, item 2 is enabled only when the cover
     * picture URL is non-empty; for 2, item 1 is enabled only when a user with a non-empty target
     * image URL exists. menuID is then reset to 0 and the menu invalidated, so the next
     * onCreateOptionsMenu returns false and shows no menu until menuID is set again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menuID == 1) {
            if (CurrentUserHelper.getInstance().getCurrentUser().getCoverPictureUrl().isEmpty()) {
                menu.getItem(2).setEnabled(false);
            } else {
                menu.getItem(2).setEnabled(true);
            }
        } else if (menuID == 2) {
            if (CurrentUserHelper.getInstance().getCurrentUser() == null ||
                    CurrentUserHelper.getInstance().getCurrentUser().getTargetImageURL() == null ||
                    CurrentUserHelper.getInstance().getCurrentUser().getTargetImageURL().isEmpty()) {
                menu.getItem(1).setEnabled(false);
            } else {
                menu.getItem(1).setEnabled(true);
            }

        }
        menuID = 0;
        this.invalidateOptionsMenu();

        return true;
    }

    /**
     * Every call also toggles the right drawer, so the options-menu request doubles as the drawer
     * trigger. It returns true only for menuID 1 or 2, after inflating the matching menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        this.showSideMenu();
        boolean result = true;
        if (menuID == 1) {
            getMenuInflater().inflate(R.menu.menu_edit_background, menu);
        } else if (menuID == 2) {
            getMenuInflater().inflate(R.menu.menu_edit_profile_pic, menu);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Updates the bottom-bar highlight and runs the side effects of each tab. n is a button index
     * from 0 to 4; 2, the capture button, is ignored entirely. When a previous tab exists, it
     * first runs tap-again actions, then dims the previous button to half opacity and shows the
     * new one fully. Example: tapping the newsfeed while on it gives n = 0 and lasttabed equal to
     * button 0, so the list scrolls to the top, justInTab runs, and the same button is dimmed and
     * then restored.
     */
    private void selectTab(int n) {
        String tabNames[] = {
                "Newsfeed",
                "Explore",
                "Capture",
                "Notifications",
                "Profile"
        };

        if (n != 2) {
            // deselect the last pressed tab (if any)
            if (lasttabed != null) {

                if (n == 0 && lasttabed.equals(tabButtons[0]) && newsFragment != null) {
                    newsFragment.newsFeedListView.smoothScrollToPosition(0);

                }

                // Entering the notifications tab refreshes its list.
                if (n == 3) {
                    if (notiFragment != null) {
                        notiFragment.updateNoti();
                    }
                }
                if (n == 0) {
                    newsFragment.justInTab();
                }
                // Tapping profile again while on it returns the profile to its home view and
                // scrolls its activity list to the top.
                if (n == 4 && lasttabed.equals(tabButtons[4])) {
                    if (mViewPager != null) {
                        SectionsPagerAdapter adapter = (SectionsPagerAdapter) mViewPager.getAdapter();
                        if (adapter != null) {
                            profileFragment.goToProfileHome();
                            profileFragment.mActivityListView.smoothScrollToPosition(0);
                        }
                    }
                }
                // Runs on every tab switch once a tab has been selected, whichever tab is entered.
                profileFragment.justInTab();
                lasttabed.setAlpha(0.5f);
            }
            // select this tab
            tabButtons[n].setAlpha(1.0f);
            lasttabed = tabButtons[n];
            lastTabedIndex = n;
        }
    }

    public void updateNotification() {
    }

    public void actionPreFirstTab(View view) {
        actionFirstTab(view);
    }

    /**
     * Button 0 maps to page 0. Besides switching pages without the swipe animation, it calls
     * pendUploaders on the newsfeed and refreshes the badge.
     */
    public void actionFirstTab(View view) {
        selectTab(0);
        System.out.println("actionFirstTab");
        mViewPager.setCurrentItem(0, false);
        newsFragment.pendUploaders();
        updateBadgeCount();
    }

    /**
     * Button 1 maps to page 1 and tells the search fragment it is appearing.
     */
    public void actionSecondTab(View view) {
        selectTab(1);
        System.out.println("actionSecondTab");
        mViewPager.setCurrentItem(1, false);
        searchFragment.viewWillAppear();
        updateBadgeCount();
    }

    /**
     * Button 2 has no page; it starts CollectableEditActivity, with a time-based debounce. A click
     * counts only if no start happened in the last 5000 ms. Example: after a start at t = 0 ms, a
     * click at 3000 ms is ignored, while a click at 6000 ms (6000 − 0 > 5000) clears the flag and
     * starts the screen again. Within this class the flag is cleared only by that elapsed-time
     * check.
     */
    public void actionThirdTab(View view) {
        selectTab(2);
        long now = System.currentTimeMillis();
        if ((now - lastClickThirdTabTime) > 5000) {
            thirdTabLoading = false;
        }
        if (!thirdTabLoading) {
            this.lastClickThirdTabTime = now;
            this.thirdTabLoading = true;
            Intent i = new Intent(this, CollectableEditActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Button 3 maps to page 2, the notifications page, and clears both the in-app and launcher
     * badges; the count cached in preferences is left for updateBadgeCount to recompute.
     */
    public void actionFourthTab(View view) {
        ((ImageView) findViewById(R.id.badgeIcon)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.badgeText)).setVisibility(View.INVISIBLE);

        selectTab(3);
        System.out.println("actionFourthTab");
        mViewPager.setCurrentItem(2, false);

        resetBadgeCount();
    }

    /**
     * Button 4 maps to page 3, the profile page.
     */
    public void actionFifthTab(View view) {
        selectTab(4);
        System.out.println("actionFifthTab");
        mViewPager.setCurrentItem(3, false);
        updateBadgeCount();
    }

    /**
     * These fragment callbacks are accepted but only print a message.
     */
    @Override
    public void onNewsfeedAction(Uri uri) {
        System.out.println("TODO : NEWSFEED ACTION, NOT HANDLED");
    }

    @Override
    public void onSearchAction(Uri uri) {
        System.out.println("TODO : SEARCH ACTION, NOT HANDLED");
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        System.out.println("TODO : FRAGMENT INTERACTION, NOT HANDLED");
    }

    /**
     * Takes a View so it can serve as a click handler; the view is ignored and the drawer is
     * toggled.
     */
    public void showSideMenu(View view) {
        showSideMenu();
    }

    /**
     * Closes the right drawer only if it is open, unlike showSideMenu, which toggles it.
     */
    public void hideSideMenu() {
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    @Override
    public void showSideMenu() {
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            mDrawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Always opens the right drawer; the view is ignored.
     */
    public void showMenu(View view) {
        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void setSelectedFragment(BaseFragment selectedFragment) {

    }

    /**
     * Handles the upper drawer list by row position. 0 opens the exhibition list, 1 the story
     * list, and 2 records a screen view and opens a page under CoboApp.WORDPRESS_SERVER_URL in the
     * in-app browser. Any other position does nothing.
     */
    private void selectUpperItem(int position) {
        String[] itemNames = {"Create Exhibition", "Stories", "Settings", "Logout"};

        switch (position) {
            case 0:
                AppFlowController.openExhibitionListPage(this);
                break;
            case 1: {
                Intent i = new Intent(this, StoryListActivity.class);
                startActivity(i);
                break;
            }
            case 2:
                GoogleQA.getInstance().recordScreen("CoBo Salon");
                AppFlowController.openInAppBrowserPage(this, CoboApp.WORDPRESS_SERVER_URL + "/cobo-salon/");
                break;
            default:
                break;
        }
    }

    /**
     * Handles the lower drawer list: 0 opens settings and 1 asks for logout confirmation. Any open
     * confirm menu is hidden and replaced by a new one, which loadLogoutConfirmMenu fills before
     * showLogoutMenu shows it. That order matters, because loading skips a menu that is already
     * showing.
     */
    private void selectLowerItem(int position) {
        switch (position) {
            case 0: {
                Intent i = new Intent(this, SettingActivity.class);
                startActivity(i);
                break;
            }
            case 1:
                if (popUpMenu != null) {
                    popUpMenu.hide();
                    popUpMenu = null;
                }
                this.popUpMenu = new CoboConfirmMenu(this, onMenuItemSelectedListener, getLayoutInflater());

                popUpMenu.setHideOnSelect(true);
                popUpMenu.setItemsPerLineInPortraitOrientation(1);
                popUpMenu.setItemsPerLineInLandscapeOrientation(1);

                this.loadLogoutConfirmMenu();

                showLogoutMenu();

                break;
            default:

                break;
        }
    }

    /**
     * Toggles the confirm menu: it hides it if it is showing, otherwise shows it over the home
     * layout. It does nothing when no menu exists.
     */
    private void showLogoutMenu() {
        if (this.popUpMenu != null) {
            if (this.popUpMenu.isShowing()) {
                this.popUpMenu.hide();
            } else {
                this.popUpMenu.show(findViewById(R.id.home_tabbed_relativeLayout));
            }
        }
    }

    /**
     * Builds the two-item confirm list, logout and cancel, using each caption's string resource id
     * as the item id; the selection listener built in onCreate matches on R.string.logout. Items
     * are set only while the menu is not showing, and any failure appears in an alert with the
     * exception message.
     */
    private void loadLogoutConfirmMenu() {
        ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();
        CoboMenuTxtItem cmi;

        cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.logout));
        cmi.setId(R.string.logout);
        menuItems.add(cmi);

        cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.cancel));
        cmi.setId(R.string.cancel);
        menuItems.add(cmi);

        if (!this.popUpMenu.isShowing()) {
            try {
                this.popUpMenu.setMenuTitle(getString(R.string.are_you_sure_you_want_to_log_out));
                this.popUpMenu.setMenuItems(menuItems);
            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }

    /**
     * Routes drawer row clicks to the upper or lower handler by the list number given at
     * construction, then closes the drawer whatever was chosen.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        int menuNum;

        public DrawerItemClickListener(int menuNum) {
            this.menuNum = menuNum;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (menuNum == 1) {
                selectUpperItem(position);
            } else if (menuNum == 2) {
                selectLowerItem(position);
            }
            hideSideMenu();
        }


    }

    /**
     * Ignores any title set on this activity.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * Holds the four page fragments, all created once in the constructor, which also stores them
     * in the activity's fields so tab code can call them directly. getItem returns these same
     * instances every time, so the configuration callback and the activity fields refer to the
     * same fragment objects.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Fragment[] fragments;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new Fragment[4];

            // Create the fragments
            newsFragment = NewsfeedFragment.newInstance();
            fragments[0] = newsFragment;

            searchFragment = SearchFragment.newInstance();
            fragments[1] = searchFragment;

            notiFragment = NotificationFragment.newInstance();
            fragments[2] = notiFragment;

            profileFragment = ProfileFragment.newInstance();
            fragments[3] = profileFragment;
        }

        @Override
        public Fragment getItem(int position) {

            // Positions outside 0 to 3 throw ArrayIndexOutOfBoundsException.
            return fragments[position];
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles for positions 0 to 3; any other position gets null.
            switch (position) {
                case 0:
                    return "NEWSFEED";
                case 1:
                    return "SEARCH";
                case 2:
                    return "NOTIFICATION";
                case 3:
                    return "PROFILE";
            }
            return null;
        }
    }

    /**
     * Only RESULT_OK results are handled, and each reads the image path from the
     * "SELECTED_IMAGE_PATH" extra. PROFILE_FROM_COLLECTABLE is checked in its own if, while the
     * two camera codes share a separate if/else chain.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            final String selectedImagePath = data.getStringExtra("SELECTED_IMAGE_PATH");
            if (requestCode == PROFILE_FROM_COLLECTABLE) {
                final com.sollavan.android.cobo.widget.imageview.CoboDrawee vv = (CoboDrawee) findViewById(R.id.profile_bg_cover_picture);
                final ImageView vv2 = (ImageView) findViewById(R.id.profile_bg_cover_picture_blur);
                // Clears the old blurred cover before the new image is loaded.
                vv2.setImageBitmap(null);

                vv.setImageURI(Uri.parse(selectedImagePath));
                // Once the bitmap loads, it is uploaded as base64 "cover_photodata" with no result
                // callback, then blurred from a copy; the copy is recycled after blurring while
                // the loaded bitmap itself is kept.
                Util.getInstance().getBitmapByUrl(HomeTabbedActivity.this, selectedImagePath, new CoboDrawee.CallBack() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // the chosen photo is sent as the new cover, as a camera one is (1001)
                        try {
                            Api.getInstance().updateProfile(HomeTabbedActivity.this, new JSONObject()
                                    .put("cover_photodata", Util.encodeBitmapToBase64(bitmap)), "", false, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Bitmap tmp = Bitmap.createBitmap(bitmap);

                        final Bitmap b = Util.getInstance().fastblur(tmp, 10);
                        tmp.recycle();

                        // View changes, the fade-in and the file write run through runOnUiThread.
                        // The blurred cover is saved as the user id plus "_cover.jpg" in the
                        // camera output folder at JPEG quality 100, and tmpCover records that file
                        // name; write failures are ignored.
                        HomeTabbedActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                vv2.setScaleType(ImageView.ScaleType.CENTER_CROP);

                                vv2.setImageBitmap(b);
                                vv2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                Animation fadeIn = new AlphaAnimation(0, 1);
                                fadeIn.setDuration(500);
                                vv2.startAnimation(fadeIn);
                                User mProfileUser = CurrentUserHelper.getInstance().getCurrentUser();
                                mProfileUser.tmpCover = mProfileUser.id + "_cover.jpg";

                                try {
                                    String outputPath = CameraActivity.getOutputPath(HomeTabbedActivity.this);
                                    OutputStream fOut = null;
                                    fOut = new FileOutputStream(outputPath + "/" + mProfileUser.tmpCover);
                                    b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                    fOut.flush();
                                    fOut.close();
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                });

            }
            // Camera cover upload: read the EXIF rotation, decode the file, rotate it if needed,
            // then upload it as base64 "cover_photodata". When the upload succeeds, the bitmap is
            // blurred, saved, added to the media store and shown with a 500 ms fade-in.
            if (requestCode == PROFILE_BG_CAM_UPLOAD) {
                Photo tempPhoto = new Photo(selectedImagePath);
                int rotation = 0;

                try {
                    ExifInterface exif;
                    exif = new ExifInterface(tempPhoto.imageFilename);
                    // Degrees come from the EXIF orientation tag via Util; if the file cannot be
                    // read, rotation stays 0 and the image is used as decoded.
                    rotation = Util.exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // Get the dimensions of the bitmap
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile reads only the image size into the
                // options and returns null, so the bitmap actually used comes from the second,
                // full decode.
                bitmapOptions.inJustDecodeBounds = true;

                Bitmap pictureBitmap = BitmapFactory.decodeFile(tempPhoto.imageFilename, bitmapOptions);

                // Decode the image file into a Bitmap
                bitmapOptions.inJustDecodeBounds = false;

                // A file that cannot be decoded ends the handling here, with no upload.
                pictureBitmap = BitmapFactory.decodeFile(selectedImagePath, bitmapOptions);
                if (pictureBitmap == null) {
                    return;
                }

                // createBitmap with the rotation matrix and filtering makes a rotated copy, and
                // the original is then recycled. If rotation throws, the unrotated bitmap is kept.
                if (rotation != 0) {
                    android.graphics.Matrix matrix = new Matrix();
                    matrix.preRotate(rotation);
                    try {
                        Bitmap tmp = pictureBitmap.createBitmap(pictureBitmap, 0, 0,
                                pictureBitmap.getWidth(), pictureBitmap.getHeight(),
                                matrix, true);
                        pictureBitmap.recycle();
                        pictureBitmap = tmp;
                    } catch (Exception e) {
                    }
                }

                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tempPhoto.imageFilename, bitmapOptions);
                bitmapOptions.inJustDecodeBounds = false;

                String ss = com.sollavan.android.cobo.util.Util.encodeBitmapToBase64(pictureBitmap);

                final User currentUser = CurrentUserHelper.getInstance().getCurrentUser();
                // The current cover is cleared on the user before the upload starts.
                currentUser.clearCover();
                final Bitmap finalPictureBitmap = pictureBitmap;
                JSONObject obj = new JSONObject();
                try {
                    obj.put("cover_photodata", ss);
                    Api.getInstance().updateProfile(this, obj, "", false, new Api.ApiCallback() {
                        @Override
                        public void onSuccess() {
                            final com.sollavan.android.cobo.widget.imageview.CoboDrawee vv = (CoboDrawee) findViewById(R.id.profile_bg_cover_picture);
                            final ImageView vv2 = (ImageView) findViewById(R.id.profile_bg_cover_picture_blur);

                            Bitmap tmp = Bitmap.createBitmap(finalPictureBitmap);
                            final Bitmap b = Util.getInstance().fastblur(tmp, 10);
                            // The source bitmap is recycled only after the blurred copy exists;
                            // finalPictureBitmap must not be used after this point.
                            finalPictureBitmap.recycle();
                            tmp.recycle();

                            currentUser.tmpCover = currentUser.id + "_cover.jpg";

                            try {
                                String outputPath = CameraActivity.getOutputPath(HomeTabbedActivity.this);
                                File file = new File(outputPath, currentUser.tmpCover);

                                OutputStream fOut = new FileOutputStream(file);
                                b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                fOut.flush();
                                fOut.close();

                                // Also adds the blurred file to the shared image gallery through
                                // MediaStore.
                                MediaStore.Images.Media.insertImage(HomeTabbedActivity.this.getContentResolver(),
                                        file.getAbsolutePath(), file.getName(), file.getName());
                            } catch (Exception e) {
                            }

                            vv2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            vv2.setImageBitmap(b);
                            vv2.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            Animation fadeIn = new AlphaAnimation(0, 1);
                            fadeIn.setDuration(500);
                            vv2.startAnimation(fadeIn);
                        }
                    });
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            } else if (requestCode == PROFILE_PICTURE_CAM_UPLOAD) {
                Photo tempPhoto = new Photo(selectedImagePath);
                int rotation = 0;

                ((CoboAvatarImageView) findViewById(R.id.profile_pic_picture)).setRotation(0f);

                try {
                    ExifInterface exif;
                    exif = new ExifInterface(tempPhoto.imageFilename);
                    rotation = Util.exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // Get the dimensions of the bitmap
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;

                Bitmap pictureBitmap = BitmapFactory.decodeFile(tempPhoto.imageFilename, bitmapOptions);

                // Decode the image file into a Bitmap
                bitmapOptions.inJustDecodeBounds = false;

                pictureBitmap = BitmapFactory.decodeFile(selectedImagePath, bitmapOptions);
                if (pictureBitmap == null) {
                    return;
                }


                if (rotation != 0) {
                    android.graphics.Matrix matrix = new Matrix();
                    matrix.preRotate(rotation);
                    try {
                        pictureBitmap =
                                Bitmap.createBitmap(pictureBitmap, 0, 0,
                                        pictureBitmap.getWidth(),
                                        pictureBitmap.getHeight(),
                                        matrix,
                                        true);
                    } catch (Exception e) {
                    }
                }

                String profilePicBase64Str = Util.encodeBitmapToBase64(pictureBitmap);
                JSONObject obj = new JSONObject();
                // Recycled once encoded; only the base64 string is used after this.
                pictureBitmap.recycle();

                try {
                    String wp_id = CurrentUserHelper.getInstance().getCurrentUser().wpUserId;
                    obj.put("photodata", profilePicBase64Str);
                    Api.getInstance().updateProfile(this, obj, profilePicBase64Str, true, new Api.ApiCallback() {
                        @Override
                        public void onSuccess() {
                            final CoboAvatarImageView vv = (CoboAvatarImageView) findViewById(R.id.profile_pic_picture);
                            ((CoboAvatarImageView) findViewById(R.id.button5)).setImageURI(
                                    Uri.parse("file://" + tempPhoto.imageFilename));
                            // Views load from the file on disk, not from the rotated bitmap, which
                            // has already been recycled.
                            vv.setImageURI(Uri.parse("file://" + tempPhoto.imageFilename));
                        }
                    });
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    /**
     * The menu key resets menuID to 0 and returns false without reaching the superclass; all other
     * keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menuID = 0;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    /**
     * Shows the in-app badge with one more than the counted unread items, while the launcher badge
     * is set to 0 and nothing is cached in preferences. Example: 2 unread notifications and some
     * unread messages give 2 + 1 + 1 = 4.
     */
    @Override
    public void updateNotification(String channelid) {
        super.updateNotification(channelid);
        ((ImageView) findViewById(R.id.badgeIcon)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.badgeText)).setVisibility(View.VISIBLE);
        int badgeCount = CurrentUserHelper.getInstance().getCurrentUser().unreadNotiCount + (CurrentUserHelper.getInstance().getCurrentUser().unreadMsgCount > 0 ? 1 : 0);
        badgeCount = badgeCount+1;

        ((TextView) findViewById(R.id.badgeText)).setText(String.valueOf(badgeCount));

        try {
            ShortcutBadger.setBadge(context, 0);
        }catch(Exception e){

        }

    }

    public void noAction(View v) {
        /**
         * This method just for onclick a view that has nothing
         * effect to prevent pass click action to below level,
         * like onclick under listview editText
         */
    }

    /**
     * Maps pager positions to GoogleQA screen names: 0 Newsfeed, 1 Explore, 2 Notification, 3 My
     * Profile. It takes page positions, not button indexes, so the profile button (4) logs as
     * position 3.
     */
    public void LogGAScreen(int m_fragmentID) {
        switch (m_fragmentID) {
            case 0:
                GoogleQA.getInstance().recordScreen("Newsfeed");
                break;
            case 1:
                GoogleQA.getInstance().recordScreen("Explore");
                break;
            case 2:
                GoogleQA.getInstance().recordScreen("Notification");
                break;
            case 3:
                GoogleQA.getInstance().recordScreen("My Profile");
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes the user avatar on the profile tab button
     */
    public void updateUserIcon() {
        ((CoboAvatarImageView) findViewById(R.id.button5)).setUser(CurrentUserHelper.getInstance().getCurrentUser());
        ((CoboAvatarImageView) findViewById(R.id.button5)).setRotation(0);
        ((CoboAvatarImageView) findViewById(R.id.button5)).invalidate();
    }

    /**
     * Drawer list adapter that sets PlayfairDisplayRegular on every row. The row layout's root
     * must be a TextView, since getView casts the default row view to one; the typeface is set on
     * each bind, including recycled rows.
     */
    private class CustomFontArrayAdapter<T> extends ArrayAdapter {
        public CustomFontArrayAdapter(Context context, int resource, T[] objects) {
            super(context, resource, objects);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(pos,convertView,parent);
            textView.setTypeface(Util.getInstance().PlayfairDisplayRegular);

            return textView;
        }
    }

}
