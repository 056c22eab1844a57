/*
 * Shows one collection's collectables as a tappable list. onCreate builds the see-all layout,
 * wires the close button, shows the loading screen and asks Api for the collection. The callback
 * closes the loading screen, titles the bar from the Collection that ApiManager holds under the
 * same id, and turns the returned ids into stored Collectable objects for a CollectableAdapter.
 * Only ids that ApiManager already holds an object for reach the list, because getObjectsForKeys
 * skips the rest.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.CollectableAdapter;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Collection;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Lists all collectables of the collection in the "id" intent extra; a tap opens the collectable.
 * Uses the "see all" list layout.
 */
public class CollectionViewActivity extends Activity {

    private static final String TAG = CollectionViewActivity.class.getName();

    /**
     * The collection is loaded in one request of up to this many collectables.
     */
    private static final int MAX_COLLECTABLES = 100;

    private ListView mListView;
    private TextView actionBarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_all_base);

        mListView = (ListView) findViewById(R.id.see_all_base_listview);
        actionBarTitle = (TextView) findViewById(R.id.see_all_navigation_bar_title);
        AlphaStateButton closeButton = (AlphaStateButton) findViewById(R.id.see_all_navigation_bar_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Final because the anonymous callback below reads it again to look up the collection's
        // title.
        final String collectionId = getIntent().getStringExtra("id");
        LoadingScreen.getInstance(this).show(this);
        // The loading screen shown just before stays up until this callback closes it.
        Api.getInstance().getCollection(this, collectionId, MAX_COLLECTABLES, new Api.ApiCallback() {
            @Override
            public void onResultReturnJSONArray(JSONArray collectableIds) {
                // The screen is closed first, so the list appears without the overlay.
                LoadingScreen.getInstance(CollectionViewActivity.this).close();
                ApiManager apiManager = ApiManager.getInstance(CollectionViewActivity.this);

                // The default collection shows the localized name, as elsewhere.
                Collection collection = (Collection) apiManager.getObjectForKey(collectionId);
                // A collection that is not in the store leaves the title the layout already shows.
                if (collection != null) {
                    actionBarTitle.setText(collection.isDefault ? getString(R.string.my_collections) : collection.title);
                }

                // getObjectsForKeys returns a raw list, and it is taken here without a check as a
                // list of Collectables. The ids keep the order in which the server returned them.
                ArrayList<Collectable> collectables =
                        apiManager.getObjectsForKeys(Util.getArrayListFromJSONArray(collectableIds));
                // Each response builds a new adapter rather than refilling an old one.
                mListView.setAdapter(new CollectableAdapter(getLayoutInflater(), collectables,
                        CollectionViewActivity.this));
            }
        }, null);
    }
}
