package com.sollavan.android.cobo.activity;

import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.fragment.SearchFragment;

/**
 * Shows the search results for the tag in the "key" intent extra.
 */
public class SearchActivity extends BaseActivity implements SearchFragment.OnSearchListener {

    private static final String TAG = SearchActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            SearchFragment searchFragment = SearchFragment.newInstance(getIntent().getStringExtra("key"));
            FragmentTransaction fragmentTransaction =
                    getFragmentManager().beginTransaction().add(R.id.main_container, searchFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onSearchAction(Uri uri) {

    }
}
