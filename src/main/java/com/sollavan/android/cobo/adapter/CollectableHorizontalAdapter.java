/*
 * Supplies compact cells for Collectable items, each showing a resized cover image and a title.
 * Recycled cells keep a CollectableViewHolder as their tag, so the image and title views are
 * looked up only once per inflated cell. The list is held as passed and is not changed here.
 */
package com.sollavan.android.cobo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;

import java.util.ArrayList;

public class CollectableHorizontalAdapter extends BaseAdapter {
	private static final String TAG = CollectableHorizontalAdapter.class.getName();
	LayoutInflater mInflater;
	ArrayList<Collectable> mCollectables;
	
	public CollectableHorizontalAdapter(LayoutInflater inflater, ArrayList<Collectable> collectables) {
		mInflater = inflater;
		mCollectables = collectables;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getCount() {
		return mCollectables.size();
	}

	@Override
	public Object getItem(int position) {
		return mCollectables.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the item's hashCode as its id, to go with hasStableIds returning true.
		return getItem(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item is read as a BaseModel and then cast back to Collectable.
		BaseModel baseModel = mCollectables.get(position);
		Collectable collectable = (Collectable) baseModel;
		CollectableViewHolder holder;

		if (convertView == null) {
			holder = new CollectableViewHolder();
			// Passing parent with attachToRoot false lets the layout's params be resolved against
			// parent while the list view attaches the cell itself.
			convertView = mInflater.inflate(R.layout.cell_horizontal_collectable,parent,false);
			holder.imageView1 = (CoboDrawee) convertView.findViewById(R.id.horizontal_collectabe_image);
			holder.titleView = (TextView) convertView.findViewById(R.id.horizontal_collectabe_title);
			convertView.setTag(holder);
		} else {
			holder = (CollectableViewHolder) convertView.getTag();
		}
		
		holder.imageView1.setResizeImageURLWithScreenOption(collectable.getTargetImageURL(), CoboDrawee.SIZE_QUARTER_SCREEN);
		holder.titleView.setText(collectable.title);
		return convertView;
	}
	
	private static class CollectableViewHolder
	{  
		public CoboDrawee imageView1;
		public TextView titleView;
	}
}
