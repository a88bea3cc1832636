/*
 * Adapts a list of ImageInfo to grid cells that show a rounded thumbnail, plus a play icon for
 * videos. The list is held by reference: the constructor, setEntries and a first addEntries adopt
 * the caller's list, later appends and clear change it in place, and each change triggers a
 * redraw. getView reuses cells through a ViewHolder and loads thumbnails with the shared image
 * loader. A failed load is reported as a broken link when the view's context implements the report
 * callback.
 */
package com.jalnotix.android.activity.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.asynctask.PantoReportAsyncTaskCallback;
import com.jalnotix.android.customview.RoundImageView.RoundedSquareImageView;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.shared.dto.ReportReason;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.List;

public class MapSearchPhotoResultMediaListImageAdapter extends BaseAdapter {
	private static final String TAG = "SearchResultMediaListImageAdapter";
	
	protected LayoutInflater mLayoutInflater;
	protected ImageLoader mImageLoader; 
	protected DisplayImageOptions					mDisplayOptions;

	/**
	 * Shared with the caller rather than copied, so changes made here are visible through
	 * getEntries and to whoever supplied the list.
	 */
	protected List<ImageInfo> entries;

	public List<ImageInfo> getEntries() {
		return entries;
	}

	public void setEntries(List<ImageInfo> entries) {
		this.entries = entries;
		notifyDataSetChanged();
	}

	/**
	 * When no list is held yet, the given list itself is adopted; later calls copy its items onto
	 * the end of the held list.
	 */
	public void addEntries(List<ImageInfo> entries) {		
		if (this.entries == null) {
			this.entries = entries;
		} 
		else {
			this.entries.addAll(entries);	
		}
		
		notifyDataSetChanged();
	}


	/**
	 * Leaves the inflater and image loader unset; getView relies on both, so it needs the other
	 * constructor.
	 */
	public MapSearchPhotoResultMediaListImageAdapter() {
		super();
	}
	
	public MapSearchPhotoResultMediaListImageAdapter(Context context, List<ImageInfo> entries) {
		this.entries = entries;
		mLayoutInflater = LayoutInflater.from(context);
		mImageLoader = ScopeImageUtils.getImageLoader(context);

		// Gray placeholders cover loading, an empty URL and failure. Images are cached on disk
		// only and decoded as RGB_565, which uses two bytes per pixel instead of four.
		mDisplayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.color.lightergray)
		.showImageForEmptyUri(R.color.lightergray)
		.showImageOnFail(R.color.lightergray)
		.resetViewBeforeLoading(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new SimpleBitmapDisplayer())
		.handler(new Handler())
		.build();
	}

	@Override
	public int getCount() {
		return entries == null ? 0 : entries.size();
	}

	@Override
	public ImageInfo getItem(int position) {
		// An out-of-range position returns null instead of throwing, and getView then skips
		// filling the cell.
		ImageInfo e = null;
		try {
			e = entries == null ? null : entries.get(position);
		}
		catch(IndexOutOfBoundsException ex) {}
		return e;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list is cleared or reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder; 
		
		final ImageInfo mediaItem = getItem(position);
		
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.selection_grid_single_cell, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.grid_text);
			holder.mPlayImage = (ImageView)convertView.findViewById(R.id.grid_image_play);
			holder.image = (RoundedSquareImageView) convertView.findViewById(R.id.grid_image); 
			holder.image.setCornerRadius(ScopeUtils.convertDpToPixel(5, convertView.getContext()));
		
			holder.position = position;
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (mediaItem != null) {			
			holder.text.setVisibility(View.GONE);
			// Because cells are recycled, the play overlay is set explicitly either way: shown for
			// videos, hidden otherwise.
			if (mediaItem.getMediaType() == MediaType.VIDEO) {
				holder.mPlayImage.setVisibility(View.VISIBLE);
			}
			else {
				holder.mPlayImage.setVisibility(View.GONE);
			}
			
			String imageUrl = null;
			
			// An item without a thumbnail gives a null URL, which shows the empty-URI placeholder
			// and starts no load.
			if (mediaItem.getThumbnail() != null) {
				imageUrl = mediaItem.getThumbnail().getUrl();
			}
			
			// only reload when the url changed or nothing is shown yet
			if ((holder.lastImageUrl == null) || (!holder.lastImageUrl.equals(imageUrl)) || (holder.image.getDrawable() == null)) {
				// Remembering the URL lets a recycled cell skip a new load. For example, a cell
				// whose lastImageUrl equals the item's URL and that already has a drawable is left
				// untouched.
				holder.lastImageUrl = imageUrl;
								
				// A null URL shows the empty-URI placeholder and starts no load.
				if (holder.image != null) {
					mImageLoader.displayImage(imageUrl, holder.image, mDisplayOptions, new ImageLoadingListener() {							
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						// A failed load reports the item as a broken link, but only when the
						// view's context implements the report callback; otherwise nothing
						// happens.
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// Report broken image
							if (view.getContext() instanceof PantoReportAsyncTaskCallback) {
								if (mediaItem != null) {
									((PantoReportAsyncTaskCallback)view.getContext()).reportMedia(mediaItem.getId(), ReportReason.BROKENLINK);
								}
							}							
						}
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
						}
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
				}
			}
		}
		
		
		
		return  convertView;

		
	}

	
	/**
	 * Caches a cell's subviews and the URL last shown in it, so recycled cells avoid repeated
	 * lookups and repeated loads.
	 */
	protected static class ViewHolder {
		String						lastImageUrl;
		RoundedSquareImageView		image;
		TextView					text;
		ImageView 					mPlayImage;
		int							position;
	}
	
	// Remove all entries from the adapter
	public void clear()
	{
        // Empties the held list in place, which also empties the same list as seen by whoever
        // passed it in.
        if(entries != null)
        {
            entries.clear();
        }
        notifyDataSetChanged();
	}

}
