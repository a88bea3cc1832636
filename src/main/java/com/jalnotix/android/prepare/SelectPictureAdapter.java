/*
 * Backs a grid of image thumbnails built from a list of path or URI strings and records which of
 * them the user has tapped as chosen. getView binds each cell through a cached holder and loads a
 * square image one third of the screen width wide. It shows the check mark when the path is in the
 * selection list, and onItemClick toggles both the mark and the list. Callers read the live
 * selection through getSelectData.
 */
package com.jalnotix.android.prepare;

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

    /****布局加载器***/
    private LayoutInflater mInflater;
    /***Uri数据列表***/
    private ArrayList<String> dataList;
    /**
     * 图片加载类
     */
    private  ImageLoader mImageLoader;
    /**
     * 图片大小
     */
    private ImageSize mImageSize;
    /*****选中的图片***/
    private ArrayList<String> selectData;

    public SelectPictureAdapter(Context context, ArrayList<String> urlList) {
        this.dataList = urlList;
        selectData = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Cells are sized to a third of the screen width, so a 1080-pixel-wide screen asks the
        // loader for 360 by 360 images.
        mImageSize = new ImageSize(dm.widthPixels / 3, dm.widthPixels / 3);
    }

    /*****选择的数据****/
    public ArrayList<String> getSelectData (){
        // Returns the adapter's own list in tap order, so changes made by the caller show up in
        // later getView calls.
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
        MyHolder myHolder = null;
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
        if(!TextUtils.isEmpty(pathUri)){
            mImageLoader.displayImage(pathUri,myHolder.pictureView,mImageSize);
        }
        // The mark follows selectData, not the recycled view, so a reused cell shows the right
        // state for its new position.
        myHolder.flagView.setVisibility(selectData.contains(pathUri) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /****添加或删除选择图片，改变选择图标***/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        View flag = view.findViewById(R.id.item_flag_choose);
        String pathUri = dataList.get(position);
        // The toggle reads the cell's current mark rather than selectData. remove drops only the
        // first matching path, and an added path goes to the end of the list.
        if(flag.getVisibility() == View.VISIBLE){
            flag.setVisibility(View.GONE);
            selectData.remove(pathUri);
        }else{
            flag.setVisibility(View.VISIBLE);
            selectData.add(pathUri);
        }
    }

    private class MyHolder {
        public ImageView flagView;
        public ImageView pictureView;
    }
}
