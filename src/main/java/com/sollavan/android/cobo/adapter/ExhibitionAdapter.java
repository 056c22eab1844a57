/*
 * Binds a list of Exhibition objects to cells that show a cover image, a title, the time left
 * before closing and who posted it. Views are looked up once per inflated cell and kept in a
 * holder stored as the cell's tag. Tapping a cell opens ExhibitionViewActivity with the
 * exhibition's id. addExhibitions appends to the list passed in and refreshes.
 */
package com.sollavan.android.cobo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;
import com.sollavan.android.cobo.widget.imageview.SquareNetworkImageView;

import java.util.ArrayList;

public class ExhibitionAdapter extends BaseAdapter {
	
	private static class ExhibitionViewHolder {
		public SquareNetworkImageView coverImage;
		public TextView titleText;
		public TextView timeLeftText;
		public TextView postedByText;
	}
	
	private Context mContext;
	
	LayoutInflater mInflater;
	/**
	 * The same list the caller passed in; it is changed in place by addExhibitions.
	 */
	ArrayList<Exhibition> mExhibitions;
	
	public ExhibitionAdapter(LayoutInflater inflater, ArrayList<Exhibition> exhibitions, Context context) {
		mContext = context;
	    mInflater = inflater;
	    mExhibitions = exhibitions;
	}
	
	public void addExhibitions(ArrayList<Exhibition> exhibitions) {
		mExhibitions.addAll(exhibitions);
		notifyDataSetChanged();
	}
	
	/**
	 * Ids come from each Exhibition's hashCode, so that hash should stay fixed while the item is
	 * listed.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public int getCount() {
	    return mExhibitions.size();
	}

	@Override
	public Object getItem(int position) {
	    return mExhibitions.get(position);
	}
	
	@Override
	public long getItemId(int position) {
	    return getItem(position).hashCode();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Exhibition exhibition = mExhibitions.get(position);
		ExhibitionViewHolder holder;
		if(convertView == null) {
			holder = new ExhibitionViewHolder();
			
			convertView = mInflater.inflate(R.layout.cell_generic_exhibition, parent, false);
			holder.coverImage = (SquareNetworkImageView) convertView.findViewById(R.id.cell_generic_exhibition_image);
			holder.titleText = (TextView) convertView.findViewById(R.id.cell_generic_exhibition_title);
			holder.timeLeftText = (TextView) convertView.findViewById(R.id.cell_generic_exhibition_timeLeft);
			holder.postedByText = (TextView) convertView.findViewById(R.id.cell_generic_exhibition_postedby);
			// Typefaces are set only at inflation; recycled cells keep them.
			holder.titleText.setTypeface(Util.getInstance().AvenirNextRegular);
			holder.timeLeftText.setTypeface(Util.getInstance().AvenirNextRegular);
			holder.postedByText.setTypeface(Util.getInstance().AvenirNextRegular);
			
			convertView.setTag(holder);
		} else {
			holder = (ExhibitionViewHolder) convertView.getTag();
		}
		
		// Requests the cover image at the CoboDrawee quarter-screen size.
		holder.coverImage.setResizeImageURLWithScreenOption(exhibition.getTargetImageURL(), CoboDrawee.SIZE_QUARTER_SCREEN);
		holder.titleText.setText(exhibition.title);

		// The remaining time is computed from endAt by Util.getCloseLeft.
		holder.timeLeftText.setText(Util.getCloseLeft(exhibition.endAt, mContext));
		// Fills the posted_by format string with the owner's display name, so owner must be
		// non-null.
		holder.postedByText.setText(String.format(mContext.getString(R.string.posted_by), exhibition.owner.displayName));

		// The listener is replaced on every bind, so a recycled cell opens the exhibition it
		// currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ExhibitionViewActivity.class);
				intent.putExtra("id", exhibition.id);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}
	
}
