/*
 * Feeds a view pager with a page count taken from the ExhibitionActivity given at construction.
 * Each page comes back as a new, empty Fragment, and FragmentStatePagerAdapter saves and drops the
 * state of pages that are off screen.
 */
package com.sollavan.android.cobo.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.sollavan.android.cobo.activity.ExhibitionActivity;

/**
 * A {@link FragmentStatePagerAdapter} with one page per collectable of an
 * {@link ExhibitionActivity}.
 */
public class ExhibitionPagerAdapter extends FragmentStatePagerAdapter {

	private ExhibitionActivity exhibitionActivity;
	
	public ExhibitionPagerAdapter(FragmentManager fm,
			ExhibitionActivity exhibitionActivity) {
		super(fm);
		this.exhibitionActivity = exhibitionActivity;
	}

	@Override
	public Fragment getItem(int position) {
		return new Fragment();
	}

	@Override
	public int getCount() {
		// Read from the activity on each call, so a changed count takes effect once the pager is
		// notified.
		return exhibitionActivity.getNoOfCollectable();
	}

}
