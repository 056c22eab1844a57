/*
 * Feeds a spinner with Collection titles, while ArrayAdapter holds the list and supplies getCount
 * and getItem. The closed view and the drop-down rows both inflate a new CheckedTextView on every
 * call and load the font from assets each time. Rendering the last entry in the closed view asks
 * the callback to load more collections.
 */
package com.sollavan.android.cobo.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.sollavan.android.cobo.model.Collection;

import java.util.ArrayList;

/**
 * The Adapter class is responsible for providing views that represent items in a
 * data set.
 */
public class CollectionSpinnerAdapter extends ArrayAdapter<Collection> {
	
	public Resources res;
	private Activity activity;
    LayoutInflater inflater;

	
	public interface CollectionAdapterCallback {
		 void loadMoreCollections();
	}
	
	CollectionAdapterCallback callback;
	
	public CollectionSpinnerAdapter(Activity activitySpinner,
			int textViewResourceId, ArrayList<Collection> objects,
			CollectionAdapterCallback callback) {
		super(activitySpinner, textViewResourceId, objects);
		/********** Take passed values **********/
		activity = activitySpinner;
		inflater = activity.getLayoutInflater();
		this.callback = callback;
	}

	/**
	 * Drop-down rows get black, centered, 18dp text, and convertView is not reused.
	 */
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item,parent,false);
		// The font file is read from assets again on every call.
		Typeface myTypeFace = Typeface.createFromAsset(activity.getAssets(),"fonts/AvenirNext-DemiBold.ttf");
		row.setTypeface(myTypeFace);
		row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		row.setTextColor(Color.rgb(0, 0, 0));
		
		/***** Get each Model object from Arraylist ********/
		row.setText(getItem(position).title);
		row.setGravity(Gravity.CENTER);
		return row;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// load more collections if the last item will be rendered
		if (position == getCount() - 1) {
			callback.loadMoreCollections();
		}
		
		CheckedTextView row = (CheckedTextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item,parent,false);
		Typeface myTypeFace = Typeface.createFromAsset(activity.getAssets(),"fonts/AvenirNext-DemiBold.ttf");
		row.setTypeface(myTypeFace);
		row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		// Unlike the drop-down rows, the text colour here is left to the inflated layout.
		row.setText(getItem(position).title);
        row.setGravity(Gravity.CENTER);
		return row;
	}
}
