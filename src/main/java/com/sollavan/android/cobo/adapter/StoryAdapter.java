/*
 * Binds a list of Story objects to cells that show a cover image, a red dot button, a title and
 * the owner's name. Views are found once per inflated cell and kept in a holder stored as the
 * cell's tag. On every bind the red dot button is set up with the current story and the activity.
 * Tapping a cell opens StoryViewActivity with the story's id. addStories appends to the caller's
 * list and refreshes.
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
import com.sollavan.android.cobo.activity.StoryViewActivity;
import com.sollavan.android.cobo.model.Story;
import com.sollavan.android.cobo.widget.ReddotButton;
import com.sollavan.android.cobo.widget.imageview.SquareNetworkImageView;

import java.util.ArrayList;

public class StoryAdapter extends BaseAdapter {
	
	private static class StoryViewHolder {
		public SquareNetworkImageView coverImage;
		public ReddotButton reddotButton;
		public TextView titleText;
		public TextView postedByText;
	}
	
	Activity mContext;
	
	LayoutInflater mInflater;
	/**
	 * The list passed to the constructor, changed in place by addStories.
	 */
	ArrayList<Story> mStories;
	
	public StoryAdapter(LayoutInflater inflater, ArrayList<Story> stories, Activity context) {
		mContext = context;
	    mInflater = inflater;
	    mStories = stories;
	}
	
	public void addStories(ArrayList<Story> stories) {
		mStories.addAll(stories);
		notifyDataSetChanged();
	}
	
	/**
	 * Ids come from each Story's hashCode, so that hash should not change while the story is
	 * listed.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public int getCount() {
	    return mStories.size();
	}

	@Override
	public Object getItem(int position) {
	    return mStories.get(position);
	}
	
	@Override
	public long getItemId(int position) {
	    return getItem(position).hashCode();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Story story = mStories.get(position);
		StoryViewHolder holder;
		if(convertView == null) {
			holder = new StoryViewHolder();
			convertView = mInflater.inflate(R.layout.cell_generic_collectable, parent, false);
			holder.coverImage = (SquareNetworkImageView) convertView.findViewById(R.id.cell_generic_collectable_image);
			holder.reddotButton = (ReddotButton) convertView.findViewById(R.id.cell_generic_collectable_reddot);
			holder.titleText = (TextView) convertView.findViewById(R.id.cell_generic_collectable_title);
			holder.postedByText = (TextView) convertView.findViewById(R.id.cell_generic_collectable_postedby);
			
			convertView.setTag(holder);
		} else {
			holder = (StoryViewHolder) convertView.getTag();
		}
		
		holder.coverImage.setResizeImageURLWithScreenOption(story.getTargetImageURL(), 8);
		holder.titleText.setText(story.title);
		// The owner must be non-null, since the row shows the owner's display name.
		holder.postedByText.setText(story.owner.displayName);
		// Set up again on each bind so that a recycled cell's button tracks the story now shown.
		holder.reddotButton.initButton(mContext, story);
		
		// The listener is replaced on every bind, so the captured story always matches the cell's
		// current content.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, StoryViewActivity.class);
				intent.putExtra("id", story.id);
				mContext.startActivity(intent);
			}
		});
		
		return convertView;
	}
}
