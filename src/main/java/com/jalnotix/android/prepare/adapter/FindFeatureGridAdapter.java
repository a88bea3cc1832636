/*
 * Backs a grid of found features: each cell shows a feature's name and loads its icon through the
 * shared image loader. The adapter reads the list it was handed and never changes it. Cells are
 * inflated once and then recycled, with a small holder kept in the view's tag so the lookups by id
 * happen only on inflation.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.shared.dto.FoundItemFeature;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;

/**
 * 发现热门话题
 * 
 */
public class FindFeatureGridAdapter extends BaseAdapter {

    /**
     * Used to inflate one cell layout per new grid cell.
     */
    private LayoutInflater mInflater;
    /**
     * Held by reference, so changes the caller makes to this list show up after the grid is told
     * to refresh.
     */
    private ArrayList<FoundItemFeature> dateList;
    private ImageLoader mImageLoader;

    public FindFeatureGridAdapter(Context context,
            ArrayList<FoundItemFeature> dateList) {
        mInflater = LayoutInflater.from(context);
        this.dateList = dateList;
        // Image loader shared through ScopeImageUtils and used to fetch each cell's icon.
        mImageLoader = ScopeImageUtils.getImageLoader(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells and never calls getView.
        return dateList == null ? 0 : dateList.size();
    }

    @Override
    public Object getItem(int position) {
        return dateList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeatureHolder itemHolder;
        if (convertView == null) {
            // A new view is made only when the grid has none to recycle, and its holder is stored
            // in the tag for later reuse.
            convertView = mInflater.inflate(R.layout.item_find_feature_layout,
                    null);
            itemHolder = new FeatureHolder(convertView);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (FeatureHolder) convertView.getTag();
        }

        // A recycled cell is filled again here, so its old name and icon are replaced.
        FoundItemFeature item = dateList.get(position);
        itemHolder.mNameView.setText(item.name);
        mImageLoader.displayImage(item.icon, itemHolder.mImageView);
        return convertView;
    }

    /**
     * Keeps the cell's image and text views so a recycled cell skips the findViewById calls.
     */
    class FeatureHolder {
        public ImageView mImageView;
        public TextView mNameView;

        public FeatureHolder(View view) {
            mNameView = (TextView) view.findViewById(R.id.tv_item_name);
            mImageView = (ImageView) view.findViewById(R.id.iv_item_image);
        }
    }

}
