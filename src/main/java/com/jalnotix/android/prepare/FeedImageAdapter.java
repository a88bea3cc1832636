/*
 * Supplies thumbnail cells for a feed's image grid, caps the cell count at 8 and shows on the
 * eighth cell how many images were left out. Each cell's views are cached in a ViewHolder stored
 * as the recycled view's tag, so findViewById runs only when a view is first inflated.
 */
package com.jalnotix.android.prepare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

public class FeedImageAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<ImageInfo> mDataList;

    private ImageLoader mImageLoader;

    public FeedImageAdapter(Context context, List<ImageInfo> imageList){
        mInflater = LayoutInflater.from(context);
        mDataList = imageList;
        mImageLoader = ScopeImageUtils.getImageLoader(context);
    }

    @Override
    public int getCount() {
        // At most 8 images are shown; the last one carries the count of the rest
        return mDataList.size() <= 8 ? mDataList.size() :8;

    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null){
            convertView = mInflater.inflate(R.layout.item_feed_layout, null);
            mHolder = new ViewHolder();
            mHolder.mImageView = (ImageView) convertView.findViewById(R.id.view_show);
            mHolder.mCountView = (TextView) convertView.findViewById(R.id.tv_more_count);
            convertView.setTag(mHolder);
        }else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // An image with no thumbnail passes a null URL to the loader, which avoids calling getUrl
        // on null.
        mImageLoader.displayImage(mDataList.get(position).getThumbnail() == null ? null : mDataList.get(position).getThumbnail().getUrl() , mHolder.mImageView);

        // Only position 7, the last of the 8 cells, shows the overflow; for example, 11 images
        // give 8 cells and the label "3+". The else branch hides the label on recycled views.
        if (position ==7 && mDataList.size() > 8){
            mHolder.mCountView.setVisibility(View.VISIBLE);
            mHolder.mCountView.setText((mDataList.size() - 8) + "+");

        } else {
            mHolder.mCountView.setVisibility(View.GONE);
        }

        return convertView;
    }


    private class ViewHolder{
        ImageView mImageView;
        TextView mCountView;

    }
}
