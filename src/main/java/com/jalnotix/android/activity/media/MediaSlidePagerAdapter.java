/*
 * Feeds a swipe pager with one MediaSlideFragment per media item. Position i maps to
 * mMediaScopeIdArray[i], whose entry in mMediaDetailsMap supplies the page title. The page count
 * is the map's size, so the array needs an id for every position below that size. showMedia swaps
 * in a new map and makes the pager query count and pages again.
 */
package com.jalnotix.android.activity.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalnotix.shared.dto.ImageInfo;

import java.util.HashMap;

public class MediaSlidePagerAdapter extends FragmentStatePagerAdapter {
    private Context mContext;
    private static final String TAG = "Media slide pager adapter";
    private ImageInfo mediaDetails;
    private HashMap<Long, ImageInfo> mMediaDetailsMap;
    private long[] mMediaScopeIdArray;
    private Fragment mFragment;

    public MediaSlidePagerAdapter(FragmentManager fm, Context context, HashMap<Long, ImageInfo>mediaDetailsMap, long[] mediaScopeIdArray) {
        super(fm);
        mContext = context;
        mMediaDetailsMap = mediaDetailsMap;
        mMediaScopeIdArray = mediaScopeIdArray;
    }

    @Override
    public Fragment getItem(int i) {
        // A new fragment is built on each call and carries only the position and scope id; it
        // loads no image until its update method is called.
        mFragment = new MediaSlideFragment();
        Bundle args = new Bundle();
        args.putInt(MediaSlideFragment.ARG_MEDIA, i);
        args.putLong(MediaSlideFragment.ARG_MEDIA_SCOPE_ID, mMediaScopeIdArray[i]);
        mFragment.setArguments(args);
        return mFragment;
    }

    @Override
    public int getCount() {
        return mMediaDetailsMap.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Finds the entry by the position's scope id; a null caption becomes an empty title.
        String caption = mMediaDetailsMap.get(mMediaScopeIdArray[position]).getCaption();
        if (caption == null) {
            caption = "";
        }
        return caption;
    }

    public void showMedia(Context context, ImageInfo md, HashMap<Long, ImageInfo> mediaDetailsMap) {
        mContext = context;
        mediaDetails = md;
        mMediaDetailsMap = mediaDetailsMap;
        // The pager then calls getCount again, which now reads the new map's size.
        notifyDataSetChanged();
    }
}
