/*
 * Pages through media items full-screen, showing a zoomable photo for images and a video panel for
 * videos. Each page is inflated fresh in instantiateItem, added to the container, and removed
 * again in destroyItem. isViewFromObject matches because the page view itself is the key object.
 * Taps on a photo, or on the video cover, hide the whole container.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.jalnotix.android.R;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.utils.ScopeImageUtils;
import com.senab.photoview.PhotoView;
import com.senab.photoview.PhotoViewAttacher;

import java.util.List;

public class ShowLargePicAdapter extends PagerAdapter {

    private List<ImageInfo> mDataList;
    private Context mContext;

    private LayoutInflater mInflater;

    private ImageLoader mImageLoader;

    public ShowLargePicAdapter(Context context,List<ImageInfo> list){
        mInflater = LayoutInflater.from(context);
        mDataList = list;
        mContext = context;
        mImageLoader = ScopeImageUtils
                .getImageLoader(context);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        // Inflated without a parent because the page is added to the container by hand below.
        View view = mInflater.inflate(R.layout.item_show_large_pic,null);
        ImageInfo imageInfo = mDataList.get(position);
        PhotoView mView = (PhotoView) view.findViewById(R.id.view_photo);
        if (imageInfo.getMediaType() == MediaType.VIDEO) {
            view.findViewById(R.id.rl_video).setVisibility(View.VISIBLE);
            mView.setVisibility(View.GONE);
            // The cover click handler is only attached when the video has a non-empty URL. Without
            // one, the video panel shows with no tap action.
            if (imageInfo.getVideo() != null && !TextUtils.isEmpty(imageInfo.getVideo().getUrl())) {
                final PLVideoTextureView videoTextureView = (PLVideoTextureView) view.findViewById(R.id.view_video);
                view.findViewById(R.id.view_cover).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(videoTextureView != null){
                            videoTextureView.stopPlayback();
                        }
                        // Hides the container passed to instantiateItem, not just this page, after
                        // stopping playback.
                        container.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            view.findViewById(R.id.rl_video).setVisibility(View.GONE);
            mView.setVisibility(View.VISIBLE);
            // Non-video items are expected to carry a non-null retina image. Only a non-empty URL
            // is loaded.
            if (!TextUtils.isEmpty(imageInfo.getRetina().getUrl())) {
                mImageLoader.displayImage(imageInfo.getRetina().getUrl(), mView);
            }
            // The attacher adds pinch-zoom and tap detection to the PhotoView. Taps both on and
            // outside the photo close the viewer.
            PhotoViewAttacher mAttacher = new PhotoViewAttacher(mView);
            mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float v, float v1) {
                    container.setVisibility(View.GONE);
                }

                @Override
                public void onOutsidePhotoTap() {
                    container.setVisibility(View.GONE);
                }
            });
        }
        container.addView(view);
        // The page is tagged with its position so callers can find the page for a given index.
        view.setTag(position);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager destroy and rebuild all pages on
        // notifyDataSetChanged.
        return POSITION_NONE;
    }
}
