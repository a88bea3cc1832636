/*
 * Shows a map of web media items, in the map's index order, as recycler rows that each hold a
 * rounded image and a caption giving size and type. Each bind asks the shared image loader to
 * fetch the item's URL. When a bitmap arrives, the row's height ratio and caption are set from its
 * size, and the item stores its disk-cache path if that file exists. An animated GIF is then
 * reloaded from the cached file through Ion. When loading completes with no bitmap, the item is
 * found by identity, removed from the map, and the removal is reported to the recycler; row clicks
 * go to an optional listener with the holder's current position.
 */
package com.jalnotix.android.activity.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.customview.RoundImageView.DynamicHeightRoundedImageView;
import com.jalnotix.android.object.WebShareMediaItem;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.io.File;

public class WebImageShareRecyclerViewAdapter extends RecyclerView.Adapter<WebImageShareRecyclerViewAdapter.ViewHolder> {

	private static final String TAG = WebImageShareRecyclerViewAdapter.class.getSimpleName();
    private OnItemClickListener mOnItemClickListener;
	protected ImageLoader mImageLoader;
	protected DisplayImageOptions mDisplayOptions;
	/**
	 * Rows are addressed by index through valueAt, never by key, so the map's internal order is
	 * the display order.
	 */
	private ArrayMap<String, WebShareMediaItem> mDataset;
	private Context mContext;
	

    // Provide a suitable constructor (depends on the kind of dataset)
	public WebImageShareRecyclerViewAdapter(ArrayMap<String, WebShareMediaItem> myDataset, Context context) {
		mContext = context;
		mDataset = myDataset;
		mImageLoader = ScopeImageUtils.getImageLoader(context);
		// Gray is shown while loading, for an empty URI and on failure; bitmaps decode as RGB_565
		// and are cached on disk only. The Handler binds to the constructing thread's looper, so
		// the adapter must be built on a thread that has one.
		this.mDisplayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.lightergray)
				.showImageForEmptyUri(R.color.lightergray)
				.showImageOnFail(R.color.lightergray)
				.resetViewBeforeLoading(false)  // default
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler())
				.build();
	}

	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout root;
		public DynamicHeightRoundedImageView image;
		public TextView imageInfo;
		public CardView cardView;
		/**
		 * URL last requested for this holder, so a rebind with the same URL can skip reloading.
		 */
		String lastImageUrl;
		int position;

		public ViewHolder(LinearLayout v) {
			super(v);
			root = v;
		}
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.dialog_choose_share_image_from_web_recyclerview_simple_row, parent, false);
		// The row layout's root must be a LinearLayout or this cast throws.
		ViewHolder vh = new ViewHolder((LinearLayout)v);
		
		vh.image = (DynamicHeightRoundedImageView)v.findViewById(R.id.share_image);
		vh.imageInfo = (TextView)v.findViewById(R.id.share_image_info_text);
		
		// 5 dp is converted to pixels for the current screen density.
		vh.image.setCornerRadius(ScopeUtils.convertDpToPixel(5.0f,mContext));
		vh.image.setCornerRounded(false, false, true, true);
		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		
    	// The position is read when the click happens, not captured at bind time, so after rows
    	// shift the listener gets the row's current index.
    	holder.itemView.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	           if (mOnItemClickListener != null) {
	        	   mOnItemClickListener.onItemClick(v,holder.getPosition());
	           }
	        }
	    });
		
		final WebShareMediaItem webShareMediaItem = getItem(position);
		if(webShareMediaItem != null) {
			// Reload only for a fresh holder, a changed URL, or an image with no drawable. A
			// holder rebound to the same URL that still shows a picture keeps both the picture and
			// its caption.
			if(holder.lastImageUrl == null || !holder.lastImageUrl.equals(webShareMediaItem.getUrl()) || holder.image.getDrawable() == null) {
				holder.lastImageUrl = webShareMediaItem.getUrl();
				if(holder.image != null) {
					mImageLoader.displayImage(webShareMediaItem.getUrl(), holder.image, mDisplayOptions,
							new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(
										String imageUri, View view) {

								}

								@Override
								public void onLoadingFailed(
										String imageUri, View view,
										FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(
										String imageUri, View view,
										Bitmap loadedImage) {
									if (loadedImage != null) {
										ScopeImageUtils.URLFileNameGenerator generator = new ScopeImageUtils.URLFileNameGenerator();
								    	String cacheFileName = generator.generate(webShareMediaItem.getUrl());
										File cacheFile = ScopeImageUtils.getCacheFile(mContext,cacheFileName);
										if(cacheFile != null && cacheFile.exists()) {
											webShareMediaItem.setCacheFilePath(cacheFile.getAbsolutePath());
										}
										
										// Height over width. A 400-wide, 300-high bitmap gives
										// 300/400 = 0.75. A zero width gives Infinity or NaN from
										// double division, not an exception.
										double positionHeight = getPositionRatio(loadedImage.getHeight(),loadedImage.getWidth());
										holder.image.setHeightRatio(positionHeight);
							    		// For that bitmap with a gif type, the caption reads "400
							    		// x 300 gif".
							    		holder.imageInfo.setText(loadedImage.getWidth() + " x " + loadedImage.getHeight() + " " + webShareMediaItem.getMimeType());
										
										if((loadedImage.getHeight() > 10 && loadedImage.getWidth() > 10) || mDataset != null) {
										}
										
										//if we have a mime type of GIF and isAnimated then display via Ion
										if(webShareMediaItem.getMimeType().equalsIgnoreCase("gif")
											&& webShareMediaItem.isAnimated()
											&& cacheFile != null) {
											Uri uri = Uri.fromFile(cacheFile);
											// Ion loads the cached file into the same view,
											// replacing the static bitmap the loader set.
											Ion.with(holder.image)
												.placeholder(android.R.color.transparent)
												.error(R.color.lightergray)
												.load(uri.toString());
										}
									}
									else {
										//attempt remove from the list 
										if(mDataset != null) {
											try {
												// This looks up the item's current index. If the item
												// is no longer in the map, nothing is removed or
												// notified.
												int currentIndex = indexOfItem(webShareMediaItem);
												if (currentIndex < 0) {
													return;
												}
												// The same looked-up index drives both the map
												// removal and the recycler notification, so the two
												// stay in step even if rows moved since this bind.
												mDataset.removeAt(currentIndex);
												notifyItemRemoved(currentIndex);
											}
											catch (IndexOutOfBoundsException e) {
												return;
											}
										}
										
									}
								}

								@Override
								public void onLoadingCancelled(
										String imageUri, View view) {

								}
						
					});
				}
			}
		}
	
	}

	/**
	 * Returns null for a null map, and also when valueAt throws IndexOutOfBoundsException for a
	 * bad position.
	 */
	public WebShareMediaItem getItem(int position) {
		WebShareMediaItem entry = null;
		try {
			entry = mDataset == null ? null : mDataset.valueAt(position);
		}
		catch (IndexOutOfBoundsException e) {
			return entry;
		}
		return entry;
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// A null map counts as zero rows.
		return mDataset == null ? 0 : mDataset.size();
	}
	
	private double getPositionRatio(int height, int width) {
		return (double)height/width;
	}

	private int indexOfItem(WebShareMediaItem item) {
		for (int i = 0; i < mDataset.size(); i++) {
			// Compares by identity, so only the exact instance bound to the row matches; -1 means
			// absent. The caller must ensure mDataset is non-null.
			if (mDataset.valueAt(i) == item) {
				return i;
			}
		}
		return -1;
	}
	
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }
    
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
