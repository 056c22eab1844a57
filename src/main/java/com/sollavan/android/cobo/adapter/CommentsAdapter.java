/*
 * Shows a capped number of comments, taking the first entries of the list set through
 * setCommentList and showing them in reverse order. The cap starts at 3, or at a value given to
 * the constructor, and showOneMore raises it by one. A null list gives an empty adapter. Each row
 * shows the author's avatar and name, the comment text and how long ago it was posted.
 */
package com.sollavan.android.cobo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.model.Comment;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AutoResizeTextView;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;

import java.util.List;

public class CommentsAdapter extends BaseAdapter {

	private static class CommentsViewHolder {
		CoboAvatarImageView photo;
		TextView nameView;
		AutoResizeTextView commentView;
		TextView dateTextView;
	}

	private Activity mActivity;

	private LayoutInflater inflater;
	private List<Comment> commentList;

	/**
	 * Default cap used by the one-argument constructor.
	 */
	private int MAX_DISPLAY_NUMBER = 3;
	/**
	 * The current cap; showOneMore increments it.
	 */
	private int currentMaxDisplayNumber;

	public CommentsAdapter(Activity activity) {
		mActivity = activity;
		inflater = LayoutInflater.from(mActivity);
		currentMaxDisplayNumber = MAX_DISPLAY_NUMBER;
	}

	public CommentsAdapter(Activity activity, int maxDisplayNumber) {
		mActivity = activity;
		inflater = LayoutInflater.from(mActivity);
		currentMaxDisplayNumber = maxDisplayNumber;
	}

	/**
	 * Stores the reference without refreshing, so the caller must call notifyDataSetChanged for
	 * the new list to appear.
	 */
	public void setCommentList(List<Comment> commentList) {
		this.commentList = commentList;
	}

	@Override
	public int getCount() {
		return getCurrentDisplayNumber();
	}

	/**
	 * The displayed comments are shown in reverse order, the last one on top.
	 */
	@Override
	public Comment getItem(int position) {
		// Example: with 5 comments and a cap of 3, the display number is 3, so position 0 maps to
		// index 2 and position 2 maps to index 0. Entries 3 and 4 are not shown.
		int targetCommentPosition = getCurrentDisplayNumber() - 1 - position;
		return commentList.get(targetCommentPosition);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		CommentsViewHolder holder;
		if (convertView == null) {
			view = inflater.inflate(R.layout.comment_layout, parent, false);

			holder = new CommentsViewHolder();
			holder.photo = (CoboAvatarImageView) view.findViewById(R.id.person_pic);
			holder.nameView = (TextView) view.findViewById(R.id.user_name);
			holder.commentView = (AutoResizeTextView) view
					.findViewById(R.id.comment_View_comment);
			holder.dateTextView = (TextView) view
					.findViewById(R.id.comment_post_time);

			view.setTag(holder);
		} else {
			holder = (CommentsViewHolder) view.getTag();
		}
		Comment aComment = getItem(position);
		// When the comment has no user yet, the row shows the loading string in place of a name,
		// and the avatar keeps whatever it last showed.
		if (aComment.user != null) {
			User currentUser = CurrentUserHelper.getInstance().getCurrentUser();
			// When the author is the signed-in user (matched by wpUserId), the avatar is bound to
			// the current user object. This needs a current user with a non-null wpUserId.
			if (aComment.user.wpUserId
					.equals(currentUser.wpUserId)) {
				holder.photo.setUser(currentUser);
			} else {
				holder.photo.setUser(aComment.user);
			}
			holder.nameView.setText(aComment.user.displayName);
		} else {
			holder.nameView.setText(R.string.com_facebook_loading);
		}
		holder.commentView.setText(aComment.text);
		holder.dateTextView.setText(Util.getTimeAgo(aComment.createdAt, mActivity));

		return view;
	}

	/**
	 * Does not refresh the list, so the extra row appears only after notifyDataSetChanged.
	 */
	public void showOneMore() {
		currentMaxDisplayNumber++;
	}

	/**
	 * Returns the smaller of the list size and the cap, or 0 for a null list. For example, 2
	 * comments with a cap of 3 gives 2.
	 */
	private int getCurrentDisplayNumber() {
		int currentDisplayNumber;
		if (commentList == null) {
			currentDisplayNumber = 0;
		} else {
			int commentListSize = commentList.size();
			if (commentListSize > currentMaxDisplayNumber) {
				currentDisplayNumber = currentMaxDisplayNumber;
			} else {
				currentDisplayNumber = commentListSize;
			}
		}
		return currentDisplayNumber;
	}
}
