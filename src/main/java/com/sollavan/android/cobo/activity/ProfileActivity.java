/*
 * Shows the profile for the user id passed in the "id" extra by hosting a ProfileFragment, and
 * wraps it with a back button, a version label and a right-side drawer menu. Drawer row clicks go
 * through DrawerItemClickListener to selectUpperItem or selectLowerItem, which open other screens
 * or build a logout confirmation popup whose listener calls Api logout. onActivityResult takes an
 * image path chosen for the cover or the profile picture, decodes it, sends it Base64-encoded
 * through Api.updateProfile and refreshes the matching view on success. onResume and onPause hand
 * this activity to the shared NeiooController.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.fragment.BaseFragment;
import com.sollavan.android.cobo.fragment.ProfileFragment;
import com.sollavan.android.cobo.model.Photo;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.neioo.NeiooController;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;
import com.sollavan.android.cobo.widget.menu.CoboConfirmMenu;
import com.sollavan.android.cobo.widget.menu.CoboMenuTxtItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements ProfileFragment.OnFragmentInteractionListener {

    private static final String TAG = ProfileActivity.class.getName();
    /**
     * Set only when the activity is created fresh; after recreation from saved state the fragment
     * manager restores the fragment and this field stays null.
     */
    private ProfileFragment profileFragment;
    /**
     * The same object as this, kept so the logout listener can cast it to Activity.
     */
    private Context context;
    private AlphaStateButton backBtn;
    private DrawerLayout mDrawerLayout;
    /**
     * The logout confirmation popup; a new one is built each time logout is chosen, after any
     * earlier one is hidden.
     */
    private CoboConfirmMenu popUpMenu;
    private TextView versionTextView;
    private ListView mDrawerUpperList;
    private ListView mDrawerLowerList;
    private CustomFontArrayAdapter<String> mDrawerUpperListAdapter;
    private CustomFontArrayAdapter<String> mDrawerLowerListAdapter;
    /**
     * Built in onCreate before any popup exists, so it is ready when selectLowerItem passes it to
     * CoboConfirmMenu.
     */
    private CoboConfirmMenu.OnMenuItemSelectedListener onMenuItemSelectedListener;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

          context = this;

        onMenuItemSelectedListener = new CoboConfirmMenu.OnMenuItemSelectedListener() {
            @Override
            public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
                // Only the logout item acts; choosing cancel does nothing here, and the popup
                // closes itself because setHideOnSelect(true) is set.
                if (selection.getId() == R.string.logout) {
                    Api.getInstance().logout((Activity) context);
                }
            }
        };

        Intent intent = getIntent();
        String profileId = intent.getStringExtra("id");
        // A missing extra becomes an empty string, so ProfileFragment.newInstance never receives
        // null.
        profileId = (profileId == null) ? "" : profileId;
        User currentUser = CurrentUserHelper.getInstance().getCurrentUser();

        // On recreation the fragment manager restores the fragment already added; adding it again
        // would stack a second copy in main_container.
        if (savedInstanceState == null) {
            profileFragment = ProfileFragment.newInstance(profileId);
            final FragmentTransaction fragmentTransaction = getFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_container, profileFragment);

            fragmentTransaction.commit();
            // Runs only on a fresh creation, so analytics is not logged again on rotation.
            profileFragment.triggerLogGA();
        }

        backBtn = (AlphaStateButton)findViewById(R.id.activity_profile_back_btn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView mDrawerClose = (ImageView) findViewById(R.id.menu_close);
        mDrawerClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSideMenu();
            }
        });

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        versionTextView = (TextView)findViewById(R.id.ver_number);
        String environment = CoboApp.getInstance().getEnvironment();
        String versionName = CoboApp.getVersionName();
        String versionSuffix = "(" + CoboApp.getVersionCode() + ")";

        // Example: environment "prod", version name "1.2" and code 34 give "prod", a line break,
        // then "1.2(34)".
        versionTextView.setText(environment + "\r\n" + versionName + versionSuffix);

        // set up the drawer's list view with items and click listener
        mDrawerUpperList = (ListView) findViewById(R.id.left_drawer_upper_list_view);
        mDrawerLowerList = (ListView) findViewById(R.id.left_drawer_lower_list_view);

        // The number tells the shared listener class which select method handles the row position:
        // 1 for the upper list, 2 for the lower.
        mDrawerUpperList.setOnItemClickListener(new DrawerItemClickListener(1));
        mDrawerLowerList.setOnItemClickListener(new DrawerItemClickListener(2));

        // fill the side menu lists from the string array resources
        updateDrawerListText();

        // hamburger menu to slide out side menu
        ImageButton hamburgerMenu = (ImageButton)findViewById(R.id.fragment_profile_hamburger_menu);
        hamburgerMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // showSideMenu toggles, so a second tap on the hamburger closes the drawer.
                showSideMenu();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The two background ids consume the event by returning true; every other id goes to the
        // superclass.
        int id = item.getItemId();

        if (id == R.id.menu_profile_bg_camera_upload) {

            Toast.makeText(getBaseContext(), "test1", Toast.LENGTH_SHORT);
        }
        else if(id == R.id.menu_profile_bg_choose_from_collectables) {
            Toast.makeText(getBaseContext(), "test2", Toast.LENGTH_SHORT);
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // Only successful results are handled; the request code picks cover or profile picture,
        // and any other code is ignored.
        if (resultCode == RESULT_OK) {

            if (requestCode == HomeTabbedActivity.PROFILE_BG_CAM_UPLOAD) {

                String imagePath = data.getStringExtra("SELECTED_IMAGE_PATH");

                // get viewable photo from Photo model
                Photo tempPhoto = new Photo(imagePath);

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                // get dimensions without creating bitmap object
                bitmapOptions.inJustDecodeBounds = true;
                // The bounds pass fills only outWidth and outHeight; because inSampleSize stays at
                // its default, the second decode loads the full-size image.
                BitmapFactory.decodeFile(tempPhoto.imageFilename, bitmapOptions);

                // create bitmap with dimensions
                bitmapOptions.inJustDecodeBounds = false;
                // The full decode reads imagePath directly; the Photo's imageFilename is used only
                // for the bounds pass.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bitmapOptions);

                // get base64 image for api

                if (bitmap == null) {
                    // decodeFile returns null when the file cannot be decoded, so nothing is sent.
                    return;
                }
                // Encoding must happen before recycle, because a recycled bitmap can no longer be
                // read.
                String base64Photo = Util.encodeBitmapToBase64(bitmap);

                JSONObject obj = new JSONObject();

                // free up bitmap memory
                bitmap.recycle();

                try {
                    // The cover image goes under "cover_photodata", while the profile picture
                    // branch uses "photodata".
                    obj.put("cover_photodata", base64Photo);
                    Api.getInstance().updateProfile(this, obj, "", false, new Api.ApiCallback() {
                        @Override
                        public void onSuccess() {
                            CoboDrawee coverDrawee = (CoboDrawee)findViewById(R.id.profile_bg_cover_picture);
                            User currentUser = CurrentUserHelper.getInstance().getCurrentUser();
                            // On success the cover view reloads from the current user's cover URL
                            // held by CurrentUserHelper.
                            coverDrawee.setImageURI(Uri.parse(currentUser.getCoverPictureUrl()));
                    }});
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{

                // This mirrors the PROFILE_BG_CAM_UPLOAD branch but targets the profile picture.
                if (requestCode == HomeTabbedActivity.PROFILE_PICTURE_CAM_UPLOAD) {

                    String imagePath = data.getStringExtra("SELECTED_IMAGE_PATH");

                    // get viewable photo from Photo model
                    Photo tempPhoto = new Photo(imagePath);

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                    // get dimensions without creating bitmap object
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(tempPhoto.imageFilename, bitmapOptions);

                    // create bitmap with dimensions
                    bitmapOptions.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bitmapOptions);

                    // get base64 image for api

                    if (bitmap == null) {
                        return;
                    }
                    String profilePicBase64Str = Util.encodeBitmapToBase64(bitmap);

                    JSONObject obj = new JSONObject();

                    // free up bitmap memory
                    bitmap.recycle();

                    try {
                        obj.put("photodata", profilePicBase64Str);
                        Api.getInstance().updateProfile(this, obj, "", false, new Api.ApiCallback() {
                            @Override
                            public void onSuccess() {
                                CoboAvatarImageView avatarView = (CoboAvatarImageView)findViewById(R.id.profile_pic_picture);
                                // setUser gives the avatar the current user, and invalidate forces
                                // a redraw with it.
                                avatarView.setUser(CurrentUserHelper.getInstance().getCurrentUser());
                                avatarView.invalidate();

                            }});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

        }


    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        /**
         * 1 routes to selectUpperItem, 2 to selectLowerItem; any other value only closes the
         * drawer.
         */
        int menuNum;
        public DrawerItemClickListener(int menuNum) {
            super();
            this.menuNum = menuNum;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (menuNum == 1){
                selectUpperItem(position);
            } else if (menuNum == 2) {
                selectLowerItem(position);
            }
            // The drawer closes after every click, including positions no case handles.
            hideSideMenu();
        }
    }

    public void showSideMenu(View view) {
        showSideMenu();
    }

    public void hideSideMenu() {
        // Closes only when open, so calling it with the drawer shut does nothing.
        if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)){
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    public void showSideMenu() {

        if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)){
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }else{
            mDrawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    public void showMenu(View view) {
        // Unlike showSideMenu this always opens; the View parameter gives it the signature Android
        // needs for a layout onClick attribute.
        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void setSelectedFragment(BaseFragment fragment) {
        // intentionally left empty
    }

    // for lowerMenuOptionArray
    private static final int OPTION2_SETTING = 0;
    /**
     * Positions in the lower drawer list: 0 opens settings, 1 opens the logout confirmation; they
     * must match the order of lower_side_menu_option_array.
     */
    private static final int OPTION2_LOGOUT = 1;

    private void selectUpperItem(int position) {
        String[] upperMenuItems = new String[]{
                "Create Exhibition",
                "Messages",
                "Stories",
                "Settings",
                "Logout"
        };

        // Position 0 opens the exhibition list, 1 the story list, 2 the salon page in the in-app
        // browser; other positions do nothing. These must follow the order of
        // upper_side_menu_option_array.
        switch (position) {
            case 0:
            {

                AppFlowController.openExhibitionListPage(ProfileActivity.this);

                break;
            }
            case 1:{
                // story
                Intent intent = new Intent(this, StoryListActivity.class);
                startActivity(intent);
                break;
            }
            case 2:
            {

                GoogleQA.getInstance().recordScreen("CoBo Salon");
                // The page address is WORDPRESS_SERVER_URL followed by "/cobo-salon/".
                AppFlowController.openInAppBrowserPage(ProfileActivity.this, CoboApp.WORDPRESS_SERVER_URL + "/cobo-salon/");

                break;
            }
            default:{

                break;
            }
        }
    }

    private void selectLowerItem(int position) {

        switch(position){
            case OPTION2_SETTING: {
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            }
            case OPTION2_LOGOUT: {

                // Hiding and dropping the earlier popup keeps only one confirmation on screen.
                if(popUpMenu!=null){
                    popUpMenu.hide();
                    popUpMenu = null;
                }

                popUpMenu = new CoboConfirmMenu(this, onMenuItemSelectedListener, getLayoutInflater());
                popUpMenu.setHideOnSelect(true);
                // One item per line in both orientations stacks Logout and Cancel vertically.
                popUpMenu.setItemsPerLineInPortraitOrientation(1);
                popUpMenu.setItemsPerLineInLandscapeOrientation(1);
                // Items must be loaded before showing; showLogoutMenu on a popup that is already
                // visible would hide it instead.
                loadLogoutConfirmMenu();
                showLogoutMenu();
                break;
            }
            default: {
                break;
            }
        }

    }

    private void showLogoutMenu() {
        if (popUpMenu != null ) {
            // Toggles: a visible popup is hidden, otherwise it is shown anchored to the
            // activity_profile view.
            if (popUpMenu.isShowing()) {
                popUpMenu.hide();
            }
            else {
                // menu has already been loaded.
                popUpMenu.show(findViewById(R.id.activity_profile));
            }
        }
    }

    private void loadLogoutConfirmMenu()
    {
        ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();

        CoboMenuTxtItem cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.logout));
        // The string resource id doubles as the item id that the selection listener compares with
        // R.string.logout.
        cmi.setId(R.string.logout);
        menuItems.add(cmi);

        CoboMenuTxtItem cmi1 = new CoboMenuTxtItem();
        cmi1.setCaption(getString(R.string.cancel));
        cmi1.setId(R.string.cancel);
        menuItems.add(cmi1);

        // only load items while the menu is not showing yet
        if (!popUpMenu.isShowing()) {
            try {
                popUpMenu.setMenuTitle(getString(R.string.are_you_sure_you_want_to_log_out));
                popUpMenu.setMenuItems(menuItems);
            } catch (Exception ex) {
                // Any exception from setting the title or items is shown in an alert carrying the
                // exception message.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Egads!");
                alert.setMessage(ex.getMessage());
                alert.show();
            }
        }
    }

    private void updateDrawerListText() {
        if(mDrawerUpperList != null){
            // Both lists use the side_menu_item row layout; the null checks skip a list that the
            // layout does not contain.
            mDrawerUpperListAdapter = new CustomFontArrayAdapter<String>(this, R.layout.side_menu_item, getResources().getStringArray(R.array.upper_side_menu_option_array));
            mDrawerUpperList.setAdapter(mDrawerUpperListAdapter);
        }

        if(mDrawerLowerList != null){
            mDrawerLowerListAdapter = new CustomFontArrayAdapter<String>(this, R.layout.side_menu_item, getResources().getStringArray(R.array.lower_side_menu_option_array));
            mDrawerLowerList.setAdapter(mDrawerLowerListAdapter);
        }
    }

    public void noAction(View v) {

    }

    /**
     * Extends the raw ArrayAdapter; getView casts each row to TextView, so side_menu_item's root
     * view must be a TextView.
     */
    private class CustomFontArrayAdapter<T> extends ArrayAdapter {

        public CustomFontArrayAdapter(Context context, int resource, T[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView)super.getView(position, convertView, parent);

            // The typeface is applied on every getView call, so recycled rows keep the font too.
            v.setTypeface(Util.getInstance().PlayfairDisplayRegular);

            return v;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NeiooController controller = NeiooController.getInstance();
        // Registers this activity with the shared controller whenever it comes to the front.
        controller.setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NeiooController controller = NeiooController.getInstance();
        controller.setActivity(this);
        // The activity is set again before stopNeioo, so the controller stops while still holding
        // this activity.
        controller.stopNeioo();
    }

}
