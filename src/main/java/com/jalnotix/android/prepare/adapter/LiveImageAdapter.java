/*
 * Fills a grid of up to nine images from a list of ImageInfo URLs, trimmed to whole rows of three.
 * getCount picks how many cells to show and records the row count. getView then uses that row
 * count to decide whether the last visible cell shows a "N+" badge for the images that are not
 * shown. getView depends on getCount having run first, which the grid does before asking for
 * views.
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
import com.jalnotix.android.prepare.bean.ImageInfo;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

public class LiveImageAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<ImageInfo> mUrlList;
    /**
     * Set only inside getCount and read by getView; it stays 0 when there are 3 or fewer images,
     * which shows no badge.
     */
    private int rowCount;
    private ImageLoader mImageLoader;
    /**
     * The total media count when the caller knows it; -1 means unknown, and the list size is used
     * instead.
     */
    private int listSize = -1;

    public LiveImageAdapter(Context context, List<ImageInfo> urlList) {
        mInflater = LayoutInflater.from(context);
        mUrlList = urlList;
        mImageLoader = ScopeImageUtils.getImageLoader(context);

    }

    /**
     * Used when the list holds only part of the media, so the badge on the ninth cell can count
     * from the full total.
     */
    public LiveImageAdapter(Context context, List<ImageInfo> urlList, int listSize) {
        this(context, urlList);
        this.listSize = listSize;
    }

    @Override
    public int getCount() {

        // Examples: 12 images give 9 cells and 3 rows, 7 give 6 and 2, 4 or 5 give 3 and 1, and 2
        // give 2 cells with the row count left unchanged. Exactly 3 falls into the last branch, so
        // it shows 3 cells without setting the row count.
        int count;
        if (mUrlList == null) {
            count = 0;
        } else {
            if (mUrlList.size() >= 9) {// 三行三列
                count = 9;
                rowCount = 3;
            } else if (mUrlList.size() >= 6) {
                count = 6;
                rowCount = 2;
            } else if (mUrlList.size() > 3) {
                count = 3;
                rowCount = 1;
            } else {
                count = mUrlList.size();
            }

        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return mUrlList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_live_pic_layout, null);
            mHolder = new ViewHolder();
            mHolder.mImageView = (ImageView) convertView.findViewById(R.id.view_show);
            mHolder.mCountView = (TextView) convertView.findViewById(R.id.tv_more_count);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        mImageLoader.displayImage(mUrlList.get(position).tImgUrl, mHolder.mImageView);
        // A badge is placed only on the last cell of the last full row; every other cell has its
        // badge hidden, so a recycled cell does not keep an old one.
        switch (rowCount) {
            case 1:

                // With 5 images there is one row, and the third cell reads "2+".
                if (position == 2 && mUrlList.size() > 3) {
                    mHolder.mCountView.setVisibility(View.VISIBLE);
                    mHolder.mCountView.setText(mUrlList.size() - 3 + "+");
                } else {
                    mHolder.mCountView.setVisibility(View.GONE);
                }
                break;
            case 2:
                // With 8 images there are two rows, and the sixth cell reads "2+".
                if (position == 5 && mUrlList.size() > 6) {
                    mHolder.mCountView.setVisibility(View.VISIBLE);
                    mHolder.mCountView.setText(mUrlList.size() - 6 + "+");
                } else {
                    mHolder.mCountView.setVisibility(View.GONE);
                }
                break;
            case 3:
                // With 9 images and listSize 15, the ninth cell reads "6+"; with listSize -1 and
                // 11 images it reads "2+".
                if (position == 8 && (mUrlList.size() > 9 || listSize > 9)) {
                    mHolder.mCountView.setVisibility(View.VISIBLE);
                    mHolder.mCountView
                            .setText(((listSize == -1 ? mUrlList.size() : listSize) - 9) + "+");
                } else {
                    mHolder.mCountView.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }

        return convertView;
    }

    /**
     * Keeps the image and badge views so a recycled cell skips the lookups by id.
     */
    private class ViewHolder {

        ImageView mImageView;
        TextView mCountView;
    }
}
