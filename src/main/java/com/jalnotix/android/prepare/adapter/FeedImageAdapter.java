/*
 * Feeds a GridView with thumbnails from a list of ImageInfo items, capped at eight cells. The
 * eighth cell also shows how many items did not fit. Cells reuse their views through a holder kept
 * in the view tag.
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
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

public class FeedImageAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<ImageInfo> mDataList;
    private ImageLoader mImageLoader;


    public FeedImageAdapter(Context context, List<ImageInfo> data) {
        mInflater = LayoutInflater.from(context);
        mDataList = data;
        mImageLoader = ScopeImageUtils.getImageLoader(context);
    }

    @Override
    public int getCount() {
        // Reports at most eight cells whatever the list size, so positions past 7 are never
        // requested.
        return mDataList.size()<=8?mDataList.size():8;
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = mInflater.inflate (R.layout.item_feed_layout, null);
            mHolder = new ViewHolder();
            mHolder.mImageView = (ImageView) convertView.findViewById(R.id.view_show);
            mHolder.mCountView = (TextView) convertView.findViewById(R.id.tv_more_count);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
     // A missing thumbnail passes a null URL, which the image loader treats as an empty URI.
     mImageLoader.displayImage(mDataList.get(position).getThumbnail()==null?null:
            mDataList.get(position).getThumbnail().getUrl(), mHolder.mImageView);
        // Only the last visible cell gets the overflow label. Example: 12 images give eight cells,
        // and position 7 shows "4+"; with exactly 8 images the label stays hidden.
        if (position==7&&mDataList.size()>8) {
            mHolder.mCountView.setVisibility(View.VISIBLE);
            mHolder.mCountView.setText((mDataList.size()-8+"+"));
        } else {
            mHolder.mCountView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView mImageView;
        TextView mCountView;

    }
}
