/*
 * Adapts a caller-owned list of Category to collection_item rows: each row shows the name, and a
 * check image that is visible only while the category's isSelected is true. A ViewHolder stored in
 * each row's tag keeps its two views, so findViewById runs only when a row is inflated and not
 * when a row is recycled. A row's id is its position.
 */
package com.sollavan.android.cobo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.model.Category;

import java.util.ArrayList;

/**
 * Rows of dossier categories, each marked while selected. The list is the caller's, so its
 * isSelected changes show after notifyDataSetChanged.
 */
public class DossierFilterAdapter extends BaseAdapter {
    private ArrayList<Category> mCategories;
    private LayoutInflater mInflater;

    public DossierFilterAdapter(ArrayList<Category> categories, Context context) {
        mCategories = categories;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view never calls getItem on it.
        return mCategories == null ? 0 : mCategories.size();
    }

    @Override
    public Category getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so they shift whenever the caller's list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Category category = getItem(position);

        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle. A recycled row reuses the
        // holder from its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.collection_item, parent, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.collection_item_name);
            holder.selectImage = (ImageView) convertView.findViewById(R.id.collection_select_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameText.setText(category.name);
        // INVISIBLE, unlike GONE, keeps the image's space, so toggling a selection does not shift
        // the row's text.
        holder.selectImage.setVisibility(category.isSelected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    static class ViewHolder {
        TextView nameText;
        ImageView selectImage;
    }
}
