package com.sollavan.android.cobo.fragment;

import android.app.Activity;

import roboguice.fragment.provided.RoboFragment;

/**
 * Base of the app's injected fragments. While started, a fragment is its host's selected
 * fragment, so the host can offer it the back key first.
 */
public abstract class BaseFragment extends RoboFragment {

    /**
     * Implemented by hosts that pass the back key to their selected fragment.
     */
    public interface BackHandlerInterface {
        void setSelectedFragment(BaseFragment selectedFragment);
    }

    public abstract String getTagText();

    /**
     * Returns true when the fragment has consumed the back key.
     */
    public abstract boolean onBackPressed();

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity instanceof BackHandlerInterface) {
            ((BackHandlerInterface) activity).setSelectedFragment(this);
        }
    }
}
