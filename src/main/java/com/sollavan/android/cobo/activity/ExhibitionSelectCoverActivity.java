/*
 * Lets the user pick an exhibition cover from a horizontal strip of collectables and returns the
 * chosen image URL. The collectable ids and the current cover URL come in as extras. mCoverUrl
 * then holds the selection, is updated on each item tap, and is what the done button returns as
 * COVER_URL. The cover view's width is set to 100/175 of its own height, both after a short delay
 * at start-up and on every tap. Closing returns RESULT_CANCELED with no extras.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.CollectableHorizontalAdapter;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.facebook.drawee.view.SimpleDraweeView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

public class ExhibitionSelectCoverActivity extends Activity {
    private static final String TAG = ExhibitionSelectCoverActivity.class.getName();

    private HListView mCollectableListView;
    private CollectableHorizontalAdapter mCollectableAdapter;

    /**
     * Starts as the caller's cover URL and is replaced by the tapped collectable's target image
     * URL. The done button sends whatever it holds at that moment.
     */
    private String mCoverUrl;
    private ArrayList<Collectable> mCollectables;
    private SimpleDraweeView mCoverDraweeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhibition_select_cover);
        GoogleQA.getInstance().recordScreen("Exhibition - Cover - Change");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ArrayList<String> collectableIds = extras.getStringArrayList("COLLECTABLE_IDS");
            mCollectables = ApiManager.getInstance(this).getObjectsForKeys(collectableIds);
            mCoverUrl = extras.getString("COVER_URL");
        }

        mCoverDraweeView = (SimpleDraweeView) findViewById(R.id.cover_image);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // delayed so that mCoverDraweeView has been measured;
                // the width is then derived from its current height
                mCoverDraweeView.setImageURI(Uri.parse(mCoverUrl));

                int viewHeight = mCoverDraweeView.getHeight();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCoverDraweeView.getLayoutParams();
                // Integer arithmetic truncates the result: a height of 350 gives 35000 / 175 = 200
                // pixels wide, and a height of 700 gives 400.
                params.width = viewHeight * 100 / 175;
                mCoverDraweeView.setLayoutParams(params);
            }
        }, 100);

        Log.w(TAG, "mCoverUrl " + mCoverUrl);

        mCollectableAdapter = new CollectableHorizontalAdapter(getLayoutInflater(), mCollectables);

        mCollectableListView = (HListView) findViewById(R.id.collectables_listview);

        mCollectableListView.setAdapter(mCollectableAdapter);
        mCollectableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Collectable sc = (Collectable) mCollectableListView.getItemAtPosition(position);
                Log.i(TAG, "onItemClick: " + position + " " + mCollectableListView.getItemAtPosition(position));
                // Only the URL is kept, not the selected collectable, so the returned result
                // depends on this field alone.
                mCoverUrl = sc.getTargetImageURL();
                int viewHeight = mCoverDraweeView.getHeight();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCoverDraweeView.getLayoutParams();
                // Reapplies the start-up width formula so the view keeps the same proportions for
                // the new image.
                params.width = viewHeight * 100 / 175;
                mCoverDraweeView.setLayoutParams(params);
                mCoverDraweeView.setImageURI(Uri.parse(mCoverUrl));
            }
        });

        AlphaStateButton closeSelect = (AlphaStateButton) findViewById(R.id.close_select_cover);
        closeSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent returnIntent = new Intent();
                // Cancelling sends no COVER_URL, so the caller receives no new selection.
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        });
        Button doneSelect = (Button) findViewById(R.id.done_select_cover);
        doneSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent returnIntent = new Intent();
                returnIntent.putExtra("COVER_URL", mCoverUrl);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

    }


}
