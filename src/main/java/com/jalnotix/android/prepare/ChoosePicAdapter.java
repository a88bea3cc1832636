/*
 * Shows picture paths in a grid with a check mark and tracks which are chosen, either one at a
 * time or several. The adapter is also the grid's item click listener. In single mode a click
 * stores the position in checkPosition and redraws every row. In multi mode a click toggles the
 * clicked row's mark in place and adds or removes the path in selectList. getView rebuilds each
 * mark from that state, so recycled rows match, and getCheckedPath or getCheckedPaths report the
 * result.
 */
package com.jalnotix.android.prepare;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;

public class ChoosePicAdapter extends  BaseAdapter implements AdapterView.OnItemClickListener {
    private LayoutInflater mInflater;
    private ArrayList<String> pathArray;
    private ImageLoader mImageLoader ;

    private boolean isMultiMode = false;
    /**
     * Index into pathArray of the single checked item; -1 means none.
     */
    private int                     checkPosition = -1;
    /**
     * Holds paths, not positions; a path listed twice in pathArray shows as checked in both rows,
     * and remove drops only its first occurrence.
     */
    private ArrayList<String> selectList = new ArrayList<String>();
    public ChoosePicAdapter(Context context , ArrayList<String> array){
         mInflater = LayoutInflater.from(context);
        this.pathArray = array;
        mImageLoader = ScopeImageUtils.getImageLoader(context);
    }

    public ChoosePicAdapter(Context context , ArrayList<String> array,boolean isMulti){
        // isMulti is applied after the shared constructor runs, so false gives the same single
        // mode as the two-argument form.
        this(context,array);
        isMultiMode = isMulti;
    }


    @Override
    public int getCount() {
        return pathArray.size();
    }

    @Override
    public Object getItem(int position) {
        return pathArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public String getCheckedPath(){

       // Returns null until a picture is clicked in single mode; in multi mode it stays null
       // because checkPosition is never set there.
       return checkPosition!=-1?(pathArray.get(checkPosition)):null;
    }
    /**
     * Returns the live list itself, so later clicks change what the caller holds.
     */
    public ArrayList<String> getCheckedPaths(){

        return  selectList;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder mHolder;
        if(null == convertView){
            convertView = mInflater.inflate(R.layout.item_choose_picture_layout,null );
            mHolder = new Holder();
            mHolder.mImageView = (ImageView) convertView.findViewById(R.id.view_picture);
            mHolder.mCheckFlag = (ImageView) convertView.findViewById(R.id.iv_check);
            convertView.setTag(mHolder);
        }else{
            mHolder = (Holder) convertView.getTag();
        }
        displayImage(pathArray.get(position), mHolder.mImageView);

        if(isMultiMode){
            // need check matched.
            mHolder.mCheckFlag.setVisibility(selectList.contains(pathArray.get(position))?View.VISIBLE:View.GONE);
        }else{
        int  checkFlag = (position==checkPosition)?View.VISIBLE:View.GONE;
        mHolder.mCheckFlag.setVisibility(checkFlag);
        }
        return convertView;
    }

    /**
     * Has effect only when this adapter is set as the grid's OnItemClickListener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(isMultiMode){
            View childView = view.findViewById(R.id.iv_check);
            String pathUri = pathArray.get(position);
            // The mark currently on screen decides the toggle, with visible meaning deselect;
            // getView keeps marks and selectList in step for recycled rows.
            if(childView.getVisibility() == View.VISIBLE){
                childView.setVisibility(View.GONE);
                selectList.remove(pathUri);
            }else{
                childView.setVisibility(View.VISIBLE);
                selectList.add(pathUri);
            }
        }else {
            updateCheckedItem(position);
        }
    }

    private void updateCheckedItem(int position){
        checkPosition = position;
        // A full redraw is needed so that the previously checked row loses its mark.
        notifyDataSetChanged();
    }
    private void displayImage(String imagePath ,ImageView mImageView){
        if(!TextUtils.isEmpty(imagePath))
            mImageLoader.displayImage(imagePath,mImageView);
    }

    private class Holder{
        public ImageView mImageView;
        public ImageView mCheckFlag;

    }
}
