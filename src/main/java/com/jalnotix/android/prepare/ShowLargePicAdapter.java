/*
 * Pager adapter that shows a list of media items full screen, one page each. Images appear in a
 * zoomable PhotoView loaded from their retina URL, and videos appear in a video panel. Tapping an
 * image, or the cover of a video, hides the whole pager container, so a tap hides the viewer
 * rather than finishing anything.
 */
package com.jalnotix.android.prepare;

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

/**
 * 显示大图的 ViewPage Adpater
 */
public class ShowLargePicAdapter extends PagerAdapter {
    private  List<ImageInfo> mDataList;
    private LayoutInflater mInflater;
    private Context mContext;
    private ImageLoader mImageLoader;

    public ShowLargePicAdapter(Context context, List<ImageInfo> list) {
        mInflater = LayoutInflater.from(context);
        this.mDataList = list;
        mContext = context;
        mImageLoader = ScopeImageUtils.getImageLoader(context);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View contentView = mInflater.inflate(R.layout.item_show_large_pic, null);
        ImageInfo itemInfo = mDataList.get(position);
        PhotoView photoView = (PhotoView) contentView.findViewById(R.id.view_photo);
        // Video items hide the photo view and show the video panel. The cover listener is attached
        // only when the video has a non-empty URL; otherwise the cover has no tap handler.
        if (itemInfo.getMediaType() == MediaType.VIDEO) {
            contentView.findViewById(R.id.rl_video).setVisibility(View.VISIBLE);
            photoView.setVisibility(View.GONE);
            if (itemInfo.getVideo() != null && !TextUtils.isEmpty(itemInfo.getVideo().getUrl())) {
                final PLVideoTextureView videoView = (PLVideoTextureView) contentView.findViewById(R.id.view_video);
                contentView.findViewById(R.id.view_cover).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(videoView != null){
                            // Playback is stopped before the container is hidden so the video does
                            // not keep running out of sight.
                            videoView.stopPlayback();
                        }
                        container.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            contentView.findViewById(R.id.rl_video).setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);
            // An empty retina URL skips loading and leaves the photo view blank.
            if (!TextUtils.isEmpty(itemInfo.getRetina().getUrl())) {
                mImageLoader.displayImage(itemInfo.getRetina().getUrl(), photoView);
            }
            PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
            // Taps on the photo and outside it both close the viewer the same way.
            mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    container.setVisibility(View.GONE);
                }

                @Override
                public void onOutsidePhotoTap() {
                    container.setVisibility(View.GONE);
                }
            });
        }
        container.addView(contentView);
        // The page view is tagged with its position and is itself the key object, which
        // isViewFromObject compares by identity.
        contentView.setTag(position);
        return contentView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position,
                            Object object) {
        container.removeView((View) object);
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
        // Always returning POSITION_NONE makes the pager destroy and rebuild every page on
        // notifyDataSetChanged, so changed items never show stale content.
        return POSITION_NONE;
    }
}
