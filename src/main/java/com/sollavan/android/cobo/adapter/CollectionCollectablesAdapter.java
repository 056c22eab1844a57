/*
 * Fills a grid of SelectableCollectable items with thumbnail images and, for selected items, their
 * selection number. A null list passed to the constructor is replaced by a new empty list, so
 * getCount always has a list to read. Binding the last position calls the callback's
 * loadMoreCollectables, which lets the host fetch the next page and append it through addItem.
 * Cells are recycled through an ItemViewHolder tag.
 */
package com.sollavan.android.cobo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.model.local.SelectableCollectable;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;

import java.util.ArrayList;

public class CollectionCollectablesAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Must be non-null, because getView calls it whenever the last position is bound.
	 */
	CollectionCollectablesAdapterCallback mCallback;
	
	public interface CollectionCollectablesAdapterCallback {
		void loadMoreCollectables(View view);
	}

	private ArrayList<SelectableCollectable> mCollectables;
	private int mScreenWidth;
	
	public CollectionCollectablesAdapter(Activity activity,ArrayList<SelectableCollectable> collectables,CollectionCollectablesAdapterCallback callback) {
		mContext = activity;
		mScreenWidth = Util.getScreenWidth(activity);
		
		if (collectables != null) {
			mCollectables = collectables;
		} else {
			mCollectables = new ArrayList<SelectableCollectable>();
		}
		
		mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCallback = callback;
	}



	@Override
	public int getCount() {
		return mCollectables.size();
	}

	/**
	 * Does not notify observers, so callers call notifyDataSetChanged after adding.
	 */
	public void addItem(SelectableCollectable collectable) {
		mCollectables.add(collectable);
	}
	
	@Override
	public Object getItem(int position) {
		return mCollectables.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder viewHolder;
		if (convertView == null) {  // if it's not recycled, initialize some attributes
			convertView = mInflater.inflate(R.layout.grid_item_collectable, null);
			viewHolder = new ItemViewHolder();
			viewHolder.imageView = (CoboDrawee) convertView.findViewById(R.id.collectable_grid_item_image);
			viewHolder.textView = (TextView)convertView.findViewById(R.id.collectable_grid_item_text);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ItemViewHolder) convertView.getTag();
		}
		
		// load more collectables if the last item will be rendered
		if (position == getCount()-1) {
			mCallback.loadMoreCollectables(convertView);
		}

		// getPhoto() must return non-null here; only a null url skips loading the image.
		if (mCollectables.get(position).mCollectable.getPhoto().url != null) {
			viewHolder.imageView.setResizeImageURLWithScreenOption(mCollectables.get(position).mCollectable.getPhoto().url, CoboDrawee.SIZE_THUMBNAIL);
		}
		
		
		// A negative order marks an unselected item. Otherwise the number is shown, so an order of
		// 3 shows "3". For unselected items GONE removes the badge from the layout.
		if (mCollectables.get(position).mSelectedOrder >= 0) {
			viewHolder.textView.setText("" + mCollectables.get(position).mSelectedOrder);
			viewHolder.textView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.textView.setVisibility(View.GONE);
		}

		
		return convertView;
	}
	
	public static class ItemViewHolder
	{
		CoboDrawee imageView;
		TextView textView;
	}

}
