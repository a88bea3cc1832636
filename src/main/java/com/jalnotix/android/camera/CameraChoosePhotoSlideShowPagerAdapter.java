/*
 * Pager adapter that builds one page per local media item, each page holding an image and a
 * loading spinner. instantiateItem inflates the page, starts an asynchronous load of the item's
 * full image path and adds the page to the container. The page view itself serves as the key that
 * isViewFromObject and destroyItem use. getItem and getFilePath return null instead of failing
 * when the list is empty or the position is out of range.
 */
package com.jalnotix.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.utils.ScopeImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraChoosePhotoSlideShowPagerAdapter extends PagerAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;
    /**
     * The constructor replaces this list with its argument, which may be null; getCount then
     * reports 0.
     */
    private List<LocalMediaItem> mLocalMediaItems = new ArrayList<LocalMediaItem>();

    public CameraChoosePhotoSlideShowPagerAdapter(Context context, List<LocalMediaItem> localmediaItems) {
        mContext = context;
        mLocalMediaItems = localmediaItems;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mLocalMediaItems == null ? 0 : mLocalMediaItems.size();

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view as the page key, so identity comparison is
        // enough here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View itemView = mLayoutInflater.inflate(R.layout.camera_retake_fragment_viewpager_image_item, container, false);

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.camera_choose_photo_imageView);
        final ProgressBar spinner = (ProgressBar) itemView.findViewById(R.id.camera_choose_photo_imageView_spinner);
        // The default avatar stays only when the list is null or empty. Otherwise the loader's
        // reset-before-loading option replaces it with the transparent placeholder.
        imageView.setImageResource(R.drawable.avatar_default);

        if (mLocalMediaItems != null && !mLocalMediaItems.isEmpty()) {
            ImageLoader mImageLoader = ScopeImageUtils.getImageLoader(mContext);
            DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.transparent64)
                    .showImageForEmptyUri(R.drawable.transparent64)
                    .showImageOnFail(R.drawable.transparent64)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .handler(new Handler())
                    .build();

            String fileName = mLocalMediaItems.get(position).getFullImagePath();
            if (fileName.startsWith("file://")) {
                fileName = fileName.substring(7);
            }
            String uri = Uri.fromFile(new File(fileName)).toString();
            String mediaDecoded = Uri.decode(uri);
            // The spinner is shown when loading starts and hidden on completion, failure or
            // cancellation.
            mImageLoader.displayImage(mediaDecoded, imageView, mDisplayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (spinner != null)
                        spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (spinner != null)
                        spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Animated GIFs are reloaded through Ion
                    if(imageUri.endsWith(".gif")) {
                        Ion.with(imageView)
                                .placeholder(R.color.lightergray)
                                .error(R.color.lightergray)
                                .load(imageUri);
                    }
                    if (spinner != null)
                        spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (spinner != null)
                        spinner.setVisibility(View.GONE);
                }
            });
        }
        (container).addView(itemView);

        return itemView;
    }

    /**
     * The cast requires the root of the inflated page layout to be a RelativeLayout.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        (container).removeView((RelativeLayout) object);
    }

    public LocalMediaItem getItem(int postition) {
        try {
            // Returns null for a null list, an empty list or an out-of-range position.
            return (mLocalMediaItems == null || mLocalMediaItems.isEmpty() == true) ? null : mLocalMediaItems.get(postition);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * This returns the item's getPath value, which is separate from the getFullImagePath value
     * used for display.
     */
    public String getFilePath(int position) {
        LocalMediaItem item = getItem(position);
        return item == null ? null : item.getPath();
    }
}
