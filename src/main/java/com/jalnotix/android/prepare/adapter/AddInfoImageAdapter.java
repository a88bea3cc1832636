/*
 * Supplies grid cells either for a list of image paths followed by one trailing "add" cell, or for
 * a single fixed image. The list constructor turns on haveAddButton, so getCount reports one more
 * cell than there are paths and getItem maps the last position to the add flag. The single-path
 * constructor reports exactly one cell holding that path. getView builds a new cell on each call
 * and shows either the add drawable or the image loaded through the shared loader.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;

public class AddInfoImageAdapter extends BaseAdapter {

    private ArrayList<String> dataList;
    /**
     * Public and mutable, so callers can switch mode after construction; getCount and getItem read
     * it on every call.
     */
    public boolean haveAddButton = true;

    private String photoFile;
    /**
     * Sentinel returned by getItem for the trailing cell; getView compares against it to show the
     * add drawable instead of loading an image.
     */
    private final String Flag_add = "add";

    public AddInfoImageAdapter(Context mContext, ArrayList<String> paths) {
        this.dataList = paths;
        haveAddButton = true;
        init(mContext);
    }

    public AddInfoImageAdapter(Context mContext, String path) {
        photoFile = path;
        haveAddButton = false;
        init(mContext);
    }


    private void init(Context mContext) {
        this.mContext = mContext;
        mInflater = LayoutInflater.from(this.mContext);
        mImageLoader = ScopeImageUtils.getImageLoader(this.mContext);
    }

    private LayoutInflater mInflater;
    private Context mContext;
    private ImageLoader mImageLoader;


    @Override
    public int getCount() {
        // Example: three paths with the add button give 4 cells; single-image mode gives 1.
        int count = 1;
        if (haveAddButton) {
            count = dataList.size() + 1;
        }

        return count;
    }

    @Override
    public String getItem(int position) {
        if (haveAddButton)
            return position == dataList.size() ? Flag_add : dataList.get(position);
        else
            return photoFile;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder mHolder;
        // convertView is ignored, so every call inflates a new cell.
        View view = mInflater.inflate(R.layout.item_add_info_image_layout, null);
        mHolder = new Holder();
        mHolder.mImageView = (ImageView) view.findViewById(R.id.item_image);
        view.setTag(mHolder);

        String obj = getItem(position);
        // A null or empty path leaves the image view as the layout defines it.
        if (!TextUtils.isEmpty(obj)) {
            if (Flag_add.equals(obj)) {
                mHolder.mImageView.setImageResource(R.drawable.bg_add_picture);
            } else
                mImageLoader.displayImage(obj, mHolder.mImageView);
        }


        return view;
    }

    private class Holder {
        public ImageView mImageView;
    }
}
