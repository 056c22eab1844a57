/*
 * Shows a list of tag strings as single-line text rows built in code rather than from a layout
 * resource. Each getView call creates a new RelativeLayout holding an AutoResizeTextView. Row
 * height and padding are scaled by the factor from Util.getOneDp, so they follow screen density.
 * The tag list is null until initTagList runs; getCount and clear tolerate that, but add and
 * getItem do not.
 */
package com.sollavan.android.cobo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;

public class CollectableEditTagAdapter extends BaseAdapter{
	private static final String TAG = CollectableEditTagAdapter.class.getName();
	private Context context;
	private List<String> tagList;
	
	public CollectableEditTagAdapter(Context context) {
		this.context = context;
	}
	

	public void initTagList() {
		tagList = new ArrayList<String>();
	}

	/**
	 * Empties the existing list in place and does not notify observers.
	 */
	public void clear() {
		if (tagList != null) {
			tagList.clear();
		}
	}
	
	
	public boolean add(String  tag) {
		return tagList.add(tag);		
	}

	@Override
	public int getCount() {
		return tagList == null? 0 : tagList.size();
	}

	@Override
	public String getItem(int position) {
		return tagList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Scale factor applied to dp sizes: with a factor of 2.0, the row is (int)(30*2.0) = 60
		// pixels tall and gets 30 pixels of left padding.
		float scale = Util.getOneDp(context);
		// convertView is never reused, so every call builds a fresh row.
		RelativeLayout rl = new RelativeLayout(context);

        // A list view's children must carry AbsListView.LayoutParams.
        AbsListView.LayoutParams layoutParamsOfLayout = null;
        layoutParamsOfLayout = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (30*scale));
        rl.setLayoutParams(layoutParamsOfLayout);
        rl.setPadding((int) (15*scale), 0, 0, 0);
        rl.setBackgroundColor(Color.TRANSPARENT);

        
        AutoResizeTextView tv = new AutoResizeTextView(context);
        
        //set the properties for the text view
        RelativeLayout.LayoutParams tvLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (30*scale));
        // Centers the text box inside the row, and the Gravity.CENTER_VERTICAL call below centers
        // the text inside that box.
        tvLP.addRule(RelativeLayout.CENTER_VERTICAL);
        tv.setLayoutParams(tvLP);
        tv.setText(tagList.get(position));
        tv.setTextColor(Color.BLACK);
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextSize(15);
        tv.setSingleLine();
        tv.setTypeface(Util.getInstance().AvenirNextDemiBold);
        rl.addView(tv, tvLP);
        
        return rl;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
