/*
 * Shows one item's list: the intent's "id" extra is looked up in ApiManager's object store and
 * cast to ReddotableObject, and a ReddotListFragment built from it is added to main_container on
 * first creation only.
 */
package com.sollavan.android.cobo.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.fragment.ReddotListFragment;
import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.networking.ApiManager;

public class ReddotterListActivity extends BaseActivity {

    private static final String TAG = ReddotterListActivity.class.getName();

    private BaseModel.ReddotableObject item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reddotter_list);

        String itemID = getIntent().getStringExtra("id");
        // Without an id the activity keeps its bare layout and adds no fragment.
        if (itemID == null) {
            return;
        }

        // The cast throws ClassCastException if the stored object is of another type.
        item = (BaseModel.ReddotableObject) ApiManager.getInstance(this).getObjectForKey(itemID);

        // After recreation the fragment manager restores the fragment that was already added.
        if (savedInstanceState != null) {
            return;
        }

        ReddotListFragment reddotListFragment = ReddotListFragment.newInstance(1, item);
        FragmentTransaction fragmentTransaction =
                getFragmentManager().beginTransaction().add(R.id.main_container, reddotListFragment);
        fragmentTransaction.commit();


    }
}
