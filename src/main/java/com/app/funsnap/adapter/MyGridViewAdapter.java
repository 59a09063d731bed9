/*
 * Fills a grid with cells that pair mImageIds[i] with mTexts[i]. The count follows the image
 * array, so the caption array must be at least as long.
 */
package com.app.funsnap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.funsnap.R;

/**
 * Grid cells of an image and its caption, paired by index.
 */
public class MyGridViewAdapter extends BaseAdapter {

    private final Context mContext;
    private final int[] mImageIds;
    private final String[] mTexts;

    public MyGridViewAdapter(Context context, int[] imageIds, String[] texts) {
        mContext = context;
        mImageIds = imageIds;
        mTexts = texts;
    }

    @Override
    public int getCount() {
        return mImageIds.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the caption; the id is the index.
        return mTexts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused, and the image and caption are both set on every call, so no
        // old content remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_guide_gridview, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.item_guide_iv)).setImageResource(mImageIds[position]);
        ((TextView) convertView.findViewById(R.id.item_guide_tv)).setText(mTexts[position]);
        return convertView;
    }
}
