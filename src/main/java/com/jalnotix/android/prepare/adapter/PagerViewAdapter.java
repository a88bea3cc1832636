/*
 * Pages a ViewPager in one of two modes, chosen by the constructor. The local-image mode is used
 * while the media list is non-empty: each page is a new PhotoView that loads the item's thumbnail,
 * or its full image when the thumbnail path is empty. The view-list mode adds caller-supplied
 * views, and the title array, when given, gives the page titles. getCount follows the same choice
 * as instantiateItem, so both always index the same list.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.utils.ScopeImageUtils;
import com.senab.photoview.PhotoView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * ViewPager适配器，显示View列表或本地图片
 */
public class PagerViewAdapter extends PagerAdapter {
    private LinkedList<View> mViewCache = null;
    private ArrayList<View> viewList;
    private String[] titleArray;

    private List<LocalMediaItem> entries;
    private Context mContext;
    private ImageLoader mImageLoader;

    /**
     * View-list mode without titles, so getPageTitle returns "title" for every page.
     */
    public PagerViewAdapter(ArrayList<View> viewList) {
        this.viewList = viewList;
    }

    public PagerViewAdapter(ArrayList<View> viewList, String[] titleArray) {
        this.viewList = viewList;
        this.titleArray = titleArray;
    }

    /**
     * 显示本地图片的构造
     * @param entries
     * @param content
     */
    public PagerViewAdapter(List<LocalMediaItem> entries, Context content) {
        this.entries = entries;
        this.mContext = content;
        mImageLoader = ScopeImageUtils.getImageLoader(content);
    }


    /**实例化Item 的方法*/
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        /**有本地图片时用PhotoView显示*/
        if (entries != null && entries.size() > 0) {
            // A new PhotoView is made for each page and removed in destroyItem. The page object is
            // the view itself, which is what isViewFromObject compares.
            PhotoView photoView = new PhotoView(mContext);
            String imgUrl = entries.get(position).getThumbnailPath().isEmpty() ? entries.get(
                    position).getFullImagePath() : entries.get(position).getThumbnailPath();
            mImageLoader.displayImage(imgUrl, photoView);
            container.addView(photoView);
            return photoView;
        } else {
            // The caller's view is added as it is, so one view can belong to only one page at a
            // time.
            container.addView(viewList.get(position));
            return viewList.get(position);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page
        // instead of keeping the current ones.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Needs a title array at least as long as the page count. Without an array, every page is
        // titled "title".
        return titleArray != null ? titleArray[position] : "title";
    }

    @Override
    public int getCount() {
        return (entries != null && entries.size() > 0) ? entries.size() : (viewList != null ? viewList.size() : 0);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }

    public class ViewHolder {
        public PhotoView mPhotoView;
    }
}
