/*
 * Lets the user reorder, remove and add collectables for an exhibition, then hands the final order
 * back to the caller. Ids arrive in the COLLECTABLE_IDS extra and are resolved to Collectable
 * objects through ApiManager. The resulting list, mCollectables, is shared by the adapter, the
 * drop and remove listeners and both buttons. Drags and removals change that list in place and
 * then notify the adapter, while the add button opens a chooser whose result replaces both the
 * list and the adapter. The done button returns the ids in their current order under the same
 * extra name.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.CollectableReorderAdapter;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class ExhibitionReorderCollectableActivity extends Activity {
    private static final String TAG = ExhibitionReorderCollectableActivity.class.getName();
    /**
     * Request code that onActivityResult matches to recognise the chooser's reply.
     */
    private static final int CHOOSE_COLLECTABLE = 1001;
    /**
     * The adapter displays this list and the done button reads it back, so every edit to the order
     * must go through it.
     */
    private ArrayList<Collectable> mCollectables;
    DragSortListView listView;

    CollectableReorderAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhibition_reorder_collectable);
        GoogleQA.getInstance().recordScreen("Exhibition - Reorder");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ArrayList<String> collectableIds =  extras.getStringArrayList("COLLECTABLE_IDS");
            mCollectables = ApiManager.getInstance(this).getObjectsForKeys(collectableIds);
        }

        listView = (DragSortListView) findViewById(R.id.collectable_list_view);


        adapter = new CollectableReorderAdapter(getLayoutInflater(), mCollectables);

        listView.setAdapter(adapter);
        listView.setDropListener(onDrop);
        listView.setRemoveListener(onRemove);

        // One controller does both the touch handling and the floating drag view, so it is
        // registered in both roles below. Drags start from the view with the drag handle id, and
        // taps on the delete button id remove a row.
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.reorder_drag_handle);
        controller.setClickRemoveId(R.id.reorder_delete_button);

        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        controller.setDragInitMode(1);
        controller.setRemoveMode(0);

        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);

        AlphaStateButton doneSelect = (AlphaStateButton) findViewById(R.id.done_reorder_collectable);
        doneSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent returnIntent = new Intent();
                ArrayList<String> collectableIds =  new ArrayList<String>();
                // Ids are collected in current list order, so the caller receives the reordered
                // sequence.
                for (Collectable sc: mCollectables) {
                    collectableIds.add(sc.id);
                }
                returnIntent.putExtra("COLLECTABLE_IDS", collectableIds);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        AlphaStateButton addCollectable = (AlphaStateButton) findViewById(R.id.add_reorder_collectable);
        addCollectable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExhibitionReorderCollectableActivity.this, CollectableChooserActivity.class);
                ArrayList<String> collectableIds =  new ArrayList<String>();
                for (Collectable sc: mCollectables) {
                    collectableIds.add(sc.id);
                }
                intent.putExtra("COLLECTABLE_IDS", collectableIds);
                // The chooser receives the current ids along with the exhibition size limits
                // defined by ExhibitionCreateActivity.
                intent.putExtra("MINIMUM_COLLECTABLES", ExhibitionCreateActivity.MIN_COLLECTABLES);
                intent.putExtra("MAXIMUM_COLLECTABLES", ExhibitionCreateActivity.MAX_COLLECTABLES);
                startActivityForResult(intent, CHOOSE_COLLECTABLE);
            }
        });

    }

    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Moves an item by removing it and reinserting it at the target index, which
                    // counts positions after the removal: for [A,B,C,D], drop(0,2) first gives
                    // [B,C,D] and then [B,C,A,D]. Equal indices need no change, so the refresh is
                    // skipped.
                    if (from != to) {
                        Collectable item = mCollectables.get(from);
                        mCollectables.remove(from);
                        mCollectables.add(to, item);
                        adapter.notifyDataSetChanged();
                    }
                }
            };

    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // Removing from the shared list also drops the collectable from the ids the
                    // done button returns.
                    mCollectables.remove(which);
                    adapter.notifyDataSetChanged();
                }
            };



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHOOSE_COLLECTABLE) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> selectedCollectableIds = (ArrayList<String>) data.getSerializableExtra("SELETED_COLLECTABLES");
                mCollectables = ApiManager.getInstance(this).getObjectsForKeys(selectedCollectableIds);
                // Both listeners call notifyDataSetChanged on the adapter field, so reassigning
                // the field here keeps them pointed at the new adapter that wraps the replaced
                // list.
                adapter = new CollectableReorderAdapter(getLayoutInflater(), mCollectables);
                listView.setAdapter(adapter);
            }
        }
    }



}
