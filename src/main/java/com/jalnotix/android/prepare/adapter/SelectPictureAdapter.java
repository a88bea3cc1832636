/*
 * Grid adapter over image URI strings that supports picking several images. Each image is loaded
 * at a target size of one third of the screen width. The adapter is also the grid's item click
 * listener: onItemClick toggles the tapped cell's flag view and adds or removes its URI in
 * selectData. getView restores each flag from selectData when cells are recycled, and
 * getSelectData returns the picked URIs in tap order.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.jalnotix.android.R;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;

public class SelectPictureAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * selectData starts empty and holds selected URIs in the order they were tapped; getSelectData
     * returns this same list, not a copy.
     */
    private ArrayList<String> dataList, selectData;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private ImageSize mImageSize;

    public SelectPictureAdapter(Context mContext, ArrayList<String> dataList) {
        this.dataList = dataList;
        this.selectData = new ArrayList<>();
        this.mInflater = LayoutInflater.from(mContext);
        this.mImageLoader = ScopeImageUtils.getImageLoader(mContext);
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Integer division, so a 1080-pixel-wide screen gives a 360 by 360 target size.
        mImageSize = new ImageSize(metrics.widthPixels / 3, metrics.widthPixels / 3);
    }

    public ArrayList<String> getSelectData() {
        return selectData;
    }

    @Override
    public int getCount() {
        return dataList.size();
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
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_select_picture_layout, null);
            myHolder = new MyHolder();
            myHolder.pictureView = (ImageView) convertView.findViewById(R.id.item_iv_picture);
            myHolder.flagView = (ImageView) convertView.findViewById(R.id.item_flag_choose);
            convertView.setTag(myHolder);
        } else {
            myHolder = (MyHolder) convertView.getTag();
        }
        String pathUri = dataList.get(position);
        // An empty path makes no load call at all.
        if (!TextUtils.isEmpty(pathUri)) {
            mImageLoader.displayImage(pathUri, myHolder.pictureView, mImageSize);
        }
        // Visibility comes from list membership, so recycled cells show the right state. A URI
        // that appears twice in dataList shares a single selection state.
        myHolder.flagView.setVisibility(selectData.contains(pathUri) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        View flagView = view.findViewById(R.id.item_flag_choose);
        String pathUri = dataList.get(position);
        // The flag's current visibility is used as the cell's selection state, so this listener
        // must be attached to the grid whose cells getView built. remove drops only the first
        // matching entry.
        if (flagView.getVisibility() == View.VISIBLE) {
            flagView.setVisibility(View.GONE);
            selectData.remove(pathUri);
        } else {
            flagView.setVisibility(View.VISIBLE);
            selectData.add(pathUri);
        }
    }

    /**
     * Plain holder kept in each cell's tag.
     */
    private class MyHolder {
        public ImageView pictureView;
        public ImageView flagView;
    }
}
