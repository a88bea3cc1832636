/*
 * Feeds a grid of image cells in one of two modes: a single fixed photo, or a list of image paths
 * followed by one extra "add" cell. The constructor chooses the mode and stores it in
 * haveAddButton, which getCount, getItem and getView all consult. getView draws the add
 * placeholder for the sentinel item and loads every other path through the shared ImageLoader.
 */
package com.jalnotix.android.prepare;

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

public class AddInfoImageAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    private ArrayList<String> dataList;
    private ImageLoader mImageLoader;
    /**
     * Public and set by each constructor; it may only be true when dataList was given, since
     * getCount and getItem then read dataList.
     */
    public boolean haveAddButton = true;

    private final String Flag_add               ="add";
    private String photoFile;
    private Context mContext;
    public AddInfoImageAdapter(Context mContext,String photoFile){
        this.mContext= mContext;
        this.photoFile = photoFile;
        this.haveAddButton = false;
        init(mContext);
    }
    public AddInfoImageAdapter(Context mContext,ArrayList<String> datas){
        this.mContext= mContext;
        this.dataList = datas;
        this.haveAddButton = true;
        init(mContext);
    }

    private void init(Context mContext){
        this.mInflater = LayoutInflater.from(mContext);
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
    }

    @Override
    public int getCount() {
        // With three paths this returns 4, the last cell being the add button; in single mode
        // there is always exactly one cell.
        return haveAddButton?dataList.size()+1:1;
    }

    @Override
    public String getItem(int position) {
        // A position equal to dataList.size(), e.g. 3 for three paths, yields the "add" sentinel;
        // in single mode every position yields photoFile.
        return haveAddButton?(position==dataList.size()? Flag_add :dataList.get(position)):photoFile;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Each call inflates a new row and a new Holder rather than reusing convertView.
        convertView = mInflater.inflate(R.layout.item_add_info_image_layout, null);

        Holder mHolder = new Holder();
        mHolder.mImageView = (ImageView) convertView.findViewById(R.id.item_image);
        convertView.setTag(mHolder);
        String filePath = getItem(position);
        // An empty or null path leaves the image unset.
        if(!TextUtils.isEmpty(filePath)){
            if(Flag_add.equals(filePath)){
                mHolder.mImageView.setImageResource(R.drawable.bg_add_picture);
            }else{
                mImageLoader.displayImage(filePath, mHolder.mImageView);
            }
        }
        return convertView;
    }


    private class Holder{
        public ImageView mImageView;
    }


}
