/*
 * Backs a selectable list of Collection entries on the collection-editing screen and also serves
 * as its item-click listener. The backing list is null until initCollectionList runs. getCount
 * treats null as empty, but getPosition, isInList, add, addFirst, addAll and getItem need the list
 * created first. Callers set the public selectedCollection id to mark one row with a check image.
 * A click hands the chosen Collection to CollectableEditActivity and collapses the list there.
 */
package com.sollavan.android.cobo.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CollectableEditActivity;
import com.sollavan.android.cobo.model.Collection;

import java.util.ArrayList;
import java.util.List;

public class CollectableEditCollectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener  {
	private static final String TAG = CollectableEditCollectionAdapter.class.getName();
	private Context context;
	private List<Collection> collectionList;
	/**
	 * The empty string is compared against each row's id in getView, so no row shows the check
	 * image until a matching id is set.
	 */
	public String selectedCollection = "";
	LayoutInflater mInflater;
	private Activity mActivity;
	
	public CollectableEditCollectionAdapter(Activity activity) {
		mActivity = activity;
		mInflater = activity.getLayoutInflater();
	}
	
	public int getPosition(Collection collection) {
		return collectionList.indexOf(collection);
	}
	
	/**
	 * Like add and addFirst, this does not notify observers, so the caller must call
	 * notifyDataSetChanged afterwards.
	 */
	public void addAll(ArrayList<Collection> clist) {
		collectionList.addAll(clist);
	}
	
	public void initCollectionList() {
		collectionList = new ArrayList<Collection>();
	}

	/**
	 * Scans the list in order and calls equals on each entry's id, so every entry in the list
	 * needs a non-null id.
	 */
	public boolean isInList(String id) {
		for (Collection collection : collectionList){
			if (collection.id.equals(id) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserts at index 0 and shifts every existing entry down one position.
	 */
	public void addFirst(Collection collection) {
		collectionList.add(0,collection);
	}
	
	
	public boolean add(Collection collection) {
		return collectionList.add(collection);
	}


	@Override
	public int getCount() {
		return collectionList == null? 0 : collectionList.size();
	}

	@Override
	public Collection getItem(int position) {
		return collectionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an item's id changes whenever entries are inserted ahead of
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Collection mCollection = getItem(position);
		
		ViewHolder holder;
		if (convertView == null) {
	        holder = new ViewHolder();
	        
	        convertView = mInflater.inflate(R.layout.collection_item, parent, false);
	        holder.textholder = (TextView)convertView.findViewById(R.id.collection_item_name);
	        holder.selectImage = (ImageView)convertView.findViewById(R.id.collection_select_image);
	        convertView.setTag(holder);
	        
	    } else {
	        holder = (ViewHolder)convertView.getTag();
	    }
		
		// The default collection's title is overwritten on the model object itself with the
		// localized string, so its stored title is replaced the first time its row is drawn.
		if (mCollection.isDefault) {
			mCollection.title = mActivity.getResources().getString(R.string.my_collections);
    	}
		
		holder.textholder.setText(mCollection.title);
		// INVISIBLE rather than GONE keeps the image's space, so titles stay aligned whether or
		// not a row is selected.
		holder.selectImage.setVisibility(TextUtils.equals(selectedCollection, mCollection.id)? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Collection  selectedCollection = getItem(position);
		// Only a CollectableEditActivity can receive the selection; with any other host the click
		// just logs a warning.
		if (mActivity instanceof CollectableEditActivity) {
			CollectableEditActivity collectableEditActivity = (CollectableEditActivity)mActivity;
			collectableEditActivity.setSelectedCollection(selectedCollection);
			// collapse the collection list
			collectableEditActivity.collapseCollectionList();
		} else {
			Log.w(TAG,"Not attached to CollectableEditActivity");
		}
	}
	
	class ViewHolder {
        TextView textholder;
        ImageView selectImage;
    }
}
