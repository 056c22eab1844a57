/*
 * Hosts a ViewPager of exhibition pages under a custom, translucent action bar drawn over the
 * content. onCreate requests the overlay window feature before setting the layout. If an action
 * bar exists, it builds a RelativeLayout with a back icon and a centred title, installs it as the
 * bar's only view, and pads the content down by the bar height. The pager is then bound to
 * ExhibitionPagerAdapter, and each page change rebuilds the options menu. getNoOfCollectable
 * exposes a fixed count of 3. NeiooController is pointed at this activity on resume and stopped on
 * pause.
 */
package com.sollavan.android.cobo.activity;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.ExhibitionPagerAdapter;
import com.sollavan.android.cobo.neioo.NeiooController;
import com.sollavan.android.cobo.util.Util;

public class ExhibitionActivity extends FragmentActivity {

    private static final String TAG = ExhibitionActivity.class.getName();

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private View baseView;
    private int noOfCollectable = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Let the action bar overlay the content
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Set the view layout
        setContentView(R.layout.activity_exhibition_view);
        // This is the window's root content frame, kept so it can be padded below the overlaid
        // action bar.
        baseView = findViewById(android.R.id.content);

        // Custom action bar Layout
        ActionBar actionBar = getActionBar();
        // Without an action bar, the custom bar and the content padding are skipped, but the pager
        // is still set up below.
        if (actionBar == null) {
            Log.w(TAG, "Action bar is null. Please check AndroidManifest");
        } else {
            // DISPLAY_SHOW_CUSTOM alone turns off the title and home options, so only the custom
            // view is drawn.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.show();
            // An alpha of 26 out of 255 gives a red tint about 10% opaque, so the pages behind the
            // bar stay visible.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(26, 255, 0, 0)));

            // Create a RelativeLayout to hold the custom action bar elements
            RelativeLayout actionBarLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams actionBarParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            actionBarLayout.setLayoutParams(actionBarParams);

            // Back Icon
            final ImageView backIcon = new ImageView(this);
            RelativeLayout.LayoutParams backIconParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // setMargins takes raw pixels, so this left inset does not scale with screen density.
            backIconParams.setMargins(10, 0, 0, 0);
            // CENTER_VERTICAL keeps the icon vertically centred inside the full-height bar.
            backIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            backIcon.setImageDrawable(getResources().getDrawable(R.drawable.back));
            backIcon.setBackgroundColor(Color.TRANSPARENT);
            backIcon.setLayoutParams(backIconParams);
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                }
            });
            actionBarLayout.addView(backIcon);

            // Exhibition Title
            TextView titleTxt = new TextView(this);
            titleTxt.setText(R.string.Exhibition);
            titleTxt.setTextColor(Color.WHITE);
            titleTxt.setBackgroundColor(Color.TRANSPARENT);
            titleTxt.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams titleTxtParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // CENTER_HORIZONTAL centres the title across the whole bar, independent of the back
            // icon's width.
            titleTxtParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            titleTxt.setLayoutParams(titleTxtParams);
            actionBarLayout.addView(titleTxt);

            // The layout is attached only after both children are added.
            actionBar.setCustomView(actionBarLayout);

            // Pad the content area so the overlaid action bar doesn't cover it
            baseView.setPadding(0, Util.getActionBarHeight(this), 0, 0);
        }

        // The pager must exist in activity_exhibition_view, or setAdapter below throws.
        mPager = (ViewPager) findViewById(R.id.exhibition_pager);

        // Initialize the pager adapter
        mPagerAdapter = new ExhibitionPagerAdapter(getFragmentManager(), this);
        mPager.setAdapter(mPagerAdapter);
        // Rebuilding the options menu on each page change lets the menu reflect the selected page.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Fixed at 3; nothing in this class changes it.
     */
    public int getNoOfCollectable() { return this.noOfCollectable; }

    @Override
    protected void onResume() {
        super.onResume();

        // The controller holds the current activity, so each resume registers this one.
        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // On pause the controller is pointed at this activity again before stopNeioo is called.
        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);
        neiooController.stopNeioo();
    }

}
