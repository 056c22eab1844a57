/*
 * Keeps each live page's fragment and each removed page's saved state by position; unlike
 * support-v13, saveState and restoreState are not overridden, so neither list survives the pager's
 * own state saving.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Stand-in for support-v13's FragmentStatePagerAdapter: like FragmentPagerAdapter, but a page
 * leaving the pager's range is removed, keeping only its saved state, and getItem makes a new
 * fragment (given that state) when the page comes back.
 */
public abstract class FragmentStatePagerAdapter extends FragmentPagerBase {

    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();

    public FragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < mFragments.size() && mFragments.get(position) != null) {
            return mFragments.get(position);
        }
        Fragment fragment = getItem(position);
        if (position < mSavedState.size() && mSavedState.get(position) != null) {
            fragment.setInitialSavedState(mSavedState.get(position));
        }
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        hideUnlessPrimary(fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }
        transaction().remove(fragment);
    }
}
