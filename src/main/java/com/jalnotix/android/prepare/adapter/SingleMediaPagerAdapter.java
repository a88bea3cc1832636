/*
 * Builds one ImageView per picture, loading the retina URL or else the thumbnail through the
 * shared image loader. The pager's setPrimaryItem records the page in view, and getBitmap reads
 * it. updateEntryDelete removes an entry from the list passed in and forces every page to be
 * rebuilt. setIsFromMail must be called before pages are created, since the tap listener is
 * attached only when a page is instantiated.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnotix.android.prepare.activity.GetSimilarListActivity;
import com.jalnotix.android.prepare.activity.MySingleMediaActivity;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

/**
 * Full-screen pages of MySingleMediaActivity, one picture each. getBitmap() gives the picture of
 * the current page; from the shopping tab a tap on a picture searches for similar products.
 */
public class SingleMediaPagerAdapter extends PagerAdapter {

    private final MySingleMediaActivity mActivity;
    /**
     * The caller's own list is stored, not a copy, so a deletion here shows in it too.
     */
    private final List<ImageInfo> mEntries;
    private boolean mIsFromMail;
    private ImageView mCurrentView;

    public SingleMediaPagerAdapter(MySingleMediaActivity activity, List<ImageInfo> entries) {
        mActivity = activity;
        mEntries = entries;
    }

    public void setIsFromMail(boolean isFromMail) {
        mIsFromMail = isFromMail;
    }

    /**
     * Null until a page has become primary, or when that view's drawable is not a bitmap, such as
     * before its picture has been set.
     */
    public Bitmap getBitmap() {
        Drawable drawable = mCurrentView == null ? null : mCurrentView.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * Out-of-range positions are ignored; otherwise the entry goes, and notifyDataSetChanged lets
     * getItemPosition drop all current pages.
     */
    public void updateEntryDelete(int position) {
        if (position >= 0 && position < mEntries.size()) {
            mEntries.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Null when the entry has neither a retina nor a thumbnail image.
     */
    private String getUrl(ImageInfo item) {
        if (item.getRetina() != null)
            return item.getRetina().getUrl();
        return item.getThumbnail() == null ? null : item.getThumbnail().getUrl();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The URL is final so the tap listener below can open the similar-product search with it.
        final String url = getUrl(mEntries.get(position));
        ImageView view = new ImageView(mActivity);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ScopeImageUtils.getImageLoader(mActivity).displayImage(url, view);
        if (mIsFromMail) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.startActivity(new Intent(mActivity, GetSimilarListActivity.class).putExtra("target_url", url));
                }
            });
        }
        container.addView(view);
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentView = (ImageView) object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    // Pages are rebuilt after a deletion.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mEntries == null ? 0 : mEntries.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
