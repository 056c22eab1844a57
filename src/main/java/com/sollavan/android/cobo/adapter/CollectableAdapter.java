/*
 * Supplies list rows for Collectable items, each showing a cover image, a title, the owner's
 * display name and a ReddotButton bound to that item. Recycled rows keep a CollectableViewHolder
 * as their tag, so the child views are looked up only when a row is first inflated. Tapping a row
 * opens CollectableViewActivity with the item's id. The list passed to the constructor is held as
 * given, and addCollectables grows it and refreshes the attached views.
 */
package com.sollavan.android.cobo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CollectableViewActivity;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.widget.ReddotButton;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;
import com.sollavan.android.cobo.widget.imageview.SquareNetworkImageView;

import java.util.ArrayList;

public class CollectableAdapter extends BaseAdapter {
	Activity mContext;
	LayoutInflater mInflater;
	ArrayList<Collectable> mCollectables;
	
	public CollectableAdapter(LayoutInflater inflater, ArrayList<Collectable> collectables,Activity context) {
		mContext = context;
		mInflater = inflater;
		mCollectables = collectables;
	}
	
	/**
	 * Appends to the held list, then calls notifyDataSetChanged so the attached list view redraws
	 * with the new count.
	 */
	public void addCollectables(ArrayList<Collectable> collectables) {
		mCollectables.addAll(collectables);
		notifyDataSetChanged();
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
		// The row id is the item's hashCode, and hasStableIds reports these ids as stable across
		// data changes.
		return getItem(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Declared final so the click listener below can capture it.
		final Collectable collectable = mCollectables.get(position);
		CollectableViewHolder holder;

		if (convertView == null) {
			holder = new CollectableViewHolder();
			convertView = mInflater.inflate(R.layout.cell_generic_collectable,parent,false);
			holder.coverImage = (SquareNetworkImageView) convertView.findViewById(R.id.cell_generic_collectable_image);
			holder.reddotButton = (ReddotButton) convertView.findViewById(R.id.cell_generic_collectable_reddot);
			holder.titleText = (TextView) convertView.findViewById(R.id.cell_generic_collectable_title);
			holder.postedByText = (TextView) convertView.findViewById(R.id.cell_generic_collectable_postedby);
			convertView.setTag(holder);
		} else {
			holder = (CollectableViewHolder) convertView.getTag();
		}
		
		holder.coverImage.setResizeImageURLWithScreenOption(collectable.getTargetImageURL(), CoboDrawee.SIZE_QUARTER_SCREEN);
		holder.titleText.setText(collectable.title);
		holder.postedByText.setText(collectable.owner.displayName);
		
		// Runs for recycled rows too, so the button reflects the current item rather than the one
		// the row showed before.
		holder.reddotButton.initButton(mContext, collectable);
		
		// A new listener is set on every bind and replaces the one from the row's previous item,
		// so the intent always carries this position's id.
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent collectableInfoIntent = new Intent(mContext, CollectableViewActivity.class);
				collectableInfoIntent.putExtra("id", collectable.id);
				mContext.startActivity(collectableInfoIntent);
			}
		});
		return convertView;
	}
	
	private static class CollectableViewHolder
	{  
		public SquareNetworkImageView coverImage;
		public ReddotButton reddotButton;
		public TextView titleText;
		public TextView postedByText;
	}
}
