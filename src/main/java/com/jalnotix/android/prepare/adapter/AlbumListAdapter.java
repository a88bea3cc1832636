/*
 * Lists photo albums behind a leading "all pictures" row. getCount adds one to the album count,
 * and getView draws position 0 as that summary row and shifts the other positions back by one to
 * read dataList. The three-argument constructor sets isFromMail and supplies mLocalMediaItems, so
 * the summary row shows the first media item's image and the total count. The two-argument
 * constructor leaves the summary row blank, with no count. Album rows show the album's first image
 * and a label built by getPathNameToShow.
 */
package com.jalnotix.android.prepare.adapter;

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
import com.jalnotix.android.gaode.util.ToastUtil;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.prepare.bean.PhotoAlbumLVItem;
import com.jalnotix.utils.ScopeImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumListAdapter extends BaseAdapter {

    /**
     * Set only by the three-argument constructor and read only for row 0 when isFromMail is true,
     * so it must hold at least one item then.
     */
    private List<LocalMediaItem> mLocalMediaItems;
    private ArrayList<PhotoAlbumLVItem> dataList;
    private ImageLoader mImageLoader;
    private Context mContext;
    private LayoutInflater mInflater;
    private ImageSize mImageSize;
    private boolean isFromMail = false;

    public AlbumListAdapter(Context mContext, ArrayList<PhotoAlbumLVItem> dataList) {
        this.dataList = dataList;
        this.mContext = mContext;
        mInflater = LayoutInflater.from(this.mContext);
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
        new DisplayMetrics();
    }

    public AlbumListAdapter(Context context, ArrayList<PhotoAlbumLVItem> dataList, List<LocalMediaItem> listPhotoWallDatas){
        this.dataList = dataList;
        this.mContext = context;
        mInflater = LayoutInflater.from(this.mContext);
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
        mLocalMediaItems = listPhotoWallDatas;
        isFromMail = true;
    }

    @Override
    public int getCount() {
        // The extra one is the leading "all pictures" row; for example, 4 albums give 5 rows.
        return dataList.size()+1;
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolder myHolder;
        // The holder is created once per inflated view and fetched from its tag when the view is
        // reused.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.item_album_list,null);
            myHolder = new MyHolder();
            myHolder.coverView = (ImageView) convertView.findViewById(R.id.item_iv_cover);
            myHolder.infoTv = (TextView) convertView.findViewById(R.id.item_tv_name);
            convertView.setTag(myHolder);
        }else {
            myHolder = (MyHolder) convertView.getTag();
        }
        if(position == 0){
            if(isFromMail){
                // Uses the first local media item as the cover and the total in the label; 12
                // items give "所有图片(12)".
                mImageLoader.displayImage(mLocalMediaItems.get(position).getFullImagePath(),myHolder.coverView);
                myHolder.infoTv.setText("所有图片("+mLocalMediaItems.size()+")");
            }else {
                // Cancelling a pending load matters on a recycled view: an image requested earlier
                // for an album row could otherwise arrive later and land on this blank summary
                // row.
                mImageLoader.cancelDisplayTask(myHolder.coverView);
                myHolder.coverView.setImageDrawable(null);
                myHolder.infoTv.setText("所有图片");
            }
        }else if (position<=dataList.size()){
            // Row n shows album n-1, because row 0 is the summary.
            PhotoAlbumLVItem photoAlbumLVItem = dataList.get(position-1);
            // An empty first-image path skips the load and leaves the cover view unchanged.
            if(!TextUtils.isEmpty(photoAlbumLVItem.firstImagePath)){
                mImageLoader.displayImage(photoAlbumLVItem.firstImagePath,myHolder.coverView);
            }
            myHolder.infoTv.setText(getPathNameToShow(photoAlbumLVItem));
        }else {
            ToastUtil.show(mContext,"没有更多图片了");
        }

        return convertView;
    }

    private class MyHolder{
        ImageView coverView;
        TextView infoTv;
    }

    /**
     * Builds the label from the last path segment plus the file count. For example,
     * "/sdcard/DCIM/Camera" with fileCount 8 gives "Camera(8)". A name with no separator is used
     * whole.
     */
    private String getPathNameToShow(PhotoAlbumLVItem iphotoAlbumLVItem) {

        String pathName = iphotoAlbumLVItem.pathName;
        int endIndex = pathName.lastIndexOf(File.separator);
        if (endIndex >= 0) {
            pathName = pathName.substring(endIndex + 1);
        }
        pathName = pathName + "(" + iphotoAlbumLVItem.fileCount + ")";
        return pathName;
    }
}
