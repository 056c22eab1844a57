/*
 * Shows an exhibition's comments as a two-sided conversation. Comments whose userId equals the
 * signed-in user's id use the right-hand layout, and all others use the left-hand layout.
 * getViewTypeCount and getItemViewType make the list recycle rows only within the same type, so a
 * recycled view always has the holder for its layout. The constructor also records the screen
 * width and a static pixel size for one dp.
 */
package com.sollavan.android.cobo.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.model.Comment;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.TimeCalculation;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;

import java.util.ArrayList;

public class ExhibitionCommentsAdapter extends BaseAdapter {
	private static final String TAG = ExhibitionCommentsAdapter.class.getName();
	
	private static class CommentsViewHolder {
		public CoboAvatarImageView userImage;
		public TextView comments;
		public TextView time;
	}
	
	/**
	 * View type numbers must fall between 0 and getViewTypeCount() - 1, so the two types used are
	 * 0 and 1.
	 */
	private static final int TYPE_SELF_COMMENTS = 0;
	private static final int TYPE_OTHERS_COMMENTS = 1;
	private static final int TYPE_UNKNOWN = -1;
	
	private Activity mActivity;
	private LayoutInflater mInflater;
	
	private int screenWidth;
	/**
	 * Static, so every new adapter overwrites it with the pixel size for one dp on the current
	 * display. For example, a density of 2.0 gives 2.
	 */
	public static int one_dp;
	private ArrayList<Comment> mComments;
	
	public ExhibitionCommentsAdapter(Activity activity, LayoutInflater inflater, ArrayList<Comment> comments) {
		mActivity = activity;
		mInflater = inflater;
		mComments = comments;
		screenWidth = Util.getScreenWidth(activity);
		one_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Needs a signed-in user with a non-null id. The comment's userId is compared with equals,
		// so a null userId is classed as another user's comment.
		Boolean self = CurrentUserHelper.getInstance().getCurrentUser().id.equals(mComments.get(position).userId);
		int type = self ? TYPE_SELF_COMMENTS : TYPE_OTHERS_COMMENTS;
		return type;
	}
	
	@Override
	public int getCount() {
		return mComments.size();
	}
	
	/**
	 * Ids are just positions; hasStableIds keeps its false default, so these ids do not follow a
	 * comment when it moves.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Comment getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Comment c = getItem(position);
		
		// A Typeface is created from the asset on each call, but it is applied only to newly
		// inflated rows; recycled rows keep the one set at inflation.
		Typeface AN_Medium = Typeface.createFromAsset(mActivity.getAssets(), "fonts/AvenirNext-Medium.ttf");
		CommentsViewHolder holder;
		// The type decides which layout and view ids are used. Recycling by type means
		// convertView, when present, was inflated from the same layout.
		if (getItemViewType(position) == TYPE_SELF_COMMENTS) {
			
			if(convertView == null) {
				holder = new CommentsViewHolder();
				convertView = mInflater.inflate(R.layout.cell_exhibition_message_right, parent, false);
				holder.userImage = (CoboAvatarImageView) convertView.findViewById(R.id.cell_message_right_avatar);
				holder.comments = (TextView) convertView.findViewById(R.id.cell_message_right_text);
				holder.time = (TextView) convertView.findViewById(R.id.cell_message_right_time);
				holder.comments.setTypeface(AN_Medium);
				holder.time.setTypeface(AN_Medium);
				
				convertView.setTag(holder);
			} else {
				holder = (CommentsViewHolder) convertView.getTag();
			}
			
			
		} else {
			
			if (convertView == null) {
				holder = new CommentsViewHolder();
				convertView = mInflater.inflate(R.layout.cell_exhibition_message_left, parent, false);
				holder.userImage = (CoboAvatarImageView) convertView.findViewById(R.id.cell_message_left_avatar);
				holder.comments = (TextView) convertView.findViewById(R.id.cell_message_left_text);
				holder.time = (TextView) convertView.findViewById(R.id.cell_message_left_time);
				holder.comments.setTypeface(AN_Medium);
				holder.time.setTypeface(AN_Medium);
				
				convertView.setTag(holder);
			} else {
				holder = (CommentsViewHolder) convertView.getTag();
			}
			
		}
		
		holder.userImage.setUser(c.user);
		holder.comments.setText(c.text);
		// createdAt must be non-null; its epoch milliseconds are turned into relative text by
		// TimeCalculation.
		long timeCreated = c.createdAt.getTime();
		holder.time.setText(TimeCalculation.timeDifferenceFromNow(mActivity, timeCreated, true));
		
		return convertView;
	}

}
