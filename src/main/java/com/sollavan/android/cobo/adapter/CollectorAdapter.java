/*
 * Binds a list of User objects to rows that show an avatar, a name, a follower count, a follow
 * button and a line of comma-separated tags. Each row's child views are looked up once at
 * inflation and kept in a ViewHolder stored as the view's tag, so recycled rows skip the lookups.
 * The adapter reads the list it was given, and addUsers appends to it and refreshes. Tapping a row
 * shows the loading screen and opens that user's profile. Tapping a tag opens SearchActivity with
 * the tag as the "key" extra.
 */
package com.sollavan.android.cobo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.SearchActivity;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.util.CustomizedUnderlineSpan;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.FollowerButton;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.util.ArrayList;

public class CollectorAdapter extends BaseAdapter {
	private static class CollectorViewHolder {
		public CoboAvatarImageView avatarView;
		public TextView nameText;
		public TextView collectsText;
		public FollowerButton followButton;
		public TextView numOfFollowersText;
	}

	private static class ViewHolder {
		CoboAvatarImageView profileImg;
		TextView displayName, numOfFollower, tagText;
		FollowerButton followerButton;
		float defaultDisplayNamePx;
	}

	/**
	 * Supplied by the caller and used as-is for every inflation.
	 */
	LayoutInflater mInflater;
	/**
	 * The same list object passed to the constructor, so appending through addUsers also changes
	 * the caller's list.
	 */
	ArrayList<User> mUsers;
	private Activity activity;

	public CollectorAdapter(Activity activity, LayoutInflater inflater,
	      ArrayList<User> users) {
		this.activity = activity;
		mInflater = inflater;
		mUsers = users;
	}

	/**
	 * Appends after the existing users, so the positions of rows already shown do not move.
	 */
	public void addUsers(ArrayList<User> users) {
		mUsers.addAll(users);
		notifyDataSetChanged();
	}

	/**
	 * Because ids are reported stable, the list may keep row state by id, so a User's hashCode
	 * should not change while it is in the list.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final User user = mUsers.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			view = mInflater
			      .inflate(R.layout.item_list_user, parent, false);
			holder = new ViewHolder();
			holder.profileImg = (CoboAvatarImageView) view
			      .findViewById(R.id.user_list_item_profile_image);
			holder.displayName = (TextView) view
			      .findViewById(R.id.user_list_item_display_name);
			holder.displayName.setTypeface(Util.getInstance().AvenirNextRegular);
			holder.tagText = (TextView) view
			      .findViewById(R.id.user_list_item_display_tag);
			holder.tagText.setTypeface(Util.getInstance().AvenirNextRegular);
			
			// Saves the layout's text size in pixels, because getTextSize returns pixels.
			holder.defaultDisplayNamePx = holder.displayName.getTextSize();
			holder.numOfFollower = (TextView) view
			      .findViewById(R.id.user_list_item_num_of_follower);
			
			RelativeLayout endContainer = (RelativeLayout) view
					.findViewById(R.id.user_list_item_end_RelativeLayout);
			holder.followerButton = (FollowerButton) view
			      .findViewById(R.id.user_list_item_follower_button);
			holder.followerButton.setTypeface(Util.getInstance().AvenirNextRegular);
			holder.numOfFollower.setTypeface(Util.getInstance().AvenirNextRegular);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
			// Sets a recycled row's name back to the size saved at inflation before it is rebound;
			// the unit is COMPLEX_UNIT_PX to match getTextSize.
			holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultDisplayNamePx);
		}
		String followerStr;
		// Only counts above 1 use the plural string, so 0 and 1 both use num_follower. For
		// example, 1 gives num_follower and 5 gives num_followers.
		if (user.numOfFollowers > 1) {
			followerStr = String.format(
			      activity.getString(R.string.num_followers),
			      user.numOfFollowers);
		} else {
			followerStr = String.format(
				      activity.getString(R.string.num_follower),
				      user.numOfFollowers);
		}
		holder.numOfFollower.setText(followerStr);
		// The button is set up again on every bind with the current user. Its callback refreshes
		// the whole list so rows reflect the new follow state.
		holder.followerButton.initButton(activity,
		      user, new FollowerButton.FollowBtnCallback() {

			      @Override
			      public void onUpdatedStatus() {
				      CollectorAdapter.this.notifyDataSetChanged();
			      }
		      });
		holder.displayName.setText(user.displayName);
		holder.profileImg.setUser(user);
		// A new listener is set on every bind so that a recycled row opens the user it now shows,
		// not the one it showed before.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				User clickedUser = user;
				LoadingScreen.getInstance(activity).show(activity);
				AppFlowController.openProfilePage(activity, clickedUser);
			}
		});

		// collects must be non-null. String.split drops trailing empty strings, so rejoining with
		// commas gives the same text without any trailing commas. For example, "art,toys," becomes
		// "art,toys".
		String[] tmp = user.collects.split(",");
		String tmpString = "";
		for (int i = 0; i < tmp.length; i++) {
			tmpString += tmp[i];
			if (i != (tmp.length - 1)) {
				tmpString += ",";
			}
		}
		holder.tagText.setLineSpacing(0.0f, 2.0f);
		SpannableString content = new SpannableString(tmpString);
		// Start offset of the current tag in tmpString.
		int indexCount = 0;
		// Without LinkMovementMethod, the ClickableSpans would draw but would not receive taps.
		holder.tagText.setMovementMethod(LinkMovementMethod.getInstance());
		// Each tag is clickable and opens a search for that tag
		for (int i = 0; i < tmp.length; i++) {
			final String s = tmp[i];
			MyClickableSpan cs = new MyClickableSpan() {

				@Override
				public void onClick(View tv) {
					Intent i = new Intent();
					i.setClass(activity, SearchActivity.class);
					i.putExtra("key", s);
					activity.startActivity(i);
				}
			};
			// Makes the tag's own range clickable. For "art,toys", "art" covers 0 to 3 and "toys"
			// covers 4 to 8.
			content.setSpan(cs, indexCount, indexCount + s.length(),
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Each tag adds an underline span over the whole text and passes its own start and end
			// to the span, using a colour from Util.getTagColor for that tag.
			content.setSpan(new CustomizedUnderlineSpan(Util.getTagColor(s), indexCount,indexCount+s.length(), 3.0f,6), 0, tmpString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The +1 steps over the comma that separates tags.
			indexCount += s.length() + 1;
		}
		holder.tagText.setText(content);

		return view;
	}

	/**
	 * Draws tag text in black with no underline, replacing the default link look. Each tag
	 * supplies its own onClick through an anonymous subclass.
	 */
	public class MyClickableSpan extends ClickableSpan {
		String clicked;

		@Override
		public void onClick(View tv) {
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
			ds.setColor(Color.BLACK);
		}
	}

}
