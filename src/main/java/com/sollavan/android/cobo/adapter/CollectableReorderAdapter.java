/*
 * Supplies rows for reordering Collectable items, each showing its 1-based place in the list, a
 * resized cover image and a title. Rows are recycled through a CollectableViewHolder tag. The
 * typeface is set only when a row is first inflated, because a recycled row keeps it. Row numbers
 * come from the position rather than from the item, so after a redraw they follow whatever order
 * the held list has.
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
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;

import java.util.ArrayList;

public class CollectableReorderAdapter extends BaseAdapter {
	private static final String TAG = CollectableHorizontalAdapter.class.getName();
	LayoutInflater mInflater;
	ArrayList<Collectable> mCollectables;
	
	public CollectableReorderAdapter(LayoutInflater inflater, ArrayList<Collectable> collectables) {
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
		// The id is the item's hashCode, so it moves with the item when the list is reordered,
		// which fits hasStableIds returning true.
		return getItem(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseModel baseModel = mCollectables.get(position);
		Collectable collectable = (Collectable) baseModel;
		CollectableViewHolder holder;

		if (convertView == null) {
			holder = new CollectableViewHolder();
			convertView = mInflater.inflate(R.layout.cell_reorder_collectable,parent,false);
			holder.orderText = (TextView) convertView.findViewById(R.id.reorder_row_id_text);
			holder.imageView1 = (CoboDrawee) convertView.findViewById(R.id.reorder_collectabe_image);
			holder.titleView = (TextView) convertView.findViewById(R.id.reorder_collectabe_title);
			
			holder.titleView.setTypeface(Util.getInstance().AvenirNextDemiBold);
			holder.orderText.setTypeface(Util.getInstance().AvenirNextDemiBold);
			convertView.setTag(holder);
		} else {
			holder = (CollectableViewHolder) convertView.getTag();
		}
		// Position 0 shows "1" and position 4 shows "5"; setting this on every bind keeps the
		// numbers right after items move.
		holder.orderText.setText("" + (position+1) );
		holder.imageView1.setResizeImageURLWithScreenOption(collectable.getTargetImageURL(), CoboDrawee.SIZE_QUARTER_SCREEN);
		holder.titleView.setText(collectable.title);
		return convertView;
	}
	
	private static class CollectableViewHolder
	{  
		public TextView orderText;
		public CoboDrawee imageView1;
		public TextView titleView;
	}
}
