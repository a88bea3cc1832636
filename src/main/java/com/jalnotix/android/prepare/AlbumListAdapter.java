/*
 * Lists photo albums, each row showing a cover image and a label made from the album folder name
 * and its file count. Rows are recycled through MyHolder. The shared ImageLoader loads the cover
 * from firstImagePath, and getPathNameToShow builds the label.
 */
package com.jalnotix.android.prepare;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.jalnotix.android.R;
import com.jalnotix.utils.ScopeImageUtils;

import java.io.File;
import java.util.ArrayList;

public class AlbumListAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    /**
     * Kept by reference, so changes to the caller's list appear after notifyDataSetChanged.
     */
    private ArrayList<PhotoAlbumLVItem> dataList;
    private ImageSize mImageSize;
    public AlbumListAdapter(Context context, ArrayList<PhotoAlbumLVItem> dataList){
        this.dataList = dataList;
        mInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        DisplayMetrics dm = new DisplayMetrics();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MyHolder myHolder;
        // A new row is inflated and its holder attached only when no recycled view is offered;
        // otherwise the holder stored in the tag is reused.
        if (view == null){
            view = mInflater.inflate(R.layout.item_album_list,null);
            myHolder = new MyHolder();
            myHolder.coverView = (ImageView) view.findViewById(R.id.item_iv_cover);
            myHolder.infoTv = (TextView) view.findViewById(R.id.item_tv_name);
            view.setTag(myHolder);
        }else{
            myHolder = (MyHolder) view.getTag();
        }
        PhotoAlbumLVItem temp = dataList.get(i);
        if(!TextUtils.isEmpty(temp.firstImagePath)){
            mImageLoader.displayImage(temp.firstImagePath, myHolder.coverView);
        }
        myHolder.infoTv.setText(getPathNameToShow(temp));
        return view;
    }

    // Last path segment followed by the file count, e.g. "Camera(12)"
    private String getPathNameToShow(PhotoAlbumLVItem item){
        String temp = item.pathName;
        // For "/sdcard/DCIM/Camera" the last separator is at index 12, so the name is "Camera".
        // With no separator the index is -1 and substring(0) keeps the whole name, e.g. "Camera"
        // with 5 files becomes "Camera(5)".
        int index = temp.lastIndexOf(File.separator);
        temp = temp.substring(index+1);
        StringBuilder result = new StringBuilder(temp);
        return   result.append("("+item.fileCount+")").toString();
    }
    private class MyHolder{
        ImageView coverView;
        TextView infoTv;
    }
}
